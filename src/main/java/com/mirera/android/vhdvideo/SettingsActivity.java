/*
 * Settings screen for the tunnel IP and a test-mode switch. The activity hosts SettingsFragment
 * and a save handler that stores the vpnip preference through transact only while
 * DroidProxyActivity.service_status is -1 or -2, then opens VPNOnOffActivity. Turning testMode on
 * provisions PROD and then TEST through httpthread threads, swaps the selected app list for a
 * single fixed package and starts the service. Turning it off provisions TEST and then PROD,
 * restores the backed-up list and stops the service. Static fields hold the threads, the latch,
 * the backup list and a flag that mutes switch changes the code makes itself.
 */
package com.mirera.android.vhdvideo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class SettingsActivity extends AppCompatActivity {
    Button button;
    /**
     * The testMode text view from the activity layout, kept static so the fragment can hide it
     * when test mode ends; LinkMovementMethod makes links in its text clickable.
     */
    public static TextView textView = null;
    public static EditTextPreference vpnip;
    String appMode = null;
    String ip;

    /**
     * Replaced by a new count-1 latch before each provisioning thread starts. The waiting listener
     * blocks until that thread calls countDown on this current instance.
     */
    public static CountDownLatch latch;
    private static final String TAG = "SettingsActivity";

    /**
     * Holds the user's app selection while test mode replaces it, and is copied back when test
     * mode is turned off.
     */
    public static ArrayList<InstalledAppsAdapter.AppInfo> selected_app_list_backup = new ArrayList<InstalledAppsAdapter.AppInfo>();

    /**
     * Last stored value of the testMode switch, written in onSharedPreferenceChanged; inside
     * provisioningTestMode the String parameter of the same name shadows it.
     */
    public static Boolean testMode = false ;

    /**
     * Threads started by provisioningTestMode, one per mode, kept so the listener can join the
     * background one before starting the next.
     */
    public static Thread htTest = null;
    public static Thread htProd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        button = findViewById(R.id.buttonSave);
        textView = findViewById(R.id.testMode);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setClickable(true);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.w(TAG," in settings activity on options items selected");
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    public void onClickSave (View v)
    {
        if(LogCtl.UI_TRACE_PRINT) {
            Log.w("TEST", "in SettingsList");
        }

        // Only service statuses -1 and -2 allow saving; any other status shows the toast and
        // leaves the stored IP unchanged.
        if(DroidProxyActivity.service_status != -1 && DroidProxyActivity.service_status != -2) {
            Toast.makeText(this.getApplicationContext(), "To change the VPN IP, please stop the service -> input the VPNIP -> restart the service", Toast.LENGTH_LONG).show();
        }
        else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Reads the value persisted under the fragment's vpnip preference key; it is null if
            // nothing was ever stored.
            ip = prefs.getString("vpnip", null);

            transact.storeVpnIP(ip);

            VPNOnOffActivity.isCreateFromSettings = true;
            Intent intent = new Intent(this, VPNOnOffActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Set just before the code flips the testMode switch itself. That write calls
     * onSharedPreferenceChanged again, and the next testMode callback clears the flag and returns
     * without acting.
     */
    public static boolean ignore_notification = false;

    public static  class SettingsFragment extends PreferenceFragmentCompat  implements SharedPreferences.OnSharedPreferenceChangeListener{

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings_preferences, rootKey);
            // Prefills the vpnip field with the tunnel IP when the service has one; setText also
            // persists it as the stored value.
            if(DroidProxyService.tunnel_ip != null) {
                vpnip = findPreference("vpnip");
                vpnip.setText(DroidProxyService.tunnel_ip);
            }

            // Paired with the unregister in onPause; onResume registers it again.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

            // If the service is not in status 0, the switch is forced off, and the listener
            // registered just above is notified if this changes the stored value.
            if(DroidProxyActivity.service_status != 0) {
                SwitchPreference testCheckBox = findPreference("testMode");
                testCheckBox.setChecked(false);
            }
        }
        @Override
        public void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }
        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {



            Log.w("shared", "In on shared preference changes , key = " + key);

            try {

                if(key.equals("testMode")) {

                    // Read before the ignore check, so even a muted callback leaves testMode
                    // matching the stored switch.
                    testMode = sharedPreferences.getBoolean("testMode", false);

                    Log.w("shared ", "check box value is in on shared preference " + testMode);

                    FragmentActivity context = getActivity();
                    if (ignore_notification) {
                        ignore_notification = false;
                        return;
                    }

                    // Without connectivity, the switch is put back to its previous state: one just
                    // turned on is set off and vice versa, with ignore_notification muting the
                    // callback this causes.
                    if (DroidProxyService.vpn_no_connectivity) {
                        SwitchPreference testCheckBox = findPreference("testMode");
                        ignore_notification = true;
                        if(testMode) {
                            testCheckBox.setChecked(false);
                        } else {
                            testCheckBox.setChecked(true);
                        }

                        Toast.makeText(context, "Please check your internet connectivity, TestMode configuration can't be changed", Toast.LENGTH_SHORT).show();
                        return;
                    }


                    if (testMode == true) {

                        // Check for service status
                        if (DroidProxyActivity.service_status == 0) {
                            // Test mode can only be turned on while service_status is not 0;
                            // otherwise the switch is reverted and testMode is reset.
                            Toast.makeText(context, "Please turn OFF Acceleration service first. ", Toast.LENGTH_SHORT).show();
                            testMode = false;
                            SwitchPreference testCheckBox = findPreference("testMode");
                            ignore_notification = true;
                            testCheckBox.setChecked(false);
                            return;
                        }

                        // PROD runs in the background and its thread is joined before TEST starts.
                        // Then the listener waits on the latch, made before TEST starts. Both the
                        // join and the await block the main thread.
                        provisioningTestMode(context, true, "PROD");

                        if (htProd != null)
                            htProd.join();

                        // Created before the TEST thread starts, so that thread's countDown lands
                        // on this latch rather than an earlier one.
                        latch = new CountDownLatch(1);
                        provisioningTestMode(context, false, "TEST");

                        try {
                            latch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // back up the current app list and replace it with the internal test app only
                        selected_app_list_backup.clear();
                        // Copies the current selection before it is cleared below, so the off
                        // branch can restore it.
                        selected_app_list_backup.addAll(DroidProxyActivity.selected_app_list);
                        Log.w("shared", "size of selectedapplist backup = " + selected_app_list_backup.size());


                        DroidProxyActivity.selected_app_list.clear();

                        // The replacement list holds one AppInfo for a fixed package, with its
                        // label, UID and icon looked up through AppsManager.
                        InstalledAppsAdapter.AppsManager manager = new InstalledAppsAdapter.AppsManager(context);
                        InstalledAppsAdapter.AppInfo appsinfo = new InstalledAppsAdapter.AppInfo();
                        appsinfo.setAppName(manager.getApplicationLabelByPackageName("com.adara.networktools"));
                        appsinfo.setAppPackage("com.adara.networktools");
                        appsinfo.setAppUID(manager.getUIDByPackageName("com.adara.networktools"));
                        appsinfo.setAppIcon(manager.getAppIconByPackageName("com.adara.networktools"));

                        DroidProxyActivity.selected_app_list.add(appsinfo);
                        Log.w("Settings Activity", "selected app list size in Settings = " + DroidProxyActivity.selected_app_list.size());

                        // Runs only after both provisioning steps, because the join and the await
                        // above block until then.
                        StartServiceAsyncTask startServiceAsyncTask = new StartServiceAsyncTask(context,false);
                        startServiceAsyncTask.execute(null, null);

                    } else {

                        // Turning the switch off acts only when service_status is 0; otherwise
                        // only testMode changes.
                        if (testMode == false && DroidProxyActivity.service_status == 0) {

                            // Mirror of the on branch: TEST runs in the background and is joined,
                            // then PROD runs with a fresh latch that this thread awaits.
                            provisioningTestMode(context, true,"TEST");

                            if (htTest != null)
                                htTest.join();

                            latch = new CountDownLatch(1);
                            provisioningTestMode(context, false,"PROD");

                            try {
                                latch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            Log.w("shared", "size of selected applist backup = " + selected_app_list_backup.size());


                            // restore the app list from the backup
                            DroidProxyActivity.selected_app_list.clear();
                            // If test mode was never turned on in this process, the backup is
                            // empty, and so is the restored list.
                            DroidProxyActivity.selected_app_list.addAll(selected_app_list_backup);

                            textView.setVisibility(View.GONE);

                            // Stops the service only after the user's list is back in place.
                            StopServiceAsyncTask stopServiceAsyncTask = new StopServiceAsyncTask(context);
                            stopServiceAsyncTask.execute(null, null);

                        }
                    }
                }
            }catch(InterruptedException e){
                    // Reached when a join is interrupted; the rest of that branch is skipped.
                    e.printStackTrace();
                }

        }

    }

    /**
     * Wraps an httpthread for the given mode and starts it on a new thread stored in htProd or
     * htTest. The listener passes true for the mode it is leaving, which runs in the background
     * and is joined, and false for the mode it waits on through the latch. A mode other than PROD
     * or TEST creates the httpthread but starts no thread.
     */
    private static void provisioningTestMode(Context context, boolean background, String testMode){

        httpthread httpthread = new httpthread(context, background,testMode);
        if (testMode == "PROD") {
            htProd = new Thread(httpthread);
            htProd.start();
        }
        if (testMode == "TEST") {

            htTest = new Thread(httpthread);
            htTest.start();

        }

    }
}
