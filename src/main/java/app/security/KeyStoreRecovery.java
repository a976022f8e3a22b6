/*
 * Handles key store failures by wiping the listed aliases and the preferences, and returns true
 * only when the reset completes.
 */
package app.security;

import android.content.SharedPreferences;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.List;

class KeyStoreRecovery extends KeyStoreOperation {

    // Logs the error, then resets the stored keys and preferences
    @Override
    protected boolean recoverFromError(Exception e, KeyStore keyStore, List<String> aliases, SharedPreferences preferences) {
        Logger.logError(e);
        try {
            // If resetKeyStore throws, resetPreferences is skipped, so the preferences stay as
            // they were and false is returned.
            resetKeyStore(keyStore, aliases);
            resetPreferences(preferences);
            return true;
        } catch (KeyStoreException ex) {
            Logger.logError(ex);
            return false;
        }
    }
}
