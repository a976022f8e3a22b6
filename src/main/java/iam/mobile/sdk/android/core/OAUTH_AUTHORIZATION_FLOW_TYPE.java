/*
 * The OAuth steps that startOAuthFlow can be asked to run.
 */
package iam.mobile.sdk.android.core;

public enum OAUTH_AUTHORIZATION_FLOW_TYPE {
    AUTHORIZE, CODE_EXCHANGE, REFRESH_TOKEN, REVOKE_TOKEN
}
