/*
 * Checks that the launcher intent resolves to MainActivity and that the started bridge holds the
 * three plugins the activity registers plus the push plugin loaded from assets. It also checks
 * that MainActivity.foreground follows resume and pause.
 */
package ist.enigma.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithTheAppsPluginsAndTracksTheForeground() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        try (ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, launch).setup()) {
            Bridge bridge = app.get().getBridge();
            for (String plugin : new String[] { "InstallSource", "PhoneBook", "SecureScreen", "PushNotifications" }) {
                assertNotNull(plugin, bridge.getPlugin(plugin));
            }
            // foreground is static, so its value can carry over between tests in one process;
            // setup leaves the activity resumed, which makes it true here.
            assertTrue(MainActivity.foreground);
            app.pause();
            assertFalse(MainActivity.foreground);
            app.resume();
            assertTrue(MainActivity.foreground);
        }
    }
}
