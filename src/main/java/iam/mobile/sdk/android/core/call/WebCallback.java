/*
 * Result callback for web views and OAuth flows, with coded errors.
 */
package iam.mobile.sdk.android.core.call;

public interface WebCallback {
    void onSuccess(CallResult<?> callResult);

    void onError(int errorCode, String message);
}
