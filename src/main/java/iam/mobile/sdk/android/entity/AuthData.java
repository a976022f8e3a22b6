package iam.mobile.sdk.android.entity;

/**
 * An open authentication request: its unique id and its short message.
 */
public class AuthData {
    private String uniqueAuthID;
    private String authMessageShort;

    public String getUniqueAuthID() {
        return uniqueAuthID;
    }

    public void setUniqueAuthID(String uniqueAuthID) {
        this.uniqueAuthID = uniqueAuthID;
    }

    public String getAuthMessageShort() {
        return authMessageShort;
    }

    public void setAuthMessageShort(String authMessageShort) {
        this.authMessageShort = authMessageShort;
    }
}
