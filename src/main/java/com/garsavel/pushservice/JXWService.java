/*
 * The push service: a started service in the foreground whose notification shows whether the push
 * channel is online. It is the app's OnLineState listener, told by the diagnosis once subscribed.
 */
package com.garsavel.pushservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class JXWService extends Service implements MyApp.OnLineState {
    private static final String CHANNEL_ID = "jxw_push";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Registers this service as the app's OnLineState, so later isOnline calls update the
     * notification. It then enters the foreground with the app's current isOnline flag.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyApp app = (MyApp) getApplication();
        app.onLineState = this;
        startForeground(NOTIFICATION_ID, buildNotification(app.isOnline));
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    /**
     * Posting under the same NOTIFICATION_ID replaces the foreground notification instead of
     * adding a second one.
     */
    @Override
    public void isOnline(boolean online) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification(online));
    }

    private Notification buildNotification(boolean online) {
        Notification.Builder builder;
        // Android 8.0 and later need a channel. Creating a channel that already exists changes
        // nothing, so this can run on every rebuild.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The title reads "push service", and the text switches between "online" and
            // "offline". IMPORTANCE_LOW shows the notification without sound.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "推送服务", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("推送服务")
                .setContentText(online ? "在线" : "离线")
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }
}
