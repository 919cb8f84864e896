/*
 * Starts each launcher activity of the app under Robolectric, one after another, prints its title
 * and the visible texts on its screen, and saves a picture of that screen. The first loop collects
 * the names of the activities that answer a MAIN/LAUNCHER intent in this package. The second loop
 * walks the activities declared in the manifest and keeps only those names, so screens come out in
 * manifest order. For each one, printTexts walks the decor view's tree. The window is then drawn
 * into a bitmap and written as a PNG.
 */
package com.telvabex.vahs.calfbook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (see README): does the host's part under Robolectric. It asks the package
 * manager for the manifest's launcher activities, starts each one, prints its title and the texts
 * it shows, and writes a picture of each screen to target/screen-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * One test runs every launcher screen, so an exception in any activity's setup stops the run
     * at that screen and the screens after it are skipped.
     */
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // setPackage limits the query to this app's own launcher activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<String> entries = new ArrayList<String>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            entries.add(info.activityInfo.name);
        }
        // In the manifest's order, the main entry first
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            // Declared activities without a launcher filter are skipped.
            if (!entries.contains(info.name)) {
                continue;
            }
            // The copy keeps MAIN/LAUNCHER, so the activity receives the same intent as a launch
            // from the home screen, now with an explicit class.
            Intent intent = new Intent(launcher).setClassName(app, info.name);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> clazz = (Class<? extends Activity>) Class.forName(info.name);
            // setup() runs create, start, postCreate, resume and visible, so the views are laid
            // out before they are measured and drawn below.
            Activity activity = Robolectric.buildActivity(clazz, intent).setup().get();
            System.out.println("== " + activity.getTitle() + " (" + clazz.getSimpleName() + ")");
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            // The size comes from the layout done by setup(); a zero width or height makes
            // createBitmap throw IllegalArgumentException.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // The class runs in native graphics mode, so drawing here produces real pixels.
            root.draw(new Canvas(bitmap));
            File png = new File("target/screen-" + clazz.getSimpleName() + ".png");
            // The path is relative to the working directory, so the target directory must already
            // exist or FileOutputStream throws; an existing picture is overwritten.
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   picture: " + png);
        }
    }

    /**
     * Walks the tree depth first in child order. A view that is not VISIBLE is skipped together
     * with all of its children. Empty texts are skipped, and newlines become spaces so each text
     * prints on one line.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
