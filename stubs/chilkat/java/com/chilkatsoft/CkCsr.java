// Stand-in for Chilkat's CkCsr (commercial native library, not served by any registry):
// builds a PKCS#10 certificate signing request with Bouncy Castle.
package com.chilkatsoft;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class CkCsr {
    private String commonName, country, hashAlgorithm = "sha256";
    private boolean pss;

    public void put_CommonName(String v) { commonName = v; }
    public void put_Country(String v) { country = v; }
    public void put_HashAlgorithm(String v) { hashAlgorithm = v; }
    public void put_PssPadding(boolean v) { pss = v; }

    /** Writes a DER PKCS#10 request (subject C, CN) for the key's public key, signed with the key. */
    public boolean GenCsrBd(CkPrivateKey key, CkBinData out) {
        try {
            X500NameBuilder name = new X500NameBuilder(BCStyle.INSTANCE);
            if (country != null && !country.isEmpty()) name.addRDN(BCStyle.C, country);
            if (commonName != null && !commonName.isEmpty()) name.addRDN(BCStyle.CN, commonName);
            out.data = new JcaPKCS10CertificationRequestBuilder(name.build(), key.pub)
                    .build(new JcaContentSignerBuilder(CkCrypt2.signatureAlgorithm(hashAlgorithm, pss))
                            .setProvider(CkPrivateKey.BC).build(key.priv))
                    .getEncoded();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
