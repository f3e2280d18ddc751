/*
 * Runs the Nordic DFU library's service as a foreground service, sends taps on its notification to
 * NotificationActivity and reports debug mode as off. onCreate enters the foreground state on
 * every API level. From Android O it uses a notification on a channel of its own, created in
 * startForegroundWithChannel; below O it uses an empty Notification.
 */
package com.brirotro.sdk.ble.dfu;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.brirotro.sdk.ble.ota.NotificationActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {

    @Override
    public Class<? extends Activity> getNotificationTarget() {
        /* 设置notification跳转*/
        return NotificationActivity.class;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void startForegroundWithChannel() {
        String channelId = "com.brirotro.sdk.vSDK";
        String channelName = "BriroTro Dfu Service";
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // IMPORTANCE_LOW keeps the required foreground notification from alerting the user.
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_LOW);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(chan);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        Notification notification = notificationBuilder.setOngoing(true)
                .setContentTitle("OTA Process...")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // Notification id 2 is used here and id 1 in the pre-O branch, and only one of the two
        // branches runs per service instance.
        startForeground(2, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Android O and later need a notification channel before a notification can be posted, so
        // only those versions build one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundWithChannel();
        }
        else {
            startForeground(1, new Notification());
        }
    }

    @Override
    public boolean isDebug() {
        return false;
    }
}
