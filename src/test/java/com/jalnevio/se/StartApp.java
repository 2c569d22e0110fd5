/*
 * Walks the app's chain of screens the way a user starting it from the launcher would see them,
 * and records each one for inspection rather than asserting anything. run() resolves the launcher
 * intent, then repeats the same steps for every screen: build the activity, let it run for about
 * three seconds, print what is visible, save a picture, and take the next activity it started.
 * runOn() advances the main looper in small steps so that posted work and worker threads both make
 * progress. texts() supplies the printed text lists and save() draws the picture.
 */
package com.jalnevio.se;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app in Robolectric as Android would: the manifest's launcher activity first, then
 * each activity the app starts, printing every screen (its class and visible texts) and saving a
 * PNG of it under target/screens. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Comes from the package manager's launcher entry for the app's own package; if the
        // manifest declares no launcher activity this is null and the loop below never runs.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        File dir = new File("target/screens");
        dir.mkdirs();
        // The loop stops once a screen starts nothing. The cap of 12 also ends it when screens
        // keep starting one another.
        for (int screen = 1; intent != null && screen <= 12; screen++) {
            // asSubclass throws if the started component is not an Activity, so a service or
            // receiver intent here fails the run instead of being built.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            runOn();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A showing dialog, when there is one, is the root whose texts are reported as the
            // dialog line; otherwise the activity's own window is the root.
            View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
            System.out.println("Screen " + screen + ": " + type.getName() + (root != activity.getWindow().getDecorView() ? " (dialog shown)" : ""));
            System.out.println("  texts: " + texts(activity.getWindow().getDecorView(), new ArrayList<>()));
            // The identity comparison means the dialog line appears only when the root chosen
            // above is the dialog's window.
            if (root != activity.getWindow().getDecorView()) {
                System.out.println("  dialog: " + texts(root, new ArrayList<>()));
            }
            File png = new File(dir, screen + "-" + type.getSimpleName() + ".png");
            // The picture is always of the activity's window, so a dialog shown over it appears in
            // the printed texts but not in the PNG.
            save(activity.getWindow().getDecorView(), png);
            System.out.println("  picture: " + png.getAbsolutePath());
            // Takes the intent the current screen started and removes it from the app's queue;
            // null ends the loop.
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    /** Lets the app run on for a few seconds of its own time, with its worker threads. */
    private static void runOn() throws InterruptedException {
        // 30 steps of 100 ms give 3 s of main-looper time, and the 20 ms real sleeps give worker
        // threads about 0.6 s of wall time in total.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    private static List<String> texts(View view, List<String> out) {
        // An INVISIBLE or GONE view is skipped together with its whole subtree, so hidden texts
        // are never reported.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Line breaks become spaces so that each text stays on the one printed line.
            out.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private static void save(View root, File file) throws Exception {
        // A view that has not been laid out reports 0, so a 480 by 800 size is used instead; a
        // zero size could not give a bitmap.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        // Measuring with EXACTLY and then laying out at that size makes sure the view has its
        // bounds before draw() paints it into the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
