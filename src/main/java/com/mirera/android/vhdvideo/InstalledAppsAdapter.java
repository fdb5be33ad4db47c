/*
 * Shows installed apps as a filterable list of rows, each with an icon, a label and a checkbox,
 * and builds that list from the package manager. AppsManager scans the installed packages, keeps
 * the eligible ones, marks their saved selection and sorts them by name into the static myApps
 * list. Both the adapter and clear_all_ClickListener work on that list. The adapter renders a
 * working list and keeps a snapshot of it taken at construction, so the filter can rebuild the
 * working list from the snapshot on every query. Selection lives in each AppInfo's isSelected
 * flag, which every list holding that object shares.
 */
package com.mirera.android.vhdvideo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InstalledAppsAdapter
        extends RecyclerView.Adapter<InstalledAppsAdapter.ViewHolder>
        implements Filterable {
    private Context mContext;
    /**
     * Working list shown by the RecyclerView. It is the same object the caller passed in, so
     * filtering clears and refills the caller's list too.
     */
    private ArrayList<AppInfo> mDataSet;
    /**
     * Static list filled by AppsManager and toggled in bulk by clear_all_ClickListener. Each new
     * AppsManager replaces it with an empty list.
     */
    public static ArrayList<AppInfo> myApps;
    /**
     * Snapshot taken at construction, and filtering always searches this copy, so items that one
     * query drops from mDataSet can come back with the next. It holds the same AppInfo objects as
     * mDataSet, so checkbox state survives filtering.
     */
    private ArrayList<AppInfo> mDataSetfull;

    private int selected = 0;


    public InstalledAppsAdapter(Context context, ArrayList<AppInfo> dataSet) {
        mContext = context;
        mDataSet = dataSet;
        mDataSetfull = new ArrayList<>(mDataSet);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.pick_apps_adapter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        String packagename = mDataSet.get(position).getAppPackage();
        Drawable appIcon = mDataSet.get(position).getAppIcon();
        String appName = mDataSet.get(position).getAppName();
        holder.mTextViewLabel.setText(appName);
        holder.mImageViewIcon.setImageDrawable(appIcon);
        // The checked state is set on every bind because a recycled holder still shows the
        // previous row's state.
        holder.mAppSelect.setChecked(mDataSet.get(position).isSelected());
        holder.mAppSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag on the item itself, then redraws every row so the checkbox
                // matches the model.
                mDataSet.get(position).setSelected(!mDataSet.get(position).isSelected());
                notifyDataSetChanged();
            }
        });

    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    private Filter appFilter = new Filter() {

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            ArrayList<AppInfo> filteredList = new ArrayList<>();
            // A null or empty query restores the full snapshot.
            if (constraint == null || constraint.length() == 0) {
                filteredList.addAll(mDataSetfull);
            } else {
                // Matching is a case-insensitive substring test on the app name. For example, the
                // query " Ma " trims to "ma" and matches both "Maps" and "Gmail".
                String filterPattern = constraint.toString().toLowerCase().trim();
                for (AppInfo item : mDataSetfull) {
                    if (item.getAppName().toLowerCase().contains(filterPattern)) {
                        filteredList.add(item);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = filteredList;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // Runs on the UI thread after performFiltering has run on a worker thread, so the
            // working list is only changed here.
            mDataSet.clear();
            mDataSet.addAll((ArrayList<AppInfo>) results.values);
            notifyDataSetChanged();
        }
    };

    @Override
    public Filter getFilter() {
        return appFilter;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView mTextViewPackage;
        public TextView mTextViewLabel;
        public ImageView mImageViewIcon;
        public CheckBox mAppSelect;

        public RelativeLayout mItem;

        public ViewHolder(View itemView) {
            super(itemView);
            mTextViewLabel = itemView.findViewById(R.id.Apk_Name);
            mImageViewIcon = itemView.findViewById(R.id.packageImage);
            mAppSelect = itemView.findViewById(R.id.appSelect);
            mItem = itemView.findViewById(R.id.item);
        }
    }


    /**
     * Clears or selects all apps in the list.
     */
    static public class clear_all_ClickListener implements View.OnClickListener {
        /**
         * True clears every checkbox in myApps; false checks every one.
         */
        boolean clear_all;

        public clear_all_ClickListener(boolean clear_all) {
            this.clear_all = clear_all;
        }

        @Override
        public void onClick(View view) {
            if (LogCtl.UI_TRACE_PRINT) {
                Log.w("Constraints", "in clear_all_btm onClick, clear_all=" + clear_all);
            }
            if (clear_all) {
                for (AppInfo app : myApps) {
                    app.isSelected = false;
                }
            } else {
                for (AppInfo app : myApps) {
                    app.isSelected = true;
                }
            }
            // Only the AppInfo objects held in myApps are changed before this adapter is redrawn.
            PickAppsActivity.adapter.notifyDataSetChanged();
        }

    }


    /**
     * AppsManager Class
     */
    public static class AppsManager {

        private Context mContext;
        private AppInfo appInfo;

        public AppsManager(Context context) {
            mContext = context;
            // Starts each manager with an empty shared list, so a new scan does not carry over
            // apps from an earlier manager.
            myApps = new ArrayList<>();

        }

        public ArrayList<AppInfo> getApps() {
            loadApps();
            // Returns the shared static list itself, not a copy.
            return myApps;
        }

        private void loadApps() {
            AppInfo appInfo;
            final PackageManager pm = mContext.getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(0);
            for (ApplicationInfo packageInfo : packages) {
                // Skips packages listed in VPNOnOffActivity.adaraSuiteList, packages without the
                // INTERNET permission and packages with no launch intent.
                if (Arrays.asList(VPNOnOffActivity.adaraSuiteList).contains(packageInfo.packageName)) {
                    continue;
                }
                if (pm.checkPermission("android.permission.INTERNET", packageInfo.packageName) !=
                        PackageManager.PERMISSION_GRANTED)
                    continue;
                if ((pm.getLaunchIntentForPackage(packageInfo.packageName)) == null)
                    continue;

                appInfo = new AppInfo();
                appInfo.setAppName(getApplicationLabelByPackageName(packageInfo.packageName));
                appInfo.setAppPackage(packageInfo.packageName);
                appInfo.setAppUID(getUIDByPackageName(packageInfo.packageName));
                appInfo.setAppIcon(getAppIconByPackageName(packageInfo.packageName));
                // When a saved UID map exists, an app whose UID is in the map is kept and checked
                // only if the saved label equals its current label ignoring case. Apps not in the
                // map are kept unchecked. For example, with the map {10123: "Maps"}, an app with
                // UID 10123 labeled "maps" is listed checked, while one with that UID labeled
                // "Notes" is left out.
                if (DroidProxyActivity.selected_uid_list.isEmpty() == false) {
                    String uid_app_name = DroidProxyActivity.selected_uid_list.get(packageInfo.uid);
                    if (uid_app_name != null) {
                        if (uid_app_name.equalsIgnoreCase(appInfo.getAppName()))
                        {
                            appInfo.isSelected = true;
                            myApps.add(appInfo);
                        }
                    }
                    else
                    {
                        myApps.add(appInfo);
                    }
                } else {
                    // With no saved map, every eligible app is listed, and it is checked only when
                    // selected_all is set.
                    if (DroidProxyActivity.selected_all) {
                        appInfo.isSelected = true;
                    }
                    myApps.add(appInfo);
                }
            }

            // sort the app list by name
            Collections.sort(myApps, new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo o1, AppInfo o2) {
                    // Case-insensitive order, so "alpha" sorts before "Beta".
                    return (o1.getAppName().compareToIgnoreCase(o2.getAppName()));
                }
            });

        }

        public Drawable getAppIconByPackageName(String packageName) {
            Drawable icon;
            try {
                icon = mContext.getPackageManager().getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // A missing package falls back to a bundled drawable so the row still has an icon.
                icon = ContextCompat.getDrawable(mContext, R.drawable.ic_launcher_background);
            }
            return icon;
        }

        String getApplicationLabelByPackageName(String packageName) {
            PackageManager pm = mContext.getPackageManager();
            // Returned as is when the package is not found.
            String appName = "Unknown";
            try {
                ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
                appName = (String) ((ai != null) ? pm.getApplicationLabel(ai) : "Unknown");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return appName;
        }


        public int getUIDByPackageName(String packageName) {
            // Stays 0 when the package cannot be found.
            int uid = 0;
            PackageManager pm = mContext.getPackageManager();
            ApplicationInfo ai = null;
            try {
                ai = pm.getApplicationInfo(packageName, 0);
                uid = (ai != null) ? pm.getPackageUid(packageName, 0) : 0;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return uid;
        }
    }
    /**
     * Holds the data for one app row. Its fields are public and are also written directly, as
     * clear_all_ClickListener does with isSelected.
     */
    public static  class AppInfo {
        public String appName;
        public String appPackage;

        public Drawable appIcon;


        public int uid;
        ApplicationInfo applicationInfo;
        public boolean isSelected;

        public String getAppPackage() {
            return appPackage;
        }

        public void setAppPackage(String appPackage) {
            this.appPackage = appPackage;
        }

        public Drawable getAppIcon() {
            return appIcon;
        }

        public void setAppIcon(Drawable appIcon) {
            this.appIcon = appIcon;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public int getAppUID() {
            return uid;
        }

        public void setAppUID(int uid) {
            this.uid = uid;
        }
    }
}
