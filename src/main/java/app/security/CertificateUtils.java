/*
 * Static Chilkat helpers that read the Android ID, sign strings with a stored certificate and RSA
 * key, build a base64 CSR from a DER private key and save the Android ID as the device id. Keys
 * come in as DER bytes and certificates as strings from SecureSettings.
 */
package app.security;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.chilkatsoft.CkBinData;
import com.chilkatsoft.CkByteData;
import com.chilkatsoft.CkCert;
import com.chilkatsoft.CkCrypt2;
import com.chilkatsoft.CkCsr;
import com.chilkatsoft.CkPrivateKey;
import com.chilkatsoft.CkString;

import iam.mobile.sdk.android.core.CERTIFICATE_TYPE;

public final class CertificateUtils {

    static String getAppKey() {
        return "YOUR_CHILKAT_UNLOCK_CODE";
    }

    static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * When the key loads as RSA DER and a certificate string exists, this returns a base64 opaque
     * signature that embeds the UTF-8 data. Otherwise it returns the literal "error certificate
     * creation", never null, so callers must compare against that text.
     */
    static String signWithCertificate(String data, SecureSettings credentials, CERTIFICATE_TYPE type) {
        CkCrypt2 crypt = new CkCrypt2();

        CkCert cert = new CkCert();
        byte[] privateKeyBytes = credentials.getPrivateKey(type);

        if (privateKeyBytes != null) {
            CkPrivateKey privKey = new CkPrivateKey();
            CkByteData keyBd = new CkByteData();
            keyBd.appendByteArray(privateKeyBytes);
            if (privKey.LoadRsaDer(keyBd)) {
                String certString = credentials.getCertificate(type);
                if(!TextUtils.isEmpty(certString)) {
                    CkByteData bd = new CkByteData();
                    bd.appendByteArray(certString.getBytes());
                    cert.LoadFromBinary(bd);
                    cert.SetPrivateKey(privKey);
                    cert.HasPrivateKey();
                    crypt.SetSigningCert2(cert, privKey);
                    crypt.put_Charset("utf-8");
                    crypt.put_EncodingMode("base64");
                    return crypt.opaqueSignStringENC(data);
                }
            }
        }
        return "error certificate creation";
    }

    /**
     * Returns null when the key is null or fails to load as RSA DER, or when CSR generation fails.
     * The subject is the Android ID with country DE, hashed with SHA-256 and padded without PSS,
     * and the result is base64.
     */
    static String generateCsr(byte[] privateKey, byte[] publicKey, Context context) {
        if (privateKey == null) {
            return null;
        }

        CkPrivateKey privKey = new CkPrivateKey();
        CkByteData keyBd = new CkByteData();
        keyBd.appendByteArray(privateKey);
        if (privKey.LoadRsaDer(keyBd)) {
            CkCsr csr = new CkCsr();
            csr.put_CommonName(getAndroidId(context));
            csr.put_Country("DE");
            csr.put_HashAlgorithm("sha256");
            csr.put_PssPadding(false);
            CkBinData bd = new CkBinData();

            if (csr.GenCsrBd(privKey, bd)) {
                 CkString str = new CkString();
                 bd.GetEncoded("base64", str);
                 return str.getString();
            }
        }

        return null;
    }

    /**
     * Sets the device id and marks the migration flag true in one step, so both are updated
     * together.
     */
    static void registerDeviceId(Context context, SecureSettings credentials) {
        String deviceId = CertificateUtils.getAndroidId(context);
        credentials.setDeviceId(deviceId);
        credentials.setMigratedToUniquePseudoId(true);
    }
}
