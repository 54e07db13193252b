/*
 * Drives CallService under Robolectric through its static start and stop helpers and checks what
 * the service does with the intent they send. The started helper calls CallService.start, takes
 * the intent recorded on the application and creates the service from it. Each test then runs
 * startCommand itself, because the assertions expect the foreground step to happen there. The
 * tests check the foreground notification, the service types and manifest entry, and
 * self-stopping.
 */
package ist.enigma.app;

import static android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
import static android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** Creates the service that CallService.start asked Android for. */
    private ServiceController<CallService> started(String title, boolean video) {
        CallService.start(app, title, "Ann is calling", video);
        // getNextStartedService removes the recorded intent from the application's queue; create
        // runs onCreate only, not onStartCommand.
        return Robolectric.buildService(CallService.class, shadowOf(app).getNextStartedService()).create();
    }

    @Test
    public void videoCallStaysInTheForegroundUntilStopped() throws Exception {
        ServiceController<CallService> call = started("Ann", true).startCommand(0, 1);
        CallService service = call.get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(7001, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("calls", n.getChannelId());
        assertEquals("Ann", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ann is calling", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // A video call must ask for camera and microphone together, both at runtime and in the
        // manifest entry read back from the package manager.
        int both = FOREGROUND_SERVICE_TYPE_CAMERA | FOREGROUND_SERVICE_TYPE_MICROPHONE;
        assertEquals(both, service.getForegroundServiceType());
        ServiceInfo declared = app.getPackageManager().getServiceInfo(new ComponentName(app, CallService.class), 0);
        assertEquals(both, declared.getForegroundServiceType());
        assertFalse(declared.exported);
        assertEquals(1, shadowOf(notifications).size());

        // stop only asks Android to stop the service, and Robolectric merely records that, so
        // destroy is called by hand before checking that the notification is gone.
        CallService.stop(app);
        assertEquals(new ComponentName(app, CallService.class), shadowOf(app).getNextStoppedService().getComponent());
        call.destroy();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void voiceCallWithoutTitleAsksForTheMicrophoneAlone() {
        // An empty title falls back to Enigma, and a voice call drops the camera type.
        CallService service = started("", false).startCommand(0, 1).get();
        assertEquals(FOREGROUND_SERVICE_TYPE_MICROPHONE, service.getForegroundServiceType());
        assertEquals("Enigma", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void refusedForegroundEndsTheService() {
        ServiceController<CallService> call = started("Ann", true);
        // startForeground will throw, and the service is expected to stop itself rather than fail.
        shadowOf(call.get()).setThrowInStartForeground(new SecurityException("refused"));
        assertTrue(shadowOf(call.startCommand(0, 1).get()).isStoppedBySelf());
    }

    @Test
    public void stopActionEndsTheServiceWithoutANotification() {
        // The stop action goes straight to a fresh service instead of through CallService.stop,
        // and it must end without ever going to the foreground.
        Intent stop = new Intent(app, CallService.class).setAction(CallService.ACTION_STOP);
        CallService service = Robolectric.buildService(CallService.class, stop).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
