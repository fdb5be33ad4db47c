/*
 * Robolectric tests of PickAppsActivity, the app picker. Before each test the five sample apps and
 * "atlas" are installed, Chat is saved as the selection, and a main screen loads that file into
 * DroidProxyActivity's static lists; the picker starts from those lists. Rows are read as their
 * label followed by "+" when ticked and "-" when not, and the saved file is read back to check
 * what Save writes.
 */
package com.mirera.android.vhdvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Picking the apps to accelerate.
 */
@RunWith(RobolectricTestRunner.class)
public class PickAppsTest {
    @Rule
    public final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        MainScreenTest.installSampleApps();
        // The lowercase name shows the sort ignores case: "atlas" is expected before "Browser",
        // though 'B' comes before 'a' in plain character order.
        AppHost.installApp("com.example.atlas", "atlas", 10106, true, true);
        MainScreenTest.saveList("10102:Chat|");
        // the main screen loads the saved selection before the picker opens
        Robolectric.buildActivity(VPNOnOffActivity.class).setup();
        // The loader works off the main thread, so the wait runs until the one saved entry is in
        // the static list.
        host.waitFor("the saved selection", 5000, () -> DroidProxyActivity.selected_app_list.size() == 1);
    }

    /**
     * The list as shown: each row's name and tick.
     */
    private static List<String> rows(PickAppsActivity picker) {
        List<String> rows = new ArrayList<>();
        for (View row : AppHost.rows(picker.findViewById(R.id.recycleView))) {
            rows.add(((TextView) row.findViewById(R.id.Apk_Name)).getText()
                    + (((CheckBox) row.findViewById(R.id.appSelect)).isChecked() ? "+" : "-"));
        }
        return rows;
    }

    private static String savedList() throws Exception {
        try (FileInputStream in = AppHost.app().openFileInput(VPNOnOffActivity.APPS_LIST_FILE)) {
            // Reads the whole file as a string in the default charset.
            return new String(in.readAllBytes());
        }
    }

    @Test
    public void pickerListsEligibleAppsByNameTickedFromTheSavedSelection() {
        PickAppsActivity picker = Robolectric.buildActivity(PickAppsActivity.class).setup().get();
        // Offline Notes, Sync Service and VHO are left out just as in the main screen's tray; only
        // the saved Chat is ticked.
        assertEquals(List.of("atlas-", "Browser-", "Chat+"), rows(picker));
    }

    @Test
    public void aSavedAppWhoseLabelChangedIsLeftOut() throws Exception {
        // uid 10101 is now saved under a label the installed Browser no longer has; its row is
        // expected to vanish, not to show unticked.
        DroidProxyActivity.selected_uid_list.put(10101, "Old Browser");
        PickAppsActivity picker = Robolectric.buildActivity(PickAppsActivity.class).setup().get();
        assertEquals(List.of("atlas-", "Chat+"), rows(picker));
    }

    @Test
    public void searchFiltersByNameLeavesSaveTheWholeListAndAnEmptyQueryBringsAllBack() throws Exception {
        PickAppsActivity picker = Robolectric.buildActivity(PickAppsActivity.class).setup().get();
        MenuBuilder menu = new MenuBuilder(picker);
        // The menu is built by calling onCreateOptionsMenu directly, which gives the test the
        // SearchView.
        picker.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();

        // "CH" matches Chat whatever the case; the filter applies after the query, so the rows are
        // polled.
        search.setQuery("CH", false);
        host.waitFor("the filter", 3000, () -> rows(picker).equals(List.of("Chat+")));
        picker.findViewById(R.id.save).performClick();
        // Saving while only Chat is shown writes "10102:Chat|", the same selection as before the
        // filter.
        assertEquals("10102:Chat|", savedList());
        search.setQuery("", false);
        // An empty query brings back all three rows.
        host.waitFor("the whole list", 3000, () -> rows(picker).size() == 3);
    }

    @Test
    public void selectAllAndClearAllTickAndUntickEveryApp() {
        PickAppsActivity picker = Robolectric.buildActivity(PickAppsActivity.class).setup().get();
        // Select all ticks every row; clear all then unticks every one, the saved Chat included.
        picker.findViewById(R.id.selectAll_Button).performClick();
        assertEquals(List.of("atlas+", "Browser+", "Chat+"), rows(picker));
        picker.findViewById(R.id.clearAll_Button).performClick();
        assertEquals(List.of("atlas-", "Browser-", "Chat-"), rows(picker));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLongNameStaysLeftOfItsCheckbox() {
        AppHost.installApp("com.example.radio", "radio Waves of the Longest Name", 10107, true, true);
        PickAppsActivity picker = Robolectric.buildActivity(PickAppsActivity.class).setup().get();
        // Index 3 is the new app: atlas, Browser, Chat, then radio, sorted without regard to case.
        View row = AppHost.rows(picker.findViewById(R.id.recycleView)).get(3);
        // The name's right edge must not pass the checkbox's left edge.
        assertTrue(row.findViewById(R.id.Apk_Name).getRight() <= row.findViewById(R.id.appSelect).getLeft());
    }

    @Test
    public void listItemSwitchesBetweenListAndGrid() {
        PickAppsActivity picker = Robolectric.buildActivity(PickAppsActivity.class).setup().get();
        MenuBuilder menu = new MenuBuilder(picker);
        picker.onCreateOptionsMenu(menu);
        MenuItem toggle = menu.findItem(R.id.action_list);
        RecyclerView list = picker.findViewById(R.id.recycleView);
        // The picker starts as a grid; the toggle switches to a list with ic_grid as its icon, and
        // a second toggle returns to the grid with ic_view_list.
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);

        picker.onOptionsItemSelected(toggle);
        // GridLayoutManager is a LinearLayoutManager too, so the grid is ruled out before the list
        // is checked.
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        assertTrue(list.getLayoutManager() instanceof LinearLayoutManager);
        assertEquals(R.drawable.ic_grid, shadowOf(toggle.getIcon()).getCreatedFromResId());

        picker.onOptionsItemSelected(toggle);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(R.drawable.ic_view_list, shadowOf(toggle.getIcon()).getCreatedFromResId());
    }

    @Test
    public void saveWritesTheSelectionAndTheMainScreenShowsIt() throws Exception {
        PickAppsActivity picker = Robolectric.buildActivity(PickAppsActivity.class).setup().get();
        // Laying the rows out creates the child views; child 1 is Browser.
        rows(picker);
        RecyclerView list = picker.findViewById(R.id.recycleView);
        list.getChildAt(1).findViewById(R.id.appSelect).performClick();
        picker.findViewById(R.id.save).performClick();

        // Each ticked app is written as uid:label followed by "|"; Browser now joins the saved
        // Chat.
        assertEquals("10101:Browser|10102:Chat|", savedList());
        // Save starts the main screen, which is then built from that intent to show the new tray.
        Intent main = shadowOf(picker).getNextStartedActivity();
        assertEquals(VPNOnOffActivity.class.getName(), main.getComponent().getClassName());
        VPNOnOffActivity screen = Robolectric.buildActivity(VPNOnOffActivity.class, main).setup().get();
        MainScreenTest.waitForTray(host, screen);
        assertEquals(List.of("Browser", "Chat"), MainScreenTest.trayNames(screen));

        PickAppsActivity again = Robolectric.buildActivity(PickAppsActivity.class).setup().get();
        again.findViewById(R.id.selectAll_Button).performClick();
        again.findViewById(R.id.save).performClick();
        // With every row ticked the file holds "SELECTED_ALL" instead of entries, and the static
        // list holds all three apps.
        assertEquals("SELECTED_ALL", savedList());
        assertEquals(3, DroidProxyActivity.selected_app_list.size());
    }
}
