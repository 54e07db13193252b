/*
 * Feeds FCM data messages straight into EnigmaMessagingService.onMessageReceived and reads the
 * notifications it posts, tagged by conversation id under CALL_ID. Calls ring on one
 * high-importance ringing channel with the insistent flag. Blank texts fall back to defaults, and
 * silent drops the insistent flag. call_end cancels one conversation's ring or, without a
 * conversation id, every ring. While MainActivity is resumed, no ring is posted and the message
 * goes to the web layer's push listener instead.
 */
package ist.enigma.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EnigmaMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final EnigmaMessagingService service =
            Robolectric.buildService(EnigmaMessagingService.class).create().get();

    /** FCM's part: a data message delivered to the service. */
    private void deliver(String... data) {
        // The sender is arbitrary; the message id m1 comes back as the id the web layer receives
        // in the foreground test.
        RemoteMessage.Builder message = new RemoteMessage.Builder("enigma@fcm.googleapis.com").setMessageId("m1");
        // data holds key and value in turn, so an odd count would fail on the last key.
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        service.onMessageReceived(message.build());
    }

    private Notification ring(String conversation) {
        // Rings are looked up by conversation id as tag, so each conversation has its own ring
        // that can be cancelled separately.
        return shadowOf(notifications).getNotification(conversation, EnigmaMessagingService.CALL_ID);
    }

    @Test
    public void callRingsInsistentlyOnTheRingingChannel() {
        // Checks that the manifest routes FCM's messaging event to this service.
        Intent fcm = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        assertEquals(EnigmaMessagingService.class.getName(),
                app.getPackageManager().resolveService(fcm, 0).serviceInfo.name);
        deliver("type", "call", "conversation_id", "c1", "title", "Ann", "body", "Video call");
        Notification n = ring("c1");
        assertEquals("ringing", n.getChannelId());
        assertEquals("Ann", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Video call", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getColor(R.color.notification), n.color);
        assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
        // A second ring must reuse the same channel, so there is still exactly one channel after
        // two calls.
        deliver("type", "call", "conversation_id", "c2");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("ringing").getImportance());
        assertEquals(1, notifications.getNotificationChannels().size());
    }

    @Test
    public void silentCallWithBlankTextsUsesTheFallbacks() {
        // A blank title counts as missing, the body is left out entirely, and silent set to 1 asks
        // for a quiet ring.
        deliver("type", "call", "conversation_id", "c1", "title", " ", "silent", "1");
        Notification n = ring("c1");
        assertEquals("Enigma", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Incoming call", n.extras.getString(Notification.EXTRA_TEXT));
        assertFalse((n.flags & Notification.FLAG_INSISTENT) != 0);
        // A silent ring is also expected to alert only through a group summary.
        assertEquals(Notification.GROUP_ALERT_SUMMARY, n.getGroupAlertBehavior());
    }

    @Test
    public void callEndCancelsThatConversationOrEveryRing() {
        deliver("type", "call", "conversation_id", "c1");
        deliver("type", "call", "conversation_id", "c2");
        // Ending c1 must leave c2 ringing.
        deliver("type", "call_end", "conversation_id", "c1");
        assertNull(ring("c1"));
        assertNotNull(ring("c2"));
        // Without conversation_id, call_end clears every ring.
        deliver("type", "call_end");
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void inTheForegroundNoRingButTheWebLayerGetsTheMessage() throws Exception {
        // setup leaves the activity resumed, so MainActivity.foreground is true inside this block.
        try (ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup()) {
            // Registers the web layer's listener for pushNotificationReceived under callback id
            // push, so the bridge's later answer to that id carries the delivered message.
            Web.post(running.get(), "push", "PushNotifications", "addListener",
                    "{\"eventName\":\"pushNotificationReceived\"}");
            deliver("type", "call", "conversation_id", "c1");
            assertEquals(0, shadowOf(notifications).size());
            // The answer wraps the message: its id is the FCM message id, and its nested data
            // holds the message's data map.
            JSONObject received = Web.answer(running.get(), "push").getJSONObject("data");
            assertEquals("m1", received.getString("id"));
            assertEquals("c1", received.getJSONObject("data").getString("conversation_id"));
        }
    }
}
