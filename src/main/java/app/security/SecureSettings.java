/*
 * Keeps the app's security state in one encrypted preference file: certificates and encoded key
 * pairs per CERTIFICATE_TYPE, the access token, device id, password and biometric options, and a
 * timed session flag. One lazily built instance owns the EncryptedPrefs handle, and every accessor
 * reads or writes through it, committing with apply(). The per-type getters, setters and
 * has-checks map each CERTIFICATE_TYPE to a fixed key through parallel switch statements, so a key
 * name must be spelled the same in each. Session state is two entries, an active flag and a start
 * time in milliseconds, which setSessionActive and isSessionActive keep in step. clearAll wipes
 * the stored entries together with WebView cookies and web storage.
 */
package app.security;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import iam.mobile.sdk.android.core.CERTIFICATE_TYPE;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.NoSuchPaddingException;

final class SecureSettings {
	private static final String logTag = "b.a";
	/**
	 * Volatile so that a thread taking the unsynchronized fast path in getInstance sees a fully
	 * constructed object; the second null check inside the lock keeps two racing callers from
	 * building two instances.
	 */
	private static volatile SecureSettings instance;
	/**
	 * Set once in the constructor and never reassigned; every accessor dereferences it without a
	 * null check.
	 */
	private EncryptedPrefs prefs;

	/**
	 * Only the context of the call that creates the instance reaches the constructor; contexts
	 * passed on later calls are ignored. When the encrypted preferences can't be opened, no instance
	 * is kept and the next call tries again.
	 */
	static SecureSettings getInstance(Context context) {
		if (instance == null) {
			synchronized (SecureSettings.class) {
				if (instance == null) {
					instance = new SecureSettings(context);
				}
			}
		}

		return instance;
	}

	private SecureSettings(Context context) {
		try {
			// The handle is fetched only after init returns; any checked failure from either call
			// is logged and rethrown unchecked, so a failed open never yields an instance.
			EncryptedPrefs.init(context, "SPS_file", null, null,
					new KeyStoreRecovery());
			prefs = EncryptedPrefs.getInstance();

		} catch (IOException | CertificateException | NoSuchAlgorithmException
				| KeyStoreException | UnrecoverableEntryException
				| InvalidAlgorithmParameterException | NoSuchPaddingException
				| InvalidKeyException | NoSuchProviderException
				| EncryptedPrefs.EncryptionException e) {
			Log.e(logTag, "create instance of secured prefs", e);
			throw new IllegalStateException("create instance of secured prefs", e);
		}
	}

	/**
	 * Returns -1 when no start is recorded; with the default 900 s window, -1 + 900000 is far
	 * below any current time, so isSessionActive then treats the session as expired.
	 */
	private long getSessionBegin() {
		return prefs.getLong("global_session_begin", -1);
	}

	private void markSessionBegin() {
		prefs.edit()
				.putLong("global_session_begin", System.currentTimeMillis())
				.apply();
	}

	private void clearSessionBegin() {
		prefs.edit().remove("global_session_begin").apply();
	}

	/**
	 * An absent entry comes back as the empty string, which hasAllCertificates treats as missing,
	 * whereas hasCertificate tests only presence and would count a stored empty string.
	 */
	String getCertificate(CERTIFICATE_TYPE pCertType) {
		String key = "";

		switch (pCertType) {
		case TLS:
			key = "tls_cert";
			break;
		case AUTH:
			key = "auth_cert";
			break;
		case ENC:
			key = "enc_cert";
			break;
		case SIG:
			key = "sig_cert";
			break;
		case SIG_SECURE:
			key = "sigsecure_cert";
			break;
		default:
			break;
		}

		return prefs.getString(key, "");
	}

	/**
	 * Every key this class writes appears in this list, so a new preference key must be added here
	 * to be wiped on reset; all removals go out in one editor batch.
	 */
	void clearAll() {
		prefs.edit().remove("tls_cert").remove("tls_certificate_pb")
				.remove("tls_certificate_pr").remove("access_token")

				.remove("auth_cert").remove("auth_certificate_pb")
				.remove("auth_certificate_pr")

				.remove("enc_cert").remove("enc_certificate_pb")
				.remove("enc_certificate_pr")

				.remove("secure_pass")
				.remove("device_id").remove("wrong_pass_counter")
				.remove("request_password_time")

				.remove("sigsecure_cert").remove("sig_cert")
				.remove("sig_cert_pb").remove("sigsecure_cert_pr")
				.remove("sig_cert_pr").remove("sigsecure_cert_pb")
				.remove("session_duration").remove("is_root_checking")
				.remove("active_session").remove("global_session_begin")

				.remove("use_biometric_auth")
				.remove("hide_biometric_switch_button")
				.remove("only_use_numeric_password")
				.remove("show_set_password_intro")
				.remove("registered_iam_username")
				.remove("registered_iam_partner_id")
				.remove("migrated_to_unique_pseudo_id_2")
				.remove("minimum_passwort_length_iam_pw_dialog")
				.remove("regex_password_check_iam_pw_dialog").apply();

		// Besides the encrypted file, the WebView cookie store and web storage are emptied; flush
		// pushes the cookie removal to persistent storage.
		CookieManager.getInstance().removeAllCookies(null);
		CookieManager.getInstance().flush();
		WebStorage.getInstance().deleteAllData();
	}

	void setWrongPassCounter(int count) {
		prefs.edit().putInt("wrong_pass_counter", count).apply();
	}

	/**
	 * Stores the key's encoded bytes, not the key object, so callers of getPrivateKey must rebuild
	 * the key from those bytes.
	 */
	void setPrivateKey(CERTIFICATE_TYPE pCertType, PrivateKey privateKey) {
		String key = "";

		switch (pCertType) {
		case TLS:
			key = "tls_certificate_pr";
			break;
		case AUTH:
			key = "auth_certificate_pr";
			break;
		case ENC:
			key = "enc_certificate_pr";
			break;
		case SIG:
			key = "sig_cert_pr";
			break;
		case SIG_SECURE:
			key = "sigsecure_cert_pr";
			break;
		default:
			break;
		}
		prefs.edit().putBytes(key, privateKey.getEncoded()).apply();
	}

	void setPublicKey(CERTIFICATE_TYPE pCertType, PublicKey publicKey) {
		String key = "";

		switch (pCertType) {
		case TLS:
			key = "tls_certificate_pb";
			break;
		case AUTH:
			key = "auth_certificate_pb";
			break;
		case ENC:
			key = "enc_certificate_pb";
			break;
		case SIG:
			key = "sig_cert_pb";
			break;
		case SIG_SECURE:
			key = "sigsecure_cert_pb";
			break;
		default:
			break;
		}
		prefs.edit().putBytes(key, publicKey.getEncoded()).apply();
	}

	void setCertificate(String pCertificate, CERTIFICATE_TYPE pCertType) {
		String key = "";

		switch (pCertType) {
		case TLS:
			key = "tls_cert";
			break;
		case AUTH:
			key = "auth_cert";
			break;
		case ENC:
			key = "enc_cert";
			break;
		case SIG:
			key = "sig_cert";
			break;
		case SIG_SECURE:
			key = "sigsecure_cert";
			break;
		default:
			break;
		}

		prefs.edit().putString(key, pCertificate).apply();

	}

	/**
	 * Turning the session off deletes the start time as well, so getSessionBegin falls back to -1
	 * until the next activation records a fresh one.
	 */
	void setSessionActive(boolean active) {
		if (active) {
			markSessionBegin();
		} else {
			clearSessionBegin();
		}

		prefs.edit().putBoolean("active_session", active).apply();
	}

	/**
	 * False when either id is null; otherwise a plain equals against the stored id, so matching is
	 * case-sensitive.
	 */
	boolean isPartnerRegistered(String partnerId) {
		return partnerId != null
				&& prefs.getString("registered_iam_partner_id", null) != null
				&& partnerId.equals(prefs.getString(
								"registered_iam_partner_id", null));
	}

	/**
	 * Empty string when absent, unlike getSecurePass and getRegisteredUsername, which return null.
	 */
	String getAccessToken() {
		return prefs.getString("access_token", "");
	}

	void setSessionDuration(int duration) {
		prefs.edit().putInt("session_duration", duration).apply();
	}

	void setDeviceId(String deviceId) {
		prefs.edit().putString("device_id", deviceId).apply();
	}

	void setHideBiometricSwitchButton(boolean isHide) {
		prefs.edit().putBoolean("hide_biometric_switch_button", isHide).apply();
	}

	byte[] getPrivateKey(CERTIFICATE_TYPE pCertType) {
		String key = "";
		switch (pCertType) {
		case TLS:
			key = "tls_certificate_pr";
			break;
		case AUTH:
			key = "auth_certificate_pr";
			break;
		case ENC:
			key = "enc_certificate_pr";
			break;
		case SIG:
			key = "sig_cert_pr";
			break;
		case SIG_SECURE:
			key = "sigsecure_cert_pr";
			break;
		default:
			break;
		}

		return prefs.getBytes(key);
	}

	String getDeviceId() {
		return prefs.getString("device_id", "");
	}

	/**
	 * Values outside 4..14 are dropped without error; for example 3 writes nothing, and
	 * getMinPasswordLength keeps returning the previous value or its fallback of 6.
	 */
	void setMinPasswordLength(int minLength) {
		if (minLength < 4 || minLength > 14) {
			return;
		}

		prefs.edit().putInt("minimum_passwort_length_iam_pw_dialog", minLength)
				.apply();
	}

	/**
	 * Null or empty tokens are ignored and leave any stored token in place, so a token written
	 * through this setter is never empty.
	 */
	void setAccessToken(String accessToken) {
		if (!TextUtils.isEmpty(accessToken)) {
			prefs.edit().putString("access_token", accessToken).apply();
		}
	}

	void setMigratedToUniquePseudoId(boolean isMigrated) {
		prefs.edit().putBoolean("migrated_to_unique_pseudo_id_2", isMigrated)
				.apply();
	}

	byte[] getPublicKey(CERTIFICATE_TYPE pCertType) {
		String key = "";
		switch (pCertType) {
		case TLS:
			key = "tls_certificate_pb";
			break;
		case AUTH:
			key = "auth_certificate_pb";
			break;
		case ENC:
			key = "enc_certificate_pb";
			break;
		case SIG:
			key = "sig_cert_pb";
			break;
		case SIG_SECURE:
			key = "sigsecure_cert_pb";
			break;
		default:
			break;
		}

		return prefs.getBytes(key);
	}

	/**
	 * A null id is ignored rather than clearing the registration; only clearAll removes the stored
	 * id.
	 */
	void setRegisteredPartnerId(String partnerId) {
		if (partnerId != null) {
			prefs.edit().putString("registered_iam_partner_id", partnerId).apply();
		}

	}

	void setOnlyUseNumericPassword(boolean onlyNumeric) {
		prefs.edit().putBoolean("only_use_numeric_password", onlyNumeric).apply();
	}

	/**
	 * Presence test only, unlike hasAllCertificates, which also requires a non-empty value.
	 */
	boolean hasCertificate(CERTIFICATE_TYPE pCertType) {
		String key = "";

		switch (pCertType) {
		case TLS:
			key = "tls_cert";
			break;
		case AUTH:
			key = "auth_cert";
			break;
		case ENC:
			key = "enc_cert";
			break;
		case SIG:
			key = "sig_cert";
			break;
		case SIG_SECURE:
			key = "sigsecure_cert";
			break;
		default:
			break;
		}

		return prefs.contains(key);
	}

	/**
	 * The fallback of 6 lies inside the 4..14 range that setMinPasswordLength enforces.
	 */
	int getMinPasswordLength() {
		return prefs.getInt("minimum_passwort_length_iam_pw_dialog", 6);
	}

	void setRegisteredUsername(String username) {
		prefs.edit().putString("registered_iam_username", username).apply();
	}

	void setRegexPasswordCheck(boolean hasRegexPasswordCheck) {
		prefs.edit().putBoolean("regex_password_check_iam_pw_dialog",
				hasRegexPasswordCheck).apply();
	}

	boolean hasPublicKey(CERTIFICATE_TYPE pCertType) {
		String key = "";

		switch (pCertType) {
		case TLS:
			key = "tls_certificate_pb";
			break;
		case AUTH:
			key = "auth_certificate_pb";
			break;
		case ENC:
			key = "enc_certificate_pb";
			break;
		case SIG:
			key = "sig_cert_pb";
			break;
		case SIG_SECURE:
			key = "sigsecure_cert_pb";
			break;
		default:
			break;
		}

		return prefs.contains(key);
	}

	String getRegisteredUsername() {
		return prefs.getString("registered_iam_username", null);
	}

	void setSecurePass(String secure) {
		prefs.edit().putString("secure_pass", secure).apply();

	}

	void setRootChecking(boolean isChecking) {
		prefs.edit().putBoolean("is_root_checking", isChecking).apply();
	}

	/**
	 * Null when absent; hasSecurePass tests the same key by presence.
	 */
	String getSecurePass() {
		return prefs.getString("secure_pass", null);
	}

	void setShowPasswordIntro(boolean showIntro) {
		prefs.edit().putBoolean("show_set_password_intro", showIntro).apply();
	}

	/**
	 * The value is in seconds; isSessionActive multiplies it by 1000 to compare against
	 * millisecond timestamps.
	 */
	int getSessionDuration() {
		return prefs.getInt("session_duration", 15 * 60 );// 15 minutes
	}

	void setUseBiometricAuth(boolean use) {
		prefs.edit().putBoolean("use_biometric_auth", use).apply();
	}

	/**
	 * Falls back to 0; nothing here increments it, so callers pass the full count to
	 * setWrongPassCounter.
	 */
	int getWrongPassCounter() {
		return prefs.getInt("wrong_pass_counter", 0);
	}

	// A successful check restarts the session window
	boolean isSessionActive() {
		// A missing flag reads as false, so a fresh file starts with no session.
		final boolean isActive = prefs.getBoolean("active_session", false);

		if (isActive) {
			long currentTime = System.currentTimeMillis();
			long duration = getSessionDuration() * 1000;
			// Example: a start of 1,000,000 ms with the default 900 s gives a deadline of
			// 1,900,000 ms; a check at exactly 1,900,000 still passes because the comparison is
			// inclusive, while one at 1,900,001 ends the session.
			boolean notExpired = currentTime <= getSessionBegin() + duration;

			if (!notExpired) {
				// Expiry clears the flag and the start time, so later checks take the inactive
				// branch until setSessionActive(true) is called.
				setSessionActive(false);
			} else {
				markSessionBegin();
			}
			return notExpired;
		}

		// Rewrites the inactive state on every such call, which also removes any leftover start
		// time.
		setSessionActive(false);

		return false;
	}

	boolean isHideBiometricSwitchButton() {
		return prefs.getBoolean("hide_biometric_switch_button", false);
	}

	/**
	 * Only TLS, AUTH and ENC certificates are required; SIG and SIG_SECURE are not checked, and
	 * the token test is by presence only.
	 */
	boolean hasAllCertificates() {
		return !TextUtils.isEmpty(getCertificate(CERTIFICATE_TYPE.TLS))
				&& !TextUtils.isEmpty(getCertificate(CERTIFICATE_TYPE.AUTH))
				&& !TextUtils.isEmpty(getCertificate(CERTIFICATE_TYPE.ENC))
				&& hasAccessToken();
	}

	boolean isMigratedToUniquePseudoId() {
		return prefs.getBoolean("migrated_to_unique_pseudo_id_2", false);
	}

	boolean isOnlyUseNumericPassword() {
		return prefs.getBoolean("only_use_numeric_password", false);
	}

	boolean hasSecurePass() {
		return prefs.contains("secure_pass");
	}

	boolean isRegexPasswordCheck() {
		return prefs.getBoolean("regex_password_check_iam_pw_dialog", false);
	}

	boolean hasRegisteredPartner() {
		return prefs.getString("registered_iam_partner_id", null) != null;
	}

	/**
	 * Defaults to true when never set, as does isUseBiometricAuth, while the other boolean flags
	 * here default to false.
	 */
	boolean isRootChecking() {
		return prefs.getBoolean("is_root_checking", true);
	}

	boolean isShowPasswordIntro() {
		return prefs.getBoolean("show_set_password_intro", false);
	}

	boolean hasAccessToken() {
		return prefs.contains("access_token");
	}

	boolean isUseBiometricAuth() {
		return prefs.getBoolean("use_biometric_auth", true);
	}
}
