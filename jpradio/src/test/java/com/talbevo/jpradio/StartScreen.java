/*
 * Starts the main list screen against StandInServer and waits through StartTest.loadedList until
 * rows are laid out. It then prints every visible non-empty text in the window, draws the whole
 * decor view into a bitmap and saves it as a PNG.
 */
package com.talbevo.jpradio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StandInServer;

/**
 * The README's start command: JP Radio against the stand-in server; prints the first screen's
 * visible text and writes target/jpradio-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {
    @Test
    public void start() throws Exception {
        API2.SERVER = StandInServer.start();
        RadioActivityRecyclerView a = Robolectric.buildActivity(RadioActivityRecyclerView.class).setup().get();
        StartTest.loadedList(a);
        View v = a.getWindow().getDecorView();
        for (String text : StartTest.texts(v)) {
            System.out.println(text);
        }
        // With the 360x640 dp xhdpi qualifier the window is 720 by 1280 pixels, and the NATIVE
        // graphics mode is what lets draw() put real pixels into this bitmap.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        new File("target").mkdirs();
        try (FileOutputStream o = new FileOutputStream("target/jpradio-start.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}
