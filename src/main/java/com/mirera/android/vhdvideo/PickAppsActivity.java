/*
 * Lets the user choose which installed apps the proxy covers, then saves that choice and goes to
 * VPNOnOffActivity. onCreate loads the installed apps through InstalledAppsAdapter.AppsManager and
 * shows them in a two-column grid, and the search box filters that grid's adapter as the user
 * types. A menu item switches between grid and list layouts. The save button's listener reads the
 * selection from InstalledAppsAdapter.myApps, fills DroidProxyActivity's static lists, writes the
 * UIDs to a private file and sets a flag on VPNOnOffActivity before starting it.
 */
package com.mirera.android.vhdvideo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.FileOutputStream;
import java.util.ArrayList;

public class PickAppsActivity extends AppCompatActivity
{
    private static final String TAG = "PickAppsActivity";
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * The adapter shown in the grid; the search listener in onCreateOptionsMenu filters this
     * instance.
     */
    public static InstalledAppsAdapter adapter;

    private InstalledAppsAdapter.AppsManager appManager;

    private ArrayList<InstalledAppsAdapter.AppInfo> installedApps;
    private InstalledAppsAdapter.AppInfo appInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ia_pick_apps);

        installedApps = new ArrayList<>();

        mRecyclerView = findViewById(R.id.recycleView);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(PickAppsActivity.this, 2);
        mRecyclerView.setLayoutManager(gridLayoutManager);


        appManager = new InstalledAppsAdapter.AppsManager(this);
        installedApps = appManager.getApps();

        // The displayed adapter gets its own copy of the loaded list, while mAdapter wraps
        // installedApps itself.
        adapter = new InstalledAppsAdapter(getApplicationContext(), new ArrayList<>(installedApps));
        mAdapter = new InstalledAppsAdapter(getApplicationContext(), installedApps);

        mRecyclerView.setAdapter(adapter);

        Button  all_button = findViewById(R.id.selectAll_Button);
        all_button.setOnClickListener(new InstalledAppsAdapter.clear_all_ClickListener(false));

        Button not_button = findViewById(R.id.clearAll_Button);
        not_button.setOnClickListener(new InstalledAppsAdapter.clear_all_ClickListener(true));

        Button go_back = findViewById(R.id.save);
        go_back.setOnClickListener(new PickAppsActivity.saveAppListListener());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.example_menu, menu);

        MenuItem menuItem = menu.findItem(R.id.action_search);

        SearchView searchView = (SearchView) menuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Filters on every keystroke rather than on submit; returning false from both
                // callbacks leaves SearchView's default handling in place.
                adapter.getFilter().filter(s);
                return false;
            }
        });

        return true;
    }

    /**
     * Tracks which layout is showing, starting as the two-column grid set in onCreate; the menu
     * icon is set to the layout the next tap switches to.
     */
    boolean gridShown = true;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_list) {
            if (gridShown) {
                item.setIcon(R.drawable.ic_grid);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                mRecyclerView.setLayoutManager(layoutManager);
            } else {
                item.setIcon(R.drawable.ic_view_list);
                GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
                mRecyclerView.setLayoutManager(layoutManager);
            }
            gridShown = !gridShown;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns the checkbox state of each app in InstalledAppsAdapter.myApps into the shared
     * selection and persists it. Each selected app adds a uid:name| entry, so apps with UIDs 10100
     * and 10101 named A and B give "10100:A|10101:B|".
     */
    public class saveAppListListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
             Log.e(TAG, "going back ....");

             DroidProxyActivity.selected_app_list.clear();
             DroidProxyActivity.selected_uid_list.clear();
             // Starts true and is cleared by any unselected app, so it stays true when every app
             // is selected and also when the list is empty.
             DroidProxyActivity.selected_all = true;

             String uids = "";

             for(int i= 0; i < InstalledAppsAdapter.myApps.size(); i++)
             {
                 InstalledAppsAdapter.AppInfo temp_app_info = InstalledAppsAdapter.myApps.get(i);

                 if(InstalledAppsAdapter.myApps.get(i).isSelected) {
                     DroidProxyActivity.selected_app_list.add(temp_app_info);

                     DroidProxyActivity.selected_uid_list.put(temp_app_info.getAppUID(), temp_app_info.getAppName());
                     uids += (temp_app_info.getAppUID() + ":" + temp_app_info.getAppName() + '|');
                 }
                 else
                 {
                     DroidProxyActivity.selected_all = false;
                 }

             }

             // When no app was left unselected, the UID map is emptied and the file gets the
             // marker SELECTED_ALL instead of individual entries.
             if(DroidProxyActivity.selected_all == true)
             {
                 DroidProxyActivity.selected_uid_list.clear();
                 uids = "SELECTED_ALL";
             }

             try
             {
                 // MODE_PRIVATE without append replaces the previous contents; an exception while
                 // writing is only printed, and the code still goes on to VPNOnOffActivity.
                 FileOutputStream fos = openFileOutput(VPNOnOffActivity.APPS_LIST_FILE, Context.MODE_PRIVATE);

                 Log.e(TAG, "write uids: " + uids);

                 fos.write(uids.getBytes());
                 fos.close();
             } catch (Exception e) {
                 e.printStackTrace();
             }

             VPNOnOffActivity.isFromPickAppsActivity = true;

             Intent intent = new Intent(PickAppsActivity.this, VPNOnOffActivity.class);
             startActivity(intent);
        }
    }
}
