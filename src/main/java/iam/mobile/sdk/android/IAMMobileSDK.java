/*
 * Exposes the SDK's public operations through a single shared instance that passes each call to an
 * AuthSdkFacade with the same arguments. configureIAMSDKWithClientID has to run first. It either
 * reports PARAMETERS_MISSING on the main thread, or it builds a new instance with a fresh facade
 * on a background thread and starts the facade's initialization. getInstance returns that instance
 * only once the facade reports an encryption certificate, and returns null before then. Every
 * instance method dereferences core without a check, so callers are expected to get the object
 * through getInstance.
 */
package iam.mobile.sdk.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.security.AuthSdkFacade;

import iam.mobile.sdk.android.core.CERTIFICATE_TYPE;
import iam.mobile.sdk.android.core.InitResult;
import iam.mobile.sdk.android.core.OAUTH_AUTHORIZATION_FLOW_TYPE;
import iam.mobile.sdk.android.core.WEB_FRAGMENT_TYPE;
import iam.mobile.sdk.android.core.call.InitCallback;
import iam.mobile.sdk.android.core.call.LargeTaskCallback;
import iam.mobile.sdk.android.core.call.PublicMethod;
import iam.mobile.sdk.android.core.call.ServerCallback;
import iam.mobile.sdk.android.core.call.WebCallback;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class is the main entry point of the IAM <b>Mobile SDK</b>
 * <p><p>
 * Public API and PIN generation:
 * See {@link PublicMethod#isRegexPasswordCheck()} <br>
 * See {@link PublicMethod#setRegexPasswordCheck(boolean)}  <br>
 * See {@link PublicMethod#isOnlyUseNumericPassword()}  <br>
 * See {@link PublicMethod#setOnlyUseNumericPassword(boolean)}  <br>
 * See {@link PublicMethod#setPasscode(ServerCallback, String, String, String, String, String, String, String, String, String, String, Activity)}  <br>
 * See {@link PublicMethod#setPasscode(ServerCallback, Activity)}  <br>
 */
public final class IAMMobileSDK implements PublicMethod {

    /** The singleton instance */
    private static volatile IAMMobileSDK mInstance;

    private static final String TAG = IAMMobileSDK.class.getName();

    /** the core-facade to delegate all "real" tasks */
    private AuthSdkFacade core;

    /**
     * Private constructor to prevent instantiation.
     */
    private IAMMobileSDK() {}

    /**
     * Configures the IAM library and initializes the SDK.
     *
     * @param context the context from where it is invoked, e.g., Activity or Application
     * @param clientId registered client id (unique id for identify iam-mobile-sdk)
     * @param clientSecret registered client secret (confidential shared key)
     * @param redirectUri redirect uri
     * @param scopes scopes
     * @param rootChecking enables the root detection during initialization
     * @param initCallback an {@link InitCallback} that the client can implement to receive the result of the initialization
     */
    public static void configureIAMSDKWithClientID(final Context context, final String clientId, final String clientSecret, final String redirectUri, final String[] scopes, final boolean rootChecking, final InitCallback initCallback) {
        // Only these three strings are checked. Context, scopes and initCallback may be null at
        // this point, and a null scopes array reaches the facade constructor unchanged.
        if (clientId == null || clientSecret == null || redirectUri == null) {
            // The missing-parameter result is posted to the main looper instead of being delivered
            // directly, so the callback arrives later on the main thread even when this method is
            // itself called from the main thread.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes any still-queued copy of this runnable from the handler; the
                    // invocation that is already running is not affected.
                    handler.removeCallbacks(this);
                    if (initCallback != null) {
                        // The failure arrives through onIAMSDKInitSuccess, carried by the
                        // PARAMETERS_MISSING result, so a callback has to inspect the InitResult
                        // rather than treat this method as success.
                        initCallback.onIAMSDKInitSuccess(InitResult.PARAMETERS_MISSING);
                    }
                }
            });
            // Returns without touching mInstance, so an instance left by an earlier configuration
            // stays in place and getInstance keeps returning it.
            return;
        }

        // Each call creates its own single-thread executor, so construction and initialization run
        // off the calling thread. Two calls can therefore run on different threads at the same
        // time, which is why the block below locks on the class.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The class lock serializes configurations so their assignments cannot interleave;
                // whichever call takes the lock last leaves its instance in mInstance.
                synchronized(IAMMobileSDK.class) {
                    // mInstance is published before its core is assigned. A getInstance call in
                    // that window reads a null core, and its exception handler turns that into a
                    // null return.
                    mInstance = new IAMMobileSDK();
                    mInstance.core = new AuthSdkFacade(context, clientId, clientSecret, redirectUri, scopes, rootChecking);
                    // initialize runs while the lock is still held, so a second configuration
                    // waits until this initialize call returns.
                    mInstance.core.initialize(initCallback);
                    return;
                }
            }
        });
        // shutdown lets the task already submitted run to completion and rejects any new ones, so
        // the executor's thread ends once that task is done.
        executor.shutdown();
    }

    /**
     * Returns the instance of the IAM Mobile SDK, or null if <code>configureIAMSDKWithClientID</code>
     * hasn't been called before or the core is not ready yet.
     * @return the mobile-sdk-singleton or null
     */
    public static IAMMobileSDK getInstance() {
        // A null mInstance or a null core throws inside the try, and so does any exception from
        // hasEncryptionCert; all of these end in a null result.
        try {
            // Reading the volatile field once into a local means the checked object and the
            // returned object are the same, even if a concurrent configuration replaces mInstance.
            IAMMobileSDK instance = mInstance;
            // Readiness here means the facade has an encryption certificate; an instance whose
            // initialization ran but produced no such certificate still yields null.
            if (instance.core.hasEncryptionCert()) {
                return instance;
            }
        } catch (Exception e) {
            // not configured yet
        }
        // Reached when the instance is missing, its core is missing, or no encryption certificate
        // exists yet.
        return null;
    }

    @Override
    public void scanQRCodeAndRegisterDevice(String partnerId, ServerCallback serverCallback, Activity activity) {
        // Registers through a QR scan with only a partner id; the overload below passes an extra
        // device-data map to the facade for the same operation.
        core.scanQRCodeAndRegisterDevice(partnerId, serverCallback, activity);
    }

    @Override
    public void scanQRCodeAndRegisterDevice(Map<String, String> deviceData, String partnerId, ServerCallback serverCallback, Activity activity) {
        core.scanQRCodeAndRegisterDevice(deviceData, partnerId, serverCallback, activity);
    }

    @Override
    public void destroy(String description) {
        // The description string is handed to the facade unchanged. This object and mInstance stay
        // as they are afterwards, so state after the call depends entirely on the facade.
        core.destroy(description);
    }

    @Override
    public void setMdasEndpointUrl(String mdasEndpointUrl) {
        core.setMdasEndpointUrl(mdasEndpointUrl);
    }

    @Override
    public void setMdasTlsEndpointUrl(String mdasTlsEndpointUrl) {
        core.setMdasTlsEndpointUrl(mdasTlsEndpointUrl);
    }

    @Override
    public void setOAuthBaseUrl(String oauthBaseUrl) {
        core.setOAuthBaseUrl(oauthBaseUrl);
    }

    @Override
    public void setWebClientBaseUrl(String webClientBaseUrl) {
        core.setWebClientBaseUrl(webClientBaseUrl);
    }

    /**
     * The argument order is passed through unchanged. Swapping two of the String parameters here
     * would still compile and silently mix up the texts.
     */
    @Override
    public void setPasscode(ServerCallback serverCallback, String titleText, String lengthText, String rememberHint, String passwordHint, String newPasswordHint, String cancelText, String continueText, String passwordNotAtLeastText, String mismatchText, String incorrectText, Activity activity) {
        core.setPasscode(serverCallback, titleText, lengthText, rememberHint, passwordHint, newPasswordHint, cancelText, continueText, passwordNotAtLeastText, mismatchText, incorrectText, activity);
    }

    @Override
    public void setPasscode(ServerCallback callback, Activity activity) {
        // This overload passes no texts at all, so the wording shown to the user is decided inside
        // the facade.
        core.setPasscode(callback, activity);
    }

    @Override
    public boolean isCertificateAvailable(CERTIFICATE_TYPE type) {
        return core.isCertificateAvailable(type);
    }

    @Override
    public void requestCertificateWithType(CERTIFICATE_TYPE type, ServerCallback serverCallback) {
        core.requestCertificateWithType(type, serverCallback);
    }

    @Override
    public String getCertificateValidToDate(CERTIFICATE_TYPE type) {
        return core.getCertificateValidToDate(type);
    }

    @Override
    public void decryptBase64String(String data, LargeTaskCallback largeTaskCallback, Activity activity) {
        core.decryptBase64String(data, largeTaskCallback, activity);
    }

    @Override
    public void decryptBase64String(String data, LargeTaskCallback largeTaskCallback, String titleText, String lengthText, String passwordHint, String cancelText, String passwordNotAtLeastText, String continueText, String forgotText, String mismatchText, String incorrectText, Activity activity) {
        // The texts are forwarded in the order received. Here passwordNotAtLeastText comes before
        // continueText, while the secure-signature, approval, OAuth-code and session-login
        // overloads place it after forgotText.
        core.decryptBase64String(data, largeTaskCallback, titleText, lengthText, passwordHint, cancelText, passwordNotAtLeastText, continueText, forgotText, mismatchText, incorrectText, activity);
    }

    @Override
    public void createBase64PKCS7Signature(String data, LargeTaskCallback largeTaskCallback, Activity activity) {
        core.createBase64PKCS7Signature(data, largeTaskCallback, activity);
    }

    @Override
    public void createBase64PKCS7SignatureSecure(String data, LargeTaskCallback largeTaskCallback, Activity activity) {
        // Unlike the non-secure variant above, this one has a second overload that accepts custom
        // texts; both pass data and the callback unchanged.
        core.createBase64PKCS7SignatureSecure(data, largeTaskCallback, activity);
    }

    @Override
    public void createBase64PKCS7SignatureSecure(String data, LargeTaskCallback largeTaskCallback, String titleText, String lengthText, String passwordHint, String cancelText, String continueText, String forgotText, String passwordNotAtLeastText, String mismatchText, String incorrectText, Activity activity) {
        // Text order here is title, length, hint, cancel, continue, forgot, passwordNotAtLeast,
        // mismatch, incorrect, and it is passed to the facade in exactly that order.
        core.createBase64PKCS7SignatureSecure(data, largeTaskCallback, titleText, lengthText, passwordHint, cancelText, continueText, forgotText, passwordNotAtLeastText, mismatchText, incorrectText, activity);
    }

    @Override
    public boolean isAnyAvailableCertificateExpired() {
        return core.isAnyAvailableCertificateExpired();
    }

    @Override
    public boolean isRegisteredFor(String partnerId) {
        return core.isRegisteredFor(partnerId);
    }

    @Override
    public boolean isInitialized() {
        // This is the facade's own flag, which is separate from the encryption-certificate test
        // that getInstance applies before returning an instance.
        return core.isInitialized();
    }

    @Override
    public boolean isPasswordAdded() {
        return core.isPasswordAdded();
    }

    @Override
    public void approveAuthRequestWithPasscodeAndUniqueID(String uniqueAuthId, ServerCallback serverCallback, Activity activity) {
        core.approveAuthRequestWithPasscodeAndUniqueID(uniqueAuthId, serverCallback, activity);
    }

    @Override
    public void approveAuthRequestWithPasscodeAndUniqueID(String uniqueAuthId, ServerCallback serverCallback, String titleText, String lengthText, String passwordHint, String cancelText, String continueText, String forgotText, String passwordNotAtLeastText, String mismatchText, String incorrectText, Activity activity) {
        // Uses the same text order as the secure-signature overload, with the auth request's
        // unique id placed first.
        core.approveAuthRequestWithPasscodeAndUniqueID(uniqueAuthId, serverCallback, titleText, lengthText, passwordHint, cancelText, continueText, forgotText, passwordNotAtLeastText, mismatchText, incorrectText, activity);
    }

    @Override
    public void denyAuthRequest(String uniqueAuthId, ServerCallback serverCallback, Activity activity) {
        // Denial takes no texts, because only the approval overloads accept prompt strings.
        core.denyAuthRequest(uniqueAuthId, serverCallback, activity);
    }

    @Override
    public void registerDeviceWithRegistrationCode(String registrationCode, Map<String, String> userData, Map<String, String> deviceData, String partnerId, ServerCallback serverCallback, Activity activity) {
        // Both maps are handed to the facade as they are; this class neither copies nor checks
        // them.
        core.registerDeviceWithRegistrationCode(registrationCode, userData, deviceData, partnerId, serverCallback, activity);
    }

    @Override
    public String generateOAuthCodeVerifier() {
        return core.generateOAuthCodeVerifier();
    }

    @Override
    public String createBase64Sha256Hash(String text) {
        return core.createBase64Sha256Hash(text);
    }

    @Override
    public void getOAuthAuthorizationCode(String clientId, String scope, String verifier, ServerCallback serverCallback, Activity activity) {
        // The clientId parameter belongs to this request alone; the client id given to
        // configureIAMSDKWithClientID is not substituted or compared here.
        core.getOAuthAuthorizationCode(clientId, scope, verifier, serverCallback, activity);
    }

    @Override
    public void getOAuthAuthorizationCode(String clientId, String scope, String verifier, ServerCallback serverCallback, String titleText, String lengthText, String passwordHint, String cancelText, String continueText, String forgotText, String passwordNotAtLeastText, String mismatchText, String incorrectText, Activity activity) {
        // Adds custom prompt texts, in the same order as
        // approveAuthRequestWithPasscodeAndUniqueID, after the client id, scope, verifier and
        // callback.
        core.getOAuthAuthorizationCode(clientId, scope, verifier, serverCallback, titleText, lengthText, passwordHint, cancelText, continueText, forgotText, passwordNotAtLeastText, mismatchText, incorrectText, activity);
    }

    @Override
    public void showUserView(WEB_FRAGMENT_TYPE type, WebCallback webCallback, Map<String, Object> properties, Activity activity) {
        // The properties map reaches the facade unchanged, so the keys it understands are defined
        // there, not in this class.
        core.showUserView(type, webCallback, properties, activity);
    }

    @Override
    public void startOAuthFlow(OAUTH_AUTHORIZATION_FLOW_TYPE authorizationType, WebCallback webCallback, Map<String, Object> properties, Activity activity) {
        // Starts the flow chosen by authorizationType; the result comes back through the
        // WebCallback, not through a return value.
        core.startOAuthFlow(authorizationType, webCallback, properties, activity);
    }

    @Override
    public void getAuthRequest(ServerCallback serverCallback, Activity activity) {
        core.getAuthRequest(serverCallback, activity);
    }

    @Override
    public void getMessages(ServerCallback serverCallback, Activity activity) {
        core.getMessages(serverCallback, activity);
    }

    @Override
    public void setUseBiometricAuth(boolean bioAuth) {
        core.setUseBiometricAuth(bioAuth);
    }

    @Override
    public void setHideBiometricSwitchButton(boolean hide) {
        core.setHideBiometricSwitchButton(hide);
    }

    @Override
    public boolean isUseBiometricAuth() {
        return core.isUseBiometricAuth();
    }

    @Override
    public boolean isHideBiometricSwitchButton() {
        return core.isHideBiometricSwitchButton();
    }

    /**
     * The value is forwarded as a count of seconds; this class does not check its range.
     */
    @Override
    public void setGlobalSessionDuration(int seconds) {
        core.setGlobalSessionDuration(seconds);
    }

    @Override
    public void globalSessionKeepAlive(ServerCallback callback) {
        core.globalSessionKeepAlive(callback);
    }

    @Override
    public void globalSessionLogin(ServerCallback callback, String titleText, String lengthText, String passwordHint, String cancelText, String continueText, String forgotText, String passwordNotAtLeastText, String mismatchText, String incorrectText, Activity activity) {
        // Text order matches the secure-signature and approval overloads: title, length, hint,
        // cancel, continue, forgot, passwordNotAtLeast, mismatch, incorrect.
        core.globalSessionLogin(callback, titleText, lengthText, passwordHint, cancelText, continueText, forgotText, passwordNotAtLeastText, mismatchText, incorrectText, activity);
    }

    @Override
    public void globalSessionLogin(ServerCallback callback, Activity activity) {
        // The two-argument overload passes no texts, so the facade decides what the login prompt
        // shows.
        core.globalSessionLogin(callback, activity);
    }

    @Override
    public void globalSessionLogout(ServerCallback callback) {
        core.globalSessionLogout(callback);
    }

    @Override
    public String getRegisteredIamUsername() {
        return core.getRegisteredIamUsername();
    }

    @Override
    public void setRegisteredIamUsername(String username) {
        core.setRegisteredIamUsername(username);
    }

    @Override
    public void setRegexPasswordCheck(boolean useRegex) {
        core.setRegexPasswordCheck(useRegex);
    }

    @Override
    public boolean isRegexPasswordCheck() {
        return core.isRegexPasswordCheck();
    }

    @Override
    public void setOnlyUseNumericPassword(boolean onlyUseNumericPassword) {
        core.setOnlyUseNumericPassword(onlyUseNumericPassword);
    }

    @Override
    public boolean isOnlyUseNumericPassword() {
        return core.isOnlyUseNumericPassword();
    }

    @Override
    public boolean isShowSetPasswordIntro() {
        return core.isShowSetPasswordIntro();
    }

    @Override
    public void setShowSetPasswordIntro(boolean showSetPasswordIntro) {
        core.setShowSetPasswordIntro(showSetPasswordIntro);
    }

    @Override
    public int getMinimumPasswordLength() {
        return core.getMinimumPasswordLength();
    }

    @Override
    public void setMinimumPasswordLength(int minimumPasswordLength) {
        // No range check happens here; whatever int is passed, including zero or a negative value,
        // goes straight to the facade.
        core.setMinimumPasswordLength(minimumPasswordLength);
    }

    @Override
    public void getAccessToken(ServerCallback callback) {
        core.getAccessToken(callback);
    }

    @Override
    public boolean isAccessTokenAvailable() {
        return core.isAccessTokenAvailable();
    }

    @Override
    public boolean isRegisteredIamPartnerIdSet() {
        // Passes the facade's answer on unchanged, like the other boolean queries in this class.
        return core.isRegisteredIamPartnerIdSet();
    }
}
