package config;

import java.util.Arrays;
import java.util.List;

/**
 * The paths the SDK opens under the web client and OAuth base URLs, and the query parameters of
 * the redirects that end a web view.
 */
public class PathConfig {

    /**
     * Comes first, with an empty value, in every URL the SDK builds.
     */
    public String getDefaultQueryParameter() {
        return "sdk";
    }

    public String getEgkIdentPath() {
        return "/egk-ident";
    }

    public String getFinalizeNectPath() {
        return "/finalize-nect";
    }

    public String getDeviceManagementPath() {
        return "/device-management";
    }

    public String getRegistrationPath() {
        return "/registration";
    }

    public String getChangePasswordPath() {
        return "/change-password";
    }

    public String getDeleteAccountPath() {
        return "/delete-account";
    }

    public String getAuthorizePath() {
        return "/authorize";
    }

    public String getCodeExchangePath() {
        return "/token";
    }

    public String getRefreshTokenPath() {
        return "/refresh";
    }

    public String getRevokeTokenPath() {
        return "/revoke";
    }

    public List<String> getFinalizeParams() {
        return Arrays.asList("finalized");
    }

    public List<String> getAuthorizeSuccessParams() {
        return Arrays.asList("code");
    }

    public List<String> getAuthorizeErrorParams() {
        return Arrays.asList("error", "error_description");
    }

    public List<String> getEgkIdentParams() {
        return Arrays.asList("egk_ident");
    }
}
