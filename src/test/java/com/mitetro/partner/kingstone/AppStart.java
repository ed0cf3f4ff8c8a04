/*
 * Launches the app through its launcher intent, prints the loaded URL and each tab's title, then
 * draws the decor view into a bitmap and writes it to target/screen.png. Native graphics mode and
 * the xxhdpi qualifier give real pixels at a fixed density.
 */
package com.mitetro.partner.kingstone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

// Starts the app as a phone would: the launcher intent that the manifest declares, in Robolectric.
// Run with: mvn -q test -Dtest=AppStart
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
public class AppStart extends AppTest {
    @Test
    public void start() throws Exception {
        MainActivity app = this.<MainActivity>start(launcher()).get();
        System.out.println("Loaded: " + loaded(app));
        TabWidget tabs = app.tabHost.getTabWidget();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            System.out.println("Tab " + i + ": " + ((TextView) tabs.getChildAt(i).findViewById(android.R.id.title)).getText());
        }

        View screen = app.getWindow().getDecorView();
        // The decor view's measured width and height set the bitmap's size, so the image covers
        // the whole window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}
