/*
 * Checks, under Robolectric, that the app's messaging service turns an incoming message into
 * exactly one notification with the message's title and body on the expected channel. It also
 * checks that a message without a notification part posts nothing. Each test builds and creates
 * the service, calls onMessageReceived directly rather than sending anything, and then counts what
 * the shadow NotificationManager has recorded.
 */
package com.drabetec.bukiphone.firebase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.drabetec.bukiphone.TestSupport;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BukiFirebaseMessagingServiceTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void messageBecomesNotification() {
        // create() runs the service's onCreate before the message arrives, as the system would.
        // With a title and a body set, this RemoteMessage has a notification part.
        Robolectric.buildService(BukiFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("Yeni ders", "Renkler hazır"));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // getAllNotifications lists everything posted to the shadow manager. The size check of 1
        // therefore also rules out a second, duplicate post.
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("Yeni ders", notifications.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Renkler hazır", notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("com.drabetec.bukiphone.test", notifications.get(0).getChannelId());
    }

    /** A data-only message (no notification part) shows nothing and does not throw. */
    @Test
    public void dataOnlyMessageShowsNoNotification() {
        // With title and body both null, RemoteMessage has no notification part, so
        // getNotification returns null. The service must cope with that; a NullPointerException
        // would fail the test.
        Robolectric.buildService(BukiFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(null, null));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}
