package com.mirera.android.vhdvideo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Launcher. Starts the OVSDB server, provisions with the provisioning server and then opens
 * VPNOnOffActivity. Also holds the state that the other screens and the service share.
 */
public class DroidProxyActivity extends AppCompatActivity {
    private static final String TAG = "DroidProxyActivity";

    /**
     * -1 stopped, 0 running, -2 error. Written by the service thread and read by the UI.
     */
    public static volatile int service_status = -1;
    public static ArrayList<InstalledAppsAdapter.AppInfo> selected_app_list = new ArrayList<InstalledAppsAdapter.AppInfo>();
    /**
     * uid -> app label of the saved selection.
     */
    public static HashMap<Integer, String> selected_uid_list = new HashMap<Integer, String>();
    public static boolean selected_all;
    /**
     * Set by JNIHandler.ovsdbStatus on the OVSDB thread.
     */
    public static volatile boolean isOvsdbStarted = false;
    public static String firebaseUid;
    /**
     * Shows as a toast the text in msg.obj, or else the string resource in msg.what.
     */
    public static Handler dpActivityHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = getApplicationContext();
        dpActivityHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull android.os.Message msg) {
                if (msg.obj != null) {
                    Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, msg.what, Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });
        firebaseAnonymousSignIn(this);

        ovsdbStart();
        while (!isOvsdbStarted) {
        }
        isOvsdbStarted = false;

        SettingsActivity.testMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("testMode", false);
        Thread ht = new Thread(new httpthread(context, false, SettingsActivity.testMode ? "TEST" : "PROD"));
        ht.start();
        try {
            ht.join(); //wait until httpthread completes task
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(this, VPNOnOffActivity.class);
        intent.putExtra("Entry Type", "Logon");
        startActivity(intent);
        finish();
    }

    public void ovsdbStart() {
        Thread ovsdbThread = new Thread(new ovsdbHandler());
        ovsdbThread.setName("OVSDB Thread handler");
        ovsdbThread.start();
    }

    /**
     * Keeps the uid of the anonymous account in firebaseUid, signing in first when no user is.
     */
    public static void firebaseAnonymousSignIn(Context context) {
        final FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        if (user != null) {
            firebaseUid = user.getUid();
            return;
        }
        auth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    firebaseUid = auth.getCurrentUser().getUid();
                } else {
                    Log.w(TAG, "signInAnonymously:failure", task.getException());
                }
            }
        });
    }
}
