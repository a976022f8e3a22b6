/*
 * A stand-in for the MDAS server of the IAM SDK: the JSON-RPC 2.0 methods the SDK calls and the
 * OAuth endpoints it fetches. It was written for the tests and the app's start, because the real
 * server can't be had here. The work is real: tokens and registration codes are issued and
 * checked, a CA made at start issues certificates for CSRs whose signatures hold, auth requests
 * are approved only with a CMS signature by the device's AUTH certificate, and OAuth codes are
 * exchanged once, with a PKCE (S256) check.
 *
 * Plain HTTP on 127.0.0.1, at a port the OS picks:
 *   POST /mdas      get_access_token, register_device, request_certificate with cert_type "tls"
 *   POST /mdas-tls  every other method, including request_certificate of the other types
 *   GET  /oauth/token, /oauth/refresh, /oauth/revoke  (200 with a flat object, or 400 with error)
 * JSON-RPC answers are HTTP 200 with result or error. Error codes: -32700 unparsable body,
 * -32600 no method, -32601 unknown method, -32603 internal, 400 missing or bad params, CSR or
 * signature, 401 bad client, secret or access token, 403 method sent to the wrong URL, 404 unknown
 * code, request or certificate, 409 registration code already used or auth request not open.
 */
package mdas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.*;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MdasServer {

    private static final Provider BC = new BouncyCastleProvider();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final List<String> CERT_TYPES = List.of("tls", "auth", "enc", "sig", "sigSecure");
    private static final List<String> METHODS = List.of("get_access_token", "register_device",
            "request_certificate", "get_auth_request", "approve_auth_request", "deny_auth_request",
            "get_messages", "get_oauth_authorization_code", "send_status_update");

    /** A JSON-RPC error, answered as the error member. */
    @SuppressWarnings("serial")
    private static final class RpcError extends Exception {
        final int code;

        RpcError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** What an access token stands for: a device, known by id once register_device named it. */
    private static final class Device {
        String deviceId;
        Map<String, String> userData = new LinkedHashMap<>();
        Map<String, String> extras = new LinkedHashMap<>();
        final Map<String, X509Certificate> certificates = new HashMap<>();
    }

    /** What an authorization code or refresh token was issued for. */
    private record Grant(String clientId, String scope, String challenge) {
    }

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final KeyPair caKeys;
    private final X509Certificate caCertificate;

    private final Map<String, String> clients = new HashMap<>();
    private final Map<String, Device> tokens = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Boolean> registrationCodes = new HashMap<>(); // code -> used
    private final Map<String, String> authMessages = new LinkedHashMap<>(); // id -> short message
    private final Map<String, String> authStates = new HashMap<>(); // id -> OPEN, APPROVED, DENIED
    private final List<JSONObject> messages = new ArrayList<>();
    private final List<X509Certificate> issued = new ArrayList<>();
    private final List<Map<String, String>> events = new ArrayList<>();
    private final Map<String, Grant> authorizationCodes = new HashMap<>();
    private final Set<String> exchangedCodes = new HashSet<>();
    private final Map<String, Grant> refreshTokens = new HashMap<>();
    private final Set<String> oauthAccessTokens = new HashSet<>();

    private MdasServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", BC);
        generator.initialize(2048, RANDOM);
        caKeys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=MDAS Stand-in CA");
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(now - DAY_MS), new Date(now + 3650 * DAY_MS), name, caKeys.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        caCertificate = sign(builder);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    /** Makes the CA and starts serving on a free loopback port. */
    public static MdasServer start() {
        try {
            MdasServer server = new MdasServer();
            server.http.start();
            return server;
        } catch (Exception e) {
            throw new IllegalStateException("cannot start the MDAS stand-in", e);
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String getMdasUrl() { return base() + "/mdas"; }
    public String getMdasTlsUrl() { return base() + "/mdas-tls"; }
    public String getOAuthBaseUrl() { return base() + "/oauth"; }
    public String getWebClientBaseUrl() { return base() + "/web"; }
    public X509Certificate getCaCertificate() { return caCertificate; }

    public synchronized void addClient(String clientId, String secret) {
        clients.put(clientId, secret);
    }

    public synchronized String issueRegistrationCode() {
        String code = new BigInteger(60, RANDOM).toString(36).toUpperCase(Locale.ROOT);
        registrationCodes.put(code, false);
        return code;
    }

    /** Opens an auth request and returns its unique id. */
    public synchronized String openAuthRequest(String shortMessage) {
        String id = UUID.randomUUID().toString();
        authMessages.put(id, shortMessage);
        authStates.put(id, "OPEN");
        return id;
    }

    /** "OPEN", "APPROVED" or "DENIED", or null for an id this server never issued. */
    public synchronized String getAuthRequestState(String uniqueId) {
        return authStates.get(uniqueId);
    }

    public synchronized void addMessage(String content) {
        messages.add(json("content", content, "timestamp", System.currentTimeMillis()));
    }

    /** The certificate of that type issued for the device registered as deviceId, or null. */
    public synchronized X509Certificate getIssuedCertificate(String deviceId, String certType) {
        Device device = devices.get(deviceId);
        return device == null ? null : device.certificates.get(certType);
    }

    /** Every certificate issued so far, oldest first, for registered devices or not. */
    public synchronized List<X509Certificate> getIssuedCertificates() {
        return new ArrayList<>(issued);
    }

    /** Status updates in arrival order: reason, subreason, description, device_id (null if unregistered). */
    public synchronized List<Map<String, String>> getEvents() {
        return new ArrayList<>(events);
    }

    /** {device_id, user_data: Map<String,String>, extras: Map<String,String>}, or null if unknown. */
    public synchronized Map<String, Object> getRegisteredDevice(String deviceId) {
        Device device = devices.get(deviceId);
        return device == null ? null : new LinkedHashMap<>(Map.of("device_id", device.deviceId,
                "user_data", new LinkedHashMap<>(device.userData), "extras", new LinkedHashMap<>(device.extras)));
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/oauth/")) {
                Object[] answer = oauth(path.substring(6), parseQuery(exchange.getRequestURI().getRawQuery()));
                send(exchange, (Integer) answer[0], (JSONObject) answer[1]);
            } else if (!path.equals("/mdas") && !path.equals("/mdas-tls")) {
                send(exchange, 404, json("error", "not_found"));
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, json("error", "POST only"));
            } else {
                byte[] body;
                try (InputStream in = exchange.getRequestBody()) {
                    body = in.readAllBytes();
                }
                send(exchange, 200, rpc(new String(body, StandardCharsets.UTF_8), path.equals("/mdas-tls")));
            }
        } catch (Exception e) {
            send(exchange, 500, json("error", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    // ---- JSON-RPC ----

    private JSONObject rpc(String body, boolean tlsUrl) {
        JSONObject request;
        try {
            request = new JSONObject(body);
        } catch (Exception e) { // JSONException is unchecked in the Maven org.json, checked on Android
            return json("jsonrpc", "2.0", "id", JSONObject.NULL, "error", json("code", -32700, "message", "parse error"));
        }
        Object id = request.has("id") ? request.opt("id") : JSONObject.NULL;
        Object method = request.opt("method");
        JSONObject params = request.optJSONObject("params");
        JSONObject error;
        try {
            check(method instanceof String, -32600, "invalid request: no method");
            Object result = call((String) method, params == null ? new JSONObject() : params, tlsUrl);
            return json("jsonrpc", "2.0", "id", id, "result", result);
        } catch (RpcError e) {
            error = json("code", e.code, "message", e.getMessage());
        } catch (Exception e) {
            error = json("code", -32603, "message", "internal error: " + e);
        }
        return json("jsonrpc", "2.0", "id", id, "error", error);
    }

    private synchronized Object call(String method, JSONObject params, boolean tlsUrl) throws Exception {
        check(METHODS.contains(method), -32601, "method not found: " + method);
        boolean plainOnly = method.equals("get_access_token") || method.equals("register_device")
                || (method.equals("request_certificate") && "tls".equals(params.opt("cert_type")));
        check(plainOnly != tlsUrl, 403, method + " is not served on this URL");
        if (method.equals("get_access_token")) {
            String secret = clients.get(required(params, "client_id"));
            check(secret != null && secret.equals(required(params, "secret")), 401, "invalid client credentials");
            String token = randomToken();
            tokens.put(token, new Device());
            return json("access_token", token);
        }
        Device device = tokens.get(string(params, "access_token"));
        check(device != null, 401, "invalid access token");
        switch (method) {
            case "register_device":
                return registerDevice(device, params);
            case "request_certificate":
                return requestCertificate(device, params);
            case "get_auth_request":
                for (Map.Entry<String, String> entry : authMessages.entrySet()) {
                    if ("OPEN".equals(authStates.get(entry.getKey()))) {
                        return json("unique_auth_id", entry.getKey(), "auth_message_short", entry.getValue());
                    }
                }
                return JSONObject.NULL;
            case "approve_auth_request":
                closeAuthRequest(verifiedAuthId(device, required(params, "signed_unique_auth_id")), "APPROVED");
                return new JSONObject();
            case "deny_auth_request":
                closeAuthRequest(required(params, "unique_auth_id"), "DENIED");
                return new JSONObject();
            case "get_messages":
                return json("messages", new JSONArray(messages).toString());
            case "get_oauth_authorization_code":
                String challenge = string(params, "code_challenge");
                check(challenge == null || "S256".equals(string(params, "code_challenge_method")), 400,
                        "only code_challenge_method S256 is supported");
                String code = randomToken();
                authorizationCodes.put(code, new Grant(required(params, "client_id"),
                        orEmpty(string(params, "scope")), challenge == null ? null : challenge.replace("=", "")));
                return json("authorization_code", code);
            default: // send_status_update
                Map<String, String> event = new LinkedHashMap<>();
                for (String key : List.of("reason", "subreason", "description")) {
                    event.put(key, orEmpty(string(params, key)));
                }
                event.put("device_id", device.deviceId);
                events.add(Collections.unmodifiableMap(event));
                return new JSONObject();
        }
    }

    private JSONObject registerDevice(Device device, JSONObject params) throws RpcError {
        String deviceId = required(params, "device_id");
        String code = required(params, "registration_code");
        JSONObject userData = params.optJSONObject("user_data");
        check(userData != null, 400, "user_data must be an object");
        Boolean used = registrationCodes.get(code);
        check(used != null, 404, "unknown registration code");
        check(!used, 409, "registration code already used");
        registrationCodes.put(code, true);
        device.deviceId = deviceId;
        device.userData = strings(userData, Set.of());
        device.extras = strings(params, Set.of("access_token", "user_data", "device_id", "registration_code"));
        devices.put(deviceId, device);
        return new JSONObject();
    }

    private JSONObject requestCertificate(Device device, JSONObject params) throws Exception {
        String type = required(params, "cert_type");
        check(CERT_TYPES.contains(type), 400, "unknown cert_type: " + type);
        PKCS10CertificationRequest csr;
        boolean valid;
        try {
            csr = new PKCS10CertificationRequest(decodeBase64(required(params, "csr")));
            valid = csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC)
                    .build(csr.getSubjectPublicKeyInfo()));
        } catch (Exception e) {
            throw new RpcError(400, "bad CSR: " + e.getMessage());
        }
        check(valid, 400, "CSR signature is not valid");
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(
                X500Name.getInstance(caCertificate.getSubjectX500Principal().getEncoded()),
                new BigInteger(63, RANDOM).add(BigInteger.TWO), new Date(now - 60_000), new Date(now + 365 * DAY_MS),
                csr.getSubject(), csr.getSubjectPublicKeyInfo());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        int usage = type.equals("tls") ? KeyUsage.digitalSignature | KeyUsage.keyEncipherment
                : type.equals("auth") ? KeyUsage.digitalSignature
                : type.equals("enc") ? KeyUsage.keyEncipherment | KeyUsage.dataEncipherment
                : KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
        if (type.equals("tls")) {
            builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
        }
        X509Certificate certificate = sign(builder);
        device.certificates.put(type, certificate);
        issued.add(certificate);
        return json("certificate", Base64.getEncoder().encodeToString(certificate.getEncoded()));
    }

    /** Checks the CMS SignedData against the device's AUTH certificate; returns the signed content. */
    @SuppressWarnings("unchecked")
    private String verifiedAuthId(Device device, String signed) throws RpcError {
        X509Certificate authCertificate = device.certificates.get("auth");
        check(authCertificate != null, 404, "no auth certificate was issued for this device");
        String problem;
        try {
            CMSSignedData data = new CMSSignedData(decodeBase64(signed));
            problem = data.getSignedContent() == null || data.getSignerInfos().size() == 0
                    ? "signature has no content or no signer" : null;
            for (SignerInformation signer : data.getSignerInfos().getSigners()) {
                boolean included = false;
                for (Object holder : data.getCertificates().getMatches(signer.getSID())) {
                    included |= Arrays.equals(((X509CertificateHolder) holder).getEncoded(), authCertificate.getEncoded());
                }
                if (!included) {
                    problem = "signer certificate is not the device's auth certificate";
                } else if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(authCertificate))) {
                    problem = "signature is not valid";
                }
            }
            if (problem == null) {
                return new String((byte[]) data.getSignedContent().getContent(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            problem = "bad signature: " + e.getMessage();
        }
        throw new RpcError(400, problem);
    }

    private void closeAuthRequest(String id, String state) throws RpcError {
        String current = authStates.get(id);
        check(current != null, 404, "unknown auth request");
        check(current.equals("OPEN"), 409, "auth request is already " + current);
        authStates.put(id, state);
    }

    // ---- OAuth ----

    /** Returns {HTTP status, body}. */
    private synchronized Object[] oauth(String path, Map<String, String> query) throws Exception {
        switch (path) {
            case "/token": {
                String code = query.get("code");
                Grant grant = authorizationCodes.get(code);
                String clientId = query.get("client_id");
                String verifier = query.get("code_verifier");
                if (code == null || code.isEmpty()) {
                    return oauthError("invalid_request", "code is missing");
                } else if (grant == null) {
                    return oauthError("invalid_grant", "unknown authorization code");
                } else if (exchangedCodes.contains(code)) {
                    return oauthError("invalid_grant", "authorization code was already exchanged");
                } else if (clientId != null && !clientId.isEmpty() && !clientId.equals(grant.clientId())) {
                    return oauthError("invalid_grant", "authorization code was issued to another client");
                } else if (grant.challenge() != null && (verifier == null || !grant.challenge().equals(
                        Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256")
                                .digest(verifier.getBytes(StandardCharsets.US_ASCII)))))) {
                    return oauthError("invalid_grant", "code_verifier does not match code_challenge");
                }
                exchangedCodes.add(code);
                return issueTokens(grant);
            }
            case "/refresh": {
                Grant grant = refreshTokens.remove(String.valueOf(query.get("refresh_token")));
                return grant == null ? oauthError("invalid_grant", "unknown refresh token") : issueTokens(grant);
            }
            case "/revoke": {
                String token = String.valueOf(query.get("token"));
                if (!oauthAccessTokens.remove(token) && refreshTokens.remove(token) == null) {
                    return oauthError("invalid_grant", "unknown token");
                }
                return new Object[]{200, json("revoked", true)};
            }
            default:
                return new Object[]{404, json("error", "not_found")};
        }
    }

    private Object[] issueTokens(Grant grant) {
        String access = randomToken();
        String refresh = randomToken();
        oauthAccessTokens.add(access);
        refreshTokens.put(refresh, grant);
        return new Object[]{200, json("access_token", access, "refresh_token", refresh, "token_type", "Bearer",
                "expires_in", 3600, "scope", grant.scope())};
    }

    private static Object[] oauthError(String error, String description) {
        return new Object[]{400, json("error", error, "error_description", description)};
    }

    // ---- helpers ----

    /** A JSON object from name, value pairs (Android's put declares a checked JSONException). */
    private static JSONObject json(Object... pairs) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
            return object;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private X509Certificate sign(X509v3CertificateBuilder builder) throws Exception {
        return new JcaX509CertificateConverter().setProvider(BC).getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(caKeys.getPrivate())));
    }

    private static String randomToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Decodes base64, tolerating line breaks and PEM armour. */
    private static byte[] decodeBase64(String text) {
        return Base64.getMimeDecoder().decode(text.replaceAll("-----[^-]*-----", "").trim());
    }

    private static String string(JSONObject params, String key) {
        Object value = params.opt(key);
        return value instanceof String ? (String) value : null;
    }

    private static String required(JSONObject params, String key) throws RpcError {
        String value = string(params, key);
        check(value != null && !value.isEmpty(), 400, "missing parameter: " + key);
        return value;
    }

    private static void check(boolean ok, int code, String message) throws RpcError {
        if (!ok) {
            throw new RpcError(code, message);
        }
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /** The object's members except those named in skip, each value as a string (nulls left out). */
    private static Map<String, String> strings(JSONObject object, Set<String> skip) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.opt(key);
            if (!skip.contains(key) && value != null && value != JSONObject.NULL) {
                result.put(key, String.valueOf(value));
            }
        }
        return result;
    }
}
