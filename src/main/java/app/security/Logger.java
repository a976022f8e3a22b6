/*
 * Logs an exception's message and stack trace at error level under one tag.
 */
package app.security;

import android.util.Log;

final class Logger {
    private static final String TAG = "iam-sdk";

    private Logger() {
    }

    static void logError(Exception e) {
        Log.e(TAG, e.getMessage(), e);
    }
}
