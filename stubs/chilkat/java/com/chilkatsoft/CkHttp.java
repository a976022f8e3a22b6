// Stand-in for Chilkat's CkHttp (commercial native library, not served by any registry):
// HTTP(S) calls over HttpURLConnection with request headers, a TLS client certificate and public-key pinning.
package com.chilkatsoft;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;

public class CkHttp {
    private final Map<String, String> headers = new LinkedHashMap<>();
    private CkCert clientCert;
    private String pinSet;

    /** Adds (or replaces) a header sent with every request. */
    public void SetRequestHeader(String name, String value) {
        headers.put(name, value);
    }

    /** For https URLs, presents this certificate and its private key as TLS client certificate; false without a key. */
    public boolean SetSslClientCert(CkCert cert) {
        if (cert == null || cert.cert == null || cert.key == null) return false;
        clientCert = cert;
        return true;
    }

    /**
     * "sha256, base64, pin1, pin2, ...": for https, one certificate of the server's chain must have a
     * SubjectPublicKeyInfo whose digest, so encoded, is one of the pins, else the request fails before it is sent.
     */
    public void put_TlsPinSet(String pins) {
        pinSet = pins;
    }

    /** POSTs the JSON with that content type; the task's result is the response. */
    public CkTask PostJson2Async(String url, String contentType, String json) {
        return new CkTask(t -> send(t, url, contentType, json.getBytes(StandardCharsets.UTF_8)));
    }

    /** GETs the URL; the task's result string is the response body. */
    public CkTask QuickGetStrAsync(String url) {
        return new CkTask(t -> send(t, url, null, null));
    }

    private void send(CkTask t, String url, String contentType, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(30000);
            c.setReadTimeout(60000);
            c.setRequestMethod(body == null ? "GET" : "POST");
            for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", contentType);
                c.setFixedLengthStreamingMode(body.length);
            }
            if (c instanceof HttpsURLConnection && clientCert != null) {
                ((HttpsURLConnection) c).setSSLSocketFactory(clientCertContext().getSocketFactory());
            }
            c.connect();
            if (c instanceof HttpsURLConnection && pinSet != null && !pinSet.trim().isEmpty()) {
                checkPins(((HttpsURLConnection) c).getServerCertificates());
            }
            if (body != null) {
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body);
                }
            }
            int status = c.getResponseCode();
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream is = in) {
                    byte[] b = new byte[8192];
                    for (int n; (n = is.read(b)) > 0; ) buf.write(b, 0, n);
                }
            }
            t.httpStatus = status;
            t.result = new String(buf.toByteArray(), StandardCharsets.UTF_8);
            t.success = true;
        } finally {
            c.disconnect();
        }
    }

    private SSLContext clientCertContext() throws Exception {
        char[] pw = "client".toCharArray();
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        ks.setKeyEntry("client", clientCert.key.priv, pw, new Certificate[]{clientCert.cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void checkPins(Certificate[] chain) throws Exception {
        List<String> parts = Arrays.asList(pinSet.split("\\s*,\\s*"));
        if (parts.size() >= 3) {
            for (Certificate cert : chain) {
                byte[] spki = MessageDigest.getInstance(CkCrypt2.digestName(parts.get(0).trim()))
                        .digest(cert.getPublicKey().getEncoded());
                if (parts.subList(2, parts.size()).contains(CkCrypt2.encode(parts.get(1), spki))) return;
            }
        }
        throw new SSLPeerUnverifiedException("no server certificate matches the TLS pin set");
    }
}
