/*
 * Receives Firebase Cloud Messaging messages and turns those that carry a notification part into
 * local notifications. On Android O and later a channel is created before each notification is
 * posted, because from that version a notification must name a channel. Each notification gets a
 * random id, so a new one normally does not replace an earlier one.
 */
package com.drabetec.bukiphone.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.drabetec.bukiphone.R;

import java.util.Random;

public class BukiFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // A data-only message has no notification part (getNotification() is null) and shows no notification.
        if (remoteMessage.getNotification() != null) {
            showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Only defers to the superclass; the new token is not stored or sent anywhere here.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    private void showNotification(String title, String message) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String channelId = "com.drabetec.bukiphone.test";
        // Channels exist only from API 26. Calling createNotificationChannel again with the same
        // id and values does not change the existing channel, so repeating it for every message is
        // harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId, "Notification", NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription("BUKI Channel");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.BLUE);
            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            mChannel.enableLights(true);
            mNotificationManager.createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setAutoCancel(true);
        // DEFAULT_ALL sets sound, vibration and lights for versions before O; from O on, the
        // channel's settings govern these.
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        builder.setWhen(System.currentTimeMillis());
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.buki_logo_arapca));
        builder.setSmallIcon(R.drawable.buki_logo_arapca);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setContentInfo("Info");
        // A random int is used as the id, and posting with a new id adds a separate notification.
        // Two equal random values would make the later one replace the earlier.
        mNotificationManager.notify(new Random().nextInt(), builder.build());
    }
}
