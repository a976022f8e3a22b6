/*
 * Abstract Robolectric base for SDK tests that gives each test a fresh device and a running
 * MdasServer. Before each test it clears the SecureSettings and IAMMobileSDK singletons, prepares
 * the device through App, starts a server that knows the app's client, and builds a resumed
 * activity; after each test the server stops. Helpers build state in layers: configure initializes
 * the SDK and points App at the server, withToken adds an access token, enrolled registers for
 * PARTNER and gets every certificate, and registered also stores a bcrypt hash of PASSWORD. SDK
 * callbacks land in an Outcome that tests wait on, and the dialog helpers fill and submit
 * PasswordDialogFragment views.
 */
package app.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import app.password.PasswordDialogFragment;
import iam.mobile.sdk.android.IAMMobileSDK;
import iam.mobile.sdk.android.R;
import iam.mobile.sdk.android.core.CERTIFICATE_TYPE;
import iam.mobile.sdk.android.core.InitResult;
import iam.mobile.sdk.android.core.call.CallResult;
import iam.mobile.sdk.android.core.call.InitCallback;
import iam.mobile.sdk.android.core.call.LargeTaskCallback;
import iam.mobile.sdk.android.core.call.ServerCallback;
import iam.mobile.sdk.android.core.call.WebCallback;
import mdas.MdasServer;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAESOAEPparams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Map;

import start.App;
import start.WebSide;

/**
 * A fresh device for each test (new settings, the SDK not yet configured) and one MDAS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
    protected static final String PARTNER = "partner-4711";
    protected static final String PASSWORD = "Secret-42";
    protected static final String DEVICE_ID = App.DEVICE_ID;
    /**
     * Static so that the static helpers eventAfter and encryptedForDevice can reach it;
     * freshDevice replaces it before every test.
     */
    protected static MdasServer server;
    protected FragmentActivity activity;

    /** What a callback was given. */
    public static final class Outcome implements ServerCallback, LargeTaskCallback, WebCallback, InitCallback {
        /**
         * Each callback writes done last, so a thread that reads done as true through the volatile
         * field also sees the value, code or message written before it.
         */
        public volatile boolean done;
        public volatile Object value;
        public volatile Integer code;
        public volatile String message;

        /**
         * One object serves all four callback interfaces, so any SDK call can report into an
         * Outcome; onError(String) leaves code null.
         */
        @Override public void onSuccess(CallResult<?> callResult) { value = callResult.getResult(); done = true; }
        @Override public void onError(int errorCode, String message) { code = errorCode; this.message = message; done = true; }
        @Override public void onError(String message) { this.message = message; done = true; }
        @Override public void onIAMSDKInitSuccess(InitResult initResult) { value = initResult; done = true; }

        /**
         * Polls done for up to 30000 ms through WebSide.waitUntil and fails with "no callback"
         * otherwise; it returns this so calls can be chained.
         */
        public Outcome await() {
            assertTrue("no callback", WebSide.waitUntil(() -> done, 30000));
            return this;
        }

        /**
         * Passes only when message is still null; either onError sets message, so the failure text
         * shows the code and the message.
         */
        public Outcome succeeded() {
            await();
            assertEquals("error " + code + " " + message, null, message);
            return this;
        }
    }

    @Before
    public void freshDevice() {
        // Without clearing these static fields, getInstance would return objects from the previous
        // test and carry over its settings and SDK state.
        ReflectionHelpers.setStaticField(SecureSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(IAMMobileSDK.class, "mInstance", null);
        App.prepareDevice();
        server = MdasServer.start();
        server.addClient(App.CLIENT_ID, App.CLIENT_SECRET);
        // setup() drives the activity to resumed, so its fragment manager can show the password
        // dialogs that dialog(tag) looks for.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static SecureSettings storage() {
        return SecureSettings.getInstance(null);
    }

    protected InitResult configure(boolean rootChecking) {
        return configure(App.CLIENT_SECRET, rootChecking);
    }

    /**
     * Waits for the init callback. App is pointed at this test's server only when an SDK instance
     * exists afterwards, as in the PARAMETERS_MISSING case it does not. The cast returns null if
     * the callback reported an error, because value stays unset.
     */
    protected InitResult configure(String secret, boolean rootChecking) {
        Outcome init = new Outcome();
        IAMMobileSDK.configureIAMSDKWithClientID(activity, App.CLIENT_ID, secret,
                "app://callback", new String[]{}, rootChecking, init);
        init.await();
        if (IAMMobileSDK.getInstance() != null) {
            App.pointAt(server);
        }
        return (InitResult) init.value;
    }

    protected static IAMMobileSDK sdk() {
        return IAMMobileSDK.getInstance();
    }

    protected IAMMobileSDK withToken() {
        // Root checking is off so that build tags cannot turn the result into ROOT.
        assertEquals(InitResult.SUCCESS, configure(false));
        Outcome token = new Outcome();
        sdk().getAccessToken(token);
        token.succeeded();
        return sdk();
    }

    /**
     * Sends the code with a single first_name entry and PARTNER, then returns after the callback
     * without asserting success, so tests can check error codes.
     */
    protected Outcome register(String code) {
        Outcome registration = new Outcome();
        sdk().registerDeviceWithRegistrationCode(code, Collections.singletonMap("first_name", "Erika"), null,
                PARTNER, registration, activity);
        return registration.await();
    }

    /** Configured, with a token, registered for the partner, all certificates and a password. */
    protected IAMMobileSDK registered() {
        enrolled();
        // Runs after enrolled, because storage() returns the SecureSettings instance that the SDK
        // has set up by then.
        storage().setSecurePass(AuthSdkFacade.bcryptHash(PASSWORD));
        return sdk();
    }

    /** Configured, with a token, registered for the partner and all certificates. */
    protected IAMMobileSDK enrolled() {
        withToken();
        register(server.issueRegistrationCode()).succeeded();
        // One request per enum value in declaration order; each must succeed before the next
        // starts.
        for (CERTIFICATE_TYPE type : CERTIFICATE_TYPE.values()) {
            Outcome certificate = new Outcome();
            sdk().requestCertificateWithType(type, certificate);
            certificate.succeeded();
        }
        return sdk();
    }

    /** The first event that reaches the server after the given number of events. */
    protected static Map<String, String> eventAfter(int count) {
        // Waits up to 10000 ms for more than count events and returns the one at index count. For
        // example, with 5 events recorded before an action, it waits for a sixth and returns
        // events.get(5).
        assertTrue("no event", WebSide.waitUntil(() -> server.getEvents().size() > count, 10000));
        return server.getEvents().get(count);
    }

    /** Data for the device's ENC certificate, as a partner sends it: CMS EnvelopedData, RSA-OAEP key transport. */
    protected static byte[] encryptedForDevice(byte[] data) throws Exception {
        CMSEnvelopedDataGenerator envelope = new CMSEnvelopedDataGenerator();
        // The recipient is the enc certificate the server issued for DEVICE_ID, with RSAES-OAEP
        // key transport using default parameters; the content is AES-256-CBC and the result is the
        // DER encoding.
        envelope.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(
                server.getIssuedCertificate(DEVICE_ID, "enc"),
                new AlgorithmIdentifier(PKCSObjectIdentifiers.id_RSAES_OAEP, new RSAESOAEPparams())));
        return envelope.generate(new CMSProcessableByteArray(data),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build()).getEncoded();
    }

    /** The password dialog on screen with that tag, once it shows. */
    protected PasswordDialogFragment dialog(String tag) {
        // A one-element array lets the lambda hand the found fragment out of waitUntil.
        PasswordDialogFragment[] shown = new PasswordDialogFragment[1];
        // The fragment must exist and have a view before fields can be found; the result of
        // waitUntil is ignored and only the null check below decides.
        WebSide.waitUntil(() -> {
            shown[0] = (PasswordDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            return shown[0] != null && shown[0].getView() != null;
        }, 10000);
        assertNotNull("no dialog " + tag, shown[0]);
        return shown[0];
    }

    /** Types into the dialog's fields, in order, and clicks the button with that tag. */
    protected static void answer(PasswordDialogFragment dialog, int[] fields, String[] texts, String buttonTag) {
        View root = dialog.getView();
        // fields and texts are paired by index, so texts needs at least as many entries as fields.
        for (int i = 0; i < fields.length; i++) {
            ((TextView) root.findViewById(fields[i])).setText(texts[i]);
        }
        root.findViewWithTag(buttonTag).performClick();
        // Runs the tasks queued on the main looper, so the click's effects are done before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Enters the password into the dialog that asks for it. */
    protected void enter(String password) {
        answer(dialog(PasswordDialogFragment.ASK_PASSWORD_TAG), new int[]{R.id.fragment_ask_password_input},
                new String[]{password}, "continue_button");
    }
}
