/*
 * Keeps string values in one SharedPreferences file, each AES-GCM encrypted under a key that
 * secretKey() fetches from the key store or creates there when it is first needed. Editor turns
 * ints, longs, booleans and byte arrays into text and encrypts it with the entry's name as
 * associated data. The getters decrypt the same way and parse the text back. A stored value is
 * Base64 of the 12-byte IV followed by ciphertext and tag. Crypto failures go to the
 * KeyStoreOperation through recover(): encryption retries once after a true answer, and decryption
 * then reads as missing.
 */
package app.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * One SharedPreferences file whose values are AES-GCM encrypted under a key kept in the key store
 * (the Android key store by default), created on first use. Each value is bound to its name. When
 * the key store or a decryption fails, the KeyStoreOperation decides whether the store goes on with
 * a new key.
 */
final class EncryptedPrefs {

    /**
     * Thrown by the constructor, and so by init(), when the file holds values but the key alias is
     * gone and recovery returns false.
     */
    static final class EncryptionException extends Exception {
        EncryptionException(String message) {
            super(message);
        }
    }

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * Size of the IV prefix in every stored value: encrypt() reserves this many bytes for
     * cipher.getIV(), and decrypt() reads the IV from bytes 0 to 11.
     */
    private static final int IV_LENGTH = 12;
    private static EncryptedPrefs instance;

    private final SharedPreferences preferences;
    private final KeyStore keyStore;
    private final String keyAlias;
    private final KeyStoreOperation operation;

    /**
     * A null keyAlias means "&lt;name&gt;_key", a null keyStoreType the Android key store.
     */
    static synchronized void init(Context context, String name, String keyAlias, String keyStoreType,
                                  KeyStoreOperation operation)
            throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException,
            UnrecoverableEntryException, InvalidAlgorithmParameterException, NoSuchPaddingException,
            InvalidKeyException, NoSuchProviderException, EncryptionException {
        // With name "session" and a null alias and type, the alias becomes "session_key" in
        // "AndroidKeyStore". instance changes only when the constructor returns, so a failed call
        // keeps the previous store.
        instance = new EncryptedPrefs(context.getSharedPreferences(name, Context.MODE_PRIVATE),
                keyAlias != null ? keyAlias : name + "_key",
                keyStoreType != null ? keyStoreType : "AndroidKeyStore", operation);
    }

    static EncryptedPrefs getInstance() {
        return instance;
    }

    private EncryptedPrefs(SharedPreferences preferences, String keyAlias, String keyStoreType,
                           KeyStoreOperation operation)
            throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException,
            UnrecoverableEntryException, InvalidAlgorithmParameterException, NoSuchPaddingException,
            InvalidKeyException, NoSuchProviderException, EncryptionException {
        this.preferences = preferences;
        this.keyAlias = keyAlias;
        this.operation = operation;
        keyStore = KeyStore.getInstance(keyStoreType);
        // containsAlias and getEntry throw KeyStoreException on an unloaded store, so loading
        // comes first; the Android key store loads from a null stream.
        keyStore.load(null);

        // Values without their key can never be read again.
        if (!preferences.getAll().isEmpty() && !keyStore.containsAlias(keyAlias)) {
            // Only reached when entries exist. An empty file with no key just gets a new key at
            // the trial encryption below.
            EncryptionException lost = new EncryptionException("key " + keyAlias + " is missing");
            // On true the constructor goes on and a new key is made under the same alias; the
            // operation decides what happens to the old values.
            if (!recover(lost)) {
                throw lost;
            }
        }
        // Fetching or creating the key and starting a cipher with it makes key store failures
        // throw from init() rather than on the first read or write. The cipher is then discarded.
        Cipher.getInstance(TRANSFORMATION).init(Cipher.ENCRYPT_MODE, secretKey());
    }

    private boolean recover(Exception e) {
        return operation != null
                && operation.recoverFromError(e, keyStore, Collections.singletonList(keyAlias), preferences);
    }

    /**
     * Reuses a secret-key entry under the alias. If there is none, or the alias holds another kind
     * of entry, a new AES key is generated by the store's own provider.
     */
    private SecretKey secretKey() throws KeyStoreException, UnrecoverableEntryException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidAlgorithmParameterException {
        KeyStore.Entry entry = keyStore.getEntry(keyAlias, null);
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, keyStore.getProvider().getName());
        // The key may only encrypt and decrypt, in GCM without padding, with 256 bits, which
        // matches TRANSFORMATION.
        generator.init(new KeyGenParameterSpec.Builder(keyAlias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    /**
     * A null value stays null and goes to SharedPreferences.Editor.putString, which treats null as
     * removing the entry.
     */
    private String encrypt(String name, String value) {
        if (value == null) {
            return null;
        }
        // At most two passes. After a first failure recover() runs; on true the loop runs again
        // with retried true, and a second failure throws without asking again.
        for (boolean retried = false; ; retried = true) {
            try {
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(Cipher.ENCRYPT_MODE, secretKey());
                // The name is authenticated but not stored, so a value copied under another name
                // fails the tag check in decrypt().
                cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
                byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
                // A 5-byte value gives 5 + 16 tag bytes = 21, plus the 12-byte IV = 33 bytes.
                // NO_WRAP encodes those as one 44-character line.
                return Base64.encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length)
                        .put(cipher.getIV()).put(encrypted).array(), Base64.NO_WRAP);
            } catch (GeneralSecurityException e) {
                if (retried || !recover(e)) {
                    throw new IllegalStateException("encrypting " + name + " failed", e);
                }
            }
        }
    }

    /**
     * Returns null when nothing is stored, or when the value can't be decrypted (then it is
     * handed to recovery).
     */
    private String decrypt(String name) {
        String stored = preferences.getString(name, null);
        if (stored == null) {
            return null;
        }
        try {
            // Bad Base64, and data shorter than the IV (which GCMParameterSpec rejects), throw
            // IllegalArgumentException, which is caught below.
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
            cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
            // A wrong name, altered bytes or another key make doFinal throw AEADBadTagException, a
            // GeneralSecurityException.
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // The result of recover() is ignored: the value reads as missing either way, and the
            // entry stays unless the operation clears it.
            recover(e);
            return null;
        }
    }

    String getString(String name, String defValue) {
        String value = decrypt(name);
        return value != null ? value : defValue;
    }

    int getInt(String name, int defValue) {
        String value = decrypt(name);
        return value != null ? Integer.parseInt(value) : defValue;
    }

    long getLong(String name, long defValue) {
        String value = decrypt(name);
        return value != null ? Long.parseLong(value) : defValue;
    }

    boolean getBoolean(String name, boolean defValue) {
        String value = decrypt(name);
        return value != null ? Boolean.parseBoolean(value) : defValue;
    }

    byte[] getBytes(String name) {
        String value = decrypt(name);
        // Bytes pass through Base64 twice, once in putBytes and once in encrypt(). Null when the
        // entry is missing or unreadable.
        return value != null ? Base64.decode(value, Base64.NO_WRAP) : null;
    }

    boolean contains(String name) {
        // Checks the raw file, so this can be true for an entry decrypt() can't read while
        // getString returns the default.
        return preferences.contains(name);
    }

    Editor edit() {
        return new Editor(preferences.edit());
    }

    final class Editor {
        private final SharedPreferences.Editor editor;

        private Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        Editor putString(String name, String value) {
            // Encryption happens at put time, so a failure throws IllegalStateException here and
            // not at apply().
            editor.putString(name, encrypt(name, value));
            return this;
        }

        Editor putInt(String name, int value) {
            return putString(name, String.valueOf(value));
        }

        Editor putLong(String name, long value) {
            return putString(name, String.valueOf(value));
        }

        Editor putBoolean(String name, boolean value) {
            return putString(name, String.valueOf(value));
        }

        Editor putBytes(String name, byte[] value) {
            // A null array becomes a null value and so removes the entry.
            return putString(name, value != null ? Base64.encodeToString(value, Base64.NO_WRAP) : null);
        }

        Editor remove(String name) {
            editor.remove(name);
            return this;
        }

        void apply() {
            editor.apply();
        }
    }
}
