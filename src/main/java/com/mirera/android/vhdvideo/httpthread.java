/*
 * Sends a provisioning request for this device to a remote server and mirrors the outcome in the
 * local database and the UI. With cleanUp false it posts the device ID, the local IPv4 address and
 * the saved VPN address. It then parses the reply for the assigned VPN and proxy public addresses
 * and stores them through transact. With cleanUp true it posts the switch-off request for the kept
 * VPN address and clears that database. requestMode picks the test or production endpoint and sets
 * the testmode field.
 */
package com.mirera.android.vhdvideo;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONObject;

public class httpthread implements Runnable  {

    /**
     * Set from the server reply on the on path and sent by the off path. An off request therefore
     * uses the address from the latest successful on request in this process, and stays null if
     * none has run.
     */
    public static String vpnIp;
    private Context context;
    private static final String TAG = "httpThread";
    public static  boolean cleanUp;
    public static String requestMode;

    /**
     * cleanUp and requestMode are static, so each new instance overwrites the values that any
     * other instance reads in run.
     */
    public httpthread(Context context, boolean cleanUp, String requestMode){
        this.context = context;
        this.cleanUp = cleanUp;
        this.requestMode = requestMode;
    }


    @Override
    public void run() {
        Log.w(TAG, "in http thread");

        Utils utils = new Utils();

        try {

            if(cleanUp == false) {

                URL url = null;

                JSONObject apiRequest = new JSONObject();
                apiRequest.put("device_id", utils.getDeviceId(context));
                apiRequest.put("device_ip", utils.getIPAddress(true));
                apiRequest.put("vpn_ip", utils.getVpnIp(context));
                // Only TEST and PROD select an endpoint. TEST also runs VPNOnOffActivity.doIperf
                // before the request is sent.
                if ("TEST".equals(requestMode)) {

                    VPNOnOffActivity.doIperf();
                    Log.w(TAG, "sending provisionin ON to TestMode");
                    apiRequest.put("testmode", "on");
                    url = new URL("https://test.provisioning.example:8084/api/provision/mobile");
                } else if ("PROD".equals(requestMode)) {
                    apiRequest.put("testmode", "off");
                    Log.w(TAG, "sending provisionin ON to Production");
                    url = new URL("https://prod.provisioning.example:8084/api/provision/mobile");
                }

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json;");
                connection.setRequestProperty("Accept", "application/json");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                Log.i(TAG, apiRequest.toString());
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(apiRequest.toString());

                wr.flush();
                wr.close();

                Log.i(TAG, String.valueOf(connection.getResponseCode()));
                Log.i(TAG, connection.getResponseMessage());

                // A non-200 code posts its text, for example HTTP Error :500, to the activity
                // handler, and the code still goes on to read the body. For codes of 400 and up,
                // getInputStream throws an IOException, which the catch turns into a
                // provisioningError message as well.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    String errorMessage = "HTTP Error :" + String.valueOf(connection.getResponseCode());
                    Message msg = Message.obtain();
                    msg.obj = errorMessage;

                    DroidProxyActivity.dpActivityHandler.sendMessage(msg);

                }else {
                    Log.w(TAG, "provisioning successful");
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader((connection.getInputStream())));
                StringBuilder sb = new StringBuilder();
                String output;
                while ((output = reader.readLine()) != null) {
                    sb.append(output);
                }

                String jsonString = sb.toString();

                JSONObject jObject = new JSONObject(jsonString);
                // The result value is parsed as its own JSON object and must hold vpn_ip and
                // proxy_public_ip. If a key is missing, the JSONException reaches the catch and is
                // reported as a provisioningError.
                JSONObject result = new JSONObject(jObject.getString("result"));
                vpnIp = result.getString("vpn_ip");
                String proxyPublicIp = result.getString("proxy_public_ip");

                // The old database content is cleared and status 0 stored before the new addresses
                // are written. A return of 1 from provisionOVSDB counts as success; anything else
                // is reported as a provisioning error.
                transact.cleanOVSDB();
                transact.storeServiceStatus(0);
                int retProvision = transact.provisionOVSDB(vpnIp, proxyPublicIp);

                if (retProvision == 1){
                    VPNOnOffActivity.isProvisioned = true;
                } else {
                    Log.w(TAG, "not provisioned");
                    DroidProxyActivity.dpActivityHandler.sendEmptyMessage(R.string.provisioningError);
                }
                connection.disconnect();

            }
            else {

                Log.w(TAG, "vpn ip = " + vpnIp);

                URL url = null;
                JSONObject apiRequest = new JSONObject();
                apiRequest.put("device_id", utils.getDeviceId(context));
                // Sends the static vpnIp from the on path, not the saved preference used there.
                apiRequest.put("vpn_ip", vpnIp);

                if ("TEST".equals(requestMode)) {

                    Log.w(TAG, "sending provisionin OFF to TestMode");
                    apiRequest.put("testmode", "on");
                    url = new URL("https://test.provisioning.example:8084/api/provision/mobile/off");
                } else if ("PROD".equals(requestMode)) {
                    Log.w(TAG, "sending provisionin OFF to Production");
                    apiRequest.put("testmode", "off");
                    url = new URL("https://prod.provisioning.example:8084/api/provision/mobile/off");
                }


                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json;");
                connection.setRequestProperty("Accept", "application/json");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                Log.i(TAG, apiRequest.toString());
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(apiRequest.toString());

                // The response code is only logged, so the off path never reports a server
                // refusal.
                Log.i(TAG, String.valueOf(connection.getResponseCode()));
                Log.i(TAG, connection.getResponseMessage());

                wr.flush();
                wr.close();

                connection.disconnect();
                // The local database is cleared once the request has been sent.
                transact.cleanOVSDB();
            }

        }catch (Exception e){
            // UnknownHostException is reported on both paths. Other failures are reported only on
            // the on path; the off path just prints them.
            if (e instanceof UnknownHostException){
                DroidProxyActivity.dpActivityHandler.sendEmptyMessage(R.string.unknownHostExceptionToast);
            } else if (!cleanUp) {
                DroidProxyActivity.dpActivityHandler.sendEmptyMessage(R.string.provisioningError);
            }
            e.printStackTrace();
        } finally {
            // Settings waits on this latch for the provisioning to end, failed or not.
            if (!cleanUp && SettingsActivity.latch != null) {
                SettingsActivity.latch.countDown();
            }
        }

    }

}
