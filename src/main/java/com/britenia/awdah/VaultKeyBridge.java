package com.britenia.awdah;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Seals (Android Keystore AES-256-GCM) and unseals the vault's
 * 64-byte secret.
 *
 * Layout in SharedPreferences "awdah_vault", under the caller's key:
 *   Base64( ivLength(1 byte) || iv || ciphertext+GCM_tag )
 *
 * The wrapping key lives inside the Android Keystore, so only the
 * wrapped form of the secret is stored. If the wrapping key is lost,
 * the stored secret can no longer be read.
 */
public class VaultKeyBridge {

    private static final String TAG = "AwdahVault";
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String WRAP_ALIAS = "awdah_vault_wrap_v1";
    private static final String PREFS = "awdah_vault";
    private static final int SECRET_BYTES = 64;
    private static final int GCM_TAG_BITS = 128;
    private static final String CIPHER = "AES/GCM/NoPadding";

    private static Context context() {
        try {
            if (UnityPlayer.currentActivity != null) {
                return UnityPlayer.currentActivity.getApplicationContext();
            }
        } catch (Throwable t) {
            Log.w(TAG, "no activity context: " + t);
        }
        return null;
    }

    private static SecretKey wrapKey(boolean create) {
        try {
            KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
            // The Android Keystore must be loaded with null before it can be queried.
            ks.load(null);
            if (ks.containsAlias(WRAP_ALIAS)) {
                KeyStore.Entry e = ks.getEntry(WRAP_ALIAS, null);
                if (e instanceof KeyStore.SecretKeyEntry) {
                    return ((KeyStore.SecretKeyEntry) e).getSecretKey();
                }
                // An alias holding something other than a secret key is never replaced.
                return null;
            }
            if (!create) return null;

            KeyGenerator kg = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                    WRAP_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build();
            kg.init(spec);
            return kg.generateKey();
        } catch (Throwable t) {
            Log.w(TAG, "AndroidKeyStore unavailable: " + t);
            return null;
        }
    }

    /** Retrieve the unsealed secret stored under {@code prefKey},
     *  Base64-encoded, or empty string if no entry exists or it
     *  cannot be read. */
    public static String getSecret(String prefKey) {
        Context ctx = context();
        if (ctx == null) return "";
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String blob = sp.getString(prefKey, null);
            if (blob == null || blob.length() == 0) return "";
            byte[] sealed = Base64.decode(blob, Base64.NO_WRAP);
            if (sealed.length < 2) return "";
            // The mask reads the length byte as unsigned, 0 to 255, which matches the 255 limit
            // used when writing.
            int ivLen = sealed[0] & 0xff;
            // At least one byte must follow the IV. A short tag or a tampered tag fails in doFinal
            // and is caught.
            if (ivLen <= 0 || sealed.length <= 1 + ivLen) return "";
            // Reading never creates the wrapping key, since a new key could not open an existing
            // entry.
            SecretKey k = wrapKey(false);
            if (k == null) return "";
            Cipher c = Cipher.getInstance(CIPHER);
            c.init(Cipher.DECRYPT_MODE, k,
                   new GCMParameterSpec(GCM_TAG_BITS, sealed, 1, ivLen));
            byte[] plain = c.doFinal(sealed, 1 + ivLen, sealed.length - 1 - ivLen);
            return Base64.encodeToString(plain, Base64.NO_WRAP);
        } catch (Throwable t) {
            Log.w(TAG, "secret unreadable: " + t);
            return "";
        }
    }

    /** Store the given secret (Base64-encoded) under {@code prefKey}.
     *  Returns true only if it was stored and reads back unchanged;
     *  false if the keystore is unavailable or the secret is not
     *  64 bytes long. */
    public static boolean setSecret(String prefKey, String keyBase64) {
        Context ctx = context();
        if (ctx == null) return false;
        try {
            byte[] key = Base64.decode(keyBase64, Base64.NO_WRAP);
            // The size is checked before wrapKey(true), so a rejected secret never generates a
            // key.
            if (key.length != SECRET_BYTES) {
                Log.w(TAG, "refusing secret of " + key.length + " bytes");
                return false;
            }
            SecretKey k = wrapKey(true);
            if (k == null) return false;
            Cipher c = Cipher.getInstance(CIPHER);
            c.init(Cipher.ENCRYPT_MODE, k);
            byte[] iv = c.getIV();
            byte[] ct = c.doFinal(key);
            if (iv == null || iv.length == 0 || iv.length > 255) return false;
            // With a 12-byte IV, a 64-byte secret plus a 16-byte tag gives 1 + 12 + 80 = 93 bytes.
            byte[] sealed = new byte[1 + iv.length + ct.length];
            sealed[0] = (byte) iv.length;
            System.arraycopy(iv, 0, sealed, 1, iv.length);
            System.arraycopy(ct, 0, sealed, 1 + iv.length, ct.length);
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // commit() writes synchronously and reports success, so a failed write can be returned
            // as false.
            if (!sp.edit().putString(prefKey, Base64.encodeToString(sealed, Base64.NO_WRAP)).commit()) {
                Log.w(TAG, "SharedPreferences commit failed");
                return false;
            }
            // Confirm the stored value reads back unchanged
            String back = getSecret(prefKey);
            // The comparison is on Base64 text, so true requires keyBase64 in the same unwrapped
            // form this encoder produces.
            return keyBase64.equals(back);
        } catch (Throwable t) {
            Log.w(TAG, "secret not persisted: " + t);
            return false;
        }
    }
}
