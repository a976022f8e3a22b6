package start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

/**
 * The app's web side: posts plugin calls as the web app does, through the WebView's JavaScript
 * interface "androidBridge", and reads the bridge's replies (what it hands to
 * window.Capacitor.fromNative).
 */
public final class WebSide {
    private static final String REPLY_PREFIX = "window.Capacitor.fromNative(";
    private final ShadowWebView webView;
    private int callbackId;

    public WebSide(BridgeActivity activity) {
        webView = shadowOf(activity.getBridge().getWebView());
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Posts a call of a Z35IamSDK method; returns its callback id. */
    public String post(String method, JSONObject options) throws JSONException {
        String id = String.valueOf(++callbackId);
        JSONObject message = new JSONObject()
                .put("callbackId", id)
                .put("pluginId", "Z35IamSDK")
                .put("methodName", method)
                .put("options", options != null ? options : new JSONObject());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return id;
    }

    /** The bridge's reply to that call, or null when none came in time. */
    public JSONObject reply(String id, long timeoutMillis) throws JSONException {
        JSONObject[] reply = new JSONObject[1];
        waitUntil(() -> {
            String js = webView.getLastEvaluatedJavascript();
            if (js == null || !js.startsWith(REPLY_PREFIX)) {
                return false;
            }
            try {
                JSONObject result = new JSONObject(js.substring(REPLY_PREFIX.length(), js.length() - 1));
                reply[0] = id.equals(result.optString("callbackId")) ? result : null;
            } catch (JSONException e) {
                reply[0] = null;
            }
            return reply[0] != null;
        }, timeoutMillis);
        return reply[0];
    }

    public JSONObject call(String method, JSONObject options) throws JSONException {
        return reply(post(method, options), 30000);
    }
}
