// Stand-in for Chilkat's CkPrivateKey (commercial native library, not served by any registry):
// an RSA private key (PKCS#8 or PKCS#1 DER) and the public key derived from its CRT parameters.
package com.chilkatsoft;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CkPrivateKey {
    /** Bouncy Castle instance used by all classes here (never registered, so the platform's own "BC" is left alone). */
    static final Provider BC = new BouncyCastleProvider();

    PrivateKey priv;
    PublicKey pub;

    /** Loads a DER RSA private key, PKCS#8 or PKCS#1; false when the bytes are missing or do not parse. */
    public boolean LoadRsaDer(CkByteData der) {
        try {
            byte[] b = der.toByteArray();
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PrivateKey k;
            try {
                k = kf.generatePrivate(new PKCS8EncodedKeySpec(b));
            } catch (Exception notPkcs8) {
                RSAPrivateKey r = RSAPrivateKey.getInstance(b);
                k = kf.generatePrivate(new RSAPrivateCrtKeySpec(r.getModulus(), r.getPublicExponent(),
                        r.getPrivateExponent(), r.getPrime1(), r.getPrime2(), r.getExponent1(),
                        r.getExponent2(), r.getCoefficient()));
            }
            RSAPrivateCrtKey crt = (RSAPrivateCrtKey) k;
            pub = kf.generatePublic(new RSAPublicKeySpec(crt.getModulus(), crt.getPublicExponent()));
            priv = k;
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
