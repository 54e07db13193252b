package ist.enigma.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * FCM with our own ringing. An incoming call rings with the default ringtone while the
 * app is not in the foreground; the end of a call removes the ring again.
 */
public class EnigmaMessagingService extends MessagingService {

    /** Notification id of the ringing call; the conversation id is the tag. */
    public static final int CALL_ID = 7001;
    public static final String RING_CHANNEL = "ringing";

    /**
     * The ring notification times out after 45 s.
     */
    private static final long RING_FOR_MS = 45_000; // how long the ring runs
    /** Vibration pattern: no delay, buzz, pause, buzz, pause. */
    private static final long[] VIBRATE = { 0, 800, 600, 800, 600 };

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String type = data.get("type");
        try {
            if ("call".equals(type)) {
                // While MainActivity is in the foreground, no ring notification is posted.
                if (!MainActivity.foreground) {
                    // Only silent = "1" suppresses sound and vibration. A missing value or any
                    // other value rings.
                    boolean audible = !"1".equals(data.get("silent"));
                    ring(message, data, audible);
                }
            } else if ("call_end".equals(type)) {
                cancel(getApplicationContext(), data.get("conversation_id"));
            }
        } catch (Exception ignored) {}
        super.onMessageReceived(message); // hands the message on to the Capacitor plugin
    }

    private void ring(RemoteMessage message, Map<String, String> d, boolean audible) {
        Context ctx = getApplicationContext();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        channel(nm);

        // The conversation id serves as the notification tag, so each conversation has its own
        // ring and cancel() can target it.
        String conversationId = d.get("conversation_id") == null ? "" : d.get("conversation_id");
        Intent open = new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle extras = message.toIntent().getExtras(); // the push data travels with the opened activity
        if (extras != null) open.putExtras(extras);
        // The request code comes from the conversation, so separate calls keep separate
        // PendingIntents. With FLAG_UPDATE_CURRENT, a later push for the same conversation
        // replaces the extras.
        PendingIntent pi = PendingIntent.getActivity(ctx, conversationId.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = first(d.get("title"), "Enigma");
        String text = first(d.get("body"), "Incoming call");

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, RING_CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_enigma)
                .setColor(ContextCompat.getColor(ctx, R.color.notification))
                .setContentTitle(title)
                .setContentText(text)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pi)
                .setFullScreenIntent(pi, true) // Lockscreen: turns the display on and opens the screen
                .setAutoCancel(true)
                .setOngoing(false)
                .setTimeoutAfter(RING_FOR_MS);

        if (audible) {
            // From Oreo on, the channel's sound and vibration apply and these builder values do
            // not.
            b.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)); // pre-Oreo sound source
            b.setVibrate(VIBRATE);
        } else {
            b.setSilent(true);
        }

        Notification note = b.build();
        // FLAG_INSISTENT goes on the built Notification. The sound repeats until the notification
        // is tapped (auto-cancel), cancelled, or times out.
        if (audible) note.flags |= Notification.FLAG_INSISTENT; // Loop sound + vibrate again and again
        nm.notify(conversationId, CALL_ID, note);
    }

    private static void channel(NotificationManager nm) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        if (nm.getNotificationChannel(RING_CHANNEL) != null) return; // a channel never changes afterwards
        // Sound, vibration and importance of a channel cannot be changed once it exists. New
        // values here reach existing installs only under a new channel id.
        NotificationChannel ch = new NotificationChannel(
                RING_CHANNEL, "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("The ring of an incoming call");
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.enableVibration(true);
        ch.setVibrationPattern(VIBRATE);
        AudioAttributes attr = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), attr);
        nm.createNotificationChannel(ch);
    }

    /** Removes our call notification - by conversation, or every one if the conversation is unknown. */
    public static void cancel(Context ctx, String conversationId) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        try {
            // Without a conversation id, every notification with CALL_ID is cancelled, whatever
            // its tag.
            if (conversationId == null || conversationId.isEmpty()) {
                for (StatusBarNotification s : nm.getActiveNotifications()) {
                    if (s.getId() == CALL_ID) nm.cancel(s.getTag(), CALL_ID);
                }
            } else {
                nm.cancel(conversationId, CALL_ID);
            }
        } catch (Exception ignored) {}
    }

    private static String first(String v, String fallback) {
        // A whitespace-only value counts as missing.
        return v == null || v.trim().isEmpty() ? fallback : v;
    }
}
