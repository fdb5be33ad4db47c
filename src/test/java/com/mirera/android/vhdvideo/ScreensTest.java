/*
 * Builds each screen the way the app starts it and checks that the views and preferences its code
 * looks up are there, with their labels. Every test runs one activity through its lifecycle and
 * idles the main looper where the screen posts work. It then only inspects views, so a failure
 * points to a missing view, a wrong label or a throw during start.
 */
package com.mirera.android.vhdvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Each screen opens as the app opens it, with the views its code looks up.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void mainScreenShowsSwitchStatusAndTray() {
        // The "Entry Type" extra set to "Logon" is given as the launcher's intent gives it.
        VPNOnOffActivity activity = Robolectric.buildActivity(VPNOnOffActivity.class,
                new Intent().putExtra("Entry Type", "Logon")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Switch onOff = activity.findViewById(R.id.onOffSwitch);
        // Right after start the switch is still disabled.
        assertFalse(onOff.isEnabled());
        assertNotNull(activity.findViewById(R.id.sessionStatus));
        assertEquals("Edit app list", ((TextView) activity.findViewById(R.id.edit_applist)).getText().toString());
        assertNotNull(((RecyclerView) activity.findViewById(R.id.recycleView1)).getAdapter());
        // Each tray view in this list must exist in the main screen's layout.
        for (int id : new int[]{R.id.virtual5g, R.id.vhdvideo, R.id.vho, R.id.nextgenVpn, R.id.vIsp}) {
            assertNotNull(activity.findViewById(id));
        }
    }

    @Test
    public void pickAppsShowsItsButtonsAndList() {
        PickAppsActivity activity = Robolectric.buildActivity(PickAppsActivity.class).setup().get();
        assertNotNull(((RecyclerView) activity.findViewById(R.id.recycleView)).getAdapter());
        assertEquals("Select all", ((TextView) activity.findViewById(R.id.selectAll_Button)).getText().toString());
        assertEquals("Clear all", ((TextView) activity.findViewById(R.id.clearAll_Button)).getText().toString());
        assertEquals("Save", ((TextView) activity.findViewById(R.id.save)).getText().toString());
    }

    @Test
    public void settingsShowsItsPreferences() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment is found through its container id R.id.settings, so it must have been added
        // there once the looper is idled.
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        assertNotNull(fragment.findPreference("vpnip"));
        assertNotNull(fragment.findPreference("testMode"));
        assertEquals("Save", ((TextView) activity.findViewById(R.id.buttonSave)).getText().toString());
        assertNotNull(activity.findViewById(R.id.testMode));
        // The up button is handled: clickMenuItem returns true and the activity is finishing.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void testReferrerOpensFromALink() {
        // A short link that resolves to no deep link here; the test only requires the screen to
        // start and idle without throwing.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://refer-links.example/abcd"));
        testReferrer activity = Robolectric.buildActivity(testReferrer.class, link).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getWindow().getDecorView());
    }
}
