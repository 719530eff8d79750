/*
 * Feeds Firebase data messages straight into LiwanMessages.onMessageReceived and checks what
 * Robolectric's NotificationManager shadow recorded. The checks cover the posted notification,
 * found by the id taken from the message's "id" field, its title and text, the tap intent back
 * into MainActivity, and the work channel's settings. The channel tests also call
 * LiwanMessages.channel directly.
 */
package tech.bribelia.liwan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** Firebase's data messages, as Firebase hands them to the app. */
@RunWith(RobolectricTestRunner.class)
public class LiwanMessagesTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own freshly created
     * service.
     */
    private final LiwanMessages service = Robolectric.buildService(LiwanMessages.class).create().get();
    private final NotificationManager nm = service.getSystemService(NotificationManager.class);

    private Notification received(RemoteMessage.Builder message, int id) {
        service.onMessageReceived(message.build());
        // Looks up the posted notification by id. That id must match the one taken from the
        // message's "id" field: 12 in the first test, and 0 when the field is not a number.
        return shadowOf(nm).getNotification(id);
    }

    @Test
    public void dataMessageShowsOnTheWorkChannelAndOpensItsPage() {
        Notification note = received(new RemoteMessage.Builder("office@fcm.googleapis.com")
                .addData("title", "New order").addData("body", "Table 4")
                .addData("url", "/orders/12").addData("id", "12"), 12);
        assertEquals("liwan.work.v1", note.getChannelId());
        assertEquals("New order", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Table 4", note.extras.getString(Notification.EXTRA_TEXT));

        // Reads back the Intent held inside the notification's PendingIntent, so the tap target
        // can be checked without tapping.
        Intent tap = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/orders/12", tap.getStringExtra(MainActivity.EXTRA_URL));

        NotificationChannel work = nm.getNotificationChannel(LiwanMessages.CHANNEL);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, work.getImportance());
        assertEquals(Notification.VISIBILITY_PRIVATE, work.getLockscreenVisibility());
        assertTrue(work.shouldVibrate());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, work.getSound());
    }

    @Test
    public void missingTitleIdAndUrlFallBack() {
        Notification note = received(new RemoteMessage.Builder("office@fcm.googleapis.com")
                .addData("body", "Hello").addData("id", "twelve"), 0);
        // With no title the app name is shown. With no url, no EXTRA_URL is added, so MainActivity
        // opens at its default page.
        assertEquals("Liwan", note.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(shadowOf(note.contentIntent).getSavedIntent().hasExtra(MainActivity.EXTRA_URL));
    }

    @Test
    public void channelIsCreatedOnce() {
        LiwanMessages.channel(service);
        NotificationChannel first = nm.getNotificationChannel(LiwanMessages.CHANNEL);
        // Edits and re-registers the channel as a user would, so the next call to channel() can be
        // seen overwriting it or not.
        first.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);   // as the user changed it
        nm.createNotificationChannel(first);
        LiwanMessages.channel(service);
        assertEquals(Notification.VISIBILITY_PUBLIC,
                nm.getNotificationChannel(LiwanMessages.CHANNEL).getLockscreenVisibility());
        // The second call neither overwrites the user's visibility nor adds a second channel.
        assertEquals(1, ((ShadowNotificationManager) shadowOf(nm)).getNotificationChannels().size());
    }
}
