package com.britenia.awdah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import com.unity3d.player.UnityPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Unity's part, and the device's: calls each bridge with the values given as properties.
 * Not part of the test run; started as the README shows, with -Dtest=UnityHostExample.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // The device: its keystore, the activity Unity runs in, and the voices it has.
        Security.addProvider(new AndroidKeyStoreProvider());
        // The bridges look for their activity in this field.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only these four voices are registered; TTSBridgeTest shows an unavailable language
        // ending in the default locale.
        for (String voice : new String[] {"en-US", "en-GB", "ar", "fr-FR"}) {
            ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(voice));
        }

        // Unity's scripts call the bridges from their own thread, not Android's main thread.
        byte[] image = Files.readAllBytes(Paths.get(System.getProperty("ocr.image")));
        int maxLines = Integer.parseInt(System.getProperty("ocr.maxLines"));
        // This blocks until the worker returns. With the recognizer stubs, the text is whatever
        // tesseract read.
        String text = CompletableFuture.supplyAsync(() -> OCRBridge.recognize(image, maxLines)).get();
        System.out.println("OCRBridge.recognize:\n" + text);

        TTSBridge.speak(System.getProperty("tts.text"), System.getProperty("tts.lang"),
            Float.parseFloat(System.getProperty("tts.rate")));
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Without this hand-fired init, the request would wait unspoken and isReady would print
        // false.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Bundle params = ReflectionHelpers.getField(engine, "mParams");
        // The rate is printed divided by 100, undoing how setSpeechRate stores it, so a stored 150
        // prints as 1.5.
        System.out.println("TTSBridge.speak: \"" + shadowOf(engine).getLastSpokenText() + "\" in "
            + shadowOf(engine).getCurrentLanguage() + " at speech rate "
            + params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE) / 100f + "; isReady: " + TTSBridge.isReady());
        TTSBridge.stop();
        System.out.println("TTSBridge.stop: speech stopped: " + shadowOf(engine).isStopped());

        String key = System.getProperty("vault.key");
        // VaultKeyBridgeTest shows false for secrets that are not 64 bytes after Base64 and for a
        // missing activity.
        System.out.println("VaultKeyBridge.setSecret: " + VaultKeyBridge.setSecret(key, System.getProperty("vault.secret")));
        // An empty string here means nothing readable was stored under the key.
        System.out.println("VaultKeyBridge.getSecret: " + VaultKeyBridge.getSecret(key));
    }
}
