/*
 * Runs as a started service that puts itself in the foreground with a notification. The
 * notification text comes from the "inputExtra" string, and tapping it opens VPNOnOffActivity. The
 * channel is created first because on Android 8.0 and later a notification must name an existing
 * channel. Binding is refused, and START_NOT_STICKY keeps the system from recreating the service
 * after it is killed.
 */
package com.mirera.android.vhdvideo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

public class ForegroundService extends Service {

    public static final String CHANNEL_ID = "ForegroundServiceChannel";
    private static final String TAG = "ForeGroundService";

    @Override
    public void onCreate() {
        super.onCreate();

    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String input = intent.getStringExtra("inputExtra");
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, VPNOnOffActivity.class);
        // Request code 0 and flags 0; a later call with an equal intent gets the matching existing
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentText(input)
                .setSmallIcon(R.drawable.adara_logo_tra)
                .setContentIntent(pendingIntent)
                .build();

        // The notification id must be nonzero for startForeground; 1 is used each time, so
        // repeated starts update the same notification.
        startForeground(1, notification);


        return START_NOT_STICKY;
    }



    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    private void createNotificationChannel() {
        // Channels exist only from API 26; older versions ignore CHANNEL_ID. Creating a channel
        // that already exists does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }
}
