/*
 * Shows installed-app entries as rows in a RecyclerView, where a null entry in the list stands for
 * a loading row drawn as an indeterminate progress bar. getItemViewType picks the row kind from
 * whether the entry is null, onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder fills in the label and icon for app rows. The adapter holds the caller's list
 * itself rather than a copy, so entries the caller adds or removes appear once the adapter is
 * notified. The load-more listener and loading flag are only stored or reset by the code here.
 */
package com.mirera.android.vhdvideo;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class AppTrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
    private Context mContext;
    public static ArrayList<InstalledAppsAdapter.AppInfo> myApps;
    private ArrayList<InstalledAppsAdapter.AppInfo> mDataSet;
    private ArrayList<InstalledAppsAdapter.AppInfo> mDataSetfull;
    private OnLoadMoreListener onLoadMoreListener;
    private Activity activity;
    private int lastVisibleItem, totalItemCount;
    private boolean isLoading;
    private int visibleThreshold = 10;


    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;

    public AppTrayAdapter(RecyclerView recyclerView,Context context, ArrayList<InstalledAppsAdapter.AppInfo> data) {
        mContext = context;
        mDataSet = data;
        // Snapshot of the entries at construction; later changes to the caller's list do not reach
        // this copy.
        mDataSetfull = new ArrayList<>(mDataSet);


    }

    @Override
    public int getItemViewType(int position) {
        // A null entry marks the loading placeholder, so a caller that appends null gets a spinner
        // row at that position.
        return mDataSet.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type returned by getItemViewType has a layout and holder here.
        if(viewType == VIEW_TYPE_ITEM) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.app_tray_adapter, parent, false);
            return new UserViewHolder(v);

        } else if(viewType == VIEW_TYPE_LOADING) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.app_tray_loading, parent, false);
            return new LoadingViewHolder(v);
        }
        return null;

    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof UserViewHolder) {
            // Only positions whose entry is non-null get a UserViewHolder, so the entry can be
            // read without a null check.
            Drawable mAppIcon = mDataSet.get(position).getAppIcon();
            String mAppName = mDataSet.get(position).getAppName();

            UserViewHolder userViewHolder = (UserViewHolder) holder;
            userViewHolder.mTextViewLabel.setText(mAppName);
            userViewHolder.mImageViewIcon.setImageDrawable(mAppIcon);

        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // The loading row shows an indeterminate spinner with no progress value.
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so nothing is bound.
        return mDataSet == null ? 0 : mDataSet.size();
    }

    public void setLoaded() {
        isLoading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }





    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;
        public LoadingViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar1);
        }
    }
    private class UserViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextViewLabel;
        public ImageView mImageViewIcon;

        public UserViewHolder(View view) {
            super(view);
            mTextViewLabel = view.findViewById(R.id.Apk_NameAT);
            mImageViewIcon = view.findViewById(R.id.packageImageAT);

        }

    }

}
