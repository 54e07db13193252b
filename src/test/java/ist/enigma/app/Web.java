package ist.enigma.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;

/** The web layer's side of the bridge: posts plugin calls and reads the answers sent back. */
final class Web {

    private static int lastCallbackId;

    private Web() {}

    /** Calls a plugin method through the bridge's JavaScript interface and returns the answer. */
    static JSONObject call(MainActivity activity, String plugin, String method, String options) throws Exception {
        String id = String.valueOf(++lastCallbackId);
        post(activity, id, plugin, method, options);
        return answer(activity, id);
    }

    static void post(MainActivity activity, String id, String plugin, String method, String options) {
        MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    /** Waits for window.Capacitor.fromNative(...) with the given callback id. */
    static JSONObject answer(MainActivity activity, String id) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to call " + id);
    }
}
