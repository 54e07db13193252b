package ist.enigma.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The app's Capacitor activity: the web layer with the app's own plugins. The push plugin is
 * loaded from assets/capacitor.plugins.json.
 */
public class MainActivity extends BridgeActivity {

    /** True while this activity is resumed; EnigmaMessagingService rings only when it is false. */
    public static boolean foreground;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(InstallSourcePlugin.class);
        registerPlugin(PhoneBookPlugin.class);
        registerPlugin(SecureScreenPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        foreground = true;
    }

    @Override
    public void onPause() {
        foreground = false;
        super.onPause();
    }
}
