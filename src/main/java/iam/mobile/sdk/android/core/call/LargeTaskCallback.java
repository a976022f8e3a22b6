/*
 * Result callback for signing and decryption; errors carry only a message.
 */
package iam.mobile.sdk.android.core.call;

public interface LargeTaskCallback {
    void onSuccess(CallResult<?> callResult);

    void onError(String message);
}
