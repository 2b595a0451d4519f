/*
 * Starts the app through the launch intent in the manifest, checks that the launcher is
 * ActivityInfo and that the drawer shows the name with its version, prints every shown text in the
 * content frame, and draws the whole window into a PNG file.
 */
package com.minevan.gnetface;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, as the README's start command runs it: the launcher activity that the manifest names,
 * its screen printed, and a screenshot left in target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensInfoWithTheNameAndVersionInTheDrawer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The class is loaded from the intent, so the test starts whatever the manifest names; the
        // assertion below then pins that to ActivityInfo.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        assertEquals(ActivityInfo.class, launcher);
        assertEquals("G-NetFace v1.0", ((TextView) activity.findViewById(R.id.textViewappname)).getText().toString());

        StringBuilder screen = new StringBuilder("Screen of " + launcher.getSimpleName() + ":\n");
        print(activity.findViewById(R.id.content_frame), screen);
        System.out.println(screen);
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // FileOutputStream does not create folders, so the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks depth first, adding the text of each shown TextView; isShown also skips views under a
     * hidden parent, and a ViewGroup is both checked and walked into.
     */
    static void print(View view, StringBuilder screen) {
        if (view instanceof TextView && view.isShown()) {
            screen.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
