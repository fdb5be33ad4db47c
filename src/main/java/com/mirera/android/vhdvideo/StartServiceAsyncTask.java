/*
 * Shows a non-cancellable progress dialog while the proxy service starts, and first tears down a
 * failed earlier run if a static flag says so. onPreExecute builds the dialog and starts a counter
 * thread. doInBackground, running off the UI thread, resets state and sends the start intent. The
 * two sides share only static fields of the activities and the service. The counter climbs to 95,
 * then waits for DroidProxyActivity.service_status to become 0 or for a shutdown request before it
 * shows 100, closes the dialog and may open VPNOnOffActivity.
 */
package com.mirera.android.vhdvideo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

public class StartServiceAsyncTask extends AsyncTask<Void, Void, Void> {
	private boolean auto_restart;
    private Context context;
	private static final String TAG = "uistartServiceAsyncTack";
    public Dialog dialog;
    /**
     * Progress percentage. The counter thread writes it, and the Runnables it posts read it. It
     * rises by one per loop and holds at 95 until the start ends.
     */
    int status = 0;
    /**
     * Created when the task is constructed, so it posts to that thread's Looper. The progress
     * updates reach the views only if that thread is the UI thread.
     */
    Handler handler = new Handler();

	public StartServiceAsyncTask( Context context, boolean auto_restart) {
		this.context = context;
		this.auto_restart = auto_restart;
	}
	
	@Override
	protected void onPreExecute() {
		// AsyncTask runs this on the UI thread before doInBackground, so the dialog is already
		// showing when the start intent goes out.
		startingService(context, "Starting");
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		if (LogCtl.UI_TRACE_PRINT) Log.w(TAG, "in doInBackground");
		String stringIntentData = context.getPackageName();
		Intent serviceIntent = new Intent(context, DroidProxyService.class);
		if (auto_restart) {
			// The extra key is the package name followed by .RESTART, with value true; for
			// example, package x.y gives x.y.RESTART.
			serviceIntent.putExtra(stringIntentData+".RESTART", "true");
			Log.w(TAG, "Gave a restart command to dpservice");
		}
		// Recovery from an error state runs in this order: store status 2, stop both services,
		// reset the static flags, stop the proxy and lwIP stack through JNI, then store status 0
		// before the fresh start below.
		if(VPNOnOffActivity.isFromErrorState == true) {
            
			transact.storeServiceStatus(2);
			context.stopService(serviceIntent);
			Intent serviceIntent1 = new  Intent(context, ForegroundService.class);
			context.stopService(serviceIntent1);

            VPNOnOffActivity.isFromErrorState = false;
            DroidProxyActivity.service_status = -1;
            VPNOnOffActivity.isMsgFromHandler = false;
            VPNOnOffActivity.proxyState = null;
            DroidProxyJNILib.stopProxy();
            VPNOnOffActivity.isProxyInitialized = 1;
            DroidProxyJNILib.stopLWIp();

            transact.storeServiceStatus(0);
            VPNOnOffActivity.isEstablished = 1;
		}
		if (LogCtl.UI_TRACE_PRINT) Log.w(TAG, String.format("calling start DroidProxy Service"));
		context.startService(serviceIntent);
        // isEstablished ends at -1 once the start intent is sent, whichever path ran before.
        VPNOnOffActivity.isEstablished = -1;

		try {
			Log.w(TAG, "In thread for sleep");
			// A fixed 1 s pause before the task finishes. The dialog does not rely on it, because
			// its own thread waits on service_status.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			// No error
		}
		return null;
	}
	public void startingService(final Context context, String text){
        dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        final ProgressBar pgsBar;
        final TextView txtView;
        pgsBar = dialog.findViewById(R.id.progress_horizontal);
        txtView = dialog.findViewById(R.id.progress);
        TextView txt_view = dialog.findViewById(R.id.progressBarText);
        txt_view.setText("Starting Acceleration Service");
        dialog.show();
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Counter thread. Each loop sleeps 40 ms, so climbing from 0 to 95 takes at least 95 × 40
        // ms = 3.8 s, even if the service is up sooner.
        new Thread(new Runnable(){
            @Override
            public void run() {
                while (true) {

                    try {
                        Thread.sleep(40);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The start ends once the service runs, or once it was stopped again
                    if(status > 94 && (DroidProxyActivity.service_status == 0 || DroidProxyService.shutdown_requested)) {
                        status = 100;
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // View changes go through handler so they run on the thread that owns the
                    // views. The posted Runnable reads status when it runs, not when it is posted.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            pgsBar.setProgress(status);
                            txtView.setText(String.valueOf(status));
                        }
                    });
                    // After 100 is set, a further 100 ms (on top of the 500 ms above) lets the
                    // final 100 appear before the dialog closes.
                    if(status==100) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                        // VPNOnOffActivity is opened with isFromStartService set only when
                        // isMsgFromHandler is false; otherwise the dialog simply closes.
                        if(!VPNOnOffActivity.isMsgFromHandler) {
                            VPNOnOffActivity.isFromStartService = true;
                            Intent intent = new Intent(context, VPNOnOffActivity.class);
                            context.startActivity(intent);
                        }
                        break;
                    } else {
                        // Holding at 95 keeps the bar below 100 until the service state permits
                        // the jump to 100 above.
                        if (status < 95) {
                            status++;
                        }
                    }
                }
            }
        }).start();

    }
}
