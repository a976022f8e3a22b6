/*
 * Wraps a Chilkat HTTP client to call a JSON-RPC 2.0 API and to fetch JSON with a plain GET. Each
 * RPC wrapper supplies a method name and picks the mutual-TLS or plain endpoint, then delegates to
 * sendRequest. sendRequest builds the request on the caller's thread and runs the POST on a fresh
 * single-thread executor. Results from the worker are posted to the main looper as onSuccess or
 * onError, and a null callback drops them. The constructor sets config and credentials once, and
 * every call reads them.
 */
package app.security;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import config.ClientConfig;
import app.error.ModuleException;
import app.json.JsonResultCallback;

import com.chilkatsoft.CkByteData;
import com.chilkatsoft.CkCert;
import com.chilkatsoft.CkHttp;
import com.chilkatsoft.CkHttpResponse;
import com.chilkatsoft.CkJsonObject;
import com.chilkatsoft.CkPrivateKey;
import com.chilkatsoft.CkTask;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;

import iam.mobile.sdk.android.core.CERTIFICATE_TYPE;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ApiClient {

    /**
     * Supplies the TLS client certificate (base64) and RSA private key (DER bytes), read only when
     * useTls is true.
     */
    private SecureSettings credentials;
    /**
     * Source of both endpoint URLs and the optional pin list; the constructor guarantees both URLs
     * are non-empty.
     */
    private ClientConfig config;

    /**
     * Posts method with params as named JSON-RPC parameters. If useTls is true and loading the
     * certificate or key fails, onError(20) is called directly on the caller's thread and nothing
     * is sent. Every outcome after that point arrives through the main looper.
     */
    private void sendRequest(JsonResultCallback jsonResultCallback, Map<String, Object> params, String method, Boolean useTls) {
        final String url;
        final CkHttp http = new CkHttp();

        if (useTls) {
            url = config.getTlsApiUrl();
            CkCert certificate = new CkCert();
            CkPrivateKey privateKey = new CkPrivateKey();
            boolean success = certificate.LoadFromBase64(credentials.getCertificate(CERTIFICATE_TYPE.TLS));
            byte[] keyBytes = credentials.getPrivateKey(CERTIFICATE_TYPE.TLS);
            CkByteData keyData = new CkByteData();
            keyData.appendByteArray(keyBytes);
            // The certificate load result is folded into this test so one branch handles either
            // failure; the key is bound to the certificate only when both loads succeed.
            if (privateKey.LoadRsaDer(keyData) && success) {
                certificate.SetPrivateKey(privateKey);
                http.SetSslClientCert(certificate);
            } else {
                if (jsonResultCallback != null) {
                    jsonResultCallback.onError(20, "error loading tls certificate");
                }
                return;
            }
        } else {
            url = config.getApiUrl();
        }

        // Pinning applies to both endpoints, but only when at least one pin is configured. Pins
        // {"a","b"} give the pin set "sha256, base64, a, b", so each pin is read as a base64
        // SHA-256 hash.
        if (config.getTlsPins() != null && config.getTlsPins().length >= 1) {
            http.put_TlsPinSet("sha256, base64, " + TextUtils.join(", ", config.getTlsPins()));
        }

        http.SetRequestHeader("IAM-SDK", "Version: 2.1.5 (51) - Android");

        // Each request gets a fresh random id. The JSON is serialized here so the worker needs
        // only the string.
        final JSONRPC2Request jsonRequest = new JSONRPC2Request(method, generateRequestId());
        jsonRequest.setNamedParams(params);
        final String jsonStr = jsonRequest.toJSONString();

        // Each call creates its own executor. shutdown() after execute() still lets the queued job
        // finish and then lets the thread end, so no pool outlives the request.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(() -> {

            // Run() only starts the async POST; a false return means it never started, and the
            // task's status and error text are reported.
            CkTask task = http.PostJson2Async(url, "application/json", jsonStr);

            if (!task.Run()) {
                if (jsonResultCallback != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posting to the main looper lets callbacks touch UI state; removing
                            // the running runnable from the queue has no further effect.
                            handler.removeCallbacks(this);
                            jsonResultCallback.onError(task.get_StatusInt(), task.lastErrorText());
                        }
                    });
                }
                return;
            }

            // Blocks this worker thread, not the caller, polling every 100 ms; the loop itself has
            // no upper bound.
            while(task.get_Finished() == false){
                task.SleepMs(100);
            }

            // Any finished status other than 7 is passed on as the error code, with the task's
            // error text.
            if (task.get_StatusInt() != 7) {
                if (jsonResultCallback != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.removeCallbacks(this);
                            jsonResultCallback.onError(task.get_StatusInt(), task.lastErrorText());
                        }
                    });
                }
                return;
            }

            CkHttpResponse resp = new CkHttpResponse();
            resp.LoadTaskResult(task);

            // Accepts only 2xx. For example, 204 goes on to parsing, while 302 or 500 gives
            // onError with that status and "http error".
            if (resp.get_LastMethodSuccess() != true || resp.get_StatusCode() >= 300 || resp.get_StatusCode() < 200) {

                if (jsonResultCallback != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.removeCallbacks(this);
                            jsonResultCallback.onError(resp.get_StatusCode(), "http error");
                        }
                    });
                }
                return;
            }

            try {
                CkJsonObject jObj = new CkJsonObject();
                jObj.Load(resp.bodyStr());
                final CkJsonObject result = jObj.ObjectOf("result");
                final CkJsonObject error = jObj.ObjectOf("error");
                final boolean hasResult = jObj.HasMember("result");

                if(jsonResultCallback != null){

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.removeCallbacks(this);
                            // A JSON-RPC error member takes precedence and forwards its code and
                            // message. Otherwise hasResult lets a present result member count as
                            // success even when ObjectOf yields no object, so onSuccess may
                            // receive null. A body with neither member gives code 23.
                            if (error != null) {
                                jsonResultCallback.onError(error.IntOf("code"), error.stringOf("message"));
                            } else if (result != null || hasResult) {
                                jsonResultCallback.onSuccess(result);
                            } else {
                                jsonResultCallback.onError(23, "empty server response");
                            }
                        }
                    });
                }

            } catch (Exception e) {
                // Any exception while loading or reading the body reaches the callback as code 21.
                if(jsonResultCallback  != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            jsonResultCallback.onError(21, "error parsing server json response");
                        }
                    });
                }
            }
        });
        executor.shutdown();
    }

    /**
     * Follows the same task, poll and status flow as sendRequest, but for a plain GET with no
     * client certificate, pin set or SDK header. The whole parsed body, not a result member, goes
     * to onSuccess.
     */
    private void fetchUrl(JsonResultCallback jsonResultCallback, String requestUrl) {

        final CkHttp http = new CkHttp();

        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(() -> {

            CkTask task = http.QuickGetStrAsync(requestUrl);

            if (!task.Run()) {
                if (jsonResultCallback != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.removeCallbacks(this);
                            jsonResultCallback.onError(task.get_StatusInt(), task.lastErrorText());
                        }
                    });
                }
                return;
            }

            while(task.get_Finished() == false){
                task.SleepMs(100);
            }

            if (task.get_StatusInt() != 7) {
                if (jsonResultCallback != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.removeCallbacks(this);
                            jsonResultCallback.onError(task.get_StatusInt(), task.lastErrorText());
                        }
                    });
                }
                return;
            }

            // Here the HTTP status comes from the task itself rather than a response object; the
            // same 2xx-only rule applies.
            if (task.get_LastMethodSuccess() != true || task.get_LastStatus() >= 300 || task.get_LastStatus() < 200) {

                if (jsonResultCallback != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.removeCallbacks(this);
                            jsonResultCallback.onError(task.get_LastStatus(), "http error");
                        }
                    });
                }
                return;
            }

            try {
                String resultStr = task.getResultString();
                final CkJsonObject jObj = new CkJsonObject();
                jObj.Load(resultStr);

                if(jsonResultCallback != null){

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.removeCallbacks(this);
                            if (jObj != null) {
                                jsonResultCallback.onSuccess(jObj);
                            } else {
                                jsonResultCallback.onError(23, "empty server response");
                            }
                        }
                    });
                }

            } catch (Exception e) {
                if(jsonResultCallback  != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            jsonResultCallback.onError(21, "error parsing server json response");
                        }
                    });
                }
            }
        });
        executor.shutdown();
    }

    /**
     * Both URLs are checked up front because sendRequest picks either one per call without
     * checking again; an empty value throws ModuleException. The pins and credentials are not
     * checked.
     */
    ApiClient(ClientConfig config, SecureSettings credentials) {
        if (TextUtils.isEmpty(config.getApiUrl()) || TextUtils.isEmpty(config.getTlsApiUrl())) {
            throw new ModuleException("urls must be not empty");
        }
        this.credentials = credentials;
        this.config = config;
    }

    /**
     * Pairs keys[i] with values[i]: keys {"id","code"} and values {5,"x"} give {id=5, code=x}.
     * Null arrays or unequal lengths throw ModuleException. A repeated key keeps the later value,
     * and two empty arrays give an empty map.
     */
    static Map<String, Object> buildParams(String[] keys, Object[] values) {
        Map<String, Object> params = new HashMap<>();
        if (keys == null || values == null || keys.length != values.length) {
            throw new ModuleException("Wrong api params");
        }
        for (int i = 0; i < keys.length; i++) {
            params.put(keys[i], values[i]);
        }
        return params;
    }

    /**
     * Draws 128 characters from 66 allowed ones (digits, both letter cases and - . _ ~) using
     * SecureRandom, which gives about 128 × log2(66), roughly 773 bits.
     */
    String generateCodeVerifier() {
        Random random = new SecureRandom();

        int length = 128;
        String allowedCharacters = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-._~";

        StringBuilder sb = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            int randomIndex = random.nextInt(allowedCharacters.length());
            char randomChar = allowedCharacters.charAt(randomIndex);
            sb.append(randomChar);
        }

        return sb.toString();
    }

    /**
     * Builds the id sent with each JSON-RPC request from 32 draws over 36 characters (digits and
     * uppercase) using java.util.Random; 36^32 combinations make a repeat unlikely.
     */
    String generateRequestId() {
        Random random = new Random();

        int length = 32;
        String allowedCharacters = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

        StringBuilder sb = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            int randomIndex = random.nextInt(allowedCharacters.length());
            char randomChar = allowedCharacters.charAt(randomIndex);
            sb.append(randomChar);
        }

        return sb.toString();
    }

    void getUrl(JsonResultCallback jsonResultCallback, String requestUrl) {
        fetchUrl(jsonResultCallback, requestUrl);
    }

    /**
     * These wrappers and the others below differ only in method name and endpoint. The useTls=true
     * ones need a stored TLS certificate and key, or they fail with code 20.
     */
    void approveAuthRequest(JsonResultCallback jsonResultCallback, Map<String, Object> params) {
        sendRequest(jsonResultCallback, params, "approve_auth_request", true);
    }

    void denyAuthRequest(JsonResultCallback jsonResultCallback, Map<String, Object> params) {
        sendRequest(jsonResultCallback, params, "deny_auth_request", true);
    }

    /**
     * get_access_token and register_device use the plain URL, so they need no stored TLS
     * certificate.
     */
    void getAccessToken(JsonResultCallback jsonResultCallback, Map<String, Object> params) {
        sendRequest(jsonResultCallback, params, "get_access_token", false);
    }

    void getAuthRequest(JsonResultCallback jsonResultCallback, Map<String, Object> params) {
        sendRequest(jsonResultCallback, params, "get_auth_request", true);
    }

    void getMessages(JsonResultCallback jsonResultCallback, Map<String, Object> params) {
        sendRequest(jsonResultCallback, params, "get_messages", true);
    }

    void getOauthAuthorizationCode(JsonResultCallback jsonResultCallback, Map<String, Object> params) {
        sendRequest(jsonResultCallback, params, "get_oauth_authorization_code", true);
    }

    void registerDevice(JsonResultCallback jsonResultCallback, Map<String, Object> params) {
        sendRequest(jsonResultCallback, params, "register_device", false);
    }

    void sendStatusUpdate(JsonResultCallback jsonResultCallback, Map<String, Object> params) {
        sendRequest(jsonResultCallback, params, "send_status_update", true);
    }

    /**
     * All five types send request_certificate with params unchanged, so the type reaches the
     * server only through params. Only TLS uses the plain URL, because the TLS path needs a stored
     * TLS certificate and fails with code 20 without one. There is no default case, and a null
     * type throws NullPointerException.
     */
    void requestCertificate(JsonResultCallback jsonResultCallback, Map<String, Object> params, CERTIFICATE_TYPE type) {
        switch (type) {
            case TLS:
                requestTlsCertificate(jsonResultCallback, params);
                break;
            case AUTH:
                requestAuthCertificate(jsonResultCallback, params);
                break;
            case ENC:
                requestEncCertificate(jsonResultCallback, params);
                break;
            case SIG:
                requestSigCertificate(jsonResultCallback, params);
                break;
            case SIG_SECURE:
                requestSigSecureCertificate(jsonResultCallback, params);
        }
    }

    private void requestAuthCertificate(JsonResultCallback jsonResultCallback, Map<String, Object> params) {
        sendRequest(jsonResultCallback, params, "request_certificate", true);
    }

    private void requestSigSecureCertificate(JsonResultCallback jsonResultCallback, Map<String, Object> params) {
        sendRequest(jsonResultCallback, params, "request_certificate", true);
    }

    private void requestEncCertificate(JsonResultCallback jsonResultCallback, Map<String, Object> params) {
        sendRequest(jsonResultCallback, params, "request_certificate", true);
    }

    private void requestSigCertificate(JsonResultCallback jsonResultCallback, Map<String, Object> params) {
        sendRequest(jsonResultCallback, params, "request_certificate", true);
    }

    private void requestTlsCertificate(JsonResultCallback jsonResultCallback, Map<String, Object> params) {
        sendRequest(jsonResultCallback, params, "request_certificate", false);
    }
}
