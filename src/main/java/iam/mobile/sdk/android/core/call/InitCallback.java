/*
 * Receives the InitResult once SDK initialization has run.
 */
package iam.mobile.sdk.android.core.call;

import iam.mobile.sdk.android.core.InitResult;

public interface InitCallback {
    void onIAMSDKInitSuccess(InitResult initResult);
}
