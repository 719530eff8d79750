package tech.bribelia.liwan;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Notifications from Liwan.
 *
 * Firebase hands each data message to this service, which shows it as a
 * notification on the work channel. The channel uses the system's default
 * notification sound and vibration.
 */
public class LiwanMessages extends FirebaseMessagingService {

    /** The channel carrying work notifications. A channel keeps its sound once
     *  it exists, so changing the sound means giving the channel a new id. */
    static final String CHANNEL = "liwan.work.v1";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String title = value(data.get("title"), getString(R.string.app_name));
        String body = value(data.get("body"), "");
        String url = value(data.get("url"), "");
        int id;
        try { id = Integer.parseInt(value(data.get("id"), "0")); }
        catch (NumberFormatException e) { id = 0; }

        ring(this, id, title, body, url);
    }

    @Override
    public void onNewToken(String token) {
        // Keep the latest token; MainActivity hands it to the page.
        getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE)
                .edit().putString(MainActivity.TOKEN_KEY, token).apply();
    }

    /** Shows the notification; tapping it opens the given page in the app. */
    static void ring(Context context, int id, String title, String body, String url) {
        channel(context);

        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!url.isEmpty()) open.putExtra(MainActivity.EXTRA_URL, url);

        PendingIntent tap = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder note = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getColor(R.color.brand))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(tap);

        try { NotificationManagerCompat.from(context).notify(id, note.build()); }
        catch (SecurityException ignored) { /* Notifications are not permitted. */ }
    }

    /** Creates the work channel once, if it does not exist yet. */
    static void channel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;

        NotificationChannel work = new NotificationChannel(CHANNEL,
                context.getString(R.string.channel_work),
                NotificationManager.IMPORTANCE_HIGH);
        work.setDescription(context.getString(R.string.channel_work_why));

        work.enableVibration(true);

        // On the lock screen the notification is shown with its content hidden.
        work.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);

        // The system's own notification sound, not a file kept in the app.
        work.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,
                new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build());

        nm.createNotificationChannel(work);
    }

    private static String value(String given, String fallback) {
        return given == null || given.isEmpty() ? fallback : given;
    }
}
