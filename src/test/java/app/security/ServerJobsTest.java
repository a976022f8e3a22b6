/*
 * Tests the SDK's server jobs end to end through IAMMobileSDK against the MdasServer from SdkTest.
 * It covers configuration and its reset cases, access tokens, certificate issuance, registration
 * by code and by QR scan, auth requests, messages, PKCS#7 signatures, OAuth code exchange with
 * refresh and revoke, and destroy. Each test builds its state with the base class helpers and
 * checks Outcome values or codes against what the server recorded.
 */
package app.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.util.Base64;

import iam.mobile.sdk.android.IAMMobileSDK;
import iam.mobile.sdk.android.R;
import iam.mobile.sdk.android.core.CERTIFICATE_TYPE;
import iam.mobile.sdk.android.core.InitResult;
import iam.mobile.sdk.android.core.OAUTH_AUTHORIZATION_FLOW_TYPE;
import iam.mobile.sdk.android.entity.AuthData;
import iam.mobile.sdk.android.ui.QrScanActivity;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's server jobs, through IAMMobileSDK against the MDAS stand-in.
 */
public class ServerJobsTest extends SdkTest {

    @Test
    public void initializeMakesAKeyPairOfEachType() {
        // Configuring alone creates a key pair for each type, but isInitialized stays false until
        // certificates are issued.
        assertEquals(InitResult.SUCCESS, configure(false));
        for (CERTIFICATE_TYPE type : CERTIFICATE_TYPE.values()) {
            assertNotNull(type.name(), storage().getPrivateKey(type));
            assertTrue(type.name(), storage().hasPublicKey(type));
        }
        assertFalse("no certificates yet", sdk().isInitialized());
    }

    @Test
    public void initializeReportsMissingParameters() {
        Outcome init = new Outcome();
        // A null secret and a null array give PARAMETERS_MISSING, and no SDK instance is created.
        IAMMobileSDK.configureIAMSDKWithClientID(activity, "partner-app", null, "app://callback", null, false, init);
        assertEquals(InitResult.PARAMETERS_MISSING, init.await().value);
        assertNull(IAMMobileSDK.getInstance());
    }

    @Test
    public void aChangedDeviceIdOrRootResetsTheDevice() {
        registered();
        // Saved to prove that the reset below creates new keys.
        byte[] tlsKey = storage().getPublicKey(CERTIFICATE_TYPE.TLS);
        // A different ANDROID_ID makes the next configure report REINSTALL and drop the
        // certificates and the token.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
        assertEquals(InitResult.REINSTALL, configure(false));
        assertFalse(sdk().isCertificateAvailable(CERTIFICATE_TYPE.TLS));
        assertFalse(sdk().isAccessTokenAvailable());
        assertFalse("new keys", java.util.Arrays.equals(tlsKey, storage().getPublicKey(CERTIFICATE_TYPE.TLS)));

        registered();
        // With "test-keys" build tags and root checking on, configure reports ROOT and clears the
        // partner and the AUTH certificate of a fully registered device.
        ShadowBuild.setTags("test-keys");
        assertEquals(InitResult.ROOT, configure(true));
        assertFalse(sdk().isRegisteredIamPartnerIdSet());
        assertFalse(sdk().isCertificateAvailable(CERTIFICATE_TYPE.AUTH));
    }

    @Test
    public void anAccessTokenNeedsTheRightSecret() {
        // The init result is ignored; the SDK exists, but the token request is refused with 401.
        // withToken below configures again with the right secret.
        configure("wrong", false);
        Outcome refused = new Outcome();
        sdk().getAccessToken(refused);
        assertEquals(Integer.valueOf(401), refused.await().code);
        assertFalse(sdk().isAccessTokenAvailable());

        assertTrue(withToken().isAccessTokenAvailable());
    }

    @Test
    public void eachCertificateIsIssuedForItsStoredKey() throws Exception {
        withToken();
        for (CERTIFICATE_TYPE type : CERTIFICATE_TYPE.values()) {
            Outcome request = new Outcome();
            sdk().requestCertificateWithType(type, request);
            request.succeeded();
            assertTrue(sdk().isCertificateAvailable(type));
            // The last issued certificate is the one just requested, and its encoded public key
            // must equal the stored one.
            List<X509Certificate> issued = server.getIssuedCertificates();
            assertArrayEquals(type.name(), storage().getPublicKey(type),
                    issued.get(issued.size() - 1).getPublicKey().getEncoded());
        }
        // Index 3 is the fourth certificate issued, that is, for the fourth CERTIFICATE_TYPE
        // value, which the test takes as SIG.
        X509Certificate sig = server.getIssuedCertificates().get(3);
        // The SDK must give the end date as this pattern formats it, with the zone offset, in the
        // default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(sig.getNotAfter()),
                sdk().getCertificateValidToDate(CERTIFICATE_TYPE.SIG));
        assertFalse(sdk().isAnyAvailableCertificateExpired());
        assertTrue(sdk().isInitialized());
    }

    @Test
    public void registrationTakesAnIssuedCodeOnce() {
        configure(false);
        // Without a token, registration fails with code 12 before any code is checked.
        assertEquals("no token", Integer.valueOf(12), register("any").code);
        withToken();
        String code = server.issueRegistrationCode();
        register(code).succeeded();
        assertTrue(sdk().isRegisteredFor(PARTNER));
        assertFalse(sdk().isRegisteredFor("partner-0815"));
        assertTrue(sdk().isRegisteredIamPartnerIdSet());
        assertEquals("Erika", ((Map<?, ?>) server.getRegisteredDevice(DEVICE_ID).get("user_data")).get("first_name"));
        // A code that has already been used is refused by the server with 409.
        assertEquals("used", Integer.valueOf(409), register(code).code);

        registered();
        // registered() configures anew and obtains every certificate; registering again with a new
        // code then gives 11.
        assertEquals("all certificates", Integer.valueOf(11), register(server.issueRegistrationCode()).code);
    }

    @Test
    public void aScannedCodeRegistersTheDevice() {
        withToken();
        Outcome scan = new Outcome();
        sdk().scanQRCodeAndRegisterDevice(PARTNER, scan, activity);
        // The scan opens QrScanActivity; its result arrives as a "qr_code_scan_filter" broadcast
        // whose JSON extra carries registration_code, and setPackage limits delivery to this app.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(QrScanActivity.class.getName(), started.getComponent().getClassName());
        activity.sendBroadcast(new Intent("qr_code_scan_filter").setPackage(activity.getPackageName())
                .putExtra("qr_code_scan_result", "{\"registration_code\":\"" + server.issueRegistrationCode()
                        + "\",\"last_name\":\"Mustermann\"}"));
        scan.succeeded();
        Map<String, Object> device = server.getRegisteredDevice(DEVICE_ID);
        assertEquals("Mustermann", ((Map<?, ?>) device.get("user_data")).get("last_name"));
        // The SDK adds a non-empty device_name even though the scan did not give one.
        assertFalse(((String) ((Map<?, ?>) device.get("extras")).get("device_name")).isEmpty());
        assertTrue(sdk().isRegisteredFor(PARTNER));

        Outcome unreadable = new Outcome();
        // Both text that is not JSON and JSON without registration_code end with code 14.
        sdk().scanQRCodeAndRegisterDevice(new HashMap<>(), PARTNER, unreadable, activity);
        activity.sendBroadcast(new Intent("qr_code_scan_filter").setPackage(activity.getPackageName())
                .putExtra("qr_code_scan_result", "not json"));
        assertEquals(Integer.valueOf(14), unreadable.await().code);

        Outcome withoutCode = new Outcome();
        sdk().scanQRCodeAndRegisterDevice(new HashMap<>(), PARTNER, withoutCode, activity);
        activity.sendBroadcast(new Intent("qr_code_scan_filter").setPackage(activity.getPackageName())
                .putExtra("qr_code_scan_result", "{\"last_name\":\"Mustermann\"}"));
        assertEquals(Integer.valueOf(14), withoutCode.await().code);
    }

    @Test
    public void abortingTheScanReportsACancel() {
        withToken();
        Outcome scan = new Outcome();
        sdk().scanQRCodeAndRegisterDevice(PARTNER, scan, activity);
        // Builds the scan screen from the intent the SDK started; the abort button finishes it,
        // and running pause, stop and destroy lets the SDK report -1 with "user did cancel".
        ActivityController<QrScanActivity> camera = Robolectric.buildActivity(QrScanActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        camera.get().findViewById(R.id.activity_main_qrCodeAbortButton).performClick();
        assertTrue(camera.get().isFinishing());
        camera.pause().stop().destroy();
        assertEquals(Integer.valueOf(-1), scan.await().code);
        assertEquals("user did cancel", scan.message);
    }

    @Test
    public void authRequestsAreFetchedOldestFirstAndDenied() {
        registered();
        Outcome none = new Outcome();
        sdk().getAuthRequest(none, activity);
        // With no open request, the fetch reports code 2.
        assertEquals(Integer.valueOf(2), none.await().code);

        // Of two open requests, the fetch must return the first one opened.
        String first = server.openAuthRequest("Login at partner portal");
        server.openAuthRequest("Second login");
        Outcome fetched = new Outcome();
        sdk().getAuthRequest(fetched, activity);
        AuthData auth = (AuthData) fetched.succeeded().value;
        assertEquals(first, auth.getUniqueAuthID());
        assertEquals("Login at partner portal", auth.getAuthMessageShort());

        Outcome denied = new Outcome();
        sdk().denyAuthRequest(first, denied, activity);
        denied.succeeded();
        // Denying goes to the server, which records the request as DENIED.
        assertEquals("DENIED", server.getAuthRequestState(first));
    }

    @Test
    public void messagesComeInTheServersOrder() {
        registered();
        server.addMessage("Welcome");
        server.addMessage("Your certificate was renewed");
        Outcome messages = new Outcome();
        sdk().getMessages(messages, activity);
        // The result is a list of maps, each with a "content" entry, in the order the server added
        // them.
        List<?> list = (List<?>) messages.succeeded().value;
        assertEquals(2, list.size());
        assertEquals("Welcome", ((Map<?, ?>) list.get(0)).get("content"));
        assertEquals("Your certificate was renewed", ((Map<?, ?>) list.get(1)).get("content"));
    }

    @Test
    public void theSignatureIsPssWithTheSigCertificate() throws Exception {
        registered();
        byte[] data = "order 42".getBytes(StandardCharsets.UTF_8);
        Outcome signature = new Outcome();
        sdk().createBase64PKCS7Signature(Base64.encodeToString(data, Base64.NO_WRAP), signature, activity);
        // The content is passed separately to CMSSignedData, so the signature is checked as
        // detached; only the first signer is checked, for the PSS OID and against the sig
        // certificate the server issued.
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(data),
                Base64.decode((String) signature.succeeded().value, Base64.DEFAULT));
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        assertEquals(PKCSObjectIdentifiers.id_RSASSA_PSS.getId(), signer.getEncryptionAlgOID());
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(server.getIssuedCertificate(DEVICE_ID, "sig"))));

        Outcome empty = new Outcome();
        // An empty input fails with the message "decode base64 string failed".
        sdk().createBase64PKCS7Signature("", empty, activity);
        assertEquals("decode base64 string failed", empty.await().message);
    }

    @Test
    public void theAuthorizationCodeIsExchangedWithItsVerifierOnly() throws Exception {
        registered();
        // The session is marked active directly in storage before the authorization code is
        // requested.
        storage().setSessionActive(true);
        String verifier = sdk().generateOAuthCodeVerifier();
        assertEquals(128, verifier.length());
        // The expected challenge is SHA-256 over the verifier's ASCII bytes in URL-safe base64
        // without padding or line breaks, the PKCE S256 form; the SDK hash must match it.
        String challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(verifier.getBytes(StandardCharsets.US_ASCII)), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        assertEquals(challenge, sdk().createBase64Sha256Hash(verifier));
        Outcome code = new Outcome();
        sdk().getOAuthAuthorizationCode("portal", "openid", verifier, code, activity);
        String authorizationCode = (String) code.succeeded().value;

        Map<String, Object> exchange = new HashMap<>();
        exchange.put("code", authorizationCode);
        // A newly generated verifier does not match the challenge sent with the code, so the
        // server answers 400; the original verifier then yields Bearer tokens.
        exchange.put("code_verifier", sdk().generateOAuthCodeVerifier());
        Outcome refused = new Outcome();
        sdk().startOAuthFlow(OAUTH_AUTHORIZATION_FLOW_TYPE.CODE_EXCHANGE, refused, exchange, activity);
        assertEquals(Integer.valueOf(400), refused.await().code);

        exchange.put("code_verifier", verifier);
        Outcome tokens = new Outcome();
        sdk().startOAuthFlow(OAUTH_AUTHORIZATION_FLOW_TYPE.CODE_EXCHANGE, tokens, exchange, activity);
        Map<?, ?> answer = (Map<?, ?>) tokens.succeeded().value;
        assertEquals("Bearer", answer.get("token_type"));

        Map<String, Object> refresh = new HashMap<>();
        // The refresh token from the exchange gets a new access token, which is then revoked; the
        // server reports "revoked" as the string "true".
        refresh.put("refresh_token", answer.get("refresh_token"));
        Outcome refreshed = new Outcome();
        sdk().startOAuthFlow(OAUTH_AUTHORIZATION_FLOW_TYPE.REFRESH_TOKEN, refreshed, refresh, activity);
        Map<String, Object> revoke = new HashMap<>();
        revoke.put("token", ((Map<?, ?>) refreshed.succeeded().value).get("access_token"));
        Outcome revoked = new Outcome();
        sdk().startOAuthFlow(OAUTH_AUTHORIZATION_FLOW_TYPE.REVOKE_TOKEN, revoked, revoke, activity);
        assertEquals("true", ((Map<?, ?>) revoked.succeeded().value).get("revoked"));
    }

    @Test
    public void destroyIsReportedAndWipesTheDevice() {
        registered();
        // Counting events first makes eventAfter return the event that destroy sends, not an
        // earlier one.
        int events = server.getEvents().size();
        sdk().destroy("user left");
        Map<String, String> event = eventAfter(events);
        assertEquals("2FA_device_reset", event.get("reason"));
        assertEquals("destroy", event.get("subreason"));
        assertEquals("user left", event.get("description"));
        // After destroy, no certificate, token or password is left.
        for (CERTIFICATE_TYPE type : CERTIFICATE_TYPE.values()) {
            assertFalse(sdk().isCertificateAvailable(type));
        }
        assertFalse(sdk().isAccessTokenAvailable());
        assertFalse(sdk().isPasswordAdded());
    }
}
