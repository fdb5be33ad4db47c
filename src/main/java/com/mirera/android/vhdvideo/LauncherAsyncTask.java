/*
 * Builds the list of apps chosen for acceleration in the background, then shows it in
 * VPNOnOffActivity's RecyclerView. The background step reads the saved selection from a private
 * file into DroidProxyActivity.selected_uid_list and selected_all. It then scans the installed
 * packages into DroidProxyActivity.selected_app_list. The UI step wraps that list in an
 * AppTrayAdapter, so it sees whatever the background step left in these shared static fields.
 */
package com.mirera.android.vhdvideo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

public class LauncherAsyncTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private RecyclerView.Adapter mAdapter;
   /**
    * Public and static, so the adapter last set on the RecyclerView can be reached from outside
    * the task.
    */
   public static AppTrayAdapter appTrayAdapter;

    private static final String TAG = "uiLauncherAsyncTack";

    public LauncherAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        // The loading toast is skipped when the task runs during service start.
        if(!(VPNOnOffActivity.isFromStartService))
            Toast.makeText(context, "Loading app list", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        loadapplist();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
       // Runs on the UI thread after doInBackground returns, so selected_app_list is complete by
       // this point.
       appTrayAdapter=new AppTrayAdapter(VPNOnOffActivity.mRecyclerView, context.getApplicationContext(), DroidProxyActivity.selected_app_list);
       if(DroidProxyActivity.selected_app_list.size()==0)
       {
           Toast.makeText(context,"No application is selected. Please select any application to accelerate. ", Toast.LENGTH_SHORT).show();
       }
        mAdapter = new AppTrayAdapter(VPNOnOffActivity.mRecyclerView, context.getApplicationContext(),
                DroidProxyActivity.selected_app_list);
       VPNOnOffActivity.mRecyclerView.setAdapter(appTrayAdapter);

    }
    // loads the saved selection and builds the selected app list with icons and labels
    private void loadapplist()
    {
        InstalledAppsAdapter.AppsManager appsManager=new InstalledAppsAdapter.AppsManager(context.getApplicationContext());
        String[] uid_apps_array;
        String uids_str;
        FileInputStream fis;
        // Cleared first so a rescan never keeps UIDs from an earlier read.
        DroidProxyActivity.selected_uid_list.clear();
        try {
            fis = context.openFileInput(VPNOnOffActivity.APPS_LIST_FILE);
            InputStreamReader inputStreamReader =
                    new InputStreamReader(fis);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            // Reset before reading, so only a first line that starts with SELECTED_ALL turns
            // select-all on.
            DroidProxyActivity.selected_all = false;
             // Only the first line is read. An empty file returns null here, and the exception
             // that follows goes to the general handler, leaving selected_all false and the map
             // empty.
             uids_str = reader.readLine();
                Log.e(TAG, "read uids_str: " + uids_str);
                if (uids_str.startsWith("SELECTED_ALL")) {
                    DroidProxyActivity.selected_all = true;
                } else
                    {
                    // Otherwise the line holds uid:label pairs separated by a literal pipe. For
                    // example, "10123:Maps|10200:Chat" gives {10123: "Maps", 10200: "Chat"}. A
                    // label that contains a colon keeps only the text before that colon.
                    uid_apps_array = uids_str.split("[|]");
                    for (int i = 0; i < uid_apps_array.length; i++) {
                        Log.e(TAG, "   uid=" + uid_apps_array[i]);
                        String[]uid_name_col=uid_apps_array[i].split(":");
                        Log.e(TAG, "   uid=" + uid_name_col[0] + " label=" + uid_name_col[1]);
                        DroidProxyActivity.selected_uid_list.put(Integer.valueOf(uid_name_col[0]), uid_name_col[1]);
                    }
                }
            if (LogCtl.INFO)
                Log.i(TAG, String.format("loaded %d uid:label pairs", DroidProxyActivity.selected_uid_list.size()));
            reader.close();
            inputStreamReader.close();
            fis.close();
            }
         catch (FileNotFoundException ex) {
            if (LogCtl.INFO)
                Log.i(TAG, "app_uid_list file not present, loaded no UIDs");
            // With no saved file, every eligible app counts as selected.
            DroidProxyActivity.selected_all = true;    //default is select all UID !!
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        DroidProxyActivity.selected_app_list.clear();
        final PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            // Applies the same eligibility checks as AppsManager.loadApps.
            if (Arrays.asList(VPNOnOffActivity.adaraSuiteList).contains(packageInfo.packageName)) {
                continue;
            }
            if (pm.checkPermission("android.permission.INTERNET", packageInfo.packageName) !=
                    PackageManager.PERMISSION_GRANTED)
                continue;
            if ((pm.getLaunchIntentForPackage(packageInfo.packageName)) == null)
                continue;
            InstalledAppsAdapter.AppInfo appInfo = new InstalledAppsAdapter.AppInfo();
            appInfo.setAppName(appsManager.getApplicationLabelByPackageName(packageInfo.packageName));
            appInfo.setAppPackage(packageInfo.packageName);
            appInfo.setAppUID(appsManager.getUIDByPackageName(packageInfo.packageName));
            appInfo.setAppIcon(appsManager.getAppIconByPackageName(packageInfo.packageName));
            if (DroidProxyActivity.selected_all) {
                DroidProxyActivity.selected_app_list.add(appInfo);
                continue;
            }

          // Without select-all, an app is kept only when its UID is in the map and the saved label
          // equals its current label exactly, with case counted.
          String  uid_app_name  = DroidProxyActivity.selected_uid_list.get(packageInfo.uid);
            if (uid_app_name!=null) {
                if (uid_app_name.equals(pm.getApplicationLabel(packageInfo).toString())) {
                    DroidProxyActivity.selected_app_list.add(appInfo);
                }
            }
        }
    }
}
