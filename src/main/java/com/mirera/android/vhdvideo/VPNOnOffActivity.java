/*
 * Runs the screen that shows and switches an acceleration VPN service on and off, working mostly
 * through public static state that it shares with DroidProxyActivity, DroidProxyService and
 * SettingsActivity. onCreate sets the connectivity flags, registers Wi-Fi and cellular network
 * callbacks and builds the views. It then starts a RepeaterThread that wakes every 2 seconds and
 * calls updateOnOffView on the UI thread, which redraws the switch and status label from that
 * shared state. Messages from the service reach handleMessage through the static mhandler and
 * update proxyState, isEstablished and isProxyInitialized for the next redraw. A switch click
 * first checks several conditions and then loads a rewarded ad; the ad's close or failure
 * callbacks call onRewardedAdLoadedOnClick, which starts or stops the service. The edit-app-list
 * button works the same way through an interstitial ad and onInterstitialshowed.
 */
package com.mirera.android.vhdvideo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import java.net.InetAddress;
import java.util.ArrayList;

public class VPNOnOffActivity extends AppCompatActivity  implements Handler.Callback{
    /**
     * Status text that handleMessage takes from string resources; updateOnOffView puts it in the
     * session label while service_status is 0. It starts as null, which a TextView shows as empty.
     */
    public static String proxyState = null;
    /**
     * This flag and the two below are read and cleared by the runnable that shuttingDownProgress
     * posts, which moves the bar to 100, 50 and 20 respectively.
     */
    public static boolean isLwipStopped = false;
    public static boolean isProxyStopped = false;
    public static boolean isServiceStopped;
    /**
     * Set false in onCreate and onResume and true in onStop, so it tracks whether this screen is
     * in the foreground.
     */
    public static boolean isAppInBackground;
    /**
     * Set true each time this screen restarts the service, after a restore or after service_status
     * reads -2; it is never cleared here.
     */
    public static boolean isFromErrorState;
    /**
     * Set true when a disconnected message arrives and reset to false in onResume.
     */
    public static boolean isMsgFromHandler;
    /**
     * Gates the switch: updateOnOffView enables it only while this is true, and a click while it
     * is false only shows a wait message. While it is false, the network callbacks run
     * provisioning when connectivity returns.
     */
    public static boolean isProvisioned;
    private httpthread httpthread = null;
    /**
     * Holds the last provisioning thread that a network callback started; the callback joins it
     * before going on.
     */
    private Thread ht = null;
    private static final String TAG = "IaOnOffActivity";
    TextView sessionStatus = null;
    ProgressBar mProgressBar = null;
    public Switch onOffSwitch = null;
    /**
     * Both use 0 for "reached" and start at -1; isEstablished also uses 1 for an ended session.
     * Being static, they outlive a recreated screen.
     */
    public static int isEstablished = -1, isProxyInitialized = -1;
    /**
     * The switch state the user asked for, captured at click time and read later by
     * onRewardedAdLoadedOnClick after the ad flow ends.
     */
    public boolean new_state;
    public int test;
    String ip_tmp;
    public static String[] adaraSuiteList = {"com.mirera.android.virtual5g",
                                            "com.mirera.android.vho",
                                            "com.mirera.android.vhdvideo",
                                            "com.mirera.android.nextgenvpn",
                                            "com.mirera.android.virtualisp",
                                            "com.adara.networktools" };
    /**
     * Replaced by a new instance on every loadInterstitialAd call.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Replaced by a new instance on every loadRewardedAd call; showRewardedAd reads whichever
     * instance is current.
     */
    public RewardedAd rewardedAd;
    /**
     * Set by doIperf once the host name resolves and cleared by sendingIntent, so at most one send
     * follows each successful lookup.
     */
    public static boolean isSendingIntent = false;
    /**
     * Text form of the resolved address, sent as EXTRA_TEXT by sendingIntent.
     */
    public static String iPerfAddress = null;

    /**
     * Application context, overwritten by each onCreate; used to start the foreground service and
     * to build the app tray adapter.
     */
    public static Context mContext = null;
    public static LinearLayoutManager layoutManager = null;

    public static ArrayList<InstalledAppsAdapter.AppInfo> sub_list = new ArrayList<InstalledAppsAdapter.AppInfo>();

    /**
     * Ad unit identifiers passed to the interstitial and rewarded ad objects.
     */
    private final String InterstitialAdUnit         = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    private final String RewardedAdUnit = "YOUR_REWARDED_AD_UNIT_ID";

    public final static String APPS_LIST_FILE = "apps_list_file.dat";

    /**
     * The restore branch near the end of this method relies on the views, handler and network
     * callbacks that are set up before it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isAppInBackground = false;
        // Reads back the two values written by onSaveInstanceState; isFromOnSave then decides
        // whether the restart path below runs.
        if(null!=savedInstanceState) {
            DroidProxyActivity.service_status = savedInstanceState.getInt("DPService");
            isFromOnSave = savedInstanceState.getBoolean("crash");
        }
        // Only logged; no branch depends on it.
        String entry_type =  getIntent().getStringExtra("Entry Type");
        mContext = getApplicationContext();
        Log.w(TAG, String.format("in onCreate (mhdlr=%b entry_type=%s)",
                mhandler != null, entry_type));

        // Sets the three connectivity flags from the active network before the callbacks are
        // registered, so that their onLost checks compare against the current state and not
        // against defaults.
        seedConnectivityFlags(this);
        setContentView(R.layout.activity_ia_on_off);
        // The callback objects are kept in wifiCallback and cellularCallback so that onDestroy can
        // unregister the same instances.
        createChangeWifiNetworkConnectivityMonitor();
        createChangeCellularNetworkConnectivityMonitor();

        // Made for each new screen, so the service's messages reach the screen that shows.
        mhandler = new Handler(this);

        // These lookups must come before updateOnOffView, which writes to all three views.
        mProgressBar = findViewById(R.id.statusProgressBar);
        sessionStatus = findViewById(R.id.sessionStatus);
        onOffSwitch = findViewById(R.id.onOffSwitch);

        // First draw from the static state, before the polling thread takes over.
        updateOnOffView(true);
        onOffSwitch.setOnClickListener(new VPNOnOffActivity.onOffSwitchListener());

        TextView editAppListBtn = findViewById(R.id.edit_applist);
        editAppListBtn.setText(Html.fromHtml(getString(R.string.applist_edit_button_title)));
        // mRecyclerView Adapter
        context = getApplicationContext();
        mRecyclerView = findViewById(R.id.recycleView1);
        // Horizontal list; the adapter is attached in onResume, so the tray fills with the current
        // selection each time the screen returns.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(layoutManager);

        // LauncherAsyncTask runs only on a plain launch, not when the screen is rebuilt from
        // settings or from a service start.
        if (!isCreateFromSettings && !isFromStartService) {
            LauncherAsyncTask task = new LauncherAsyncTask(context);
            task.execute();
        }

        // Polling thread that redraws every 2 seconds; onStop stops it and onResume starts a new
        // one if none is running.
        rt = new VPNOnOffActivity.RepeaterThread();
        rt.start();

        // The completion callback only logs; ad loads do not wait for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.w(TAG, "initialized mobile ad");
            }
        });

        // Restore path, taken only when state was saved before and the screen was not opened from
        // settings, the service start or the app picker.
        if (isFromOnSave && !isCreateFromSettings && !isFromStartService && !isFromPickAppsActivity) {
            // Starts OVSDB through a new DroidProxyActivity instance; the empty loop below spins
            // until that class sets isOvsdbStarted, and the flag is then cleared so the next wait
            // begins from false.
            new DroidProxyActivity().ovsdbStart(); //start ovsdb

            // Disables the switch on the next redraw until isProvisioned turns true again.
            isProvisioned = false;
            // With no network, shows a dialog that has no buttons and returns early, skipping
            // provisioning; the network callbacks provision later because isProvisioned is now
            // false.
            if(DroidProxyService.vpn_no_connectivity){ //check if no connectivity, until then, display this dialog
                noConnectivityDialog_nooptions();
                return;
            }

            while (!DroidProxyActivity.isOvsdbStarted){
            }
            DroidProxyActivity.isOvsdbStarted = false;

            // The join makes the service_status check below run only after this provisioning run
            // has ended.
            httpthread provisionThread = new httpthread(getApplicationContext(), false,"PROD");
            Thread ht1 = new Thread(provisionThread);
            ht1.start();  //provision
            try {
                ht1.join(); //wait until httpthread completes task
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // A saved status of 0 means the service was running, so it is started again,
            // foreground service first and then StartServiceAsyncTask.
            if (DroidProxyActivity.service_status == 0) {
                isFromErrorState = true;

                if(DroidProxyService.vpn_no_connectivity){ //check if no connectivity, until then, display this dialog
                    noConnectivityDialog();
                }

                Intent serviceIntent = new Intent(mContext, ForegroundService.class);
                serviceIntent.putExtra("inputExtra", "Virtual 5G app is running in background");
                ContextCompat.startForegroundService(mContext, serviceIntent);

                StartServiceAsyncTask stask = new StartServiceAsyncTask(this, false);
                stask.execute(null, null);  //start service
            }
        }
    }

    //for intersitial Ad
    public void loadInterstitialAd(){
        // The listener shows the ad as soon as it loads. Both load failure and close call
        // onInterstitialshowed, so the edit-app-list step goes on whether or not an ad appears.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(InterstitialAdUnit);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.w(TAG, "On Ad interstitial loaded");
                if (mInterstitialAd.isLoaded()) {
                    Log.w(TAG, "ad loaded interstitial CVM");
                    mInterstitialAd.show();
                } else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }
            }
            @Override
            public void onAdFailedToLoad(int errorno) {
                super.onAdFailedToLoad(errorno);
                Log.w(TAG, "Interstitial Ad failed to load err no = " +errorno);
                onInterstitialshowed();
            }
            @Override
            public void onAdClosed() {
                Log.w(TAG, "Interstitial ad cloed CVM");
                onInterstitialshowed();
            }
        });
    }

    //helpers for rewarded ad
    public void loadRewardedAd(){

        Log.w(TAG, "In load AD CVM");

        // Load success and load failure both go to showRewardedAd; after a failed load, isLoaded
        // is false there, so the switch action still runs.
        rewardedAd = new RewardedAd(this, RewardedAdUnit); //rewarded instance

        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {

            @Override
            public void onRewardedAdFailedToLoad(int loaderr) {
                super.onRewardedAdFailedToLoad(loaderr);
                Log.w(TAG, "On rewarded failed to load");
                showRewardedAd();
            }
            @Override
            public void onRewardedAdLoaded() {
                super.onRewardedAdLoaded();
                showRewardedAd();
                Log.w(TAG, "onRewardAdLoaded");
            }

        };
        rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
    }

    /**
     * Each path ends in onRewardedAdLoadedOnClick exactly once: directly when no ad is loaded, or
     * from the close or show-failure callback when one is.
     */
    public void showRewardedAd(){
        Log.w(TAG, "In show ad CVM");
        // The switch action runs when the ad closes or fails to show, not when the reward is earned.
        if (rewardedAd.isLoaded()) {

            RewardedAdCallback adCallback = new RewardedAdCallback() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem reward) {
                    Log.w(TAG, "onUserEarnedReward");
                }

                @Override
                public void onRewardedAdOpened() {
                    super.onRewardedAdOpened();
                    Log.w(TAG, "OnRewardAdOpened");
                }

                @Override
                public void onRewardedAdClosed() {
                    super.onRewardedAdClosed();
                    Log.w(TAG, "OnRewardAdClosed" + " + new state ;" + new_state);
                    onRewardedAdLoadedOnClick();
                }
                @Override
                public void onRewardedAdFailedToShow(int errorCode) {
                    super.onRewardedAdFailedToShow(errorCode);
                    Log.w(TAG, "onRewardedAdFailedToShow");
                    onRewardedAdLoadedOnClick();
                }
            };
            rewardedAd.show(this, adCallback);
        }
        else {
            Log.i(TAG, "Ad not loaded");
            onRewardedAdLoadedOnClick();
        }
    }

    /**
     * Update UI with service status & on/off switch status
     *
     * @param isFromOnCreate: the first time to call this method from onCreate
     */
    public void updateOnOffView(boolean isFromOnCreate) {

        // The switch is enabled only while isProvisioned is true; clicks on a disabled switch do
        // not reach the listener.
        if (!isProvisioned) {
            onOffSwitch.setEnabled(false);
        } else {
            onOffSwitch.setEnabled(true);
        }

        // isEstablished 0 shows "established" and hides the spinner, 1 shows "session ended"; at
        // -1 the label is left for the code below.
        if (isEstablished == 0) {
            sessionStatus.setText(getString(R.string.established));
            mProgressBar.setVisibility(View.GONE);

            //test mode
            if(SettingsActivity.testMode && isSendingIntent){ sendingIntent(); }

        } else if (isEstablished == 1) {
            sessionStatus.setText(getString(R.string.sessionEnded));
            mProgressBar.setVisibility(View.GONE);
        }
        // service_status -2 is the error path, 0 means running, and any other value counts as
        // stopped and unchecks the switch.
        if (DroidProxyActivity.service_status != -2) {
            if (DroidProxyActivity.service_status == 0) {

                if (isProxyInitialized != 0) {
                    sessionStatus.setText(getString(R.string.initializing));
                }

                if (isProxyInitialized == 0 && isEstablished != 0) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    sessionStatus.setText(getString(R.string.connecting));
                }

                // The last setText wins, so while running the label shows proxyState rather than
                // the initializing or connecting text set just above; those branches still set the
                // spinner.
                onOffSwitch.setChecked(true);
                sessionStatus.setText(proxyState);
            }
            else {
                onOffSwitch.setChecked(false);
            }
        } else {
            // Stops polling first so that this restart is not started again on every 2-second
            // pass; onResume starts a new poller later.
            if (null != rt) {
                rt.interrupt();
                rt = null;
            }
            Toast.makeText(getApplicationContext(), "Error in Acceleration Service. Please restart the service", Toast.LENGTH_LONG).show();
            isFromErrorState = true;

            StartServiceAsyncTask stask = new StartServiceAsyncTask(this, false);
            stask.execute(null, null);
        }
    }

    /**
     * On Clicking the On/Off switch.
     */
    private class onOffSwitchListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // isChecked already reflects the toggle, so new_state is the state the user asked for.
            // The early branches leave the service alone; the next redraw resets the switch from
            // service_status.
            new_state = onOffSwitch.isChecked();
            if(!new_state && SettingsActivity.testMode){
                Toast.makeText(context,"Please goto settings to turn OFF Test Mode. ", Toast.LENGTH_SHORT).show();
                return;
            }
            else if (DroidProxyActivity.selected_app_list.size() == 0) {
                onOffSwitch.setChecked(false);
                Toast.makeText(context,"No application is selected. Please select any application to accelerate. ", Toast.LENGTH_SHORT).show();
                return;
            }
            else if (!isProvisioned) {
                Toast.makeText(getApplicationContext(), "Configuring. Please wait.", Toast.LENGTH_LONG).show();
            }
            else if (DroidProxyActivity.service_status == 0 && isProxyInitialized != 0) {
                Toast.makeText(getApplicationContext(), "Still Initializing, Please wait!", Toast.LENGTH_LONG).show();
            }
            else {
                // The on or off action is deferred to the ad callbacks, which call
                // onRewardedAdLoadedOnClick with the new_state captured above.
                loadRewardedAd();
                if (DroidProxyActivity.service_status == -1)
                    transact.storeServiceStatus(0);

                Toast.makeText(getApplicationContext(), "Loading Ad", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Called only from the rewarded ad flow. A request to turn on starts the service if it is not
     * already running (service_status not 0); a request to turn off asks for confirmation if it is
     * running. Other combinations only log an error.
     */
    public void onRewardedAdLoadedOnClick() {
        if (LogCtl.UI_TRACE_PRINT)
            Log.w(TAG, "in onOffButton: OnClickListener"
                    + ", new_state:" + new_state);

        if (new_state) {
            if (DroidProxyActivity.service_status != 0) {
                if (LogCtl.UI_TRACE_PRINT)
                    Log.w(TAG, "turning on the service");
                // The switch goes back to off and polling stops; the switch shows on only after a
                // later redraw sees service_status 0, for example from onResume or a handler
                // message.
                onOffSwitch.setChecked(false);
                if (null != rt) {
                    rt.interrupt();
                    rt = null;
                }
                Log.w(TAG, "no connectivity " + DroidProxyService.vpn_no_connectivity);
                Intent serviceIntent = new Intent(context, ForegroundService.class);
                serviceIntent.putExtra("inputExtra", "Virtual 5G app is running in background");
                ContextCompat.startForegroundService(context, serviceIntent);
                StartServiceAsyncTask stask = new StartServiceAsyncTask(this, false);
                stask.execute(null, null);
            } else {
                Log.e(TAG, "user trying to turn on the service when running already!?");
            }
        } else {
            if (DroidProxyActivity.service_status == 0) {
                if (LogCtl.UI_TRACE_PRINT)
                    Log.w(TAG, "turning off the service");
                // The switch stays on while the dialog is open; Cancel leaves it that way, which
                // matches the service that is still running.
                onOffSwitch.setChecked(true);
                AlertDialog ad = new AlertDialog.Builder(this).create();
                ad.setTitle("Turn off Acceleration service?");
                ad.setMessage("Current data sessions may get interrupted.");
                // Not cancelable, so only the two buttons close the dialog.
                ad.setCancelable(false);
                ad.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (LogCtl.UI_TRACE_PRINT)
                            Log.w(TAG, "turn off service confirmed");
                        StopServiceAsyncTask stask = new StopServiceAsyncTask(VPNOnOffActivity.this);
                        stask.execute(null, null);
                    }
                });
                ad.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (LogCtl.UI_TRACE_PRINT)
                            Log.w(TAG, "turn off service canceled... do nothing");
                    }
                });
                ad.show();
            } else {
                Log.e(TAG, "user trying to turn off the service when it was NOT running!?");
            }
        }
    }

    /**
     * On Clicking the Edit app list button
     */
    public void onClickEditAppList(View v) {

        // Loading is asynchronous, so the isLoaded check below usually finds a fresh ad not yet
        // loaded, and the listener's onAdLoaded does the showing.
        loadInterstitialAd();
        Toast.makeText(getApplicationContext(), "Loading Ad", Toast.LENGTH_LONG).show();
        if(mInterstitialAd.isLoaded()){
            Log.w(TAG, "ad loaded CVM");
            mInterstitialAd.show();
        } else{
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }
    }

    /**
     * Rereads test mode from the default preferences (key "testMode", default false) before
     * deciding. The app picker opens only when the service is stopped (-1) and test mode is off.
     * For example, status 0 with test mode off shows the "stop the service" message instead.
     */
    public void onInterstitialshowed() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SettingsActivity.testMode = sharedPref.getBoolean("testMode", false);
        if (LogCtl.UI_TRACE_PRINT) {
            Log.w(TAG, "in onClickEditAppList and test mode status = " + SettingsActivity.testMode);
        }

        if (DroidProxyActivity.service_status == -1 && !SettingsActivity.testMode) {
            Intent intent = new Intent(VPNOnOffActivity.this, PickAppsActivity.class);
            startActivity(intent);
        }
        else if(SettingsActivity.testMode){
            Toast.makeText(getApplicationContext(), "Turn OFF the test mode from Settings", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getApplicationContext(), "To select other apps, kindly stop the service ->select apps -> startVPN", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Static so that the service side can post to it; each onCreate replaces it with a Handler
     * bound to the new screen's handleMessage.
     */
    public static Handler mhandler;

    /**
     * isFromOnSave is set by onSaveInstanceState and restored in onCreate; the other three are
     * only read here, in the onCreate branches.
     */
    public static boolean isFromOnSave = false, isCreateFromSettings = false, isFromPickAppsActivity = false, isFromStartService = false;
    public static RecyclerView mRecyclerView  = null;
    /**
     * Application context set in onCreate and used for toasts, service intents and onDestroy.
     */
    Context context = null;

    /**
     * Draws the drawable at its intrinsic size into an ARGB_8888 bitmap; a drawable with no
     * intrinsic size reports -1, and createBitmap then throws IllegalArgumentException.
     */
    @NonNull
    private Bitmap getBitmapFromDrawable(@NonNull Drawable drawable) {

        final Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bmp;
    }

    /**
     * Ends only through interrupt. An interrupt during the sleep breaks the loop; one that comes
     * while posting leaves the interrupt flag set, so the next sleep throws at once.
     */
    private class RepeaterThread extends Thread {
        public void run() {
            while (true) {
                try {
                    sleep(2000);
                } catch (InterruptedException ex) {
                    Log.w(TAG, "in RepeaterThread : InterruptedException");
                    break;
                }
                publishProgress();
            }
        }
    }

    /**
     * Holds at most one running poller; every stop path interrupts it and sets this to null, which
     * onResume checks before starting another.
     */
    VPNOnOffActivity.RepeaterThread rt = null;

    /**
     * The view writes in updateOnOffView must run on the main thread, so the poller hands them
     * over through runOnUiThread.
     */
    private void publishProgress() {
        runOnUiThread(new Runnable() {
            public void run() {
                updateOnOffView(false);
            }
        });
    }

    /**
     * msg.what carries a string resource id. Most cases copy that string into proxyState for the
     * next redraw, and returning true marks the message as handled. "established" counts only
     * while the service is running, and "peer found" does not replace an established state: with
     * isEstablished 0, a peer_found message leaves proxyState as is.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (LogCtl.UI_TRACE_PRINT)
            Log.w(TAG, "in handleMessage");

        if (null != msg) {
            switch (msg.what) {
                case R.string.established:
                    if (DroidProxyActivity.service_status == 0) {
                        isEstablished = 0;
                        proxyState = getString(R.string.established);
                    }
                    break;
                case R.string.no_peer_found:
                    proxyState = getString(R.string.no_peer_found);
                    break;
                case R.string.many_peers_found:
                    proxyState = getString(R.string.many_peers_found);
                    Log.e(TAG, "ERROR, MANY PEERS FOUND");
                    break;
                case R.string.peer_found:
                    if (isEstablished != 0) {
                        proxyState = getString(R.string.peer_found);
                    }
                    break;
                case R.string.peer_conf_err:
                    proxyState = getString(R.string.peer_conf_err);
                    break;
                case R.string.peer_con_reset:
                    proxyState = getString(R.string.peer_con_reset);
                    break;
                case R.string.peer_conf_error:
                    proxyState = getString(R.string.peer_conf_error);
                    break;
                case R.string.hello_sent:
                    proxyState = getString(R.string.hello_sent);
                    break;
                case R.string.disconnected:
                    // This is where we handle the case where the VPN was
                    // disconnected
                    isMsgFromHandler = true;
                    updateOnOffView(false);
                    Log.w(TAG, "service had disconnected!!!! *********");
                    // makeText with an int shows the string resource of that id, here the
                    // disconnected text.
                    Toast.makeText(this, msg.what, Toast.LENGTH_SHORT).show();
                    break;
                // isProxyInitialized 0 moves updateOnOffView from its "initializing" branch to its
                // "connecting" branch.
                case R.string.initialized:
                    isProxyInitialized = 0;
                    break;
                case R.string.provisioned:
                    Toast.makeText(this, msg.what, Toast.LENGTH_SHORT).show();
                    break;
                // With no VPN address, the service is stopped and the view is redrawn at once
                // rather than at the next poll.
                case R.string.noVpnIp:
                    Toast.makeText(this, msg.what, Toast.LENGTH_SHORT).show();
                    StopServiceAsyncTask stask = new StopServiceAsyncTask(this);
                    stask.execute(null, null);
                    updateOnOffView(false);
                    break;
            }
        } else {
            if(LogCtl.UI_TRACE_PRINT) Log.w(TAG, "hmm message is null!?");
        }

        Log.w(TAG, "in handleMessage: proxy state: " + proxyState);

        return true;
    }


    /**
     * Builds a store deep link whose invitedby parameter is DroidProxyActivity.firebaseUid, then
     * asks Firebase Dynamic Links for a short link. The result arrives asynchronously; only on
     * success is a share chooser opened with the link in the text, and a failure does nothing
     * visible.
     */
    public void onReferClicked(View view){
        DroidProxyActivity.firebaseAnonymousSignIn(this);

        Uri deepLink = Uri.parse("https://play.google.com/store/apps/details?id=com.mirera.android.virtual5g/")
                .buildUpon()
                .appendQueryParameter("invitedby", DroidProxyActivity.firebaseUid)
                .build();

        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(deepLink)
                .setDomainUriPrefix("https://refer-links.example")
                // Open links with this app on Android
                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder("com.mirera.android.virtual5g").build())
                .buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
                .addOnCompleteListener(this, new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                        if (task.isSuccessful()) {

                            // Short link created
                            shortLink = task.getResult().getShortLink();
                            Log.w(TAG, " FBDL short link URI = " + shortLink);
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            Log.w(TAG, "FBDL shortlink = " +shortLink);
                            intent.putExtra(Intent.EXTRA_TEXT, " Enjoy better network performance. Use my referrer link: "+ shortLink);
                            startActivity(Intent.createChooser(intent, "Share using"));
                        }
                    }
                });
    }
    /**
     * The most recent short link created by onReferClicked.
     */
    Uri shortLink = null;

    /**
     * VpnService.prepare returns an Intent when the user must still grant VPN consent and null
     * when consent is already held; in that case onActivityResult is called directly with
     * RESULT_OK, so both paths end there.
     */
    @Override
    protected void onResume() {
        isAppInBackground = false;
        Log.w(TAG, "is App in Background true from onResume OnOff? " +isAppInBackground);
        isMsgFromHandler = false;
        if (LogCtl.UI_TRACE_PRINT)
            Log.w(TAG, "in onResume");

        Intent intent = VpnService.prepare(this);
        if (null != intent) {
            Log.w(TAG, "calling startActivityForResult to prepare VPN service from  resume OnOffActivity");
            startActivityForResult(intent, 0);
        } else {
            onActivityResult(0, RESULT_OK, null);
        }

        if(null == rt){
            rt = new VPNOnOffActivity.RepeaterThread();
            rt.start();
        }
        Log.w(TAG, "Started thread from on Resume");

        // A new adapter over selected_app_list on each resume, so changes made in the app picker
        // show when the user returns.
        appTrayAdapter = new AppTrayAdapter(mRecyclerView, mContext, DroidProxyActivity.selected_app_list);
        mRecyclerView.setAdapter(appTrayAdapter);

        super.onResume();

        Log.w(TAG, "service status = " + DroidProxyActivity.service_status);
        updateOnOffView(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (LogCtl.UI_TRACE_PRINT)
            Log.w(TAG, "in onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Stops the poller so that no redraws are queued while the screen is not visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        isAppInBackground = true;
        Log.w(TAG, "is App in Background true from onStop OnOff? " + isAppInBackground);

        if(null != rt){
            Log.w(TAG, "In on stop");
            rt.interrupt();
            rt = null;
        }
    }

    private AppTrayAdapter appTrayAdapter;
    private PackageManager pm ;

    @Override
    protected void onActivityResult(int request, int result, Intent data) {

        super.onActivityResult(request, result, data);

        // On a refused VPN consent only a warning is logged.
        if (result == RESULT_OK) {
            Intent intent2 = new Intent(this, VPNOnOffActivity.class);
            intent2.putExtra("Entry Type", "Logon");
        } else {
            Log.w(TAG, "onActivityResult: result is NOT OK!!!");
        }

    }

    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.main_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns true for the two handled items; other items go to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        if (LogCtl.UI_TRACE_PRINT)
            Log.w(TAG, "in onOptionsItemSelected");

        switch (item.getItemId()) {
            case R.id.settings_id:

                Intent i = new Intent(this, SettingsActivity.class);
                startActivity(i);
                break;


            case R.id.help:

                Intent help = new Intent(this, HelpActivity.class);
                startActivity(help);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;

        }
        return ret;
    }

    /**
     * The keys "crash" and "DPService" must match the ones onCreate reads; the static isFromOnSave
     * is also set in case the process survives.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        isFromOnSave = true;
        outState.putBoolean("crash", isFromOnSave);
        outState.putInt("DPService", DroidProxyActivity.service_status);
        super.onSaveInstanceState(outState);
    }

    /**
     * onAvailable clears the cellular flag. If the overall no-connectivity flag was set and the
     * app is not provisioned, it provisions with the TEST or PROD setting chosen by testMode and
     * waits for that thread before showing the toast. onLost sets the cellular flag but marks no
     * connectivity only when Wi-Fi is also absent: losing cellular while no_wifi_connectivity is
     * false leaves vpn_no_connectivity false.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void createChangeCellularNetworkConnectivityMonitor() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != connectivityManager) {
            connectivityManager.registerNetworkCallback(
                    new NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                            .build(),
                    cellularCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            Log.w(TAG, "Cellular Network Callback, On available network ");
                            DroidProxyService.no_cellular_connectivity = false;

                            if (DroidProxyService.vpn_no_connectivity) {
                                DroidProxyService.vpn_no_connectivity = false;
                                Log.w(TAG, "On Available VPN Connectivity");

                                if (!isProvisioned) {
                                    Log.w(TAG, "Provisioning - On Available VPN Connectivity");

                                    if(SettingsActivity.testMode) {
                                        httpthread provisionThread = new httpthread(getApplicationContext(), false,"TEST");
                                        ht = new Thread(provisionThread);
                                        ht.start();

                                        if(null != ht) {
                                            try {
                                                ht.join(); //wait until httpthread completes task
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else {
                                        httpthread provisionThread = new httpthread(getApplicationContext(), false,"PROD");
                                        ht = new Thread(provisionThread);
                                        ht.start();

                                        if(null != ht) {
                                            try {
                                                ht.join(); //wait until httpthread completes task
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    Toast.makeText(getApplicationContext(),
                                            "Connected to the Network", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        @Override
                        public void onLost(Network network) {
                            Log.w(TAG, "Cellular Network Callback, On Lost Network");
                            DroidProxyService.no_cellular_connectivity = true;
                            if (DroidProxyService.no_wifi_connectivity) {
                                DroidProxyService.vpn_no_connectivity = true;
                                Log.w(TAG, "On Lost VPN Connectivity");
                                Toast.makeText(getApplicationContext(),
                                        "Internet Connectivity Lost", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
            );
        }
    }

    /**
     * Mirror of the cellular monitor with the roles of the Wi-Fi and cellular flags swapped; the
     * two together decide vpn_no_connectivity.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void createChangeWifiNetworkConnectivityMonitor() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != connectivityManager) {
            connectivityManager.registerNetworkCallback(
                    new NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .build(),
                    wifiCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            Log.w(TAG, "WIFI Network Callback, On available network ");
                            DroidProxyService.no_wifi_connectivity = false;
                            if (DroidProxyService.vpn_no_connectivity) {
                                DroidProxyService.vpn_no_connectivity = false;
                                Log.w(TAG, "On Available VPN Connectivity");
                                if (!isProvisioned) {
                                    Log.w(TAG, "Provisioning - On Available VPN Connectivity");

                                    if(SettingsActivity.testMode) {
                                        httpthread provisionThread = new httpthread(getApplicationContext(), false,"TEST");
                                        ht = new Thread(provisionThread);
                                        ht.start();

                                        if(null != ht) {
                                            try {
                                                ht.join(); //wait until httpthread completes task
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else {
                                        httpthread provisionThread = new httpthread(getApplicationContext(), false,"PROD");
                                        ht = new Thread(provisionThread);
                                        ht.start();

                                        if(null != ht) {
                                            try {
                                                ht.join(); //wait until httpthread completes task
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    Toast.makeText(getApplicationContext(),
                                            "Connected to the Network", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        @Override
                        public void onLost(Network network) {
                            Log.w(TAG, "WIFI Network Callback, On Lost Network");
                            DroidProxyService.no_wifi_connectivity = true;
                            if (DroidProxyService.no_cellular_connectivity) {
                                DroidProxyService.vpn_no_connectivity = true;
                                Log.w(TAG, "On Lost VPN Connectivity");
                                Toast.makeText(getApplicationContext(),
                                        "Internet Connectivity Lost", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
            );
        }
    }

    @Override
    public void onBackPressed() {
        // back navigation is disabled on this screen
    }

    /**
     * The Wi-Fi and cellular monitors of this screen, given back in onDestroy.
     */
    private ConnectivityManager.NetworkCallback wifiCallback, cellularCallback;

    /**
     * Unregisters the two callbacks registered in onCreate, using the saved instances. When no VPN
     * is active, it starts an httpthread run with the true flag and does not wait for it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.unregisterNetworkCallback(wifiCallback);
        connectivityManager.unregisterNetworkCallback(cellularCallback);
        boolean isAnyVpnActive = DroidProxyService.isAnyVpnActive(context);
        if (!isAnyVpnActive) {
            httpthread sessionThread = new httpthread(context, true,"PROD");
            Thread ht1 = new Thread(sessionThread);
            ht1.start();
        }
    }

    /**
     * Resolves the test host by DNS. If resolution fails it returns with no flag set; on success
     * it arms isSendingIntent so that the next redraw in test mode with an established session
     * calls sendingIntent.
     */
    public static void doIperf() throws Exception {
        InetAddress address = null;
        String hostAddress = null;
        try {
            String ip = "iperf-test.example";
            address = InetAddress.getByName(ip);
            hostAddress = address.getHostAddress();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        isSendingIntent = true;
        iPerfAddress = hostAddress;
    }

    public void sendingIntent(){
        // Sends nothing when the last package in adaraSuiteList is not installed
        // (getLaunchIntentForPackage returns null).
        Intent launchintent = getPackageManager().getLaunchIntentForPackage("com.adara.networktools");
        if (launchintent == null) {
            isSendingIntent = false;
            return;
        }
        // The launch intent is reused as an ACTION_SEND carrying the resolved address as plain
        // text.
        launchintent.setAction(Intent.ACTION_SEND);
        launchintent.putExtra(Intent.EXTRA_TEXT, iPerfAddress);
        launchintent.setType("text/plain");
        startActivity(launchintent);
        isSendingIntent = false;
    }

    /**
     * Continue only shows a toast and leaves the app waiting; Exit finishes every activity in the
     * task and ends the process.
     */
    private void noConnectivityDialog(){

        AlertDialog.Builder no_connectivity_alert = new AlertDialog.Builder(this);
        no_connectivity_alert.setTitle("Can't log on since you currently have no network connectivity.");
        no_connectivity_alert.setMessage("Wait for the application to be connected to the network!");

        no_connectivity_alert.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(getApplicationContext(), "Waiting for network connectivity", Toast.LENGTH_SHORT).show();

            }
        });
        no_connectivity_alert.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishAffinity();
                System.exit(0);
            }
        });
        no_connectivity_alert.setCancelable(false);
        no_connectivity_alert.show();
    }

    /**
     * Has no buttons and cannot be cancelled, so it stays on screen until the process ends.
     */
    private void noConnectivityDialog_nooptions(){

        AlertDialog.Builder no_connectivity_alert = new AlertDialog.Builder(this);
        no_connectivity_alert.setTitle("Can't log on since you currently have no network connectivity.");
        no_connectivity_alert.setMessage("Restart the application after connecting to the network!");
        no_connectivity_alert.setCancelable(false);
        no_connectivity_alert.show();
    }

    /**
     * Volatile because the worker thread in shuttingDownProgress and the runnables it posts to the
     * main thread both read and write these.
     */
    static volatile int progressStatus = 0;
    static volatile boolean breakLoop = false;

    /**
     * Created with the activity on the main thread, so the runnables posted to it run on the UI
     * thread.
     */
    Handler handler = new Handler();

    /**
     * Shows a non-cancelable progress dialog, then a worker thread loops every 100 ms. In each
     * pass it posts a runnable that turns the stop flags into fixed values (service 20, proxy 50,
     * lwip 100) and adds 1 while the value is below 95. For example, after about 30 passes with no
     * flag the bar reads around 30, and a later isServiceStopped sets it to 20, from which
     * counting goes on.
     */
    public void shuttingDownProgress (final Context con, String progressText)
    {
        final Dialog shuttingDialog = new Dialog(con);
        shuttingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shuttingDialog.setCancelable(false);
        shuttingDialog.setContentView(R.layout.dialog);
        shuttingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final ProgressBar pgsBar = shuttingDialog.findViewById(R.id.progress_horizontal);
        final TextView text = shuttingDialog.findViewById(R.id.progress);

        TextView shutText = shuttingDialog.findViewById(R.id.progressBarText);
        shutText.setText("Stopping Acceleration Service");

        // Reset so that each new dialog starts counting from 0.
        progressStatus = 0;

        Window dialogWindow = shuttingDialog.getWindow();
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        shuttingDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // Update the progress status
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isServiceStopped) {
                                progressStatus = 20;
                                isServiceStopped = false;
                            }
                            if (isProxyStopped) {
                                progressStatus = 50;
                                isProxyStopped = false;
                            }
                            if (isLwipStopped) {
                                progressStatus = 100;
                                isLwipStopped = false;
                                breakLoop = true;
                            }
                            pgsBar.setProgress(progressStatus);
                            text.setText(String.valueOf(progressStatus));
                        }
                    });
                    // breakLoop is set inside a posted runnable, so this check sees it on a later
                    // pass. The dialog stays at 100 for 500 ms before it is dismissed, even if the
                    // count-up below wrote over the 100.
                    if(breakLoop) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        breakLoop = false;
                        shuttingDialog.dismiss();
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The count alone stops at 95; only isLwipStopped takes the bar to 100 and
                    // ends the loop.
                    if(progressStatus<95)
                        progressStatus++;
                }
            }
        }).start();
    }

    /**
     * Sets the three connectivity flags. Only one active network is
     * reported. With Wi-Fi active, cellular is marked absent, and the reverse for mobile. Any
     * other network type, or none, counts as no connectivity.
     */
    private void seedConnectivityFlags(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which falls to the
        // all-absent branch.
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
            if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
                DroidProxyService.no_cellular_connectivity = true;
                DroidProxyService.no_wifi_connectivity = false;
                DroidProxyService.vpn_no_connectivity = false;
            } else if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE){
                DroidProxyService.no_cellular_connectivity = false;
                DroidProxyService.no_wifi_connectivity = true;
                DroidProxyService.vpn_no_connectivity = false;
            } else {
                DroidProxyService.no_wifi_connectivity = true;
                DroidProxyService.no_cellular_connectivity = true;
                DroidProxyService.vpn_no_connectivity = true;
            }
        } else {
            DroidProxyService.no_wifi_connectivity = true;
            DroidProxyService.no_cellular_connectivity = true;
            DroidProxyService.vpn_no_connectivity = true;
        }
    }

    /**
     * Compares the clicked view with the five suite icons and opens the matching store page; any
     * other view does nothing.
     */
    public void onSuiteAppsClicked (View v) {
        ImageView nVirtual5gApp = findViewById(R.id.virtual5g);
        ImageView nvhdVideoApp = findViewById(R.id.vhdvideo);
        ImageView nVhoApp = findViewById(R.id.vho);
        ImageView nNextGenVpnApp = findViewById(R.id.nextgenVpn);
        ImageView nVirtualApp = findViewById(R.id.vIsp);

        if(v == nVirtual5gApp){
            goToUrl("https://play.google.com/store/apps/details?id=com.mirera.android.virtual5g");
        } else if (v == nvhdVideoApp) {
            goToUrl("https://play.google.com/store/apps/details?id=com.mirera.android.vhdvideo");
        } else if (v == nVhoApp) {
            goToUrl("https://play.google.com/store/apps/details?id=com.mirera.android.vho");
        } else if (v == nNextGenVpnApp) {
            goToUrl("https://play.google.com/store/apps/details?id=com.mirera.android.nextgenvpn");
        } else if (v == nVirtualApp) {
            goToUrl("https://play.google.com/store/apps/details?id=com.mirera.android.virtualisp");
        }
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW for it.
     */
    private void goToUrl (String url) {
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }
}
