/*
 * Lists every call the SDK offers an app. Calls that may ask for the password take an Activity for
 * the dialog and report through ServerCallback, or LargeTaskCallback for signing and decryption.
 * Web views and OAuth flows report through WebCallback, and the rest are synchronous getters and
 * setters. Long String lists supply the password dialog's texts.
 */
package iam.mobile.sdk.android.core.call;

import android.app.Activity;

import iam.mobile.sdk.android.core.CERTIFICATE_TYPE;
import iam.mobile.sdk.android.core.OAUTH_AUTHORIZATION_FLOW_TYPE;
import iam.mobile.sdk.android.core.WEB_FRAGMENT_TYPE;

import java.util.Map;

/**
 * The SDK's public methods: {@link iam.mobile.sdk.android.IAMMobileSDK} offers them and hands each to
 * {@link app.security.AuthSdkFacade}.
 */
public interface PublicMethod {
    /**
     * auth is an open request's unique id. Cancelling the password dialog refuses the call and
     * leaves the request open.
     */
    void approveAuthRequestWithPasscodeAndUniqueID(String auth, ServerCallback callback, Activity activity);
    /**
     * Texts in order: title, length, hint, cancel, continue, forgot, too-short, mismatch,
     * incorrect.
     */
    void approveAuthRequestWithPasscodeAndUniqueID(String auth, ServerCallback callback, String titleText, String lengthText, String passwordHint, String cancelText, String continueText, String forgotText, String passwordNotAtLeastText, String mismatchText, String incorrectText, Activity activity);
    void createBase64PKCS7Signature(String data, LargeTaskCallback callback, Activity activity);
    /**
     * data and result are Base64, the result a PKCS #7 signature made after the password.
     */
    void createBase64PKCS7SignatureSecure(String data, LargeTaskCallback callback, Activity activity);
    void createBase64PKCS7SignatureSecure(String data, LargeTaskCallback callback, String titleText, String lengthText, String passwordHint, String cancelText, String continueText, String forgotText, String passwordNotAtLeastText, String mismatchText, String incorrectText, Activity activity);
    String createBase64Sha256Hash(String text);
    /**
     * data is Base64 of bytes encrypted for the device's encryption certificate; the result is
     * Base64 of the plain bytes.
     */
    void decryptBase64String(String data, LargeTaskCallback callback, Activity activity);
    /**
     * Here the too-short text comes before continue and forgot, unlike the other dialog-text
     * overloads.
     */
    void decryptBase64String(String data, LargeTaskCallback callback, String titleText, String lengthText, String passwordHint, String cancelText, String passwordNotAtLeastText, String continueText, String forgotText, String mismatchText, String incorrectText, Activity activity);
    void denyAuthRequest(String uniqueAuthId, ServerCallback callback, Activity activity);
    void destroy(String description);
    String generateOAuthCodeVerifier();
    void getAccessToken(ServerCallback callback);
    void getAuthRequest(ServerCallback callback, Activity activity);
    String getCertificateValidToDate(CERTIFICATE_TYPE type);
    void getMessages(ServerCallback callback, Activity activity);
    int getMinimumPasswordLength();
    /**
     * Skips the password while a global session lasts; the forgot button ends with an error.
     */
    void getOAuthAuthorizationCode(String integrationAccount, String scope, String verifier, ServerCallback callback, Activity activity);
    void getOAuthAuthorizationCode(String integrationAccount, String scope, String verifier, ServerCallback callback, String titleText, String lengthText, String passwordHint, String cancelText, String continueText, String forgotText, String passwordNotAtLeastText, String mismatchText, String incorrectText, Activity activity);
    String getRegisteredIamUsername();
    void globalSessionKeepAlive(ServerCallback callback);
    /**
     * Starts a global session after the password; keep-alive renews it and logout ends it.
     */
    void globalSessionLogin(ServerCallback callback, Activity activity);
    void globalSessionLogin(ServerCallback callback, String titleText, String lengthText, String passwordHint, String cancelText, String continueText, String forgotText, String passwordNotAtLeastText, String mismatchText, String incorrectText, Activity activity);
    void globalSessionLogout(ServerCallback callback);
    boolean isAccessTokenAvailable();
    boolean isAnyAvailableCertificateExpired();
    boolean isCertificateAvailable(CERTIFICATE_TYPE type);
    boolean isHideBiometricSwitchButton();
    boolean isInitialized();
    boolean isOnlyUseNumericPassword();
    boolean isPasswordAdded();
    boolean isRegexPasswordCheck();
    boolean isRegisteredFor(String partnerId);
    boolean isRegisteredIamPartnerIdSet();
    boolean isShowSetPasswordIntro();
    boolean isUseBiometricAuth();
    void registerDeviceWithRegistrationCode(String registrationCode, Map<String, String> userData, Map<String, String> deviceData, String partnerId, ServerCallback callback, Activity activity);
    void requestCertificateWithType(CERTIFICATE_TYPE type, ServerCallback callback);
    void scanQRCodeAndRegisterDevice(String partnerId, ServerCallback callback, Activity act);
    void scanQRCodeAndRegisterDevice(Map<String, String> deviceData, String partnerId, ServerCallback callback, Activity act);
    /**
     * Seconds: with 1, a keep-alive after 1.2 s fails.
     */
    void setGlobalSessionDuration(int sec);
    void setHideBiometricSwitchButton(boolean flag);
    void setMdasEndpointUrl(String url);
    void setMdasTlsEndpointUrl(String url);
    void setMinimumPasswordLength(int minLength);
    void setOAuthBaseUrl(String url);
    void setOnlyUseNumericPassword(boolean flag);
    /**
     * Sets a first password, or changes an existing one after checking the old one; five wrong old
     * passwords reset the device.
     */
    void setPasscode(ServerCallback callback, Activity act);
    /**
     * No forgot text here; rememberHint and newPasswordHint are added.
     */
    void setPasscode(ServerCallback callback, String titleText, String lengthText, String rememberHint, String passwordHint, String newPasswordHint, String cancelText, String continueText, String passwordNotAtLeastText, String mismatchText, String incorrectText, Activity act);
    void setRegexPasswordCheck(boolean flag);
    void setRegisteredIamUsername(String userName);
    void setShowSetPasswordIntro(boolean show);
    void setUseBiometricAuth(boolean flag);
    void setWebClientBaseUrl(String url);
    /**
     * parameters may be null and follow the sdk parameter in the page's query, as in
     * "?sdk=&lang=de".
     */
    void showUserView(WEB_FRAGMENT_TYPE webView, WebCallback callback, Map<String, Object> parameters, Activity activity);
    /**
     * A null type or empty parameters end with an error message.
     */
    void startOAuthFlow(OAUTH_AUTHORIZATION_FLOW_TYPE type, WebCallback callback, Map<String, Object> parameters, Activity activity);
}
