/*
 * Lets the web layer turn FLAG_SECURE on or off for the activity's window, which blocks
 * screenshots and screen recording of it while the flag is set.
 */
package ist.enigma.app;

import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Screenshot / recording block with FLAG_SECURE on the activity's window.
 */
@CapacitorPlugin(name = "SecureScreen")
public class SecureScreenPlugin extends Plugin {

    @PluginMethod
    public void set(PluginCall call) {
        // A missing on argument defaults to false, and Boolean.TRUE.equals also maps a null to
        // false.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        // Window flags are changed on the UI thread, and the call resolves only after the change,
        // echoing back the state that was applied.
        getActivity().runOnUiThread(() -> {
            if (on) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
            JSObject res = new JSObject();
            res.put("on", on);
            call.resolve(res);
        });
    }
}
