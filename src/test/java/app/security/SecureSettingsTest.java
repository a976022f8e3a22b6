/*
 * Tests how SecureSettings persists values: values written through one instance are stored
 * encrypted in the "SPS_file" preferences and read back by a new instance after the singleton
 * field is cleared. Deleting the "SPS_file_key" keystore entry empties the store but leaves it
 * writable. A missing AndroidKeyStore provider makes getInstance throw without keeping an
 * instance.
 */
package app.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

public class SecureSettingsTest extends SdkTest {

    private SecureSettings reopened() {
        // Clearing the static field makes getInstance build a new object, which can only read what
        // earlier instances persisted.
        ReflectionHelpers.setStaticField(SecureSettings.class, "instance", null);
        return SecureSettings.getInstance(activity);
    }

    @Test
    public void valuesAreStoredEncryptedAndReadByANewInstance() {
        SecureSettings settings = SecureSettings.getInstance(activity);
        settings.setRegisteredUsername("erika.mustermann");
        settings.setMinPasswordLength(8);
        // The assertion below expects 8, so 15 must not replace the stored value.
        settings.setMinPasswordLength(15);
        settings.setOnlyUseNumericPassword(true);
        settings.setSessionDuration(120);
        // Reads the raw preference; the username must not appear in plain text.
        String raw = activity.getSharedPreferences("SPS_file", Context.MODE_PRIVATE).getString("registered_iam_username", "");
        assertFalse(raw.contains("erika"));

        SecureSettings again = reopened();
        assertEquals("erika.mustermann", again.getRegisteredUsername());
        assertEquals("14 is the most", 8, again.getMinPasswordLength());
        assertTrue(again.isOnlyUseNumericPassword());
        assertEquals(120, again.getSessionDuration());
        // Never set, yet expected to be true.
        assertTrue("default", again.isUseBiometricAuth());
    }

    @Test
    public void aLostKeyResetsTheStoreWhichThenWorksAgain() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        SecureSettings settings = SecureSettings.getInstance(activity);
        settings.setRegisteredUsername("erika.mustermann");
        settings.setAccessToken("token-1");
        // Deletes the key while the instance is open; reads then return nothing, the token is
        // gone, and a new write works again.
        keyStore.deleteEntry("SPS_file_key");
        assertNull(settings.getRegisteredUsername());
        assertFalse("preferences reset", settings.hasAccessToken());
        settings.setRegisteredUsername("max");
        assertEquals("max", settings.getRegisteredUsername());

        // A second deletion checked through a fresh instance: it must open empty rather than fail,
        // and a new token must survive another reopening.
        keyStore.deleteEntry("SPS_file_key");
        SecureSettings again = reopened();
        assertFalse(again.hasAccessToken() || again.getRegisteredUsername() != null);
        again.setAccessToken("token-2");
        assertEquals("token-2", reopened().getAccessToken());
    }

    @Test
    public void aKeyStoreThatFailsToOpenLeavesNoInstanceAndTheNextCallOpensIt() {
        ReflectionHelpers.setStaticField(SecureSettings.class, "instance", null);
        Provider keyStore = Security.getProvider("AndroidKeyStore");
        // Security providers are global to the JVM, so the finally block restores the provider
        // even if the assertion fails, keeping later tests working.
        Security.removeProvider("AndroidKeyStore");
        try {
            assertThrows(IllegalStateException.class, () -> SecureSettings.getInstance(activity));
        } finally {
            Security.addProvider(keyStore);
        }
        // Succeeding now shows that the failed attempt left no instance behind.
        SecureSettings.getInstance(activity).setAccessToken("token-1");
        assertEquals("token-1", SecureSettings.getInstance(activity).getAccessToken());
    }
}
