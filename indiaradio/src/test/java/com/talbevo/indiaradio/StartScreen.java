/*
 * Renders the launcher on a fixed 360x640 dp xhdpi screen with native graphics, so drawing the
 * decor view produces real pixels. Before building the activity, it points RadioUtils.SERVER at
 * the local server started for the test.
 */
package com.talbevo.indiaradio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talbevo.indiaradio.utils.RadioUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import stubs.server.StandInServer;

/** Starts India Radio as a user does, prints the visible text and writes target/indiaradio-start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {
    @Test
    public void start() throws Exception {
        RadioUtils.SERVER = StandInServer.start();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // Polls until the list has at least one child or 200 rounds pass. There is no assertion,
        // so an empty list is still printed and captured.
        for (int i = 0; i < 200 && list.getChildCount() == 0; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        View v = a.getWindow().getDecorView();
        print(v);
        // The bitmap takes the decor view's laid-out size, which the qualifiers fix.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        new File("target").mkdirs();
        try (FileOutputStream o = new FileOutputStream("target/indiaradio-start.png")) {
            // PNG is lossless, so the quality argument 100 does not change the output.
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    private static void print(View v) {
        // isShown is false when this view or any ancestor is hidden, so hidden subtrees are
        // skipped entirely.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
