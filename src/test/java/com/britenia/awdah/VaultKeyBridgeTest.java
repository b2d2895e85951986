/*
 * Tests VaultKeyBridge against the in-memory keystore stub and Robolectric's SharedPreferences. A
 * 64-byte Base64 secret must be stored sealed under its name in the awdah_vault preferences and
 * read back unchanged. A secret of another size, a missing or altered entry, or a missing activity
 * must give false or an empty string. Before each test the wrapping key is deleted, so each test
 * sees whether the bridge makes one.
 */
package com.britenia.awdah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VaultKeyBridgeTest {
    /**
     * This is expected to match the alias the bridge gives its wrapping key; otherwise the setup
     * deletion and the containsAlias check would miss it.
     */
    private static final String WRAP_ALIAS = "awdah_vault_wrap_v1";
    private KeyStore keyStore;

    @Before
    public void deviceWithNoWrappingKey() throws Exception {
        // The platform installs the keystore at start on a device; the stand-in keeps its keys
        // across tests, so the wrapping key is dropped.
        Security.addProvider(new AndroidKeyStoreProvider());
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before other calls, which otherwise throw KeyStoreException.
        keyStore.load(null);
        // Deleting an alias that is absent does not throw in the stub, so the first test's setup
        // also works.
        keyStore.deleteEntry(WRAP_ALIAS);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The bytes are random, so each secret is new; 64 bytes make an 88-character Base64 string.
     */
    private static String secret(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    private static SharedPreferences prefs() {
        // This is the same preferences file the bridge is expected to write, with the vault name
        // as the key inside it.
        return UnityPlayer.currentActivity.getSharedPreferences("awdah_vault", Context.MODE_PRIVATE);
    }

    @Test
    public void secretIsSealedAndReadsBack() {
        String secret = secret(64);
        assertTrue(VaultKeyBridge.setSecret("vault", secret));
        assertEquals(secret, VaultKeyBridge.getSecret("vault"));
        String stored = prefs().getString("vault", null);
        assertNotEquals(secret, stored);
        // The exact decoded length is checked, so any change to the sealed layout fails here.
        assertEquals(93, Base64.decode(stored, Base64.NO_WRAP).length);
    }

    @Test
    public void secretOfAnotherSizeIsRefusedAndMakesNoKey() throws Exception {
        assertFalse(VaultKeyBridge.setSecret("vault", secret(32)));
        // A refused secret must leave no wrapping key behind, so the size check has to come before
        // the key is made.
        assertFalse(keyStore.containsAlias(WRAP_ALIAS));
        assertEquals("", VaultKeyBridge.getSecret("vault"));
    }

    @Test
    public void missingOrTamperedSecretReadsEmpty() {
        assertEquals("", VaultKeyBridge.getSecret("never"));
        assertTrue(VaultKeyBridge.setSecret("vault", secret(64)));
        byte[] sealed = Base64.decode(prefs().getString("vault", null), Base64.NO_WRAP);
        // Flipping one bit inside the sealed value must make reading give an empty string rather
        // than altered bytes.
        sealed[40] ^= 1;
        // commit writes at once, so the next getSecret sees the altered value.
        prefs().edit().putString("vault", Base64.encodeToString(sealed, Base64.NO_WRAP)).commit();
        assertEquals("", VaultKeyBridge.getSecret("vault"));
    }

    @Test
    public void noActivityMeansNoVault() {
        // Without an activity there is no preferences store to reach, so both calls must fail
        // quietly.
        UnityPlayer.currentActivity = null;
        assertFalse(VaultKeyBridge.setSecret("vault", secret(64)));
        assertEquals("", VaultKeyBridge.getSecret("vault"));
    }
}
