/*
 * Robolectric tests that drive the SDK through its password dialog and web views against the test
 * server of the SdkTest base. Each test first puts the device in a state (enrolled, registered or
 * only configured) and starts a public call. It then fills in or clicks the dialog, or hands the
 * web view's client a navigation or an error. Finally it checks the callback's Outcome, stored
 * state and the server's events. Alerts are read and dismissed through Robolectric's shadow
 * dialogs, and the main looper is idled so posted UI work runs before the assertions.
 */
package app.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.password.PasswordDialogFragment;
import iam.mobile.sdk.android.R;
import iam.mobile.sdk.android.core.OAUTH_AUTHORIZATION_FLOW_TYPE;
import iam.mobile.sdk.android.core.WEB_FRAGMENT_TYPE;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import web.WebFragment;

/**
 * The jobs a person works through the password dialog and the web views.
 */
public class ScreensTest extends SdkTest {
    /**
     * Input fields of the set-password dialog, paired by position with the values given to
     * answer().
     */
    private static final int[] SET = {R.id.fragment_set_password_input_one, R.id.fragment_set_password_input_two};
    /**
     * Change dialog fields, old password first, so answers run {old, new, repeat}.
     */
    private static final int[] CHANGE = {R.id.fragment_change_password_input,
            R.id.fragment_change_password_input_one, R.id.fragment_change_password_input_two};

    /**
     * Returns the newest alert's message and dismisses it, so each rejected answer can be checked
     * in turn.
     */
    private static String latestAlert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(alert).getMessage().toString();
        alert.dismiss();
        return message;
    }

    /**
     * Checks that the newest alert begins with the device_destroyed text and presses OK. Locked
     * calls report only after this press.
     */
    private void confirmDeviceReset() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString()
                .startsWith(activity.getString(R.string.device_destroyed)));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * First password on an enrolled device: the intro alert, numeric input, switching biometrics
     * off, rejected answers, then a valid password stored as a bcrypt hash, with a server event
     * for each change.
     */
    @Test
    public void aFirstPasswordFollowsTheRulesAndIsStoredAsBcrypt() {
        enrolled();
        sdk().setShowSetPasswordIntro(true);
        sdk().setOnlyUseNumericPassword(true);
        sdk().setMinimumPasswordLength(6);
        ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // Events before this point are skipped: the next event is the biometric change and the one
        // after it the password change.
        int events = server.getEvents().size();
        Outcome set = new Outcome();
        sdk().setPasscode(set, activity);
        PasswordDialogFragment dialog = dialog(PasswordDialogFragment.ADD_PASSWORD_TAG);
        assertEquals(activity.getString(R.string.password_set_intro_message), latestAlert());
        // Numeric input because only numeric passwords were allowed above.
        assertEquals(InputType.TYPE_CLASS_NUMBER,
                ((EditText) dialog.getView().findViewById(R.id.fragment_set_password_input_one)).getInputType());
        ((CompoundButton) dialog.getView().findViewById(R.id.fragment_password_biometric_switch)).setChecked(false);
        // Unchecking the switch turns biometrics off at once, before any password is confirmed.
        assertFalse(sdk().isUseBiometricAuth());
        assertEquals("biometric_factor_changed", eventAfter(events).get("reason"));

        answer(dialog, SET, new String[]{"123456", "654321"}, "continue_button");
        // The two entries differ, so the mismatch alert comes before any length check.
        assertEquals(activity.getString(R.string.password_error_mismatch), latestAlert());
        // "12345" has 5 digits, below the minimum of 6 set above.
        answer(dialog, SET, new String[]{"12345", "12345"}, "continue_button");
        assertEquals(activity.getString(R.string.password_error_too_short), latestAlert());
        // Rejected answers leave the dialog open and the callback uncalled.
        assertFalse(set.done);

        answer(dialog, SET, new String[]{"123456", "123456"}, "continue_button");
        set.succeeded();
        assertTrue(sdk().isPasswordAdded());
        // Bcrypt hashes begin with "$2"; bcryptVerify then matches the clear password against it.
        assertTrue(storage().getSecurePass().startsWith("$2"));
        assertTrue(AuthSdkFacade.bcryptVerify("123456", storage().getSecurePass()));
        assertEquals("2FA_pin_changed", eventAfter(events + 1).get("reason"));
    }

    /**
     * Change dialog on a registered device: the rule check, a wrong old password, the
     * remaining-tries hint, and a successful change. Then five wrong old passwords reset the
     * device.
     */
    @Test
    public void changingThePasswordChecksTheOldOneAndTheFifthWrongTryResetsTheDevice() {
        registered();
        sdk().setRegexPasswordCheck(true);
        Outcome change = new Outcome();
        sdk().setPasscode(change, activity);
        PasswordDialogFragment dialog = dialog(PasswordDialogFragment.CHANGE_PASSWORD_TAG);
        // The old password is right, but "plainpassword" fails the rule check switched on above.
        answer(dialog, CHANGE, new String[]{PASSWORD, "plainpassword", "plainpassword"}, "continue_button");
        assertEquals(activity.getString(R.string.password_doesnt_match_regex), latestAlert());
        answer(dialog, CHANGE, new String[]{"Wrong-1", "New-Secret-7", "New-Secret-7"}, "continue_button");
        assertEquals(activity.getString(R.string.password_error_incorrect), latestAlert());
        // One wrong try out of five leaves 5 − 1 = 4.
        assertEquals(String.format(activity.getString(R.string.wrong_pass), "4"), ((TextView) dialog.getView()
                .findViewById(R.id.fragment_change_password_remaining_tries_hint)).getText().toString());
        assertEquals(1, storage().getWrongPassCounter());
        answer(dialog, CHANGE, new String[]{PASSWORD, "New-Secret-7", "New-Secret-7"}, "continue_button");
        change.succeeded();
        assertTrue(AuthSdkFacade.bcryptVerify("New-Secret-7", storage().getSecurePass()));
        // A successful change sets the wrong-try counter back to 0.
        assertEquals(0, storage().getWrongPassCounter());

        int events = server.getEvents().size();
        Outcome locked = new Outcome();
        sdk().setPasscode(locked, activity);
        dialog = dialog(PasswordDialogFragment.CHANGE_PASSWORD_TAG);
        // PASSWORD is no longer current after the change to "New-Secret-7", so each of these five
        // tries is wrong.
        for (int attempt = 0; attempt < 5; attempt++) {
            answer(dialog, CHANGE, new String[]{PASSWORD, "Other-Secret-8", "Other-Secret-8"}, "continue_button");
        }
        // The callback waits for the reset alert's OK.
        assertFalse("only after OK", locked.done);
        confirmDeviceReset();
        assertEquals("user did enter password 5 times incorrect", locked.await().message);
        assertFalse(sdk().isPasswordAdded());
        assertEquals("pin_incorrect", eventAfter(events).get("subreason"));
    }

    /**
     * Cancelling the password dialog refuses with code -1 and leaves the request OPEN; the correct
     * password approves it on the server.
     */
    @Test
    public void approvingSignsTheRequestAfterThePasswordAndCancelRefuses() {
        registered();
        String id = server.openAuthRequest("Login at partner portal");
        Outcome cancelled = new Outcome();
        sdk().approveAuthRequestWithPasscodeAndUniqueID(id, cancelled, activity);
        // The ask dialog has no fields to fill for a cancel, so the arrays are empty.
        answer(dialog(PasswordDialogFragment.ASK_PASSWORD_TAG), new int[0], new String[0], "cancel_button");
        assertEquals(Integer.valueOf(-1), cancelled.await().code);
        assertEquals("OPEN", server.getAuthRequestState(id));

        Outcome approved = new Outcome();
        sdk().approveAuthRequestWithPasscodeAndUniqueID(id, approved, activity);
        enter(PASSWORD);
        approved.succeeded();
        assertEquals("APPROVED", server.getAuthRequestState(id));
    }

    /**
     * Bytes encrypted for the device come back intact. The input is DEFAULT Base64, which may hold
     * line breaks.
     */
    @Test
    public void dataSentToTheEncCertificateIsDecryptedAfterThePassword() throws Exception {
        registered();
        byte[] secret = "the partner's one-time key".getBytes(StandardCharsets.UTF_8);
        byte[] data = encryptedForDevice(secret);
        Outcome decrypted = new Outcome();
        sdk().decryptBase64String(Base64.encodeToString(data, Base64.DEFAULT), decrypted, activity);
        enter(PASSWORD);
        assertArrayEquals(secret, Base64.decode((String) decrypted.succeeded().value, Base64.DEFAULT));
    }

    /**
     * A secure signature made after the password verifies with the device's issued "sigSecure"
     * certificate. Five wrong passwords then reset the device and remove that certificate.
     */
    @Test
    public void theSecureSignatureNeedsThePasswordAndTheFifthWrongOneResetsTheDevice() throws Exception {
        registered();
        byte[] data = "contract 7".getBytes(StandardCharsets.UTF_8);
        String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
        Outcome signature = new Outcome();
        sdk().createBase64PKCS7SignatureSecure(base64, signature, activity);
        enter(PASSWORD);
        // The signature is checked over the original data passed here beside the decoded signature
        // bytes.
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(data),
                Base64.decode((String) signature.succeeded().value, Base64.DEFAULT));
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder()
                .build(server.getIssuedCertificate(DEVICE_ID, "sigSecure"))));

        Outcome locked = new Outcome();
        sdk().createBase64PKCS7SignatureSecure(base64, locked, activity);
        for (int attempt = 0; attempt < 5; attempt++) {
            enter("Wrong-" + attempt);
        }
        confirmDeviceReset();
        assertEquals("user did enter password 5 times incorrect", locked.await().message);
        assertFalse(sdk().isCertificateAvailable(iam.mobile.sdk.android.core.CERTIFICATE_TYPE.SIG_SECURE));
    }

    /**
     * The forgot button ends with code -4; the correct password yields a non-empty code.
     */
    @Test
    public void theAuthorizationCodeFollowsThePasswordAndForgotRefuses() {
        registered();
        Outcome forgot = new Outcome();
        sdk().getOAuthAuthorizationCode("portal", "openid", sdk().generateOAuthCodeVerifier(), forgot, activity);
        answer(dialog(PasswordDialogFragment.ASK_PASSWORD_TAG), new int[0], new String[0], "forgot_button");
        assertEquals(Integer.valueOf(-4), forgot.await().code);

        Outcome code = new Outcome();
        sdk().getOAuthAuthorizationCode("portal", "openid", sdk().generateOAuthCodeVerifier(), code, activity);
        enter(PASSWORD);
        assertFalse(((String) code.succeeded().value).isEmpty());
    }

    /**
     * With no session, logout and keep-alive fail with codes 9 and 8. After a login the code is
     * issued without a dialog, keep-alive and logout succeed, and then the password is asked
     * again. A one-second session lapses before a later keep-alive.
     */
    @Test
    public void aGlobalSessionSkipsThePasswordUntilItEnds() throws InterruptedException {
        registered();
        Outcome logout = new Outcome();
        sdk().globalSessionLogout(logout);
        assertEquals(Integer.valueOf(9), logout.await().code);
        Outcome keepAlive = new Outcome();
        sdk().globalSessionKeepAlive(keepAlive);
        assertEquals(Integer.valueOf(8), keepAlive.await().code);

        Outcome login = new Outcome();
        sdk().globalSessionLogin(login, activity);
        enter(PASSWORD);
        login.succeeded();
        Outcome code = new Outcome();
        // A null verifier is accepted.
        sdk().getOAuthAuthorizationCode("portal", "openid", null, code, activity);
        code.succeeded();
        // No ask dialog was attached while the session lasted.
        assertNull("no dialog", activity.getSupportFragmentManager().findFragmentByTag(PasswordDialogFragment.ASK_PASSWORD_TAG));
        Outcome renewed = new Outcome();
        sdk().globalSessionKeepAlive(renewed);
        renewed.succeeded();
        Outcome ended = new Outcome();
        sdk().globalSessionLogout(ended);
        ended.succeeded();
        Outcome guarded = new Outcome();
        sdk().getOAuthAuthorizationCode("portal", "openid", null, guarded, activity);
        answer(dialog(PasswordDialogFragment.ASK_PASSWORD_TAG), new int[0], new String[0], "cancel_button");
        assertEquals(Integer.valueOf(-1), guarded.await().code);

        sdk().setGlobalSessionDuration(1);
        Outcome shortLogin = new Outcome();
        sdk().globalSessionLogin(shortLogin, activity);
        enter(PASSWORD);
        shortLogin.succeeded();
        // 1200 ms outlasts the 1-second session set above.
        Thread.sleep(1200);
        Outcome expired = new Outcome();
        sdk().globalSessionKeepAlive(expired);
        assertEquals(Integer.valueOf(8), expired.await().code);
    }

    /** The web view on screen, its page loaded. */
    private WebView webView() {
        // Lets the fragment transaction and page load run before the fragments are searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only a web fragment whose view has been created holds the web view.
            if (fragment instanceof WebFragment && fragment.getView() != null) {
                return fragment.getView().findViewById(R.id.web_fragment);
            }
        }
        throw new AssertionError("no web view");
    }

    /**
     * A GET request marked as a redirect without a user gesture, as the web view's client receives
     * it.
     */
    private static WebResourceRequest request(String url, boolean mainFrame, Map<String, String> headers) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return true; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /** Hands the WebView's client a navigation, as the WebView does; true when the client cancels it. */
    private static boolean navigate(WebView webView, String url) {
        // Calls the client directly, as the WebView would, then idles so callbacks the client
        // posts have run before returning.
        boolean cancelled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                request(url, true, Collections.emptyMap()));
        shadowOf(Looper.getMainLooper()).idle();
        return cancelled;
    }

    /**
     * Opens a view with lang=de and checks that the loaded page starts with base + path +
     * "?sdk=&lang=de", for example base + "/egk-ident?sdk=&lang=de". Then it follows the redirect
     * and waits for the callback.
     */
    private Outcome show(WEB_FRAGMENT_TYPE type, String path, String redirect) {
        Outcome outcome = new Outcome();
        sdk().showUserView(type, outcome, Collections.singletonMap("lang", "de"), activity);
        WebView webView = webView();
        String page = shadowOf(webView).getLastLoadedUrl();
        assertTrue(page, page.startsWith(server.getWebClientBaseUrl() + path + "?sdk=&lang=de"));
        navigate(webView, redirect);
        return outcome.await();
    }

    /**
     * Each view type ends on its own redirect: a query parameter, a fixed path or a host change.
     * Cancelling ends with -1.
     */
    @Test
    public void userViewsOpenTheirPageAndEndOnTheirRedirect() {
        configure(false);
        String web = server.getWebClientBaseUrl();
        // A successful view hands back the redirect's query parameters as a map; here egk_ident =
        // "ok".
        assertEquals("ok", ((Map<?, ?>) show(WEB_FRAGMENT_TYPE.EGK_IDENT, "/egk-ident", web + "/done?egk_ident=ok").value).get("egk_ident"));
        assertEquals("1", ((Map<?, ?>) show(WEB_FRAGMENT_TYPE.FINALIZE_NECT, "/finalize-nect",
                "https://ident.example/back?finalized=1").value).get("finalized"));
        assertEquals("user needs to login via 2fa", ((Map<?, ?>) show(WEB_FRAGMENT_TYPE.DEVICE_MANAGEMENT,
                "/device-management", web + "/register_mobile_device").value).get("result"));
        assertEquals("abc", ((Map<?, ?>) show(WEB_FRAGMENT_TYPE.REGISTRATION, "/registration",
                "https://partner.example/welcome?user=abc").value).get("user"));
        // The message joins error, decoded description and URL: "access_denied" + " " + "too late"
        // + " url: " + the redirect.
        assertEquals("access_denied too late url: " + web + "/registration?error=access_denied&error_description=too%20late",
                show(WEB_FRAGMENT_TYPE.REGISTRATION, "/registration",
                        web + "/registration?error=access_denied&error_description=too%20late").message);
        assertEquals("password changed successfully", ((Map<?, ?>) show(WEB_FRAGMENT_TYPE.CHANGE_PASSWORD,
                "/change-password", web + "/myapp.comapp").value).get("result"));
        // The cancel path ends with code -1 rather than success.
        assertEquals(Integer.valueOf(-1), show(WEB_FRAGMENT_TYPE.CHANGE_PASSWORD, "/change-password",
                web + "/myapp.cancel.comapp").code);
        assertEquals("delete account success", ((Map<?, ?>) show(WEB_FRAGMENT_TYPE.DELETE_ACCOUNT,
                "/delete-account", web + "/myapp.comapp").value).get("result"));

        Outcome refused = new Outcome();
        sdk().showUserView(WEB_FRAGMENT_TYPE.OAUTH_AUTHORIZE, refused, null, activity);
        // OAUTH_AUTHORIZE is refused by showUserView with code 0; startOAuthFlow opens it.
        assertEquals(Integer.valueOf(0), refused.await().code);

        Outcome cancelled = new Outcome();
        sdk().showUserView(WEB_FRAGMENT_TYPE.EGK_IDENT, cancelled, null, activity);
        ((android.view.View) webView().getParent()).findViewById(R.id.fragment_web_cancel_button).performClick();
        // The sheet's cancel button ends with code -1.
        assertEquals(Integer.valueOf(-1), cancelled.await().code);
    }

    /**
     * The sheet takes the full screen height. Phone links go to another activity, and foreign or
     * hostless URLs are kept out. Only an error on the main-frame page ends the view.
     */
    @Test
    public void theSheetFitsTheScreenKeepsToItsPageAndEndsOnlyOnErrorsOfThePageItself() {
        configure(false);
        Outcome outcome = new Outcome();
        sdk().showUserView(WEB_FRAGMENT_TYPE.EGK_IDENT, outcome, null, activity);
        WebView webView = webView();
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels,
                ((View) webView.getParent()).getLayoutParams().height);
        // True means cancelled: the tel: link is handed to an activity instead of the web view.
        assertTrue("phone link", navigate(webView, "tel:+49301234567"));
        assertEquals(Uri.parse("tel:+49301234567"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue("other host", navigate(webView, "https://elsewhere.example/help"));
        // "app:/help" has no host, so it is cancelled like a foreign host.
        assertTrue("no host", navigate(webView, "app:/help?topic=1"));
        String page = server.getWebClientBaseUrl() + "/egk-ident/step-2";
        // A page under the web client base URL loads in the view.
        assertFalse(navigate(webView, page));

        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebResourceError unreachable = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // Errors on resources of the page (an image, then a stylesheet with HTTP 500) leave the
        // view open.
        client.onReceivedError(webView, request(page + "/logo.png", false, Collections.emptyMap()), unreachable);
        client.onReceivedHttpError(webView, request(page + "/style.css", false, Collections.emptyMap()),
                new WebResourceResponse("text/css", "utf-8", 500, "Server Error", null, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(outcome.done);
        // A main-frame error ends the view with the WebView's own error code.
        client.onReceivedError(webView, request(page, true, Collections.emptyMap()), unreachable);
        assertEquals(Integer.valueOf(WebViewClient.ERROR_HOST_LOOKUP), outcome.await().code);
    }

    /**
     * Reaching the registration page ends device management with one result while that page's
     * resources still load.
     */
    @Test
    public void deviceManagementEndsOnceThoughItsRegistrationPageStillLoads() throws InterruptedException {
        configure(false);
        Outcome outcome = new Outcome();
        sdk().showUserView(WEB_FRAGMENT_TYPE.DEVICE_MANAGEMENT, outcome, null, activity);
        WebView webView = webView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String registration = server.getWebClientBaseUrl() + "/register_mobile_device";
        client.shouldOverrideUrlLoading(webView, request(registration, true, Collections.emptyMap()));
        // WebView calls shouldInterceptRequest off the main thread, so the resource request runs
        // on its own thread with the registration page as Referer.
        Thread loader = new Thread(() -> client.shouldInterceptRequest(webView, request(registration + "/logo.png",
                false, Collections.singletonMap("Referer", registration))));
        loader.start();
        loader.join();
        // Runs the results the client posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("user needs to login via 2fa", ((Map<?, ?>) outcome.succeeded().value).get("result"));
    }

    /**
     * The authorize flow opens the OAuth base URL with its parameters and ends on a code or error
     * redirect. A missing type or empty parameters fail at once.
     */
    @Test
    public void theAuthorizeFlowEndsOnItsSuccessOrErrorRedirect() {
        configure(false);
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("client_id", "portal");
        Outcome authorized = new Outcome();
        sdk().startOAuthFlow(OAUTH_AUTHORIZATION_FLOW_TYPE.AUTHORIZE, authorized, parameters, activity);
        WebView webView = webView();
        // The query holds the sdk parameter first, then the caller's parameters.
        assertEquals(server.getOAuthBaseUrl() + "/authorize?sdk=&client_id=portal", shadowOf(webView).getLastLoadedUrl());
        // Any redirect carrying code ends the flow, whatever its scheme or host; state is ignored.
        navigate(webView, "app://callback?code=C0DE&state=s1");
        assertEquals("C0DE", ((Map<?, ?>) authorized.succeeded().value).get("code"));

        Outcome denied = new Outcome();
        sdk().startOAuthFlow(OAUTH_AUTHORIZATION_FLOW_TYPE.AUTHORIZE, denied, parameters, activity);
        navigate(webView(), "app://callback?error=access_denied&error_description=no");
        // Error and description joined by a space, with no URL appended, unlike the registration
        // view.
        assertEquals("access_denied no", denied.await().message);

        Outcome noType = new Outcome();
        sdk().startOAuthFlow(null, noType, parameters, activity);
        assertEquals("no OAuth flow type provided", noType.await().message);
        Outcome noParameters = new Outcome();
        sdk().startOAuthFlow(OAUTH_AUTHORIZATION_FLOW_TYPE.AUTHORIZE, noParameters, new HashMap<>(), activity);
        assertEquals("no params provided", noParameters.await().message);
    }
}
