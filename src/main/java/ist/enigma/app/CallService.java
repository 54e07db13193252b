/*
 * Runs a foreground service that keeps an ongoing call alive while the app is in the background.
 * Callers use the static start, which packs a title, text and video flag into an Intent, and the
 * static stop. onStartCommand reads those extras back, builds a low-priority ongoing notification
 * through build, and promotes the service to the foreground under the fixed id. A null intent or
 * the stop action ends the service instead, and onDestroy removes the notification.
 */
package ist.enigma.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Starts and stops the foreground service that keeps a call alive in the background.
 */
public class CallService extends Service {

    /** One fixed notification id for the ongoing call. */
    public static final int ID = 7001;
    /**
     * build creates this channel only when none with this id exists yet, so its name and
     * importance are set by the first creation alone.
     */
    public static final String CHANNEL = "calls";
    /**
     * An intent carrying this action makes onStartCommand stop the service instead of posting a
     * notification.
     */
    public static final String ACTION_STOP = "ist.enigma.app.call.STOP";

    /** Start the call-type foreground service (the mic/camera-while-backgrounded access). */
    public static void start(Context ctx, String title, String body, boolean video) {
        // These extra keys must match the ones onStartCommand reads back: title, text and video.
        Intent i = new Intent(ctx, CallService.class)
                .putExtra("title", title)
                .putExtra("text", body)
                .putExtra("video", video);
        // From Android O a service started this way has to call startForeground soon after, which
        // onStartCommand does unless it stops itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
        else ctx.startService(i);
    }

    public static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, CallService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent or the stop action ends the service without posting anything.
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String title = intent.getStringExtra("title");
        String text = intent.getStringExtra("text");
        boolean video = intent.getBooleanExtra("video", false);
        // An empty or missing title falls back to Enigma, and a missing text becomes an empty
        // string.
        Notification n = build(title == null || title.isEmpty() ? "Enigma" : title,
                               text == null ? "" : text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From Android R the foreground type is passed explicitly: video=true declares
            // CAMERA|MICROPHONE, and a voice call declares only MICROPHONE.
            int type = video
                    ? (ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
                    : ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            try {
                startForeground(ID, n, type);
            } catch (Exception e) {
                // Fall back to the microphone type alone.
                try {
                    // If the combined type is refused, the call still keeps microphone access in
                    // the background.
                    startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
                } catch (Exception e2) {
                    // If neither type is accepted, the service stops itself rather than staying
                    // started outside the foreground.
                    stopSelf();
                }
            }
        } else {
            // Before Android R the type argument does not exist, so the plain overload is used.
            startForeground(ID, n);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Taking the service out of the foreground with REMOVE also clears the call notification.
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A null binder means the service cannot be bound and is driven only through start and
        // stop intents.
        return null;
    }

    private Notification build(String title, String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Ongoing calls", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("The call that is going on while Enigma is in the background");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        // Tapping the notification brings MainActivity forward, and SINGLE_TOP with CLEAR_TOP
        // reuses an existing instance instead of stacking a new one.
        Intent open = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Because the request code ID is used with FLAG_UPDATE_CURRENT, each call refreshes the
        // same PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(this, ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Ongoing plus the chronometer shows a running call timer that cannot be swiped away, and
        // onlyAlertOnce keeps reposts silent.
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_enigma)
                .setContentTitle(title)
                .setContentText(text)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(true)
                .setUsesChronometer(true)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }
}
