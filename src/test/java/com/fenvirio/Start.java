/*
 * Launches the Harvest activity under Robolectric with native graphics, pointed through the
 * developer preferences at a local TrackerServer. It then follows the launcher to the first
 * activity it starts, if there is one. That screen's view tree is measured and laid out at a fixed
 * 480 by 800, its visible texts are printed depth first, and the drawing is saved as a PNG.
 */
package com.fenvirio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvirio.app.Harvest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import app.helper.AppPreferences;
import server.TrackerServer;

/**
 * The start command (README): launches the manifest's launcher under Robolectric against the web
 * service replacement, prints what the first screen shows and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        TrackerServer server = new TrackerServer().start();
        // Both preferences are set before the launcher is built, so the first activity already
        // sees the local server's port.
        AppPreferences.setDevPrefShow(RuntimeEnvironment.getApplication(), true);
        AppPreferences.setDevServer(RuntimeEnvironment.getApplication(), "http", "tracker.test:" + server.port());
        Activity launcher = Robolectric.buildActivity(Harvest.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // If the launcher starts another activity at once, that activity is built from the
        // recorded intent through its class name. Otherwise the launcher itself is the first
        // screen.
        Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
        Activity screen = launcher;
        if (next != null) {
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        // The exact 480 by 800 measure and layout give the tree the same size as the bitmap it is
        // drawn into below.
        View root = screen.getWindow().getDecorView().getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("First screen: " + screen.getClass().getSimpleName());
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist. Try-with-resources closes the stream.
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
        server.stop();
    }

    /**
     * Walks the tree depth first. An invisible view is skipped together with all its children.
     * Buttons extend TextView, so their labels are printed too.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
