/*
 * Stand-in for the ad library's banner view, written from the apps' calls: a plain empty view
 * usable in layouts. No ad is ever fetched or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * This stub extends View, while the library's AdView is a ViewGroup holding the ad's views.
 */
public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No ad is ever shown, so the banner takes no height (a plain View would fill wrap_content). */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
    }

    /** Nothing is requested: the banner stays empty. */
    public void loadAd(AdRequest request) {
    }
}
