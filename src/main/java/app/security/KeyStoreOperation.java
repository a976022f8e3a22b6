package app.security;

import android.content.SharedPreferences;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.List;

/**
 * What EncryptedPrefs does when its key store or a decryption fails.
 */
abstract class KeyStoreOperation {

    /**
     * Returns true when the store can go on with a new key.
     */
    protected abstract boolean recoverFromError(Exception e, KeyStore keyStore, List<String> aliases, SharedPreferences preferences);

    protected void resetKeyStore(KeyStore keyStore, List<String> aliases) throws KeyStoreException {
        for (String alias : aliases) {
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
            }
        }
    }

    protected void resetPreferences(SharedPreferences preferences) {
        preferences.edit().clear().commit();
    }
}
