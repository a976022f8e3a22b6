/*
 * Drives every Z35IamSDK plugin method end to end the way the web app does. Each test opens the
 * launcher BridgeActivity, wraps its WebView in a WebSide, sends JSON option objects through the
 * bridge, and checks both the data each reply resolves with and what the test server recorded.
 * Quick calls go through call, which posts and waits. Calls that raise a password prompt are
 * posted first, the prompt is answered, and only then is the reply awaited. Most tests first
 * configure the SDK, point it at the server and take a token, and many also register and fetch
 * certificates before the method under test.
 */
package de.cyveren.iamsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import app.password.PasswordDialogFragment;
import app.security.SdkTest;
import iam.mobile.sdk.android.R;

import com.getcapacitor.BridgeActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import start.App;
import start.WebSide;

/**
 * Every plugin job as the web side calls it: through the Capacitor bridge of the launcher activity.
 */
public class Z35IamSDKTest extends SdkTest {
    private WebSide web;

    @Before
    public void openApp() {
        // setup() takes the activity through create, start and resume, so the Capacitor bridge and
        // its WebView exist before WebSide reads them; the activity also goes into the inherited
        // activity field, which the QR test uses for broadcasts and started activities.
        BridgeActivity bridge = Robolectric.buildActivity(BridgeActivity.class).setup().get();
        activity = bridge;
        web = new WebSide(bridge);
    }

    /**
     * Builds options from alternating key, value arguments, e.g. options("type", 2) gives
     * {"type":2}, and a JSONObject value nests as in the QR test; keys must be strings and the
     * count even, since an odd count reads past the end at pairs[i + 1].
     */
    private static JSONObject options(Object... pairs) throws JSONException {
        JSONObject options = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            options.put((String) pairs[i], pairs[i + 1]);
        }
        return options;
    }

    /** The data the call resolved with. */
    private JSONObject call(String method, Object... options) throws JSONException {
        // Waits up to 30 s through WebSide.call; the assertion message carries the method and the
        // whole reply, so a rejected call shows its error.
        JSONObject reply = web.call(method, options(options));
        assertTrue(method + " " + reply, reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    /** A call that asks for the password, which is entered. */
    private JSONObject withPassword(String method, Object... options) throws JSONException {
        // Posted without waiting, because the plugin replies only after the password prompt is
        // answered; enter types the password, and reply then waits up to 30 s for this callback
        // id.
        String id = web.post(method, options(options));
        enter(PASSWORD);
        return web.reply(id, 30000).getJSONObject("data");
    }

    private void configureAndGetToken() throws JSONException {
        assertTrue(call("Configure", "withClientID", App.CLIENT_ID, "secret", App.CLIENT_SECRET, "url", "app://callback")
                .getBoolean("Configure"));
        // The SDK's endpoints are redirected to the test server only after Configure, as App.run
        // also does.
        App.pointAt(server);
        // The echo call checks a plain round trip through the bridge before any SDK work.
        assertEquals("hi", call("echo", "value", "hi").getString("value"));
        // A token must be absent before getAccessTokenSuccess and present after it.
        assertFalse(call("isAccessTokenAvailable").getBoolean("isAccessTokenAvailable"));
        assertTrue(call("getAccessTokenSuccess").getBoolean("success"));
        assertTrue(call("isAccessTokenAvailable").getBoolean("isAccessTokenAvailable"));
    }

    private void enroll() throws JSONException {
        configureAndGetToken();
        // Each registration uses a fresh code from the server; mandant_id ends up in the device's
        // user_data, as registrationFlow checks.
        assertTrue(call("registerDevice", "registrationCode", server.issueRegistrationCode(), "partner_id", PARTNER,
                "mandant_id", "101", "first_name", "Erika", "last_name", "Mustermann").getBoolean("success"));
        // Certificate types 0 through 4 are each requested once; each must be missing before its
        // request and present after, and only then is the SDK expected to report itself
        // initialized.
        for (int type = 0; type < 5; type++) {
            assertFalse(call("isCertificateAvailable", "certificateType", type).getBoolean("isCertificateAvailable"));
            assertTrue(call("requestCertificateWithType", "type", type).getBoolean("success"));
            assertTrue(call("isCertificateAvailable", "certificateType", type).getBoolean("isCertificateAvailable"));
        }
        assertTrue(call("isInitialized").getBoolean("isInitialized"));
    }

    @Test
    public void registrationFlow() throws JSONException {
        enroll();
        // The device is looked up by App.DEVICE_ID, the id App.prepareDevice writes as the Android
        // id.
        Map<String, Object> device = server.getRegisteredDevice(App.DEVICE_ID);
        assertEquals("101", ((Map<?, ?>) device.get("user_data")).get("mandant_id"));
        // The extras hold "4711" under secret although registerDevice was given no such option.
        assertEquals("4711", ((Map<?, ?>) device.get("extras")).get("secret"));
    }

    @Test
    public void scanQRCodeAndRegisterDevice() throws JSONException {
        configureAndGetToken();
        assertFalse(call("isRegisteredIamPartnerIdSet").getBoolean("isRegisteredIamPartnerIdSet"));
        // Posted without waiting: the plugin starts the scanner and replies only once a scan
        // result is broadcast.
        String id = web.post("scanQRCodeAndRegisterDeviceSuccess",
                options("withIamPartnerId", PARTNER, "withAdditionalParams", options("device_name", "Erika's phone")));
        Intent scanned = new Intent("qr_code_scan_filter").setPackage(activity.getPackageName())
                .putExtra("qr_code_scan_result", "{\"registration_code\":\"" + server.issueRegistrationCode() + "\"}");
        // Waits up to 10 s until a receiver for the scan intent is registered; a broadcast sent
        // before that would reach no receiver and the call would never resolve.
        assertTrue(WebSide.waitUntil(() -> !shadowOf(activity.getApplication()).getReceiversForIntent(scanned).isEmpty(), 10000));
        assertTrue(shadowOf(activity).getNextStartedActivity().getComponent().getClassName().endsWith("QrScanActivity"));
        // The broadcast result is JSON carrying a fresh registration code, which the plugin
        // registers with.
        activity.sendBroadcast(scanned);
        assertTrue(web.reply(id, 30000).getJSONObject("data").getBoolean("success"));
        // The device_name given in withAdditionalParams reaches the server's extras for the
        // device.
        assertEquals("Erika's phone", ((Map<?, ?>) server.getRegisteredDevice(App.DEVICE_ID).get("extras")).get("device_name"));
        assertTrue(call("isRegisteredFor", "iamPartnerId", PARTNER).getBoolean("isRegisteredFor"));
        assertTrue(call("isRegisteredIamPartnerIdSet").getBoolean("isRegisteredIamPartnerIdSet"));
    }

    @Test
    public void passwordAndAuthenticationJobs() throws Exception {
        enroll();
        addPassword();

        // Two requests are open; getAuthRequestSuccess is expected to return the one opened first,
        // leaving the second for the deny path.
        String first = server.openAuthRequest("Login at partner portal");
        String second = server.openAuthRequest("Second login");
        JSONObject auth = call("getAuthRequestSuccess");
        assertEquals(first, auth.getString("uniqueID"));
        assertEquals("Login at partner portal", auth.getString("authMessageShort"));
        // Approving needs the password while denying does not; the server records each outcome.
        assertTrue(withPassword("approveAuthRequestWithPasscodeAndUniqueID", "uniqueID", first).getBoolean("success"));
        assertEquals("APPROVED", server.getAuthRequestState(first));
        assertTrue(call("denyAuthRequestWithUniqueID", "uniqueID", second).getBoolean("success"));
        assertEquals("DENIED", server.getAuthRequestState(second));

        server.addMessage("Welcome");
        assertEquals("Welcome", call("getMessagesWithSuccess").getJSONArray("messages").getJSONObject(0).getString("content"));

        // The signing jobs take base64 input; both the plain and the password-guarded signature
        // must come back non-empty.
        String data = Base64.encodeToString("order 42".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        assertFalse(call("createBase64PKCS7Signature", "stringForSigning", data).getString("pkcs7signedString").isEmpty());
        assertFalse(withPassword("createBase64PKCS7SignatureSecure", "stringForSigning", data)
                .getString("pkcs7signedString").isEmpty());

        // encryptedForDevice makes ciphertext for the device's key; the reply's data is the
        // plaintext again in base64, hence the decode before comparing.
        byte[] encrypted = encryptedForDevice("one-time key".getBytes(StandardCharsets.UTF_8));
        String decrypted = withPassword("decryptBase64String", "encryptedString",
                Base64.encodeToString(encrypted, Base64.NO_WRAP)).getString("data");
        assertEquals("one-time key", new String(Base64.decode(decrypted, Base64.DEFAULT), StandardCharsets.UTF_8));

        assertFalse(withPassword("getOAuthAuthorizationCode", "withOAuthClientID", "portal", "scope", "openid")
                .getString("authorizationCode").isEmpty());
    }

    @Test
    public void globalSession() throws JSONException {
        enroll();
        addPassword();
        // Called without options, the plugin still answers 600.
        assertEquals(600, call("setGlobalSessionDuration").getInt("setGlobalSessionDuration"));
        // Uses web.call directly because this call is expected to fail, and call would assert
        // success.
        assertFalse(web.call("getGlobalSessionDuration", null).getBoolean("success"));
        // Keep-alive fails before login and succeeds after it; a second logout fails because no
        // session is left.
        assertFalse(call("globalSessionKeepAliveSuccess").getBoolean("success"));
        assertTrue(withPassword("globalSessionLoginSuccess").getBoolean("success"));
        assertTrue(call("globalSessionKeepAliveSuccess").getBoolean("success"));
        assertTrue(call("globalSessionLogoutSuccess").getBoolean("success"));
        assertFalse(call("globalSessionLogoutSuccess").getBoolean("success"));
    }

    private void addPassword() throws JSONException {
        // Posted first because the plugin answers only after the add-password dialog is filled in:
        // both inputs get the same password and the continue button is pressed.
        String addId = web.post("addPasscodeSuccess", null);
        answer(dialog(PasswordDialogFragment.ADD_PASSWORD_TAG), new int[]{R.id.fragment_set_password_input_one,
                R.id.fragment_set_password_input_two}, new String[]{PASSWORD, PASSWORD}, "continue_button");
        assertTrue(web.reply(addId, 30000).getJSONObject("data").getBoolean("success"));
    }

    @Test
    public void settingsAndDestroy() throws JSONException {
        configureAndGetToken();
        call("setUseBiometricAuth", "useBiometricAuth", false);
        assertFalse(call("isUseBiometricAuth").getBoolean("isUseBiometricAuth"));
        call("setShowSetPasswordIntro", "showSetPasswordIntro", true);
        assertTrue(call("isShowSetPasswordIntro").getBoolean("isShowSetPasswordIntro"));
        call("setOnlyUseNumericPassword", "onlyUseNumericPassword", true);
        assertTrue(call("isOnlyUseNumericPassword").getBoolean("isOnlyUseNumericPassword"));
        call("setRegisteredIamUsername", "registeredIamUsername", "erika.mustermann");
        assertEquals("erika.mustermann", call("getRegisteredIamUsername").getString("getRegisteredIamUsername"));
        call("setMinimumPasswordLength", "minimumPasswordLength", 9);
        // The test expects 9 to remain after setting 3, so the lower value does not replace the
        // higher one.
        call("setMinimumPasswordLength", "minimumPasswordLength", 3);
        assertEquals(9, call("getMinimumPasswordLength").getInt("getMinimumPasswordLength"));

        // destroy clears the token and returns settings to their defaults: biometric use reads
        // true again although it was set false above.
        assertTrue(call("destroy").getBoolean("destroy"));
        assertFalse(call("isAccessTokenAvailable").getBoolean("isAccessTokenAvailable"));
        assertTrue(call("isUseBiometricAuth").getBoolean("isUseBiometricAuth"));
    }
}
