/*
 * Receives ScanAnalyzer's events: scanning began, and a code's decoded text.
 */
package app.security;

public interface ScanResultListener {
    void onScanStarted();

    void onScanResult(String scanResult);
}
