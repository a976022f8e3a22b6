package app.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.chilkatsoft.CkByteData;
import com.chilkatsoft.CkCert;
import com.chilkatsoft.CkCrypt2;
import com.chilkatsoft.CkGlobal;
import com.chilkatsoft.CkJsonArray;
import com.chilkatsoft.CkJsonObject;
import com.chilkatsoft.CkPrivateKey;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.scottyab.rootbeer.RootBeer;

import app.error.ModuleException;
import app.json.JsonResultCallback;
import app.password.PasswordDialogFragment;
import config.ClientConfig;
import config.PathConfig;
import iam.mobile.sdk.android.R;
import iam.mobile.sdk.android.core.CERTIFICATE_TYPE;
import iam.mobile.sdk.android.core.InitResult;
import iam.mobile.sdk.android.core.OAUTH_AUTHORIZATION_FLOW_TYPE;
import iam.mobile.sdk.android.core.WEB_FRAGMENT_TYPE;
import iam.mobile.sdk.android.core.call.CallResult;
import iam.mobile.sdk.android.core.call.InitCallback;
import iam.mobile.sdk.android.core.call.LargeTaskCallback;
import iam.mobile.sdk.android.core.call.PublicMethod;
import iam.mobile.sdk.android.core.call.ServerCallback;
import iam.mobile.sdk.android.core.call.WebCallback;
import iam.mobile.sdk.android.entity.AuthData;
import iam.mobile.sdk.android.ui.QrScanActivity;
import web.WebFragment;

import java.io.Serializable;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * AuthSdkFacade provides all needed methods
 * to initialize and use the SDK.
 * </p>
 */
public final class AuthSdkFacade implements PublicMethod, Serializable {
    private static final String TAG;
    /**
     * Set only by ensureCertificates and cleared by resetDevice; requireInitialized checks it.
     */
    private boolean initialized;
    private SecureSettings storage;
    private ApiClient api;
    private PathConfig paths;
    private ClientConfig config;
    private Context context;

    /**
     * loads and unlocks the Chilkat library
     */
    static {
        // The native library must be loaded before any Ck* class is used. Doing it in the static
        // block ties that to the first use of this class.
        System.loadLibrary("chilkat");
        CkGlobal gc = new CkGlobal();
        // Unlocks the Chilkat bundle once per process for every Ck* object created later.
        gc.UnlockBundle(CertificateUtils.getAppKey());
        TAG = AuthSdkFacade.class.getCanonicalName();
    }

    /**
     * <p>
     * This method creates a new instance of the SDK
     * </p>
     *
     * @param context      usually your app context
     * @param clientId     client id of the app
     * @param clientSecret client secret of the app
     * @param endUserId    end user id
     * @param scopes       requested scopes
     * @param rootChecking enables the root detection during initialization
     */
    public AuthSdkFacade(Context context, String clientId, String clientSecret, String endUserId, String[] scopes, boolean rootChecking) {
        storage = SecureSettings.getInstance(context);
        this.context = context;
        config = new ClientConfig();
        paths = new PathConfig();

        config.setClientId(clientId);
        config.setClientSecret(clientSecret);
        config.setEndUserId(endUserId);
        config.setScopes(scopes);
        // Stored in SecureSettings, where isRooted reads it during initialize.
        storage.setRootChecking(rootChecking);

        api = new ApiClient(config, storage);
    }

    /**
     * <p>
     * Creates a BCrypt hash of the content (work factor 10)
     * </p>
     *
     * @param content
     * @return the BCrypt hash
     * @hide
     */
    public static String bcryptHash(String content) {
        CkCrypt2 bcrypt = new CkCrypt2();

        // Cost factor 10 means 2^10 = 1024 key-expansion rounds, and each step up doubles the
        // hashing time. The factor is stored in the hash string, so existing hashes still verify
        // after it changes.
        bcrypt.put_BCryptWorkFactor(10);
        return bcrypt.bCryptHash(content);
    }

    /**
     * <p>
     * Verifies a password against a BCrypt hash.
     * </p>
     *
     * @param content
     * @param password
     * @return Boolean whether the password does match or not.
     * @hide
     */
    public static boolean bcryptVerify(String content, String password) {
        CkCrypt2 bcrypt = new CkCrypt2();

        // The work factor and salt are read from the stored hash, so no settings are needed here.
        return bcrypt.BCryptVerify(content, password);
    }

    /**
     * <p>
     * Opens a interface to prompt the user for a password. This method will compare the inserted password against
     * the saved password on the device.
     * </p>
     *
     * @param activity  the interface will open on front of this app, so make sure you pass
     *                  the current App UI here
     * @param callback  receives the result of the authentication, a cancel or a forgotten password
     * @param titleText Let you change the title of the dialog, you can change every of the below attributes for the
     *                  password interface if you to.
     *                  - main title
     *                  - length hint
     *                  - new password text
     *                  - cancel button text
     *                  - continue button text
     *                  - password not at least ...
     *                  - the mismatch label for password setup
     *                  - the incorrect label for authentication
     * @hide
     */
    private void showPasswordDialog(
            AuthFlowCallback callback,
            String titleText,
            String lengthText,
            String passwordHint,
            String cancelText,
            String continueText,
            String forgotText,
            String passwordNotAtLeastText,
            String mismatchText,
            String incorrectText,
            Activity activity
    ) {
        // A missing password is reported as result code 1. This path calls the callback without a
        // null check, so it needs a callback.
        if (!storage.hasSecurePass()) {
            String msg = "please setup a password first";
            Log.e("iam-sdk", msg);
            callback.onResult(false, 1, null);
            return;
        }

        // An active global session skips the dialog entirely and reports success, so every guarded
        // operation runs without a password while the session lasts.
        if (storage.isSessionActive()) {
            if (callback != null) {
                callback.onResult(true, 0, null);
            }
        } else if (storage.getWrongPassCounter() >= 5) {
            if (callback != null) {
                callback.onResult(false, 2, null);
            }
        } else {
            BottomSheetDialogFragment dialogFragment = PasswordDialogFragment.newInstance();
            // The callback is a static field on the fragment class, so only the most recently
            // opened password dialog is wired; opening another one replaces this handler.
            PasswordDialogFragment.callback = new PasswordDialogFragment.PasswordCallback() {
                @Override
                public void onWrongAttempt(int amount) {
                    // The counter is persisted on each wrong attempt, so the lockout at 5 survives
                    // the app being closed mid-dialog.
                    storage.setWrongPassCounter(amount);
                }

                @Override
                public void onLockout(Activity act) {
                    if (callback != null) {
                        callback.onResult(false, 2, act);
                    }
                }

                @Override
                public void onBiometricToggled(boolean active) {
                    storage.setUseBiometricAuth(active);
                    reportEvent("biometric_factor_changed", active ? "on" : "off", null);
                }

                @Override
                public void onResult(boolean success, String password, int resultCode) {
                    // Only cancel (-1) and forgot password (-4) are handled here; a correct
                    // password arrives through onSuccess instead.
                    if (!success && resultCode == -1) {
                        if (callback != null) {
                            callback.onCancel();
                        }
                    } else if (!success && resultCode == -4) {
                        if (callback != null) {
                            callback.onForgotPassword();
                        }
                    }
                }

                @Override
                public void onSuccess(boolean success) {
                    if (success) {
                        // A correct password clears the wrong-attempt count, so the five attempts
                        // are counted between successes, not in total.
                        storage.setWrongPassCounter(0);
                    }
                    callback.onResult(success, 0, null);
                }
            };
            Bundle arguments = new Bundle();
            arguments.putString("title", titleText);
            arguments.putString("length_hint", lengthText);
            arguments.putString("password_hint", passwordHint);
            arguments.putString("cancel_button", cancelText);
            arguments.putString("continue_button", continueText);
            arguments.putString("forgot_password_button", forgotText);
            arguments.putBoolean("biometric_auth_active", storage.isUseBiometricAuth());
            arguments.putBoolean("use_only_numeric_password", storage.isOnlyUseNumericPassword());
            arguments.putString("error_too_short", passwordNotAtLeastText);
            arguments.putString("error_mismatch", mismatchText);
            arguments.putString("error_incorrect", incorrectText);
            // Passed so the dialog continues counting from the stored value rather than from zero.
            arguments.putInt("wrong_pass_count", storage.getWrongPassCounter());
            arguments.putString("secure_pass", storage.getSecurePass());
            // Without an activity the stored context is used, which then has to be a
            // FragmentActivity for the cast below.
            Context ctx = (activity == null) ? context : activity;
            dialogFragment.setArguments(arguments);
            dialogFragment.show(((FragmentActivity) ctx).getSupportFragmentManager(), PasswordDialogFragment.ASK_PASSWORD_TAG);
        }
    }

    /**
     * <p>
     * decrypt data using the ENC key
     * </p>
     *
     * @param data
     * @param callback
     * @hide
     */
    private void decryptData(CkByteData data, LargeTaskCallback callback) {
        CkCrypt2 crypt = new CkCrypt2();
        CkCert cert = new CkCert();
        byte[] key = storage.getPrivateKey(CERTIFICATE_TYPE.ENC);
        if (key != null) {
            CkPrivateKey privateKey = new CkPrivateKey();
            CkByteData keyData = new CkByteData();
            keyData.appendByteArray(key);
            if (privateKey.LoadRsaDer(keyData)) {
                // Decryption needs the certificate issued for the ENC key as well as the key
                // itself.
                String certRaw = storage.getCertificate(CERTIFICATE_TYPE.ENC);
                if (TextUtils.isEmpty(certRaw)) {
                    return;
                }
                CkByteData cdata = new CkByteData();
                cdata.appendByteArray(certRaw.getBytes());
                cert.LoadFromBinary(cdata);
                cert.SetPrivateKey(privateKey);
                cert.HasPrivateKey();
                crypt.SetDecryptCert2(cert, privateKey);
                // Public-key decryption with OAEP padding, using the private ENC key attached to
                // the certificate.
                crypt.put_CryptAlgorithm("pki");
                crypt.put_KeyLength(256);
                crypt.put_OaepPadding(true);
                crypt.put_EncodingMode("base64");
                crypt.put_Charset("utf-8");
                CkByteData resultBytes = new CkByteData();
                if (crypt.DecryptBytes(data, resultBytes)) {
                    // Base64.DEFAULT wraps lines every 76 characters and ends with a newline, so
                    // callers comparing or forwarding the result must allow for that.
                    String result = Base64.encodeToString(resultBytes.toByteArray(), Base64.DEFAULT);
                    callback.onSuccess(new CallResult<>(result));
                } else {
                    if (callback == null) {
                        return;
                    }
                    callback.onError("decrypt failed");
                }
            } else {
                if (callback == null) {
                    return;
                }
                callback.onError("Load RSA key failed");
            }
        } else {
            if (callback == null) {
                return;
            }
            callback.onError("Enc key missing, please generate them first!");
        }
    }

    /**
     * <p>
     * Generate an RSA Key pair and store it in the secure settings
     * </p>
     *
     * @param type
     * @hide
     */
    private void generateKeyPair(CERTIFICATE_TYPE type) {
        try {
            // 2048-bit RSA keys from a fresh SecureRandom, one pair per certificate type.
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            SecureRandom random = new SecureRandom();
            keyGen.initialize(2048, random);

            KeyPair keypair = keyGen.generateKeyPair();
            // Get the public and private key
            PrivateKey privateKey = keypair.getPrivate();
            PublicKey publicKey = keypair.getPublic();

            storage.setPrivateKey(type, privateKey);
            storage.setPublicKey(type, publicKey);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "KeyPairGenerator", e);
            initialized = false;
        }
    }

    /**
     * <p>
     * Open password dialog to let the user enter the password, then decrypt the data
     * using the stored private encryption key.
     * </p>
     *
     * @param data
     * @param callback
     * @param titleText
     * @param lengthText
     * @param passwordHint
     * @param cancelText
     * @param continueText
     * @param forgotText
     * @param passwordNotAtLeastText
     * @param mismatchText
     * @param incorrectText
     * @param activity
     * @hide
     */
    private void decryptBase64WithAuth(String data, LargeTaskCallback callback, String titleText, String lengthText, String passwordHint, String cancelText, String passwordNotAtLeastText, String continueText, String forgotText, String mismatchText, String incorrectText, Activity activity) {
        Objects.requireNonNull(activity, "activity must not be null");
        requireInitialized();

        // create CkByteData which will be decrypted []byte(base64Data)
        CkByteData ckd = new CkByteData();
        try {
            // Base64.decode throws IllegalArgumentException on malformed input. That and an empty
            // result both end in the same error, and the callback must not be null on this path.
            byte[] databytes = Base64.decode(data, Base64.DEFAULT);
            ckd.appendByteArray(databytes);
            // empty data counts as a decoding failure
            if (databytes.length == 0) {
                throw new RuntimeException();
            }
        } catch (Exception e) {
            callback.onError("decode base64 string failed");
            return;
        }

        // prüfen ob password und device id gespeichert sind
        if (hasPasswordAndDevice(null, callback, activity)) {

            // Decryption runs only after the password dialog, or an active global session, reports
            // success.
            showPasswordDialog(new AuthFlowCallback() {
                @Override
                public void onResult(boolean success, int errorCode, Activity activity) {
                    if (success) {
                        decryptData(ckd, callback);
                    } else if (callback != null) {
                        callback.onError("auth failed");
                    }
                }

                @Override
                public void onCancel() {
                    if (callback != null) {
                        callback.onError("user did cancel");
                    }
                }

                @Override
                public void onForgotPassword() {
                    if (callback != null) {
                        callback.onError("user did forget password");
                    }
                }
            }, titleText, lengthText, passwordHint, cancelText, continueText, forgotText, passwordNotAtLeastText, mismatchText, incorrectText, activity);
        }
    }

    /**
     * <p>
     * When the device is for any reason valued as not usable,
     * the process to remove the device will start. Optional a callback and a massage could be used
     * to notify about the situation.
     * </p>
     *
     * @param message
     * @param msg
     * @param callback
     * @param serverCallback
     * @param act
     * @hide
     */
    private void handleDeviceDestroyed(
            String message,
            String msg,
            ServerCallback serverCallback,
            LargeTaskCallback callback,
            Activity act
    ) {
        Context ctx = (act == null) ? context : act;
        // The outer catch covers a failure to build or show the dialog, for example when ctx is
        // not an Activity; the user then sees the same text as a toast.
        try {
            try {
                String reason = "";

                // The reason is derived by matching the localized message text, so callers must
                // pass exactly one of these string resources for the event to carry a subreason.
                if (message.equals(context.getString(R.string.check_device_new_device_id_found))) {
                    reason = "device_id_changed";
                } else if (message.equals(context.getString(R.string.check_device_root_detected))) {
                    reason = "jail_break_identified";
                } else if (message.equals(context.getString(R.string.password_entered_too_many_times))) {
                    reason = "pin_incorrect";
                }

                // Sent before resetDevice below for the same reason: once storage is cleared there
                // is no access token to send it with. The subreason stays empty when the message
                // matches none of the three strings.
                reportEvent("2FA_device_reset", reason, null);
            } catch (Exception e) {
                //do nothing here, doing this way we make sure the view is shown
            }

            resetDevice(null, false);
            // Not cancelable, so the callbacks below fire only when the user taps OK. The reset
            // has already happened by then.
            new AlertDialog.Builder(ctx)
                    .setTitle(R.string.destroy_alert_title)
                    .setMessage(context.getString(R.string.device_destroyed) + " " + message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.destroy_alert_ok_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (serverCallback != null) {
                                serverCallback.onError(0, msg);
                            }
                            if (callback != null) {
                                callback.onError(msg);
                            }
                        }
                    })
                    .show();
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.device_destroyed) + " " + message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * <p>
     * Send a device event to the server
     * </p>
     *
     * @param reason
     * @param subreason
     * @param description
     * @hide
     */
    private void reportEvent(String reason, String subreason, String description) {
        // A null reason sends nothing. A null subreason or description is sent as "".
        if (reason == null) {
            return;
        }
        if (subreason == null) {
            subreason = "";
        }
        if (description == null) {
            description = "";
        }

        try {
            // Events are sent only once an access token and a TLS certificate exist; before that
            // they are dropped. Send failures are ignored, so reporting never interrupts the
            // caller.
            if (isAccessTokenAvailable() && isCertificateAvailable(CERTIFICATE_TYPE.TLS)) {
                api.sendStatusUpdate(null, ApiClient.buildParams(
                        new String[]{"access_token", "reason", "subreason", "description"},
                        new Object[]{storage.getAccessToken(), reason, subreason, description}
                ));
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * <p>
     * Clears all saved data of this device and reset SDK to initial state
     * </p>
     *
     * @param description
     * @param reportDestroyed
     * @hide
     */
    private void resetDevice(String description, boolean reportDestroyed) {
        if (reportDestroyed) {
            try {
                // Reported before storage is cleared below, because reportEvent only sends when an
                // access token and a TLS certificate are stored, and clearAll drops the saved
                // data.
                reportEvent("2FA_device_reset", "destroy", description);
            } catch (Exception e) {
                // ignored
            }
        }

        initialized = false;
        // ensureCertificates then creates a key pair for every type whose public key is gone and
        // sets the init flag again, so methods guarded by requireInitialized keep working after a
        // reset.
        storage.clearAll();
        ensureCertificates();
    }

    /**
     * <p>
     * if has password and device else false. Used if password and device is required for a process.
     * </p>
     *
     * @param serverCallback
     * @return boolean if this sdk has saved password and device
     * @hide
     */
    private boolean hasPasswordAndDevice(ServerCallback serverCallback, LargeTaskCallback callback, Activity act) {
        // Both must be stored. A missing one is reported as -3 to the server callback and as text
        // to the task callback, whichever is given.
        boolean hasPasswordAndDevice = storage.hasSecurePass() && !storage.getDeviceId().isEmpty();
        if (!hasPasswordAndDevice) {
            if (serverCallback != null) {
                serverCallback.onError(-3, "no password or device id has been stored");
            }
            if (callback != null) {
                callback.onError("no password or device id has been stored");
            }
        }
        return hasPasswordAndDevice;
    }

    /**
     * <p>
     * Checks if at least one certificate is expired
     * Used by application to prepare new certificates
     * </p>
     *
     * @return returns true when the provided Certificate is expired
     * @hide
     */
    private boolean checkCertificatesExpired() {
        boolean isExpired = false;
        // Missing certificates are skipped, and once one type is found expired the result stays
        // true.
        isExpired = (isCertificateAvailable(CERTIFICATE_TYPE.TLS) && isCertificateExpired(CERTIFICATE_TYPE.TLS)) ? true : isExpired;
        isExpired = (isCertificateAvailable(CERTIFICATE_TYPE.AUTH) && isCertificateExpired(CERTIFICATE_TYPE.AUTH)) ? true : isExpired;
        isExpired = (isCertificateAvailable(CERTIFICATE_TYPE.ENC) && isCertificateExpired(CERTIFICATE_TYPE.ENC)) ? true : isExpired;
        isExpired = (isCertificateAvailable(CERTIFICATE_TYPE.SIG) && isCertificateExpired(CERTIFICATE_TYPE.SIG)) ? true : isExpired;
        isExpired = (isCertificateAvailable(CERTIFICATE_TYPE.SIG_SECURE) && isCertificateExpired(CERTIFICATE_TYPE.SIG_SECURE)) ? true : isExpired;
        return isExpired;
    }

    /**
     * <p>
     * Checks if the stored certificate of the given type is expired
     * </p>
     *
     * @param type
     * @return true if expired, false if not expired, missing or not loadable
     * @hide
     */
    private boolean isCertificateExpired(CERTIFICATE_TYPE type) {
        // Missing or unparsable certificates count as not expired.
        if (!isCertificateAvailable(type)) {
            return false;
        }

        String certString = storage.getCertificate(type);
        CkCert cert = new CkCert();
        if (!cert.LoadFromBase64(certString)) {
            return false;
        }
        return cert.get_Expired();
    }

    /**
     * <p>
     * Checks if the OS is running on a rooted device.
     * </p>
     *
     * @return returns true when root checking is enabled and the device is rooted
     * @hide
     */
    private boolean isRooted() {
        // Root detection runs only if it was enabled in the constructor. A hit is reported before
        // initialize resets storage.
        if (storage.isRootChecking()) {
            RootBeer rootBeer = new RootBeer(context);
            rootBeer.setLogging(false);
            if (rootBeer.isRooted()) {
                try {
                    reportEvent("2FA_device_reset", "jail_break_identified", null);
                } catch (Exception e) {
                    // ignored
                }
                return true;
            }
        }
        return false;
    }

    /**
     * <p>
     * Checks if the current device id matches with the saved device id from the local sdk storage.
     * Checks also device id for backward compatibility.
     * </p>
     *
     * @return boolean if device id fetched on the stored sdk device id not equal
     * @hide
     */
    private boolean isDeviceIdChanged() {
        // Storage not yet migrated has its device id registered again before the comparison below.
        if (!storage.isMigratedToUniquePseudoId()) {
            CertificateUtils.registerDeviceId(context, storage);
        }
        String newDeviceId = CertificateUtils.getAndroidId(context);
        // A mismatch is reported while the access token is still stored; initialize resets
        // afterwards.
        if (!storage.getDeviceId().equals(newDeviceId)) {
            try {
                reportEvent("2FA_device_reset", "device_id_changed", null);
            } catch (Exception e) {
                // ignored
            }
            return true;
        }
        return false;
    }

    /**
     * <p>
     * TLS, AUTH, ENC, SIG and SIG_SECURE
     * If key pairs are missing, new values are generated and saved into SDK.
     * </p>
     *
     * @hide
     */
    private void ensureCertificates() {
        // Only missing key pairs are generated. Existing ones are kept, because certificates
        // already issued for them would no longer match a new key.
        if (!storage.hasPublicKey(CERTIFICATE_TYPE.TLS)) {
            generateKeyPair(CERTIFICATE_TYPE.TLS);
        }
        if (!storage.hasPublicKey(CERTIFICATE_TYPE.AUTH)) {
            generateKeyPair(CERTIFICATE_TYPE.AUTH);
        }
        if (!storage.hasPublicKey(CERTIFICATE_TYPE.ENC)) {
            generateKeyPair(CERTIFICATE_TYPE.ENC);
        }
        if (!storage.hasPublicKey(CERTIFICATE_TYPE.SIG)) {
            generateKeyPair(CERTIFICATE_TYPE.SIG);
        }
        if (!storage.hasPublicKey(CERTIFICATE_TYPE.SIG_SECURE)) {
            generateKeyPair(CERTIFICATE_TYPE.SIG_SECURE);
        }
        // This is the only place that sets the init flag.
        initialized = true;
    }

    /**
     * <p>
     * IAM SDK could not be used without the needed initialization process as a pre-step.
     * </p>
     *
     * @hide
     */
    private void requireInitialized() {
        // Every guarded public method throws here until initialize has run through
        // ensureCertificates.
        if (!hasInitFlag()) {
            throw new ModuleException("You should use method after IAM SDK initialized. Use initialize callback to get finish initialization.");
        }
    }

    /**
     * <p>
     * The internal flag is set once all key pairs were prepared and cleared when the device is reset.
     * </p>
     *
     * @return returns true when the SDK was initialized
     * @hide
     */
    private boolean hasInitFlag() {
        return initialized;
    }

    /**
     * <p>
     * Initialize SDK's internal state and
     * creates all needed key pairs.
     * A rooted device or a changed device id resets the SDK instead.
     *
     * After the initialization, the given callback is called.
     * </p>
     *
     * @param initCallback
     */
    public void initialize(InitCallback initCallback) {
        Handler handler;
        Runnable runnable;

        // Root is checked first and takes precedence over a device id change. Both paths reset
        // storage and still report through onIAMSDKInitSuccess; only the InitResult tells them
        // apart.
        if (isRooted()) {
            resetDevice(null, false);
            handler = new Handler(Looper.getMainLooper());
            runnable = new Runnable() {
                public void run() {
                    handler.removeCallbacks(this);

                    if (initCallback != null) {
                        initCallback.onIAMSDKInitSuccess(InitResult.ROOT);
                    }
                }
            };
        } else if (!storage.getDeviceId().isEmpty() && isDeviceIdChanged()) {
            resetDevice(null, false);
            handler = new Handler(Looper.getMainLooper());
            runnable = new Runnable() {
                @Override
                public void run() {
                    handler.removeCallbacks(this);

                    if (initCallback != null) {
                        initCallback.onIAMSDKInitSuccess(InitResult.REINSTALL);
                    }
                }
            };
        } else {
            ensureCertificates();
            handler = new Handler(Looper.getMainLooper());
            runnable = new Runnable() {
                @Override
                public void run() {
                    handler.removeCallbacks(this);

                    if (initCallback != null) {
                        initCallback.onIAMSDKInitSuccess(InitResult.SUCCESS);
                    }

                }
            };
        }
        // All three outcomes are posted to the main looper, so the callback always runs later on
        // the main thread and never inside initialize itself, even though the work above is
        // synchronous.
        handler.post(runnable);
    }

    /**
     * <p>
     * Use this method if you want to use offline auth with biometric pin (or password, or swipe gesture)
     *
     * Send approved AuthenticationRequest to mdas
     * If biometric security is disabled, the sdk will prompt the user to set a password
     * </p>
     *
     * @param auth the concrete auth should be approved
     */
    @Override
    public void approveAuthRequestWithPasscodeAndUniqueID(String auth, ServerCallback callback, Activity activity) {
        approveAuthRequestWithPasscodeAndUniqueID(auth, callback, null, null, null, null, null, null, null, null, null, activity);
    }

    /**
     * <p>
     * Use this method if you want to use offline auth with biometric pin (or password, or swipe gesture)
     *
     * Send approved AuthenticationRequest to mdas
     * If biometric security is disabled, the sdk will prompt the user to set a password
     * </p>
     *
     * @param auth the concrete auth should be approved
     */
    @Override
    public void approveAuthRequestWithPasscodeAndUniqueID(String auth, ServerCallback callback, String titleText, String lengthText, String passwordHint, String cancelText, String continueText, String forgotText, String passwordNotAtLeastText, String mismatchText, String incorrectText, Activity activity) {
        Objects.requireNonNull(activity, "activity must not be null");
        requireInitialized();

        // An empty unique auth id is rejected with 13.
        if (TextUtils.isEmpty(auth) && callback != null) {
            callback.onError(13, "uniqueAuthID must be not empty");
            return;
        }

        if (hasPasswordAndDevice(callback, null, activity)) {
            showPasswordDialog(new AuthFlowCallback() {
                @Override
                public void onResult(boolean success, int errorCode, Activity activity) {
                    if (success) {
                        // The unique auth id is signed with the AUTH key and sent as
                        // signed_unique_auth_id.
                        String signature = CertificateUtils.signWithCertificate(auth, storage, CERTIFICATE_TYPE.AUTH);
                        api.approveAuthRequest(new JsonResultCallback() {
                            @Override
                            public void onSuccess(CkJsonObject body) {
                                if (callback != null) {
                                    callback.onSuccess(new CallResult<>(""));
                                }
                            }

                            @Override
                            public void onError(int code, String msg) {
                                if (callback != null) {
                                    callback.onError(code, msg);
                                }
                            }
                        }, ApiClient.buildParams(
                                new String[]{"access_token", "signed_unique_auth_id"},
                                new Object[]{storage.getAccessToken(), signature}));
                    } else {
                        // Lockout (code 2) resets the device and reports the error only after the
                        // user confirms the dialog; code 1 means no password is stored.
                        if (callback != null && errorCode == 2) {
                            handleDeviceDestroyed(
                                    context.getString(R.string.password_entered_too_many_times),
                                    "user did enter password 5 times incorrect",
                                    callback,
                                    null,
                                    activity
                            );
                        } else if (callback != null && errorCode == 1) {
                            callback.onError(-3, "no password added to the sdk");
                        }

                    }
                }

                @Override
                public void onCancel() {
                    if (callback != null) {
                        callback.onError(-1, "user did cancel");
                    }
                }

                @Override
                public void onForgotPassword() {
                    if (callback != null) {
                        callback.onError(-4, "user did forget password");
                    }
                }
            }, titleText, lengthText, passwordHint, cancelText, continueText, forgotText, passwordNotAtLeastText, mismatchText, incorrectText, activity);
        }
    }

    /**
     * <p>
     * Signs data with the SIG key (PSS, SHA-256) and verifies the signature.
     * </p>
     *
     * @param data     Base64 encoded data which is signed
     * @param callback receives the Base64 encoded signature or an error
     * @hide
     */
    @Override
    public void createBase64PKCS7Signature(String data, LargeTaskCallback callback, Activity activity) {
        Objects.requireNonNull(activity, "activity must not be null");
        requireInitialized();

        // create CkByteData which will be signed []byte(base64Data)
        CkByteData ckd = new CkByteData();
        try {
            // Malformed or empty input is rejected before any key is touched; the callback must
            // not be null on this path.
            byte[] databytes = Base64.decode(data, Base64.DEFAULT);
            ckd.appendByteArray(databytes);
            // empty data counts as a decoding failure
            if (databytes.length == 0) {
                throw new RuntimeException();
            }
        } catch (Exception e) {
            callback.onError("decode base64 string failed");
            return;
        }

        // prüfen ob password und device id gespeichert sind
        if (hasPasswordAndDevice(null, callback, activity)) {
            CkCrypt2 crypt = new CkCrypt2();

            // fetch stored private RSA key
            byte[] key = storage.getPrivateKey(CERTIFICATE_TYPE.SIG);
            if (key != null) {
                // create private key from RSA key bytes
                CkPrivateKey privateKey = new CkPrivateKey();
                CkByteData keyData = new CkByteData();
                keyData.appendByteArray(key);

                if (privateKey.LoadRsaDer(keyData)) {
                    String certBase64 = storage.getCertificate(CERTIFICATE_TYPE.SIG);
                    if (TextUtils.isEmpty(certBase64)) {
                        if (callback != null) {
                            callback.onError("Cert load failed");
                        }
                        return;
                    }
                    CkByteData cdata = new CkByteData();
                    cdata.appendByteArray(certBase64.getBytes());
                    CkCert cert = new CkCert();
                    cert.LoadFromBinary(cdata);
                    cert.SetPrivateKey(privateKey);
                    cert.HasPrivateKey();
                    crypt.SetSigningCert2(cert, privateKey);
                    // RSA-PSS signature over the decoded bytes with SHA-256.
                    crypt.put_SigningAlg("pss");
                    crypt.put_HashAlgorithm("sha256");
                    crypt.put_EncodingMode("base64");
                    crypt.put_Charset("utf-8");

                    CkByteData resultBytes = new CkByteData();
                    // The signature is verified right after signing, using the same certificate. A
                    // stored certificate that does not belong to the SIG key therefore ends in
                    // "verification failed" instead of being returned.
                    if (crypt.SignBytes(ckd, resultBytes)) {
                        if (crypt.VerifyBytes(ckd, resultBytes)) {
                            if (callback != null) {
                                // Encoded with Base64.DEFAULT, so the signature text contains line
                                // breaks and a trailing newline.
                                String result = Base64.encodeToString(resultBytes.toByteArray(), Base64.DEFAULT);
                                callback.onSuccess(new CallResult<>(result));
                            }
                        } else {
                            if (callback == null) {
                                return;
                            }
                            callback.onError("verification failed");
                        }
                    } else {
                        if (callback == null) {
                            return;
                        }
                        callback.onError("failed signing string");
                    }
                } else {
                    if (callback == null) {
                        return;
                    }
                    callback.onError("Load RSA key failed");
                }
            } else {
                if (callback == null) {
                    return;
                }
                callback.onError("Key missing, please generate it first!");
            }
        }
    }

    /**
     * <p>
     * Uses the secure signing key to signs data
     * </p>
     *
     * @param data     Base64 encoded string which is signed
     * @param callback
     */
    @Override
    public void createBase64PKCS7SignatureSecure(String data, LargeTaskCallback callback, Activity activity) {
        createBase64PKCS7SignatureSecure(data, callback, null, null, null, null, null, null, null, null, null, activity);
    }

    /**
     * <p>
     * Uses the secure signing key to signs data
     * </p>
     *
     * @param data     Base64 encoded data which is signed
     * @param callback receives the Base64 encoded signature or an error
     */
    @Override
    public void createBase64PKCS7SignatureSecure(String data, LargeTaskCallback callback, String titleText, String lengthText, String passwordHint, String cancelText, String continueText, String forgotText, String passwordNotAtLeastText, String mismatchText, String incorrectText, Activity activity) {
        Objects.requireNonNull(activity, "activity must not be null");
        requireInitialized();

        // create CkByteData which will be signed []byte(base64Data)
        CkByteData ckd = new CkByteData();
        try {
            byte[] databytes = Base64.decode(data, Base64.DEFAULT);
            ckd.appendByteArray(databytes);
            // empty data counts as a decoding failure
            if (databytes.length == 0) {
                throw new RuntimeException();
            }
        } catch (Exception e) {
            callback.onError("decode base64 string failed");
            return;
        }

        // prüfen ob password und device id gespeichert sind
        if (hasPasswordAndDevice(null, callback, activity)) {
            // The SIG_SECURE key is used only after the password dialog, or an active global
            // session, reports success.
            showPasswordDialog(new AuthFlowCallback() {
                @Override
                public void onResult(boolean success, int errorCode, Activity activity) {
                    if (success) {
                        CkCrypt2 crypt = new CkCrypt2();

                        // fetch stored private RSA key
                        byte[] key = storage.getPrivateKey(CERTIFICATE_TYPE.SIG_SECURE);
                        if (key != null) {
                            // create private key from RSA key bytes
                            CkPrivateKey privateKey = new CkPrivateKey();
                            CkByteData keyData = new CkByteData();
                            keyData.appendByteArray(key);

                            if (privateKey.LoadRsaDer(keyData)) {
                                String certBase64 = storage.getCertificate(CERTIFICATE_TYPE.SIG_SECURE);
                                if (TextUtils.isEmpty(certBase64)) {
                                    if (callback != null) {
                                        callback.onError("Cert load failed");
                                    }
                                    return;
                                }
                                CkByteData cdata = new CkByteData();
                                cdata.appendByteArray(certBase64.getBytes());
                                CkCert cert = new CkCert();
                                cert.LoadFromBinary(cdata);
                                cert.SetPrivateKey(privateKey);
                                cert.HasPrivateKey();
                                crypt.SetSigningCert2(cert, privateKey);
                                crypt.put_SigningAlg("pss");
                                crypt.put_HashAlgorithm("sha256");
                                crypt.put_EncodingMode("base64");
                                crypt.put_Charset("utf-8");

                                CkByteData resultBytes = new CkByteData();
                                if (crypt.SignBytes(ckd, resultBytes)) {
                                    // Same sign-then-verify check as in the non-secure variant,
                                    // here for the SIG_SECURE key.
                                    if (crypt.VerifyBytes(ckd, resultBytes)) {
                                        if (callback != null) {
                                            String result = Base64.encodeToString(resultBytes.toByteArray(), Base64.DEFAULT);
                                            callback.onSuccess(new CallResult<>(result));
                                        }
                                    } else {
                                        if (callback == null) {
                                            return;
                                        }
                                        callback.onError("verification failed");
                                    }
                                } else {
                                    if (callback == null) {
                                        return;
                                    }
                                    callback.onError("failed signing string");
                                }
                            } else {
                                if (callback == null) {
                                    return;
                                }
                                callback.onError("Load RSA key failed");
                            }
                        } else {
                            if (callback == null) {
                                return;
                            }
                            callback.onError("Key missing, please generate them first!");
                        }
                    } else {
                        // Lockout (code 2) resets the device; code 1 means no password is stored.
                        if (callback != null && errorCode == 2) {
                            handleDeviceDestroyed(
                                    context.getString(R.string.password_entered_too_many_times),
                                    "user did enter password 5 times incorrect",
                                    null,
                                    callback,
                                    activity
                            );
                        } else if (callback != null && errorCode == 1) {
                            callback.onError("no password added to the sdk");


                        }
                    }
                }

                @Override
                public void onCancel() {
                    if (callback != null) {
                        callback.onError("user did cancel");
                    }
                }

                @Override
                public void onForgotPassword() {
                    if (callback != null) {
                        callback.onError("user did forget password");
                    }
                }
            }, titleText, lengthText, passwordHint, cancelText, continueText, forgotText, passwordNotAtLeastText, mismatchText, incorrectText, activity);
        }
    }

    /**
     * <p>
     * Generates an SHA256 hash
     * </p>
     *
     * @param text
     * @return sha256 hash
     */
    @Override
    public String createBase64Sha256Hash(String text) {
        CkCrypt2 crypt = new CkCrypt2();
        crypt.put_HashAlgorithm("sha256");
        // Hashed as US-ASCII, which covers the characters PKCE allows in a verifier. SHA-256
        // always yields 32 bytes, encoded base64url (- and _ instead of + and /).
        crypt.put_Charset("us-ascii");
        crypt.put_EncodingMode("base64url");
        return crypt.hashStringENC(text);
    }

    /**
     * <p>
     * Takes a Base64 encoded data string and decrypts it with the offline key.
     * </p>
     *
     * @param data     data is Base64 encoded string
     * @param callback function which is called after all de-crypt instructions completed
     */
    @Override
    public void decryptBase64String(String data, LargeTaskCallback callback, Activity activity) {
        decryptBase64String(data, callback, null, null, null, null, null, null, null, null, null, activity);
    }

    /**
     * <p>
     * Takes a Base64 encoded data string and decrypts it with the offline key.
     * </p>
     *
     * @param data     data is Base64 encoded string
     * @param callback function which is called after all de-crypt instructions completed
     */
    @Override
    public void decryptBase64String(String data, LargeTaskCallback callback, String titleText, String lengthText, String passwordHint, String cancelText, String passwordNotAtLeastText, String continueText, String forgotText, String mismatchText, String incorrectText, Activity activity) {
        decryptBase64WithAuth(data, callback, titleText, lengthText, passwordHint, cancelText, passwordNotAtLeastText, continueText, forgotText, mismatchText, incorrectText, activity);
    }

    /**
     * <p>
     * The Auth offline method should only set an Auth as denied. Means the user will click on a notification
     * and will then deny the login process.
     * </p>
     *
     * @param uniqueAuthId the uniqueAuthId from the push notification (or from _getAuthRequest_ method)
     * @param callback     receives the result or an error
     */
    @Override
    public void denyAuthRequest(String uniqueAuthId, ServerCallback callback, Activity activity) {
        Objects.requireNonNull(activity, "activity must not be null");
        requireInitialized();

        // An empty unique auth id is rejected with 13.
        if (TextUtils.isEmpty(uniqueAuthId) && callback != null) {
            callback.onError(13, "uniqueAuthID must be not empty");
            return;
        }

        if (hasPasswordAndDevice(callback, null, activity)) {
            // Denying needs no password dialog, only a stored password and device id.
            api.denyAuthRequest(new JsonResultCallback() {
                @Override
                public void onSuccess(CkJsonObject body) {
                    if (callback != null) {
                        callback.onSuccess(new CallResult<>(""));
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    if (callback != null) {
                        callback.onError(code, msg);
                    }
                }
            }, ApiClient.buildParams(
                    new String[]{"access_token", "unique_auth_id"},
                    new Object[]{storage.getAccessToken(), uniqueAuthId}));
        }
    }

    /**
     * <p>
     * Reports the removal of the device and resets the SDK.
     * </p>
     *
     * @param description short description about removing the device,
     *                    truncated to 256 chars
     */
    @Override
    public void destroy(String description) {
        // limit the description length
        if (description != null && description.length() > 256) {
            // Example: a 300-character description is cut to its first 256 characters. null passes
            // through, and reportEvent sends it as "".
            description = description.substring(0, 256);
        }
        // true makes resetDevice report "2FA_device_reset" with "destroy" before storage is wiped.
        resetDevice(description, true);
    }

    /**
     * <p>
     * This method returns true if SDK has an ENC key pair
     * </p>
     *
     * @return true if the ENC key pair is stored
     * @hide
     */
    public boolean hasEncryptionCert() {
        // Checks only the public key, not whether an ENC certificate was issued.
        return storage.hasPublicKey(CERTIFICATE_TYPE.ENC);
    }

    /**
     * <p>
     * OAuth: Method to generate CodeVerifier, should be used for OAuth 2.0
     * </p>
     *
     * @return oauth_verifier
     */
    @Override
    public String generateOAuthCodeVerifier() {
        // Requires the init flag even though only a random value is generated.
        requireInitialized();
        return api.generateCodeVerifier();
    }

    /**
     * <p>
     * In order to make api requests you need an access token
     * </p>
     *
     * @param callback receives the result or an error
     */
    @Override
    public void getAccessToken(ServerCallback callback) {
        // There is no init check here, so the token can be fetched before initialize completes.
        api.getAccessToken(new JsonResultCallback() {
            @Override
            public void onSuccess(CkJsonObject body) {
                // The token replaces the stored one, and later requests read it from storage as
                // access_token.
                String token = body.stringOf("access_token");
                storage.setAccessToken(token);
                if (callback != null) {
                    callback.onSuccess(new CallResult<>("access token received"));
                }
            }

            @Override
            public void onError(int code, String msg) {
                if (callback != null) {
                    callback.onError(code, msg);
                }
            }
        }, ApiClient.buildParams(
                new String[]{"client_id", "secret"},
                new Object[]{config.getClientId(), config.getClientSecret()}));
    }

    /**
     * <p>
     * Get a single AuthenticationRequest (if there is a offline request open, mean not pending)
     * Gets called when a new notification come in, or after the push process was finished. After a push
     * payload is received, this is the method you should use to get the needed data.
     * </p>
     */
    @Override
    public void getAuthRequest(ServerCallback callback, Activity activity) {
        requireInitialized();

        if (hasPasswordAndDevice(callback, null, activity)) {
            api.getAuthRequest(new JsonResultCallback() {
                @Override
                public void onSuccess(CkJsonObject body) {
                    if (callback != null) {
                        // A null body means the server has no open request, reported as error 2.
                        if (body == null) {
                            callback.onError(2, "no auth request available");
                        } else {
                            AuthData auth = new AuthData();
                            auth.setUniqueAuthID(body.stringOf("unique_auth_id"));
                            auth.setAuthMessageShort(body.stringOf("auth_message_short"));
                            callback.onSuccess(new CallResult<>(auth));
                        }
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    if (callback != null) {
                        callback.onError(code, msg);
                    }
                }
            }, ApiClient.buildParams(new String[]{"access_token"}, new Object[]{storage.getAccessToken()}));
        }
    }

    /**
     * <p>
     * Get certificate valid_to
     * </p>
     *
     * @param type
     * @return String formated date valid to
     */
    @Override
    public String getCertificateValidToDate(CERTIFICATE_TYPE type) {
        // Returns null for a missing or unparsable certificate.
        if (!isCertificateAvailable(type)) {
            return null;
        }

        String certString = storage.getCertificate(type);
        CkCert cert = new CkCert();
        if (!cert.LoadFromBase64(certString)) {
            return null;
        }
        return cert.GetValidToDt().getAsIso8601("YYYY-MM-DDThh:mm:ssTZD", true);
    }

    /**
     * <p>
     * Get list of all messages from the server.
     * </p>
     *
     * @param callback receives the messages or an error
     */
    @Override
    public void getMessages(ServerCallback callback, Activity activity) {
        Objects.requireNonNull(activity, "activity must not be null");
        requireInitialized();

        if (hasPasswordAndDevice(callback, null, activity)) {
            api.getMessages(new JsonResultCallback() {
                @Override
                public void onSuccess(CkJsonObject body) {
                    if (callback != null) {
                        CkJsonArray array = new CkJsonArray();
                        // messages holds a JSON array as text. Only content and timestamp are kept
                        // from each element, in the order the server sent them.
                        array.Load(body.stringOf("messages"));
                        ArrayList<Map<String, String>> objects = new ArrayList<>();
                        for (int i = 0; i < array.get_Size(); i++) {
                            CkJsonObject el = array.ObjectAt(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("content", el.stringOf("content"));
                            map.put("timestamp", el.stringOf("timestamp"));
                            objects.add(map);
                        }
                        callback.onSuccess(new CallResult<>(objects));
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    if (callback != null) {
                        callback.onError(code, msg);
                    }
                }
            }, ApiClient.buildParams(new String[]{"access_token"}, new Object[]{storage.getAccessToken()}));
        }
    }

    /**
     * <p>
     * Get the minimum password length
     * </p>
     *
     * @return minimum password length
     */
    @Override
    public int getMinimumPasswordLength() {
        return storage.getMinPasswordLength();
    }

    /**
     * Returns an Authorization Code based on the OAuth 2.0 standard.
     * Please call first the method generateOAuthCodeVerifier() to get the required code verifier.
     *
     * @param integrationAccount the client id sent with the request
     * @param scope              is used to describe what properties you want us to share about the user
     * @param verifier           the code verifier, its SHA-256 hash is sent as code challenge
     * @param callback           receives the authorization code or an error
     */
    @Override
    public void getOAuthAuthorizationCode(String integrationAccount, String scope, String verifier, ServerCallback callback, Activity activity) {
        getOAuthAuthorizationCode(integrationAccount, scope, verifier, callback, null, null, null, null, null, null, null, null, null, activity);
    }

    /**
     * Returns an Authorization Code based on the OAuth 2.0 standard.
     * Please call first the method generateOAuthCodeVerifier() to get the required code verifier.
     *
     * @param integrationAccount the client id sent with the request
     * @param scope              is used to describe what properties you want us to share about the user
     * @param verifier           the code verifier, its SHA-256 hash is sent as code challenge
     * @param callback           receives the authorization code or an error
     */
    @Override
    public void getOAuthAuthorizationCode(final String integrationAccount, final String scope, final String verifier, final ServerCallback callback, String titleText, String lengthText, String passwordHint, String cancelText, String continueText, String forgotText, String passwordNotAtLeastText, String mismatchText, String incorrectText, Activity activity) {
        Objects.requireNonNull(activity, "activity must not be null");
        requireInitialized();

        if (hasPasswordAndDevice(callback, null, activity)) {
            showPasswordDialog(new AuthFlowCallback() {
                @Override
                public void onResult(boolean success, int errorCode, Activity activity) {
                    if (success) {
                        Map<String, Object> parameters = new HashMap<>();
                        parameters.put("access_token", storage.getAccessToken());
                        parameters.put("client_id", integrationAccount);
                        parameters.put("scope", scope);
                        // A fresh request id is used as nonce for each authorization request.
                        parameters.put("nonce", api.generateRequestId());
                        if (verifier != null && verifier.length() > 0) {
                            // PKCE S256: the challenge is the base64url SHA-256 of the verifier. A
                            // null or empty verifier sends the request without any challenge.
                            parameters.put("code_challenge", createBase64Sha256Hash(verifier));
                            parameters.put("code_challenge_method", "S256");
                        }

                        api.getOauthAuthorizationCode(new JsonResultCallback() {
                            @Override
                            public void onSuccess(CkJsonObject content) {
                                if (callback != null) {
                                    String authCode = content.stringOf("authorization_code");
                                    callback.onSuccess(new CallResult<>(authCode));
                                }
                            }

                            @Override
                            public void onError(int code, String msg) {
                                if (callback != null) {
                                    callback.onError(code, msg);
                                }
                            }
                        }, parameters);
                    } else {
                        // Lockout (code 2) resets the device. Every other failure from the dialog
                        // is reported here as -3.
                        if (callback != null && errorCode == 2) {
                            handleDeviceDestroyed(
                                    context.getString(R.string.password_entered_too_many_times),
                                    "user did enter password 5 times incorrect",
                                    callback,
                                    null,
                                    activity
                            );
                        } else if (callback != null) {
                            callback.onError(-3, "no password added to the sdk");
                        }
                    }
                }

                @Override
                public void onCancel() {
                    if (callback != null) {
                        callback.onError(-1, "user did cancel");
                    }
                }

                @Override
                public void onForgotPassword() {
                    if (callback != null) {
                        callback.onError(-4, "user did forget password");
                    }
                }
            }, titleText, lengthText, passwordHint, cancelText, continueText, forgotText, passwordNotAtLeastText, mismatchText, incorrectText, activity);
        }
    }

    /**
     * <p>
     * A method which returns the current registered IAM username
     * </p>
     */
    @Override
    public String getRegisteredIamUsername() {
        return storage.getRegisteredUsername();
    }

    /**
     * <p>
     * Renews the active global session.
     * </p>
     *
     * @param callback will call once most, either with success or error
     */
    @Override
    public void globalSessionKeepAlive(ServerCallback callback) {
        // Setting the flag to true again is what renews the session. Without an active session the
        // call fails with 8 and does not start one.
        if (storage.isSessionActive()) {
            storage.setSessionActive(true);
            if (callback != null) {
                callback.onSuccess(new CallResult<>("the session was renewed"));
            }
        } else {
            if (callback != null) {
                callback.onError(8, "no global session active. Please call “globalSessionLogin” method first.");
            }
        }
    }

    /**
     * <p>
     * A global login for a user to have access to all functionality of SDK without entering
     * the pw
     * </p>
     *
     * @param callback receives the result or an error
     */
    @Override
    public void globalSessionLogin(ServerCallback callback, Activity activity) {
        globalSessionLogin(callback, null, null, null, null, null, null, null, null, null, activity);
    }

    /**
     * <p>
     * A global login for a user to have access to all functionality of SDK without entering
     * the pw
     * </p>
     *
     * @param callback receives the result or an error
     */
    @Override
    public void globalSessionLogin(ServerCallback callback, String titleText, String lengthText, String passwordHint, String cancelText, String continueText, String forgotText, String passwordNotAtLeastText, String mismatchText, String incorrectText, Activity activity) {
        Objects.requireNonNull(activity, "activity must not be null");
        requireInitialized();

        if (hasPasswordAndDevice(callback, null, activity)) {
            showPasswordDialog(new AuthFlowCallback() {
                @Override
                public void onCancel() {
                    if (callback != null) {
                        callback.onError(-1, "user did cancel");
                    }
                }

                @Override
                public void onResult(boolean success, int errorCode, Activity activity) {
                    if (success) {
                        // Starts the global session that lets showPasswordDialog skip the dialog
                        // until it ends.
                        storage.setSessionActive(true);
                        if (callback != null) {
                            callback.onSuccess(new CallResult<>("done"));
                        }
                    } else {
                        if (callback != null && errorCode == 2) {
                            handleDeviceDestroyed(
                                    context.getString(R.string.password_entered_too_many_times),
                                    "user did enter password 5 times incorrect",
                                    callback,
                                    null,
                                    activity
                            );
                        } else if (callback != null) {
                            callback.onError(-3, "no password added to the sdk");
                        }
                    }
                }

                @Override
                public void onForgotPassword() {
                    if (callback != null) {
                        callback.onError(-4, "user did forget password");
                    }
                }
            }, titleText, lengthText, passwordHint, cancelText, continueText, forgotText, passwordNotAtLeastText, mismatchText, incorrectText, activity);
        }
    }

    /**
     * <p>
     * Ends the active global session.
     * </p>
     *
     * @param callback will call once most, either with success or error
     */
    @Override
    public void globalSessionLogout(ServerCallback callback) {
        // Logging out when no session is active reports 9.
        if (storage.isSessionActive()) {
            storage.setSessionActive(false);
            if (callback != null) {
                callback.onSuccess(new CallResult<>("done"));
            }
        } else {
            if (callback != null) {
                callback.onError(9, "no valid session found");
            }
        }
    }

    /**
     * <p>
     * Check for access token.
     * </p>
     *
     * @return if a valid token is available
     */
    @Override
    public boolean isAccessTokenAvailable() {
        // access token is needed in order to send status updates (failure, jailbreak, devicechange)
        return storage.hasAccessToken() && storage.getAccessToken().length() > 0;
    }

    /**
     * <p>
     * Checks if at least one certificate is expired
     * </p>
     */
    @Override
    public boolean isAnyAvailableCertificateExpired() {
        return checkCertificatesExpired();
    }

    /**
     * <p>
     * Before you refer to any certificate, you should always ensure that the sdk has any certificate
     * in case there could be a situation that a certificate could be missing (when the user re-install
     * the app and did not go again though the registration flow).
     * </p>
     *
     * @return returns true when the provided Certificate is available
     */
    @Override
    public boolean isCertificateAvailable(CERTIFICATE_TYPE type) {
        return storage.hasCertificate(type);
    }

    /**
     * Get {@link SecureSettings} switch
     *
     * @return {@link boolean}
     */
    @Override
    public boolean isHideBiometricSwitchButton() {
        return storage.isHideBiometricSwitchButton();
    }

    /**
     * <p>
     * A public method that returns a boolean value to know whether the SDK is ready to use or not.
     * </p>
     *
     * @return returns true when the provided data's device is initialized
     */
    @Override
    public boolean isInitialized() {
        // Ready means the init flag plus stored AUTH, TLS and ENC certificates; SIG and SIG_SECURE
        // are not required.
        boolean authMissing = TextUtils.isEmpty(storage.getCertificate(CERTIFICATE_TYPE.AUTH));
        boolean tls = !TextUtils.isEmpty(storage.getCertificate(CERTIFICATE_TYPE.TLS));
        boolean enc = !TextUtils.isEmpty(storage.getCertificate(CERTIFICATE_TYPE.ENC));
        return hasInitFlag() && !authMissing && tls && enc;
    }

    /**
     * <p>
     * Use {@link SecureSettings} to check status
     * </p>
     *
     * @return {@link Boolean}
     */
    @Override
    public boolean isOnlyUseNumericPassword() {
        return storage.isOnlyUseNumericPassword();
    }

    /**
     * <p>
     * Checks if password was added to sdk
     * </p>
     *
     * @return true if user entered a password input before
     */
    @Override
    public boolean isPasswordAdded() {
        return storage.hasSecurePass();
    }

    /**
     * <p>
     * Use {@link SecureSettings} to check status
     * </p>
     *
     * @return {@link Boolean}
     */
    @Override
    public boolean isRegexPasswordCheck() {
        return storage.isRegexPasswordCheck();
    }

    /**
     * <p>
     * Checks if the device is registered for the given partner id
     * </p>
     *
     * @param partnerId
     */
    @Override
    public boolean isRegisteredFor(String partnerId) {
        return storage.isPartnerRegistered(partnerId);
    }

    /**
     * <p>
     * Checks if a registered IAM partner id is stored.
     * </p>
     */
    @Override
    public boolean isRegisteredIamPartnerIdSet() {
        return storage.hasRegisteredPartner();
    }

    /**
     * <p>
     * Use {@link SecureSettings} to check status
     * </p>
     *
     * @return {@link Boolean}
     */
    @Override
    public boolean isShowSetPasswordIntro() {
        return storage.isShowPasswordIntro();
    }

    /**
     * <p>
     * Use {@link SecureSettings} to check status
     * </p>
     *
     * @return {@link Boolean}
     */
    @Override
    public boolean isUseBiometricAuth() {
        return storage.isUseBiometricAuth();
    }

    /**
     * <p>
     * SDK should use a device registration code to finish its initialization
     * </p>
     *
     * @param registrationCode
     * @param userData
     * @param deviceData
     * @param partnerId        to make sure the app will be initialized for the correct service an user
     * @param callback         is called on a success with the following messages: ok, which tells the
     *                         SDK was initialized successfully or error, with an additional error message
     */
    @Override
    public void registerDeviceWithRegistrationCode(final String registrationCode, Map<String, String> userData, Map<String, String> deviceData, final String partnerId, final ServerCallback callback, Activity activity) {
        Objects.requireNonNull(activity, "activity must not be null");
        requireInitialized();

        // Already holding all certificates is refused with 11, and a missing access token with 12,
        // before any request is built.
        if (storage.hasAllCertificates() && callback != null) {
            callback.onError(11, "SDK already initialized, you can’t call it again");
            return;
        }

        if (!isAccessTokenAvailable() && callback != null) {
            callback.onError(12, "SDK is missing an access token, please call 'get access token' first to continue");
            return;
        }

        Map<String, String> userDataMap = new HashMap<>();
        // userData is copied entry by entry, so it must not be null; the copy is sent as the
        // nested "user_data" value.
        for (String key : userData.keySet()) {
            userDataMap.put(key, userData.get(key));
        }
        Map<String, Object> parameters = ApiClient.buildParams(
                new String[]{"access_token", "user_data", "device_id", "registration_code"},
                new Object[]{storage.getAccessToken(), userDataMap, CertificateUtils.getAndroidId(context), registrationCode});
        // deviceData entries go into the top level of the request after the fixed keys, so an
        // entry with the same name replaces one of them.
        if (deviceData != null) {
            for (String key : deviceData.keySet()) {
                parameters.put(key, deviceData.get(key));
            }
        }

        api.registerDevice(new JsonResultCallback() {
            @Override
            public void onSuccess(CkJsonObject body) {
                // store the current device id
                CertificateUtils.registerDeviceId(context, storage);
                // The partner id is stored only after the server accepted the registration;
                // isRegisteredFor and isRegisteredIamPartnerIdSet read it.
                storage.setRegisteredPartnerId(partnerId);
                if (callback != null) {
                    callback.onSuccess(new CallResult<>(""));
                }
            }

            @Override
            public void onError(int code, String msg) {
                if (callback != null) {
                    callback.onError(code, msg);
                }
            }
        }, parameters);
    }

    /**
     * <p>
     * Requests a certificate from the server for a specified type.
     * </p>
     *
     * @param type     cert_type type as string to request (tls, auth, enc, sig, sigSecure)
     * @param callback receives the result or an error
     */
    @Override
    public void requestCertificateWithType(final CERTIFICATE_TYPE type, final ServerCallback callback) {
        requireInitialized();

        String stringType;
        // Anything that is not SIG, ENC, AUTH or SIG_SECURE is requested as "tls".
        switch (type) {
            case SIG:
                stringType = "sig";
                break;
            case ENC:
                stringType = "enc";
                break;
            case AUTH:
                stringType = "auth";
                break;
            case SIG_SECURE:
                stringType = "sigSecure";
                break;
            default:
                stringType = "tls";
                break;
        }

        try {
            // The CSR is built from the stored key pair of this type, so ensureCertificates must
            // have created it. Errors while building it are only logged.
            api.requestCertificate(new JsonResultCallback() {
                @Override
                public void onSuccess(CkJsonObject body) {
                    // The returned certificate is stored under the type that was requested.
                    storage.setCertificate(body.stringOf("certificate"), type);
                    if (callback != null) {
                        callback.onSuccess(new CallResult<>(""));
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    Log.e(TAG, "error requestCertificateWithType " + type + " " + msg);
                    if (callback != null) {
                        callback.onError(code, msg);
                    }
                }
            }, ApiClient.buildParams(
                    new String[]{"access_token", "csr", "cert_type"},
                    new Object[]{
                            storage.getAccessToken(),
                            CertificateUtils.generateCsr(
                                    storage.getPrivateKey(type),
                                    storage.getPublicKey(type),
                                    context
                            ),
                            stringType
                    }), type);
        } catch (Exception e) {
            Log.e(TAG, "requestCertificateWithType, generate CSR", e);
        }
    }

    /**
     * <p>
     * Use this method if user will use qr-code or push for registration.
     * </p>
     *
     * @param partnerId the partnerId for the enrolled app
     * @param callback  receives the result or an error
     * @param act
     */
    @Override
    public void scanQRCodeAndRegisterDevice(String partnerId, ServerCallback callback, Activity act) {
        this.scanQRCodeAndRegisterDevice(null, partnerId, callback, act);
    }

    /**
     * <p>
     * Use this method if user will use qr-code or push for registration.
     * </p>
     *
     * @param partnerId  the partnerId for the enrolled app
     * @param callback   receives the result or an error
     * @param act
     * @param deviceData data will be saved as the device name
     */
    @Override
    public void scanQRCodeAndRegisterDevice(Map<String, String> deviceData, String partnerId, ServerCallback callback, Activity act) {
        Objects.requireNonNull(act, "activity must not be null");
        requireInitialized();

        if (storage.hasAllCertificates() && callback != null) {
            callback.onError(11, "SDK already initialized, you can’t call it again");
            return;
        }

        if (!isAccessTokenAvailable() && callback != null) {
            callback.onError(12, "SDK is missing an access token, please call 'get access token' first to continue");
            return;
        }

        Intent intent = new Intent(context, QrScanActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        act.startActivity(intent);

        BroadcastReceiver qrFilter = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Any broadcast carrying qr_code_scan_error is reported as a cancel (-1).
                if (!intent.hasExtra("qr_code_scan_error")) {
                    String param = intent.getStringExtra("qr_code_scan_result");
                    try {
                        // The scan result must be a JSON object. getString turns numbers and
                        // booleans into their string form, so every value is sent as a string.
                        JSONObject jObject = new JSONObject(param);
                        Map<String, String> body = new HashMap<>();

                        Iterator<String> iter = jObject.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            body.put(key, jObject.getString(key));
                        }

                        registerFromQrData(body);
                    } catch (JSONException e) {
                        if (callback != null) {
                            callback.onError(
                                    14,
                                    "create json object from qr code string failed"
                            );
                        }
                    }
                } else if (callback != null) {
                    callback.onError(-1, "user did cancel");
                }

                // Unregistered after the first broadcast, so one scan leads to at most one
                // registration attempt.
                context.unregisterReceiver(this);
            }

            private void registerFromQrData(Map<String, String> body) {

                // registration_code is taken out of the map; all remaining QR entries become the
                // user data.
                if (body.containsKey("registration_code")) {
                    String registrationCode = body.get("registration_code");
                    body.remove("registration_code");

                    Map<String, String> deviceDataDefaults = null;
                    if (deviceData == null) {
                        deviceDataDefaults = new HashMap<>();
                    }

                    // A caller-supplied device_name is kept. Otherwise one is built as
                    // manufacturer, model and product, e.g. "Maker Model (product)". A map passed
                    // in by the caller is changed in place.
                    if (deviceData == null || !deviceData.containsKey("device_name")) {
                        String deviceName = Build.MANUFACTURER
                                + " "
                                + Build.MODEL
                                + " "
                                + "(" + Build.PRODUCT + ")";

                        if (deviceData != null) {
                            deviceData.put("device_name", deviceName);
                        }

                        if (deviceDataDefaults != null) {
                            deviceDataDefaults.put("device_name", deviceName);
                        }
                    }

                    // registerDeviceWithRegistrationCode repeats its own checks (init flag,
                    // certificates, access token) at this point.
                    registerDeviceWithRegistrationCode(
                            registrationCode,
                            body,
                            deviceData != null ? deviceData : deviceDataDefaults,
                            partnerId,
                            callback,
                            act
                    );
                } else if (callback != null) {
                    callback.onError(14, "qr code contains no registration code");
                }
            }
        };

        // Registered after the scan activity was started. RECEIVER_NOT_EXPORTED keeps other apps
        // from delivering this broadcast.
        ContextCompat.registerReceiver(context, qrFilter, new IntentFilter("qr_code_scan_filter"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * <p>
     * Use {@link SecureSettings} to set status
     * </p>
     *
     * @param sec
     */
    @Override
    public void setGlobalSessionDuration(int sec) {
        storage.setSessionDuration(sec);
    }

    /**
     * Set {@link SecureSettings} switch
     *
     * @param flag {@link boolean}
     */
    @Override
    public void setHideBiometricSwitchButton(boolean flag) {
        storage.setHideBiometricSwitchButton(flag);
    }

    /**
     * <p>
     * Sets the MDAS endpoint url
     * </p>
     *
     * @param url {@link String}
     */
    @Override
    public void setMdasEndpointUrl(String url) {
        if (url != null) {
            config.setMdasEndpointUrl(url);
        }
    }

    /**
     * <p>
     * Sets the MDAS TLS endpoint url
     * </p>
     *
     * @param url {@link String}
     */
    @Override
    public void setMdasTlsEndpointUrl(String url) {
        if (url != null) {
            config.setMdasTlsEndpointUrl(url);
        }
    }

    /**
     * <p>
     * Set the minimum length of the password for the current sdk
     */
    @Override
    public void setMinimumPasswordLength(int minLength) {
        storage.setMinPasswordLength(minLength);
    }

    /**
     * <p>
     * Sets the OAuth Base Url for the sdk, and the developer don't have to put it to the parameters map
     * </p>
     *
     * @param url
     */
    @Override
    public void setOAuthBaseUrl(String url) {
        if (url != null) {
            config.setOAuthBaseUrl(url);
        }
    }

    /**
     * <p>
     * Use {@link SecureSettings} to set status
     * </p>
     *
     * @param flag {@link Boolean}
     */
    @Override
    public void setOnlyUseNumericPassword(boolean flag) {
        storage.setOnlyUseNumericPassword(flag);
    }

    /**
     * <p>
     * The user must enter a password, if there got no password was added to the SDK yet.
     * When there is already a password saved, the user has to enter the old password for verification,
     * and then the new one.
     * After the password is successfully changed or added, a "2FA_pin_changed" event is reported.
     * </p>
     *
     * @param callback receives the result or an error
     */
    @Override
    public void setPasscode(ServerCallback callback, Activity act) {
        setPasscode(callback, null, null, null, null, null, null, null, null, null, null, act);
    }

    /**
     * <p>
     * The user must enter a password, if there got no password was added to the SDK yet.
     * When there is already a password saved, the user has to enter the old password for verification,
     * and then the new one.
     * After the password is successfully changed or added, a "2FA_pin_changed" event is reported.
     * </p>
     *
     * @param callback receives the result or an error
     */
    @Override
    public void setPasscode(final ServerCallback callback, String titleText, String lengthText, String rememberHint, String passwordHint, String newPasswordHint, String cancelText, String continueText, String passwordNotAtLeastText, String mismatchText, String incorrectText, Activity act) {
        Objects.requireNonNull(act, "activity must not be null");
        requireInitialized();

        // At five or more wrong attempts the device is reset instead of showing the dialog, also
        // when a first password is being added.
        if (storage.getWrongPassCounter() >= 5) {
            handleDeviceDestroyed(
                    context.getString(R.string.password_entered_too_many_times),
                    "user did enter password 5 times incorrect",
                    callback,
                    null,
                    act
            );
        } else {
            BottomSheetDialogFragment dialogFragment = PasswordDialogFragment.newInstance();
            PasswordDialogFragment.callback = new PasswordDialogFragment.PasswordCallback() {
                @Override
                public void onWrongAttempt(int amount) {
                    storage.setWrongPassCounter(amount);
                }

                // A lockout while changing the password resets the device just like one during
                // authentication.
                @Override
                public void onLockout(Activity activity) {
                    handleDeviceDestroyed(
                            context.getString(R.string.password_entered_too_many_times),
                            "user did enter password 5 times incorrect",
                            callback,
                            null,
                            activity
                    );
                }

                @Override
                public void onBiometricToggled(boolean active) {
                    storage.setUseBiometricAuth(active);
                    reportEvent("biometric_factor_changed", active ? "on" : "off", null);
                }

                // Not used here: both setting and changing report through onResult.
                @Override
                public void onSuccess(boolean success) {

                }

                @Override
                public void onResult(boolean success, String password, int resultCode) {
                    // A new password is stored only for a successful, non-empty result. The
                    // counter is cleared and "2FA_pin_changed" is reported after saving.
                    if (success && password != null && password.length() > 0) {
                        // reset wrong pw counter
                        storage.setWrongPassCounter(0);
                        // store the new password
                        storage.setSecurePass(password);
                        // report an event
                        reportEvent("2FA_pin_changed", null, null);
                        if (callback != null) {
                            callback.onSuccess(new CallResult<>(""));
                        }
                    } else if (resultCode == -1) {
                        if (callback != null) {
                            callback.onError(-1, "user did cancel");
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(-2, "unknown error");
                        }
                    }
                }
            };

            Bundle arguments = new Bundle();
            // With a stored password the dialog asks for the old one first and checks it against
            // secure_pass. Wrong attempts there count toward the same lockout.
            if (storage.hasSecurePass()) {
                /**
                 * password already set: the user has to enter the old password
                 * and then a new password
                 */
                arguments.putString("title", titleText);
                arguments.putString("length_hint", lengthText);
                arguments.putString("password_hint", passwordHint);
                arguments.putString("new_password_hint", newPasswordHint);
                arguments.putString("cancel_button", cancelText);
                arguments.putString("continue_button", continueText);
                arguments.putBoolean("biometric_auth_active", storage.isUseBiometricAuth());
                arguments.putBoolean("hide_biometrich_switch_button_active", storage.isHideBiometricSwitchButton());
                arguments.putBoolean("use_only_numeric_password", storage.isOnlyUseNumericPassword());
                arguments.putBoolean("regex_password_check", storage.isRegexPasswordCheck());
                arguments.putString("error_too_short", passwordNotAtLeastText);
                arguments.putString("error_mismatch", mismatchText);
                arguments.putString("error_incorrect", incorrectText);
                arguments.putInt("wrong_pass_count", storage.getWrongPassCounter());
                arguments.putString("secure_pass", storage.getSecurePass());
                arguments.putInt("minimum_password_length", storage.getMinPasswordLength());
                dialogFragment.setArguments(arguments);
                dialogFragment.show(((FragmentActivity) act).getSupportFragmentManager(), PasswordDialogFragment.CHANGE_PASSWORD_TAG);
            } else {
                /**
                 * no password set yet: the user has to set a new password
                 */
                arguments.putString("title", titleText);
                arguments.putString("length_hint", lengthText);
                arguments.putString("remember_hint", rememberHint);
                arguments.putString("password_hint", passwordHint);
                arguments.putString("cancel_button", cancelText);
                arguments.putString("continue_button", continueText);
                arguments.putBoolean("biometric_auth_active", storage.isUseBiometricAuth());
                arguments.putBoolean("hide_biometrich_switch_button_active", storage.isHideBiometricSwitchButton());
                arguments.putBoolean("use_only_numeric_password", storage.isOnlyUseNumericPassword());
                arguments.putBoolean("show_set_password_intro", storage.isShowPasswordIntro());
                arguments.putBoolean("regex_password_check", storage.isRegexPasswordCheck());
                arguments.putString("error_too_short", passwordNotAtLeastText);
                arguments.putString("error_mismatch", mismatchText);
                arguments.putString("error_incorrect", incorrectText);
                arguments.putInt("minimum_password_length", storage.getMinPasswordLength());
                dialogFragment.setArguments(arguments);
                dialogFragment.show(((FragmentActivity) act).getSupportFragmentManager(), PasswordDialogFragment.ADD_PASSWORD_TAG);
            }
        }
    }

    /**
     * Use {@link SecureSettings} to set status
     *
     * @param flag
     */
    @Override
    public void setRegexPasswordCheck(boolean flag) {
        storage.setRegexPasswordCheck(flag);
    }

    /**
     * <p>
     * A method which saves the user's IAM username.
     * </p>
     */
    @Override
    public void setRegisteredIamUsername(String userName) {
        storage.setRegisteredUsername(userName);
    }

    /**
     * <p>
     * Use {@link SecureSettings} to set status
     * </p>
     *
     * @param show {@link Boolean}
     */
    @Override
    public void setShowSetPasswordIntro(boolean show) {
        storage.setShowPasswordIntro(show);
    }

    /**
     * <p>
     * Use {@link SecureSettings} to set status
     * </p>
     *
     * @param flag {@link Boolean}
     */
    @Override
    public void setUseBiometricAuth(boolean flag) {
        storage.setUseBiometricAuth(flag);
    }

    /**
     * <p>
     * Setup base url for web client
     * </p>
     *
     * @param url {@link String}
     */
    @Override
    public void setWebClientBaseUrl(String url) {
        if (url != null) {
            config.setWebClientBaseUrl(url);
        }
    }

    /**
     * <p>
     * It opens a webview with content provided by IAM and the App.
     * </p>
     *
     * @param webView    has the Web view and possible additional actions
     * @param callback   called with the result, which also contains the data (if given)
     * @param parameters each function has own parameters
     *                   The data type is passed via the _view_ Property - see type for further help on which parameters the webView needs.
     * @param activity
     */
    @Override
    public void showUserView(WEB_FRAGMENT_TYPE webView, WebCallback callback, Map<String, Object> parameters, Activity activity) {
        Objects.requireNonNull(activity, "activity must not be null");

        Uri.Builder builder = new Uri.Builder();
        // The default query parameter always comes first with an empty value. Example: for a
        // default parameter "x" and {"lang": "de"}, the suffix "?x=&lang=de" is appended directly
        // to the path.
        builder.appendQueryParameter(paths.getDefaultQueryParameter(), "");
        if (parameters != null) {
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                // Every parameter value is cast to String, so a value of any other type throws
                // ClassCastException.
                builder.appendQueryParameter(entry.getKey(), (String) entry.getValue());
            }
        }
        String urlToOpen = config.getWebClientBaseUrl();
        switch (webView) {
            case EGK_IDENT:
                urlToOpen += paths.getEgkIdentPath() + builder.build().toString();
                break;
            case FINALIZE_NECT:
                urlToOpen += paths.getFinalizeNectPath() + builder.build().toString();
                break;
            case DEVICE_MANAGEMENT:
                urlToOpen += paths.getDeviceManagementPath() + builder.build().toString();
                break;
            case REGISTRATION:
                urlToOpen += paths.getRegistrationPath() + builder.build().toString();
                break;
            case CHANGE_PASSWORD:
                builder.appendQueryParameter("redirect_uri", "myapp.comapp");
                builder.appendQueryParameter("redirect_uri_cancel", "myapp.cancel.comapp");
                urlToOpen += paths.getChangePasswordPath() + builder.build().toString();
                break;
            case DELETE_ACCOUNT:
                builder.appendQueryParameter("redirect_uri", "myapp.comapp");
                urlToOpen += paths.getDeleteAccountPath() + builder.build().toString();
                break;
            // The OAuth authorize page opens only through startOAuthFlow. The callback is used
            // here without a null check.
            case OAUTH_AUTHORIZE:
                callback.onError(0, "please use the method _startOAuthFlow_ with the OAUTH_AUTHORIZATION_FLOW_TYPE _authorize_ ");
                return;
        }

        WebFragment dialogFragment = WebFragment.newInstance(urlToOpen, webView, callback);
        dialogFragment.show(((FragmentActivity) activity).getSupportFragmentManager(), null);
    }

    /**
     * <p>
     * The SDK provide oauth endpoints via webView. The _view_ property is helping to choose the needed type
     * of function for this request.
     * <p>
     * The data type is passed via the _view_ Property - see type for further help on which parameters the webView needs.
     * </p>
     *
     * @param type       to oauth_authorize, refresh_token, revoke_token and code_exchange
     * @param callback   receive the callback to handle web page and result
     * @param parameters set the parameters to perform oauth endpoints
     * @param activity
     * @hide
     */
    @Override
    public void startOAuthFlow(OAUTH_AUTHORIZATION_FLOW_TYPE type, WebCallback callback, Map<String, Object> parameters, Activity activity) {

        // The callback is used directly for these two checks, so it must not be null.
        if (type == null) {
            callback.onError(0, "no OAuth flow type provided");
            return;
        }

        // parameters are always required
        if (parameters == null || parameters.isEmpty()) {
            callback.onError(0, "no params provided");
            return;
        }

        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter(paths.getDefaultQueryParameter(), "");
        // Values are cast to String here as well; a value of any other type throws
        // ClassCastException.
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), (String) entry.getValue());
        }

        String url = config.getOAuthBaseUrl();
        switch (type) {
            // Only AUTHORIZE opens a web view. The other flow types fetch the URL directly and
            // return the JSON response.
            case AUTHORIZE:
                url = url + paths.getAuthorizePath() + builder.build().toString();
                WebFragment dialogFragment = WebFragment.newInstance(url, WEB_FRAGMENT_TYPE.OAUTH_AUTHORIZE, callback);
                dialogFragment.show(((FragmentActivity) activity).getSupportFragmentManager(), null);
                return;
            case CODE_EXCHANGE:
                url += paths.getCodeExchangePath();
                url += builder.build().toString();
                break;
            case REFRESH_TOKEN:
                url += paths.getRefreshTokenPath();
                url += builder.build().toString();
                break;
            case REVOKE_TOKEN:
                url += paths.getRevokeTokenPath();
                url += builder.build().toString();
                break;
        }

        api.getUrl(new JsonResultCallback() {
            @Override
            public void onSuccess(CkJsonObject body) {
                if (callback != null) {
                    HashMap<String, String> map = new HashMap<>();
                    // Each top-level member becomes one map entry, with its value read as a
                    // string.
                    for (int i = 0; i < body.get_Size(); i++) {
                        map.put(body.nameAt(i), body.stringAt(i));
                    }
                    callback.onSuccess(new CallResult<>(map));
                }
            }

            @Override
            public void onError(int code, String msg) {
                if (callback != null) {
                    callback.onError(code, msg);
                }
            }
        }, url);
    }

    /**
     * Results from showPasswordDialog: 0 success, 1 no password stored, 2 locked out after five
     * wrong attempts. activity is set only when the dialog itself reports the lockout.
     */
    private interface AuthFlowCallback {
        void onResult(boolean success, int resultCode, Activity activity);

        void onCancel();

        void onForgotPassword();
    }
}
