package iam.mobile.sdk.android.core;

/**
 * The certificate types; the web side sends a type as its index in this order.
 */
public enum CERTIFICATE_TYPE {
    TLS, AUTH, ENC, SIG, SIG_SECURE
}
