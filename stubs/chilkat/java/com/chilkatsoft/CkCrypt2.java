// Stand-in for Chilkat's CkCrypt2 (commercial native library, not served by any registry):
// hashing, bcrypt, and CMS/PKCS#7 signing, verifying and decryption done with the JDK and Bouncy Castle.
package com.chilkatsoft;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Locale;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.KeyTransRecipientInformation;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.crypto.generators.OpenBSDBCrypt;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

public class CkCrypt2 {
    private X509Certificate cert;
    private PrivateKey key, decryptKey;
    private String charset = "utf-8", encodingMode = "base64", hashAlgorithm = "sha256", signingAlg = "", cryptAlgorithm = "";
    private int workFactor = 10;

    /** Sets the signing certificate and its private key; false when either is not loaded. */
    public boolean SetSigningCert2(CkCert cert, CkPrivateKey key) {
        if (cert == null || cert.cert == null || key == null || key.priv == null) return false;
        this.cert = cert.cert;
        this.key = key.priv;
        return true;
    }

    /** Sets the certificate and private key that DecryptBytes uses; false when either is not loaded. */
    public boolean SetDecryptCert2(CkCert cert, CkPrivateKey key) {
        if (cert == null || cert.cert == null || key == null || key.priv == null) return false;
        this.decryptKey = key.priv;
        return true;
    }

    public void put_Charset(String v) { charset = v; }
    public void put_EncodingMode(String v) { encodingMode = v; }
    public void put_HashAlgorithm(String v) { hashAlgorithm = v; }
    public void put_SigningAlg(String v) { signingAlg = v; }
    public void put_CryptAlgorithm(String v) { cryptAlgorithm = v; }
    /** Accepted and ignored: for decryption the key transport and content cipher come from the EnvelopedData itself. */
    public void put_KeyLength(int v) { }
    /** Accepted and ignored, see put_KeyLength (RSA-OAEP and PKCS#1 v1.5 key transport are both decrypted). */
    public void put_OaepPadding(boolean v) { }
    public void put_BCryptWorkFactor(int v) { workFactor = v; }

    /** CMS SignedData encapsulating the text (in Charset), signer certificate included, encoded per EncodingMode; null on failure. */
    public String opaqueSignStringENC(String text) {
        try {
            return encode(encodingMode, sign(text.getBytes(Charset.forName(charset)), true).getEncoded());
        } catch (Exception e) {
            return null;
        }
    }

    /** Detached CMS SignedData over the data (RSASSA-PSS when SigningAlg is "pss"), signer certificate included. */
    public boolean SignBytes(CkByteData data, CkByteData outSig) {
        try {
            outSig.set(sign(data.toByteArray(), false).getEncoded());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** True only when every signer of the detached signature verifies over the data with the certificate in it. */
    public boolean VerifyBytes(CkByteData data, CkByteData sig) {
        try {
            CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(data.toByteArray()), sig.toByteArray());
            Collection<SignerInformation> signers = signed.getSignerInfos().getSigners();
            for (SignerInformation s : signers) {
                @SuppressWarnings("unchecked")
                Collection<X509CertificateHolder> certs = signed.getCertificates().getMatches(s.getSID());
                if (certs.isEmpty() || !s.verify(new JcaSimpleSignerInfoVerifierBuilder()
                        .setProvider(CkPrivateKey.BC).build(certs.iterator().next()))) return false;
            }
            return !signers.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /** With CryptAlgorithm "pki": decrypts DER CMS EnvelopedData with the private key from SetDecryptCert2. */
    public boolean DecryptBytes(CkByteData in, CkByteData out) {
        if (decryptKey == null || !"pki".equalsIgnoreCase(cryptAlgorithm)) return false;
        try {
            for (RecipientInformation r : new CMSEnvelopedData(in.toByteArray()).getRecipientInfos().getRecipients()) {
                if (!(r instanceof KeyTransRecipientInformation)) continue;
                try {
                    out.set(r.getContent(new JceKeyTransEnvelopedRecipient(decryptKey).setProvider(CkPrivateKey.BC)));
                    return true;
                } catch (Exception notForThisKey) {
                    // try the next recipient
                }
            }
        } catch (Exception e) {
            // not EnvelopedData
        }
        return false;
    }

    /** HashAlgorithm digest of the text in Charset, encoded per EncodingMode; null on failure. */
    public String hashStringENC(String text) {
        try {
            return encode(encodingMode, MessageDigest.getInstance(digestName(hashAlgorithm)).digest(text.getBytes(Charset.forName(charset))));
        } catch (Exception e) {
            return null;
        }
    }

    /** "$2b$" bcrypt hash with BCryptWorkFactor (default 10); null on failure. */
    public String bCryptHash(String password) {
        try {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            return OpenBSDBCrypt.generate("2b", password.toCharArray(), salt, workFactor);
        } catch (Exception e) {
            return null;
        }
    }

    /** False (never an exception) for a wrong password or a null or non-bcrypt hash. */
    public boolean BCryptVerify(String password, String bcryptHash) {
        try {
            return OpenBSDBCrypt.checkPassword(bcryptHash, password.toCharArray());
        } catch (Exception e) {
            return false;
        }
    }

    private CMSSignedData sign(byte[] data, boolean encapsulate) throws Exception {
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().setProvider(CkPrivateKey.BC).build())
                .build(new JcaContentSignerBuilder(signatureAlgorithm(hashAlgorithm, "pss".equalsIgnoreCase(signingAlg)))
                        .setProvider(CkPrivateKey.BC).build(key), cert));
        gen.addCertificate(new JcaX509CertificateHolder(cert));
        return gen.generate(new CMSProcessableByteArray(data), encapsulate);
    }

    /** JCA digest name for "sha1", "sha256", "sha384", "sha512" (also "sha-256" etc.). */
    static String digestName(String hash) {
        String h = hash == null ? "sha256" : hash.toLowerCase(Locale.ROOT).replace("-", "");
        switch (h) {
            case "sha1": case "sha256": case "sha384": case "sha512":
                return "SHA-" + h.substring(3);
            default:
                throw new IllegalArgumentException("unsupported hash " + hash);
        }
    }

    /** e.g. "SHA256withRSA", or "SHA256withRSAandMGF1" (RSASSA-PSS) when pss. */
    static String signatureAlgorithm(String hash, boolean pss) {
        return digestName(hash).replace("-", "") + "withRSA" + (pss ? "andMGF1" : "");
    }

    /** "base64", "base64url" (URL-safe alphabet, no padding) or "hex" (upper case); null for other modes. */
    static String encode(String mode, byte[] b) {
        switch (mode == null ? "" : mode.toLowerCase(Locale.ROOT)) {
            case "base64": return Base64.toBase64String(b);
            case "base64url": return Base64.toBase64String(b).replace('+', '-').replace('/', '_').replace("=", "");
            case "hex": return Hex.toHexString(b).toUpperCase(Locale.ROOT);
            default: return null;
        }
    }
}
