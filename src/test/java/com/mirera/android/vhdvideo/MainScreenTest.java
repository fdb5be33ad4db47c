/*
 * Robolectric tests of the main screen, VPNOnOffActivity. Each test runs under the AppHost rule,
 * which resets the app's static state first and stops services and pollers after. A test installs
 * sample apps and may write the picker's saved list file, then opens the screen and waits, with
 * the host idling the main looper, until the tray shows the adapter the loader published; the tray
 * rows are then read by their labels. installSampleApps, saveList, waitForTray and trayNames are
 * also used by PickAppsTest.
 */
package com.mirera.android.vhdvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: its app tray, its menu, editing the app list and the suite icons.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public final AppHost host = new AppHost();

    /**
     * Of these five, the tray tests expect only Browser and Chat without a saved list: Offline
     * Notes lacks the INTERNET permission, Sync Service has no launcher activity, and VHO is left
     * out though it has both.
     */
    static void installSampleApps() {
        AppHost.installApp("com.example.browser", "Browser", 10101, true, true);
        AppHost.installApp("com.example.chat", "Chat", 10102, true, true);
        AppHost.installApp("com.example.offline", "Offline Notes", 10103, false, true);
        AppHost.installApp("com.example.service", "Sync Service", 10104, true, false);
        AppHost.installApp("com.mirera.android.vho", "VHO", 10105, true, true);
    }

    /**
     * The app list as the picker saves it.
     */
    static void saveList(String text) throws Exception {
        // MODE_PRIVATE replaces any earlier file. The format used by these tests is uid:label,
        // each entry ended by "|".
        try (FileOutputStream out = AppHost.app().openFileOutput(VPNOnOffActivity.APPS_LIST_FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes());
        }
    }

    private VPNOnOffActivity openMainScreen() throws Exception {
        // setup runs the screen through create, start and resume; the tray is filled later by its
        // loader, hence the wait.
        VPNOnOffActivity main = Robolectric.buildActivity(VPNOnOffActivity.class).setup().get();
        waitForTray(host, main);
        return main;
    }

    /**
     * Waits until the main screen's tray shows what its loader read.
     */
    static void waitForTray(AppHost host, VPNOnOffActivity main) throws Exception {
        RecyclerView tray = main.findViewById(R.id.recycleView1);
        // The condition is identity with the static LauncherAsyncTask.appTrayAdapter. waitFor
        // keeps idling the main looper and delivering service intents until it holds, for up to 5
        // seconds.
        host.waitFor("the app tray", 5000, () -> tray.getAdapter() == LauncherAsyncTask.appTrayAdapter);
    }

    static List<String> trayNames(VPNOnOffActivity main) {
        List<String> names = new ArrayList<>();
        // AppHost.rows lays the screen out first, so only rows that the RecyclerView has created
        // and placed are read.
        for (View row : AppHost.rows(main.findViewById(R.id.recycleView1))) {
            names.add(((TextView) row.findViewById(R.id.Apk_NameAT)).getText().toString());
        }
        return names;
    }

    @Test
    public void trayShowsEveryEligibleAppWithoutASavedList() throws Exception {
        installSampleApps();
        assertEquals(List.of("Browser", "Chat"), trayNames(openMainScreen()));
    }

    @Test
    public void trayShowsTheSavedSelectionOnly() throws Exception {
        installSampleApps();
        saveList("10102:Chat|");
        assertEquals(List.of("Chat"), trayNames(openMainScreen()));
    }

    @Test
    public void aDamagedSavedListKeepsTheEntriesBeforeTheDamage() throws Exception {
        installSampleApps();
        // "10101" has no colon: Chat before it is kept, and the well-formed Browser entry after it
        // is dropped too.
        saveList("10102:Chat|10101|10101:Browser");
        assertEquals(List.of("Chat"), trayNames(openMainScreen()));
    }

    @Test
    public void anEmptySelectionIsToldOf() throws Exception {
        // No apps are installed and no list is saved, so the selection is empty.
        openMainScreen();
        assertEquals("No application is selected. Please select any application to accelerate. ",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuOpensSettingsAndHelp() throws Exception {
        VPNOnOffActivity main = openMainScreen();
        // clickMenuItem returns true only when the item was handled; getNextStartedActivity takes
        // the recorded intent off its queue.
        assertTrue(shadowOf(main).clickMenuItem(R.id.settings_id));
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        assertTrue(shadowOf(main).clickMenuItem(R.id.help));
        Intent help = shadowOf(main).getNextStartedActivity();
        // The help intent is built into a real HelpActivity to check that the text shown is
        // help_text.
        HelpActivity helpScreen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertEquals(helpScreen.getString(R.string.help_text),
                ((TextView) helpScreen.findViewById(R.id.helpText)).getText().toString());
    }

    @Test
    public void editingTheAppListOpensThePickerAfterTheAd() throws Exception {
        VPNOnOffActivity main = openMainScreen();
        main.findViewById(R.id.edit_applist).performClick();
        assertEquals("Loading Ad", ShadowToast.getTextOfLatestToast());
        // The picker starts after the ad, not at the click, so the recorded intents are polled for
        // up to 3 seconds; each poll takes the next one off the queue.
        host.waitFor("the picker", 3000, () -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            return next != null && PickAppsActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }

    @Test
    public void editingTheAppListIsRefusedWhileRunningOrInTestMode() throws Exception {
        VPNOnOffActivity main = openMainScreen();
        // 0 is the running status, so the click is refused with the stop-first toast.
        DroidProxyActivity.service_status = 0;
        main.findViewById(R.id.edit_applist).performClick();
        host.waitFor("its toast", 3000, () -> "To select other apps, kindly stop the service ->select apps -> startVPN"
                .equals(ShadowToast.getTextOfLatestToast()));

        DroidProxyActivity.service_status = -1;
        // commit writes at once, so the next click sees the preference; the static
        // SettingsActivity.testMode is left false here.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("testMode", true).commit();
        main.findViewById(R.id.edit_applist).performClick();
        host.waitFor("its toast", 3000, () -> "Turn OFF the test mode from Settings".equals(ShadowToast.getTextOfLatestToast()));
        // Neither refused click started an activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void suiteIconsOpenTheirStorePages() throws Exception {
        VPNOnOffActivity main = openMainScreen();
        // icons and apps pair by index: each click has to start one ACTION_VIEW intent whose URI
        // is the store page of com.mirera.android plus that name.
        int[] icons = {R.id.virtual5g, R.id.vhdvideo, R.id.vho, R.id.nextgenVpn, R.id.vIsp};
        String[] apps = {"virtual5g", "vhdvideo", "vho", "nextgenvpn", "virtualisp"};
        for (int i = 0; i < icons.length; i++) {
            main.findViewById(icons[i]).performClick();
            Intent view = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://play.google.com/store/apps/details?id=com.mirera.android." + apps[i],
                    view.getData().toString());
        }
    }

    @Test
    public void aRebuiltMainScreenTakesOverTheServiceReportsAndTheNetworkMonitors() throws Exception {
        // A first screen runs its whole lifecycle and is destroyed before the second opens.
        // Exactly two network callbacks then remain registered, and the static mhandler has to
        // update the screen now shown.
        Robolectric.buildActivity(VPNOnOffActivity.class).setup().pause().stop().destroy();
        VPNOnOffActivity shown = openMainScreen();
        ConnectivityManager connectivity = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(2, shadowOf(connectivity).getNetworkCallbacks().size());

        // With isEstablished 1, a disconnected message is expected to set the session status to
        // sessionEnded.
        VPNOnOffActivity.isEstablished = 1;
        VPNOnOffActivity.mhandler.sendEmptyMessage(R.string.disconnected);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown.getString(R.string.sessionEnded), ((TextView) shown.findViewById(R.id.sessionStatus)).getText().toString());
    }

    @Test
    public void anEstablishedTestModeSessionWithoutTheToolsAppHandsNothingOn() throws Exception {
        // Test mode with an established session (0) and an intent pending; no tools app is
        // installed, so nothing starts and the pending flag is cleared.
        SettingsActivity.testMode = true;
        VPNOnOffActivity.isSendingIntent = true;
        VPNOnOffActivity.isEstablished = 0;
        VPNOnOffActivity main = openMainScreen();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(VPNOnOffActivity.isSendingIntent);
    }
}
