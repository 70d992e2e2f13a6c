package com.talbevo.jpradio;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The remove-ads screen. There is no store billing here: the billing stand-in below answers that
 * nothing was bought, so the screen shows that ads are not removed and noAdsDate stays as it is.
 */
public class removeads extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView status = new TextView(this);
        status.setPadding(32, 32, 32, 32);
        status.setText(isPurchased() ? R.string.removeads_purchased : R.string.removeads_not_purchased);
        setContentView(status);
    }

    /**
     * Billing stand-in: always unpaid.
     */
    static boolean isPurchased() {
        return false;
    }
}
