/*
 * Stops the proxy service in the background, then waits for it and forces the service-related
 * static state to off. doInBackground sends a shutdown command if
 * DroidProxyActivity.service_status shows the service on (0), then waits 1 s. It then calls
 * shuttingDown on the same worker thread. shuttingDown polls that status for -1, stops both
 * services, and resets the flags and native stacks.
 */
package com.mirera.android.vhdvideo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

public class StopServiceAsyncTask extends AsyncTask<Void, Void, Void> {
	private Context context;
	private static final String TAG = "StopServiceAsyncTask";
	private boolean disp_prog;
	public Dialog dialog;

	/**
	 * This constructor always shows the progress dialog.
	 */
	public StopServiceAsyncTask(Context context) {
		this.context = context;
		this.disp_prog = true;
	}

	public StopServiceAsyncTask(Context context, boolean disp_prog) {
		this.context = context;
		this.disp_prog = disp_prog;
	}
	
	@Override
	protected void onPreExecute() {
		// Progress is shown through a VPNOnOffActivity instance created here. With disp_prog
		// false, no dialog is shown.
		VPNOnOffActivity conn_obj = new VPNOnOffActivity();
		if (disp_prog) {
			conn_obj.shuttingDownProgress(context, "Stopping");
		}
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		if (LogCtl.UI_TRACE_PRINT) Log.w(TAG, "in doInBackground");
		// Status 0 means on. The shutdown command goes out as a start intent carrying the package
		// name plus .SHUTDOWN, so the running service receives it as a command. Any other status
		// is set straight to -1, which lets the poll in shuttingDown exit at once.
		if (DroidProxyActivity.service_status == 0) {
			String stringIntentData = context.getPackageName();
			Intent serviceIntent = new Intent(context, DroidProxyService.class)
				.putExtra(stringIntentData+".SHUTDOWN", "true");
			context.startService(serviceIntent);
			if (LogCtl.UI_TRACE_PRINT) Log.d(TAG, String.format("SHUTDOWN cmd sent to service"));
		} else {
			Log.w(TAG, String.format("Try to stop service when service is not ON " +
				"(current state=%d), just mark it as OFF...", DroidProxyActivity.service_status));
			DroidProxyActivity.service_status = -1;
		}

		try {
			Log.w(TAG, "In thread for sleep");
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			// No error
		}

		shuttingDown();
		return null;
	}
	private void shuttingDown() {
		if (LogCtl.UI_TRACE_PRINT) Log.w(TAG, "in onPostExecute");
		// wait for the service to shut itself down, at most about 5 seconds
		int count = 0;

		while (DroidProxyActivity.service_status != -1) {
			Log.w(TAG, "in while of post execute stop service async task");
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				// No error
			}
			// Polls every 200 ms and gives up after the 26th sleep (count 26 > 25), about 5.2 s.
			// This comes on top of the 1 s pause before it.
			count++;
			if (count > 25) {
				break;
			}
		}
		if (DroidProxyActivity.service_status != -1) {
			Log.w(TAG, String.format("timed out waiting for service to shutdown itself " +
				"(current state=%d), forcing it to stop...", DroidProxyActivity.service_status));
			DroidProxyActivity.service_status = -1;
		} else {
			Log.w(TAG, "service is off now");
		}

		transact.storeServiceStatus(2);
		Intent serviceIntent = new Intent(context, DroidProxyService.class);
		context.stopService(serviceIntent);

		// Stop the foreground service
		Intent fgServiceIntent = new Intent( context, ForegroundService.class );
		context.stopService(fgServiceIntent);

		VPNOnOffActivity.isServiceStopped = true;
		VPNOnOffActivity.isMsgFromHandler = false;
		VPNOnOffActivity.proxyState = null;
		DroidProxyJNILib.stopProxy();
		VPNOnOffActivity.isProxyInitialized = 1;
		VPNOnOffActivity.isEstablished = 1;
		VPNOnOffActivity.isProxyStopped = true;
		// isLwipStopped is set only when the native stop returns 1; any other value leaves it
		// unchanged.
		int ret = (int)DroidProxyJNILib.stopLWIp();
		if(ret == 1) {
			VPNOnOffActivity.isLwipStopped = true;
		}

	}
}
