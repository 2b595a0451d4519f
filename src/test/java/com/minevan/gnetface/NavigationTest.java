/*
 * Checks the navigation drawer on ActivityInfo and the return from the settings screen. MENU
 * lists, in menu order, the screen each drawer item must start, so its length must equal the
 * menu's size. After each tap, settle plays the drawer's close, and the started intent is then
 * used to build the target screen to check that it filled its content frame. The last test changes
 * settings in SettingsActivity while a search screen is stopped, then checks the values after that
 * screen restarts.
 */
package com.minevan.gnetface;

import static com.minevan.gnetface.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    static final Class<?>[] MENU = {ActivityInfo.class, Activity2.class, Activity3.class, About.class, Activity4.class,
            Activity5.class, SettingsActivity.class};

    /** Plays the drawer's slide, frame by frame. */
    static void settle(DrawerLayout drawer) {
        // 60 frames of 16 ms each advance the main looper about one second, with computeScroll
        // moving the drawer a step per frame. The closed checks expect the slide to finish within
        // that time.
        for (int frame = 0; frame < 60; frame++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void eachDrawerItemOpensItsScreenAndClosesTheDrawer() {
        ActivityInfo info = Robolectric.buildActivity(ActivityInfo.class).setup().get();
        DrawerLayout drawer = info.findViewById(R.id.drawer_layout);
        Menu menu = ((NavigationView) info.findViewById(R.id.nav_view)).getMenu();
        assertEquals(MENU.length, menu.size());
        for (int i = 0; i < MENU.length; i++) {
            // Opened without animation, so each item is tapped from a fully open drawer.
            drawer.openDrawer(GravityCompat.START, false);
            menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            settle(drawer);
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));

            Intent intent = shadowOf(info).getNextStartedActivity();
            assertEquals(MENU[i].getName(), intent.getComponent().getClassName());
            // Only the no-animation bit is checked; other flags may be set as well.
            assertEquals(Intent.FLAG_ACTIVITY_NO_ANIMATION, intent.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Activity screen = Robolectric.buildActivity(MENU[i].asSubclass(Activity.class), intent).setup().get();
            assertTrue(MENU[i].getName(), ((LinearLayout) screen.findViewById(R.id.content_frame)).getChildCount() > 0);
            // On About, the content frame holds a ScrollView whose first child is the text view,
            // and it must show the about_text string.
            if (screen instanceof About) {
                LinearLayout content = screen.findViewById(R.id.content_frame);
                TextView text = (TextView) ((ScrollView) content.getChildAt(0)).getChildAt(0);
                assertEquals(screen.getString(R.string.about_text), text.getText().toString());
            }
        }
    }

    @Test
    public void backClosesAnOpenDrawerFirst() {
        ActivityInfo info = Robolectric.buildActivity(ActivityInfo.class).setup().get();
        DrawerLayout drawer = info.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // The first back press only closes the open drawer and keeps the activity. The second
        // press, with the drawer closed, finishes it.
        info.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(info.isFinishing());
        info.onBackPressed();
        assertTrue(info.isFinishing());
    }

    @Test
    public void settingsChangedThereApplyOnReturn() {
        ActivityController<Activity3> search = Robolectric.buildActivity(Activity3.class).setup();
        // The threshold starts at 50. The search screen is paused and stopped before the settings
        // change, so the new values can reach it only on restart.
        assertEquals(50, search.get().threshold);
        search.pause().stop();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
        ((EditTextPreference) fragment.findPreference("threshold")).setText("70");
        ((CheckBoxPreference) fragment.findPreference("faceCascadeFlag")).setChecked(true);
        ((EditTextPreference) fragment.findPreference("percentHeight")).setText("100");
        // The preferences are set through the fragment, and idle runs the main looper so any
        // queued work from those changes completes.
        idle();

        search.restart().resume();
        // After restart the threshold reads 70. Checking faceCascadeFlag sets
        // MainActivity.writeComparisonList, and percentHeight 100 reaches MainActivity's static
        // field.
        assertEquals(70, search.get().threshold);
        assertTrue(MainActivity.writeComparisonList);
        assertEquals(100, MainActivity.percentHeight);
    }
}
