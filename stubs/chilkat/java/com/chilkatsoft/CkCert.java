// Stand-in for Chilkat's CkCert (commercial native library, not served by any registry):
// an X.509 certificate with an optional private key.
package com.chilkatsoft;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.util.encoders.Base64;

public class CkCert {
    X509Certificate cert;
    CkPrivateKey key;

    /** Loads base64 (DER) text; false on null or garbage. */
    public boolean LoadFromBase64(String b64) {
        try {
            return load(Base64.decode(b64.trim()));
        } catch (Exception e) {
            return false;
        }
    }

    /** Loads DER, PEM or base64 text bytes. */
    public boolean LoadFromBinary(CkByteData data) {
        byte[] b = data == null ? new byte[0] : data.toByteArray();
        return load(b) || LoadFromBase64(new String(b, StandardCharsets.US_ASCII));
    }

    private boolean load(byte[] b) {
        try {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(b));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Attaches a loaded private key; false when the certificate or key is not loaded. */
    public boolean SetPrivateKey(CkPrivateKey privKey) {
        if (cert == null || privKey == null || privKey.priv == null) return false;
        key = privKey;
        return true;
    }

    public boolean HasPrivateKey() {
        return key != null;
    }

    public boolean get_Expired() {
        return cert != null && new Date().after(cert.getNotAfter());
    }

    /** The certificate's notAfter (a date-time without a value when nothing is loaded). */
    public CkDateTime GetValidToDt() {
        return new CkDateTime(cert == null ? null : cert.getNotAfter());
    }
}
