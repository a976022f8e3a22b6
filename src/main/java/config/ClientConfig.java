package config;

/**
 * The client's credentials and the endpoints the SDK calls. The endpoint defaults are placeholders
 * that reach nothing; an app sets the real ones through the SDK's setters.
 */
public class ClientConfig {
    private String clientId;
    private String clientSecret;
    private String endUserId;
    private String[] scopes;
    private String mdasEndpointUrl = "https://mdas.invalid/api";
    private String mdasTlsEndpointUrl = "https://mdas-tls.invalid/api";
    private String oAuthBaseUrl = "https://oauth.invalid";
    private String webClientBaseUrl = "https://web.invalid";
    private String[] tlsPins;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public void setEndUserId(String endUserId) {
        this.endUserId = endUserId;
    }

    public void setScopes(String[] scopes) {
        this.scopes = scopes;
    }

    public String getApiUrl() {
        return mdasEndpointUrl;
    }

    public void setMdasEndpointUrl(String mdasEndpointUrl) {
        this.mdasEndpointUrl = mdasEndpointUrl;
    }

    public String getTlsApiUrl() {
        return mdasTlsEndpointUrl;
    }

    public void setMdasTlsEndpointUrl(String mdasTlsEndpointUrl) {
        this.mdasTlsEndpointUrl = mdasTlsEndpointUrl;
    }

    public String getOAuthBaseUrl() {
        return oAuthBaseUrl;
    }

    public void setOAuthBaseUrl(String oAuthBaseUrl) {
        this.oAuthBaseUrl = oAuthBaseUrl;
    }

    public String getWebClientBaseUrl() {
        return webClientBaseUrl;
    }

    public void setWebClientBaseUrl(String webClientBaseUrl) {
        this.webClientBaseUrl = webClientBaseUrl;
    }

    /**
     * Base64 SHA-256 pins of the server keys; none are set, so no pinning applies.
     */
    public String[] getTlsPins() {
        return tlsPins;
    }
}
