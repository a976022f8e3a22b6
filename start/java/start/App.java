/*
 * Runs the app without a device: main runs only the run method through JUnit so that Robolectric
 * provides the Android environment. run then replays a JSON-lines file of plugin calls through a
 * WebSide against a locally started server and prints each call with its reply. The constants are
 * shared with the plugin tests, which use the same client credentials and device id.
 */
package start;

import android.content.Context;
import android.provider.Settings;

import com.getcapacitor.BridgeActivity;

import devicekeystore.AndroidKeyStoreProvider;
import iam.mobile.sdk.android.IAMMobileSDK;
import mdas.MdasServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app under Robolectric: its launcher activity (Capacitor's bridge with Z35IamSDK) and
 * the MDAS stand-in on loopback, then plays the web side with the calls of a JSON-lines file (one
 * {"method": ..., "options": {...}} a line; "{registration_code}" stands for a code the server
 * issues) and prints each call with the bridge's reply.
 */
@RunWith(RobolectricTestRunner.class)
public class App {
    public static final String CLIENT_ID = "partner-app";
    public static final String CLIENT_SECRET = "partner-secret";
    /**
     * Replaced before JSON parsing with one issued code per line, so every occurrence in a line
     * gets the same code and each line gets a new one.
     */
    private static final String CODE = "{registration_code}";
    /**
     * Written as the Android id by prepareDevice; the tests use it to find the registered device
     * on the server.
     */
    public static final String DEVICE_ID = "5a3c9e0d7b12f468";

    public static void main(String[] args) {
        // The file path reaches run through a system property because the JUnit method takes no
        // arguments; without an argument the sample file is used.
        System.setProperty("start.calls", args.length > 0 ? args[0] : "start/sample-calls.jsonl");
        // Exit status is 0 only when run passed; each failure's trace is printed first.
        org.junit.runner.Result result = new JUnitCore().run(Request.method(App.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** What the device gives: its key store and its id. */
    public static void prepareDevice() {
        // Installs the key store provider and fixes the Android id before the SDK runs.
        AndroidKeyStoreProvider.install();
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    public static void pointAt(MdasServer server) {
        IAMMobileSDK sdk = IAMMobileSDK.getInstance();
        sdk.setMdasEndpointUrl(server.getMdasUrl());
        sdk.setMdasTlsEndpointUrl(server.getMdasTlsUrl());
        sdk.setOAuthBaseUrl(server.getOAuthBaseUrl());
        sdk.setWebClientBaseUrl(server.getWebClientBaseUrl());
    }

    @Test
    public void run() throws Exception {
        prepareDevice();
        MdasServer server = MdasServer.start();
        server.addClient(CLIENT_ID, CLIENT_SECRET);
        WebSide web = new WebSide(Robolectric.buildActivity(BridgeActivity.class).setup().get());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("start.calls")))) {
            // Blank lines are skipped; a line without options gets an empty options object in
            // WebSide.post.
            if (line.trim().isEmpty()) {
                continue;
            }
            if (line.contains(CODE)) {
                line = line.replace(CODE, server.issueRegistrationCode());
            }
            JSONObject call = new JSONObject(line);
            String method = call.getString("method");
            JSONObject reply = web.call(method, call.optJSONObject("options"));
            System.out.println(method + " " + call.optJSONObject("options") + "\n  -> " + reply);
            // After Configure, and once an SDK instance exists, the SDK is pointed at the local
            // server so that later calls reach it.
            if (method.equals("Configure") && IAMMobileSDK.getInstance() != null) {
                pointAt(server);
            }
        }
        server.stop();
    }
}
