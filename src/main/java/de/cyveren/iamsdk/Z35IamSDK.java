/*
 * Bridges a Capacitor web layer to the IAM mobile SDK. Each plugin method reads its options from
 * the PluginCall, calls the SDK (mostly the IAMMobileSDK.getInstance() singleton) and answers
 * through call.resolve. Simple getters and setters resolve at once with one key named after the
 * method. Asynchronous operations hand the call to an inner callback class, which builds a default
 * response in its constructor and fills it in on success or error. Those callbacks resolve even on
 * failure, so the JavaScript side must check fields such as success or errorMessage; explicit
 * rejections come from isCertificateAvailable's argument check and from rejectCall.
 */
package de.cyveren.iamsdk;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import iam.mobile.sdk.android.IAMMobileSDK;
import iam.mobile.sdk.android.core.CERTIFICATE_TYPE;
import iam.mobile.sdk.android.core.InitResult;
import iam.mobile.sdk.android.core.call.CallResult;
import iam.mobile.sdk.android.core.call.InitCallback;
import iam.mobile.sdk.android.core.call.LargeTaskCallback;
import iam.mobile.sdk.android.core.call.ServerCallback;
import iam.mobile.sdk.android.entity.AuthData;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@CapacitorPlugin(name = "Z35IamSDK")
public class Z35IamSDK extends Plugin {

    @PluginMethod
    public void echo(PluginCall call) {

        // A missing "value" option is read as null and returned as such under the same key.
        String value = call.getString("value");

        JSObject ret = new JSObject();
        ret.put("value", value);
        call.resolve(ret);
    }

    @PluginMethod
    public void isInitialized(PluginCall call) {

        // Reads the singleton's flag directly, so the call resolves synchronously with no callback
        // involved.
        boolean value = IAMMobileSDK.getInstance().isInitialized();

        JSObject ret = new JSObject();
        ret.put("isInitialized", value);
        call.resolve(ret);
    }

    @PluginMethod
    public void isAccessTokenAvailable(PluginCall call) {

        boolean value = IAMMobileSDK.getInstance().isAccessTokenAvailable();


        JSObject ret = new JSObject();
        ret.put("isAccessTokenAvailable", value);
        call.resolve(ret);
    }

    @PluginMethod
    public void isCertificateAvailable(PluginCall call) {

        Integer cert = call.getInt("certificateType");
        // certificateType is an ordinal into CERTIFICATE_TYPE.values(): 0 picks the first declared
        // constant. A missing value, a negative number, or one equal to or above the constant
        // count is rejected before indexing.
        if (cert == null || cert < 0 || cert >= CERTIFICATE_TYPE.values().length) {
            call.reject("invalid certificateType");
            return;
        }

        boolean value = IAMMobileSDK.getInstance().isCertificateAvailable(CERTIFICATE_TYPE.values()[cert]);


        JSObject ret = new JSObject();
        ret.put("isCertificateAvailable", value);
        call.resolve(ret);
    }

    @PluginMethod
    public void Configure(PluginCall call) {

        String withClientID = call.getString("withClientID");

        String secret = call.getString("secret");
        String url = call.getString("url");

        // The PluginCall is kept by ConfigureSuccessCallback and resolved only from its success
        // hook, so this method returns without answering.
        InitCallback initCallback = new ConfigureSuccessCallback(call);

        // The static configure call takes the Android context from the plugin plus the three
        // strings read above; absent options are passed on as null.
        IAMMobileSDK.configureIAMSDKWithClientID(
                getContext(),
                withClientID,
                secret,
                url,
                new String[]{},
                true,
                initCallback
        );
    }

    @PluginMethod
    public void setGlobalSessionDuration(PluginCall call) {
        IAMMobileSDK mobileSDK = IAMMobileSDK.getInstance();

        // 600 seconds is used when the caller omits "seconds". The applied value is echoed back,
        // so a call without the option resolves with setGlobalSessionDuration 600.
        int sec = 600;

        if(call.hasOption("seconds")) {
            sec = call.getInt("seconds");
        }

        mobileSDK.setGlobalSessionDuration(sec);

        JSObject ret = new JSObject();
        ret.put("setGlobalSessionDuration", sec);
        call.resolve(ret);
    }

    @PluginMethod
    public void getGlobalSessionDuration(PluginCall call) {
        // Every call is rejected with "Method not available"; the SDK is not consulted.
        rejectCall(call);
    }

    @PluginMethod
    public void globalSessionLoginSuccess(PluginCall call) {
        // The second argument names the response key set to true, so the caller can tell which
        // operation answered. success stays false until the SDK reports success.
        ServerCallback serverCallback = new SuccessServerCallback(call, "globalSessionLoginSuccess");

        // Login receives the current Activity, while keep-alive and logout below take only the
        // callback.
        IAMMobileSDK.getInstance().globalSessionLogin(serverCallback, getActivity());
    }

    @PluginMethod
    public void globalSessionKeepAliveSuccess(PluginCall call) {
        ServerCallback serverCallback = new SuccessServerCallback(call, "globalSessionKeepAliveSuccess");

        IAMMobileSDK.getInstance().globalSessionKeepAlive(serverCallback);
    }

    @PluginMethod
    public void globalSessionLogoutSuccess(PluginCall call) {
        ServerCallback serverCallback = new SuccessServerCallback(call, "globalSessionLogoutSuccess");

        IAMMobileSDK.getInstance().globalSessionLogout(serverCallback);
    }

    @PluginMethod
    public void getAccessTokenSuccess(PluginCall call) {

        ServerCallback serverCallback = new SuccessServerCallback(call, "getAccessTokenSuccess");

        IAMMobileSDK.getInstance().getAccessToken(serverCallback);
    }

    @PluginMethod
    public void requestCertificateWithType(PluginCall call) {

        ServerCallback serverCallback = new SuccessServerCallback(call, "requestCertificateWithType");

        IAMMobileSDK mobileSDK = IAMMobileSDK.getInstance();

        try {
            // A missing "type" fails when the null Integer is unboxed, and an out-of-range number
            // fails in the array lookup. Both, like any exception from the SDK call, end in the
            // catch below.
            CERTIFICATE_TYPE type = CERTIFICATE_TYPE.values()[call.getInt("type")];
            mobileSDK.requestCertificateWithType(
                    type,
                    serverCallback
            );
        } catch (Exception exception) {
            // Routing the failure through the callback resolves the call with success false and
            // this message instead of rejecting it; the 400 code does not appear in the response.
            serverCallback.onError(400, "requestCertificateWithType failed");
        }
    }

    @PluginMethod
    public void getAuthRequestSuccess(PluginCall call) {
        ServerCallback serverCallback = new AuthServerCallback(call);

        IAMMobileSDK.getInstance().getAuthRequest(
                serverCallback,
                getActivity()
        );
    }

    public class AuthServerCallback implements ServerCallback {
        private PluginCall call;
        private JSObject ret;

        /**
         * The response starts with empty uniqueID, authMessageShort and errorMessage, so every key
         * exists whichever hook fires. getAuthRequestSuccess is true even on error.
         */
        public AuthServerCallback(PluginCall call) {
            this.call = call;

            this.ret = new JSObject();
            ret.put("getAuthRequestSuccess", true);
            ret.put("uniqueID", "");
            ret.put("authMessageShort", "");
            ret.put("errorMessage", "");
        }

        @Override
        public void onSuccess(CallResult<?> callResult) {
            // The result is cast to AuthData, and only its unique auth id and short message are
            // copied out.
            AuthData authData = ((AuthData) callResult.getResult());
            ret.put("uniqueID", authData.getUniqueAuthID());
            ret.put("authMessageShort", authData.getAuthMessageShort());

            call.resolve(ret);
        }

        @Override
        public void onError(int errorCode, String error) {
            // Errors still resolve, leaving uniqueID and authMessageShort empty; the error code is
            // dropped.
            ret.put("errorMessage", error);

            call.resolve(ret);
        }
    }

    @PluginMethod
    public void getMessagesWithSuccess(PluginCall call) {
        ServerCallback serverCallback = new MessageCallback(call);

        IAMMobileSDK.getInstance().getMessages(
                serverCallback, getActivity()
        );
    }

    public class MessageCallback implements ServerCallback {

        private PluginCall call;
        private JSObject ret;

        public MessageCallback(PluginCall call) {
            this.call = call;

            this.ret = new JSObject();
            ret.put("getMessagesWithSuccess", true);
            ret.put("messages", "");
            ret.put("error", "");
        }

        @Override
        public void onSuccess(CallResult<?> callResult) {
            // The raw ArrayList is wrapped in a JSONArray so it serializes as a JSON array. On
            // error, messages stays the empty string from the constructor rather than an empty
            // array.
            ArrayList arrayList = (ArrayList) callResult.getResult();
            ret.put("messages", new JSONArray(arrayList));

            call.resolve(ret);
        }

        @Override
        public void onError(int errorCode, String s) {
            ret.put("error", s);

            call.resolve(ret);
        }
    }

    @PluginMethod
    public void scanQRCodeAndRegisterDeviceSuccess(PluginCall call) {
        ServerCallback serverCallback = new SuccessServerCallback(call, "scanQRCodeAndRegisterDeviceSuccess");

        String iamPartnerId = call.getString("withIamPartnerId");
        JSObject additionalObject = call.getObject("withAdditionalParams");
        // additionalParams stays null when withAdditionalParams is absent, and the SDK receives
        // that null. Otherwise each key of the object is copied with its value read through
        // getString.
        Map<String, String> additionalParams = null;
        if (additionalObject != null) {
            additionalParams = new HashMap<>();
            for (Iterator<String> keys = additionalObject.keys(); keys.hasNext(); ) {
                String key = keys.next();
                additionalParams.put(key, additionalObject.getString(key));
            }
        }

        IAMMobileSDK.getInstance().scanQRCodeAndRegisterDevice(
                additionalParams, iamPartnerId, serverCallback, getActivity()
        );
    }

    @PluginMethod
    public void registerDevice(PluginCall call) throws Exception {
        ServerCallback serverCallback = new SuccessServerCallback(call, "registerDevice");

        String registrationCode = call.getString("registrationCode");
        String registerToIamPartnerId = call.getString("partner_id");
        String mandantId = call.getString("mandant_id");

        // The registration code and partner id travel both as arguments and inside additionalData
        // alongside the names; mandant_id is added only in the non-empty branch below.
        Map<String, String> additionalData = new HashMap<String, String>();
        additionalData.put("registration_code", registrationCode);
        additionalData.put("partner_id", registerToIamPartnerId);
        additionalData.put("first_name", call.getString("first_name"));
        additionalData.put("last_name", call.getString("last_name"));

        // An empty mandant_id throws before any SDK call, so no callback ever resolves this
        // PluginCall.
        if (!mandantId.isEmpty()) {
            additionalData.put("mandant_id", mandantId);
        } else {
            throw new Exception("remember to check the mandant_id when running prod builds. debug => 101 prod => 001. if you know what you are doing remove this line.");
        }

        // the last four characters of the partner id serve as the passcode secret
        Map<String, String> passcodeData = new HashMap<String, String>();
        // For partner_id "P12345" the secret is "2345". An id shorter than four characters makes
        // substring throw, again before the SDK is reached.
        passcodeData.put("secret", registerToIamPartnerId.substring(registerToIamPartnerId.length() - 4));

        IAMMobileSDK.getInstance().registerDeviceWithRegistrationCode(
                registrationCode,
                additionalData,
                passcodeData,
                null,
                serverCallback, getActivity()
        );
    }

    @PluginMethod
    public void approveAuthRequestWithPasscodeAndUniqueID(PluginCall call) {

        String uniqueID = call.getString("uniqueID");

        ServerCallback serverCallback = new SuccessServerCallback(call, "approveAuthRequestWithPasscodeAndUniqueID");

        IAMMobileSDK.getInstance().approveAuthRequestWithPasscodeAndUniqueID(uniqueID, serverCallback, getActivity());
    }

    @PluginMethod
    public void getOAuthAuthorizationCode(PluginCall call) {

        String withOAuthClientID = call.getString("withOAuthClientID");
        String scope = call.getString("scope");

        IAMMobileSDK mobileSDK = IAMMobileSDK.getInstance();

        // A fresh code verifier is generated for each request and handed only to the SDK; the
        // response carries just the authorization code.
        String codeVerifier = mobileSDK.generateOAuthCodeVerifier();

        ServerCallback serverCallback = new OAuthCodeCallback(call);

        mobileSDK.getOAuthAuthorizationCode(
                withOAuthClientID,
                scope,
                codeVerifier,
                serverCallback,
                getActivity()
        );
    }

    @PluginMethod
    public void approveAuthWithUniqueID(PluginCall call) {
        // Like getGlobalSessionDuration, this rejects every call without touching the SDK.
        rejectCall(call);
    }

    @PluginMethod
    public void denyAuthRequestWithUniqueID(PluginCall call) {

        String uniqueID = call.getString("uniqueID");

        ServerCallback serverCallback = new SuccessServerCallback(call, "denyAuthRequestWithUniqueID");

        // The SDK entry point is denyAuthRequest. The answer uses the shared success/errorMessage
        // shape keyed by denyAuthRequestWithUniqueID.
        IAMMobileSDK.getInstance().denyAuthRequest(uniqueID, serverCallback, getActivity());
    }

    @PluginMethod
    public void addPasscodeSuccess(PluginCall call) {

        ServerCallback serverCallback = new SuccessServerCallback(call, "addPasscodeSuccess");

        IAMMobileSDK.getInstance().setPasscode(serverCallback, getActivity());
    }

    @PluginMethod
    public void decryptBase64String(PluginCall call) {

        String encryptedString = call.getString("encryptedString");
        // The decrypted text reaches the caller in the data field, as the toString of the SDK
        // result.
        SuccessServerCallback serverCallback = new SuccessServerCallback(call, "decryptBase64String");

        IAMMobileSDK.getInstance().decryptBase64String(encryptedString, serverCallback, getActivity());
    }

    @PluginMethod
    public void createBase64PKCS7Signature(PluginCall call) {

        String stringForSigning = call.getString("stringForSigning");

        // SignatureServerCallback is used here, so the output lands in pkcs7signedString rather
        // than data.
        IAMMobileSDK.getInstance().createBase64PKCS7Signature(
                stringForSigning,
                new SignatureServerCallback(call, "createBase64PKCS7Signature"),
                getActivity()
        );
    }

    @PluginMethod
    public void createBase64PKCS7SignatureSecure(PluginCall call) {

        String stringForSigning = call.getString("stringForSigning");

        // Same flow as the method above; only the SDK entry point and the method-name key differ.
        IAMMobileSDK.getInstance().createBase64PKCS7SignatureSecure(
                stringForSigning,
                new SignatureServerCallback(call, "createBase64PKCS7SignatureSecure"),
                getActivity()
        );
    }


    @PluginMethod
    public void setUseBiometricAuth(PluginCall call) {

        // getBoolean yields a Boolean that is unboxed here. The response only confirms that the
        // setter ran and carries true whatever the value.
        boolean useBiometricAuth = call.getBoolean("useBiometricAuth");

        IAMMobileSDK.getInstance().setUseBiometricAuth(useBiometricAuth);

        JSObject ret = new JSObject();
        ret.put("setUseBiometricAuth", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void isUseBiometricAuth(PluginCall call) {

        boolean useBiometricAuth = IAMMobileSDK.getInstance().isUseBiometricAuth();


        JSObject ret = new JSObject();
        ret.put("isUseBiometricAuth", useBiometricAuth);
        call.resolve(ret);
    }

    @PluginMethod
    public void setShowSetPasswordIntro(PluginCall call) {

        // As with the biometric flag, the confirmation is always true and does not echo the stored
        // value.
        boolean showSetPasswordIntro = call.getBoolean("showSetPasswordIntro");

        IAMMobileSDK.getInstance().setShowSetPasswordIntro(showSetPasswordIntro);

        JSObject ret = new JSObject();
        ret.put("setShowSetPasswordIntro", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void isShowSetPasswordIntro(PluginCall call) {

        boolean showSetPasswordIntro = IAMMobileSDK.getInstance().isShowSetPasswordIntro();

        JSObject ret = new JSObject();
        ret.put("isShowSetPasswordIntro", showSetPasswordIntro);
        call.resolve(ret);
    }

    @PluginMethod
    public void setOnlyUseNumericPassword(PluginCall call) {

        // The same confirm-with-true pattern applies to this and to the username and
        // password-length setters below.
        boolean onlyUseNumericPassword = call.getBoolean("onlyUseNumericPassword");

        IAMMobileSDK.getInstance().setOnlyUseNumericPassword(onlyUseNumericPassword);

        JSObject ret = new JSObject();
        ret.put("setOnlyUseNumericPassword", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void isOnlyUseNumericPassword(PluginCall call) {

        boolean onlyUseNumericPassword = IAMMobileSDK.getInstance().isOnlyUseNumericPassword();

        JSObject ret = new JSObject();
        ret.put("isOnlyUseNumericPassword", onlyUseNumericPassword);
        call.resolve(ret);
    }

    @PluginMethod
    public void setRegisteredIamUsername(PluginCall call) {
        String registeredIamUsername = call.getString("registeredIamUsername");
        // The username string is stored as given, including null when the option is absent.
        IAMMobileSDK.getInstance().setRegisteredIamUsername(registeredIamUsername);

        JSObject ret = new JSObject();
        ret.put("setRegisteredIamUsername", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void getRegisteredIamUsername(PluginCall call) {
        String registeredIamUsername = IAMMobileSDK.getInstance().getRegisteredIamUsername();

        JSObject ret = new JSObject();
        ret.put("getRegisteredIamUsername", registeredIamUsername);
        call.resolve(ret);
    }

    @PluginMethod
    public void isRegisteredFor(PluginCall call) {
        String iamPartnerId = call.getString("iamPartnerId");

        JSObject ret = new JSObject();
        // The SDK's answer for the given partner id goes straight into the response under the
        // method's name.
        ret.put("isRegisteredFor", IAMMobileSDK.getInstance().isRegisteredFor(iamPartnerId));
        call.resolve(ret);
    }

    @PluginMethod
    public void isRegisteredIamPartnerIdSet(PluginCall call) {

        JSObject ret = new JSObject();
        ret.put("isRegisteredIamPartnerIdSet", IAMMobileSDK.getInstance().isRegisteredIamPartnerIdSet());
        call.resolve(ret);
    }

    @PluginMethod
    public void setMinimumPasswordLength(PluginCall call) {
        // The Integer option is unboxed into int. The response confirms with true rather than
        // echoing the length.
        int minimumPasswordLength = call.getInt("minimumPasswordLength");

        IAMMobileSDK.getInstance().setMinimumPasswordLength(minimumPasswordLength);

        JSObject ret = new JSObject();
        ret.put("setMinimumPasswordLength", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void getMinimumPasswordLength(PluginCall call) {
        int length = IAMMobileSDK.getInstance().getMinimumPasswordLength();

        JSObject ret = new JSObject();
        ret.put("getMinimumPasswordLength", length);
        call.resolve(ret);
    }


    @PluginMethod
    public void destroy(PluginCall call) {
        // The fixed text is the reason handed to the SDK's destroy. The call resolves immediately,
        // without waiting on any callback.
        IAMMobileSDK.getInstance().destroy("destroy called");

        JSObject ret = new JSObject();
        ret.put("destroy", true);
        call.resolve(ret);
    }


    ////////////////////
    /// Callbacks
    ////////////////////

    public class OAuthCodeCallback implements ServerCallback {

        private PluginCall call;
        private JSObject ret;

        /**
         * The prebuilt response has empty authorizationCode and errorMessage, so both keys are
         * present on either outcome.
         */
        public OAuthCodeCallback(PluginCall call) {
            this.call = call;

            this.ret = new JSObject();
            ret.put("getOAuthAuthorizationCode", true);
            ret.put("authorizationCode", "");
            ret.put("errorMessage", "");
        }

        @Override
        public void onSuccess(CallResult<?> callResult) {
            // The SDK result is taken as the authorization code string and replaces the empty
            // default.
            String authorizationCode = ((String) callResult.getResult());
            ret.put("authorizationCode", authorizationCode);

            call.resolve(ret);
        }

        @Override
        public void onError(int errorCode, String s) {
            // Only the message is kept; authorizationCode stays empty and errorCode is not
            // forwarded.
            ret.put("errorMessage", s);

            call.resolve(ret);
        }
    }

    /**
     * Implementing both ServerCallback and LargeTaskCallback lets one object serve either SDK
     * callback style; both onError variants write errorMessage and resolve.
     */
    public class SuccessServerCallback implements ServerCallback, LargeTaskCallback {

        private PluginCall call;
        private JSObject ret;

        public SuccessServerCallback(PluginCall call, String methodName) {
            this.call = call;

            this.ret = new JSObject();
            ret.put(methodName, true);
            // success starts false, so an error path leaves it false; only onSuccess flips it and
            // adds the data key.
            ret.put("success", false);
            ret.put("errorMessage", "");
        }

        @Override
        public void onSuccess(CallResult<?> callResult) {
            ret.put("success", true);
            // data holds the result's toString, so structured results reach the caller as text.
            ret.put("data", callResult.getResult().toString());

            call.resolve(ret);
        }

        @Override
        public void onError(int errorCode, String s) {
            // errorCode is not forwarded; only the message reaches the caller.
            ret.put("errorMessage", s);

            call.resolve(ret);
        }

        @Override
        public void onError(String s) {
            ret.put("errorMessage", s);

            call.resolve(ret);
        }
    }

    public class SignatureServerCallback implements LargeTaskCallback {

        /**
         * Handles only the LargeTaskCallback hooks, so the plain and Secure signing methods share
         * this class and differ only by methodName.
         */
        private PluginCall call;
        private JSObject ret;

        public SignatureServerCallback(PluginCall call, String methodName) {
            this.call = call;

            this.ret = new JSObject();
            ret.put(methodName, true);
            ret.put("pkcs7signedString", "");
            ret.put("errorMessage", "");
        }

        @Override
        public void onSuccess(CallResult<?> callResult) {
            // The SDK result is cast to String and replaces the empty pkcs7signedString default.
            ret.put("pkcs7signedString", (String) callResult.getResult());

            call.resolve(ret);
        }

        @Override
        public void onError(String error) {
            ret.put("errorMessage", error);

            call.resolve(ret);
        }
    }

    public class ConfigureSuccessCallback implements InitCallback {
        private final PluginCall call;

        public ConfigureSuccessCallback(PluginCall call) {
            this.call = call;
        }

        /**
         * Resolves with Configure true without inspecting InitResult; nothing in this class
         * rejects the call.
         */
        @Override
        public void onIAMSDKInitSuccess(InitResult initResult) {
            JSObject ret = new JSObject();
            ret.put("Configure", true);
            call.resolve(ret);
        }
    }

    /**
     * Shared by getGlobalSessionDuration and approveAuthWithUniqueID, which reject every
     * invocation with this message.
     */
    private void rejectCall(PluginCall call) {
        call.reject("Method not available");
    }
}
