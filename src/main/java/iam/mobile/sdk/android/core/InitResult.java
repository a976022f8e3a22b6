/*
 * The outcomes InitCallback receives once SDK initialization has run.
 */
package iam.mobile.sdk.android.core;

public enum InitResult {
    SUCCESS, ROOT, REINSTALL, PARAMETERS_MISSING
}
