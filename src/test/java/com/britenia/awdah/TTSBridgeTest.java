/*
 * Drives TTSBridge against Robolectric's TextToSpeech shadow, firing the engine's init callback by
 * hand to test what happens before and after the engine is ready. Each test resets the bridge's
 * static state and gives UnityPlayer a fresh activity. It then calls speak, stop and isReady as
 * Unity would and inspects the newest engine's spoken text, language and rate. The tests expect
 * the first speak call to create the engine, only the newest request made before init to be
 * spoken, and a failed init to leave the bridge silent.
 */
package com.britenia.awdah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TTSBridgeTest {

    @Before
    public void freshBridge() throws Exception {
        // The bridge's static fields outlive a test in the sandbox: start each test with no engine.
        for (Field f : TTSBridge.class.getDeclaredFields()) {
            // Final fields are skipped because reflection cannot set a static final field.
            if (Modifier.isFinal(f.getModifiers())) continue;
            f.setAccessible(true);
            // Booleans go to false, floats to 0 and all else to null, so a non-final field of
            // another primitive type would make set throw.
            f.set(null, f.getType() == boolean.class ? false : f.getType() == float.class ? 0f : null);
        }
        // The activity is kept in UnityPlayer.currentActivity, the field the bridges read.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static ShadowTextToSpeech engine() {
        // This is the newest TextToSpeech made, so each test calls speak before it reaches the
        // engine.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    private static int rateSet() {
        // The framework's setSpeechRate keeps the rate in the private mParams bundle as the rate
        // times 100, so 1.5 is read back as 150.
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        return params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE);
    }

    @Test
    public void latestRequestBeforeReadyIsSpokenOnceEngineSucceeds() {
        // Only Arabic is registered, yet the test expects the full ar_EG locale to be set from the
        // underscore form.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ar"));
        TTSBridge.speak("first", "en", 1f);
        TTSBridge.speak("marhaba", "ar_EG", 0.75f);
        assertFalse(TTSBridge.isReady());
        assertEquals(Collections.emptyList(), engine().getSpokenTextList());

        // Calling the stored init listener by hand stands in for the engine finishing its
        // start-up.
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(TTSBridge.isReady());
        assertEquals(Collections.singletonList("marhaba"), engine().getSpokenTextList());
        assertEquals(new Locale("ar", "EG"), engine().getCurrentLanguage());
        // A requested 0.75 is expected to arrive as 150, a speech rate of 1.5, so the bridge does
        // not pass the rate through unchanged.
        assertEquals(150, rateSet());
    }

    @Test
    public void unavailableLocaleFallsBackAndRateIsClampedOrKept() {
        // This call creates the engine, and the init that follows readies it, so the later calls
        // are spoken at once.
        TTSBridge.speak("warm up", null, 0f);
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // Worked numbers from the asserts: 2 gives 300, 0 leaves the earlier 300 in place and 0.01
        // gives 10. The rate is therefore held between 10 and 300, and 0 changes nothing.
        TTSBridge.speak("hello", "xx-YY", 2f);
        assertEquals("hello", engine().getLastSpokenText());
        assertEquals(Locale.getDefault(), engine().getCurrentLanguage());
        assertEquals(300, rateSet());
        TTSBridge.speak("again", "en", 0f);
        assertEquals(300, rateSet());
        TTSBridge.speak("slow", "en", 0.01f);
        assertEquals(10, rateSet());
    }

    @Test
    public void stopDropsTheWaitingRequestAndCutsSpeech() {
        TTSBridge.speak("never", "en", 1f);
        // Stopping before init drops the waiting request, so the later onInit has nothing to
        // speak.
        TTSBridge.stop();
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Collections.emptyList(), engine().getSpokenTextList());

        TTSBridge.speak("cut", "en", 1f);
        TTSBridge.stop();
        // Once an engine exists, stop reaches it, and the shadow records the stop.
        assertTrue(engine().isStopped());
    }

    @Test
    public void failedEngineIsNeverReadyAndSpeaksNothing() {
        TTSBridge.speak("lost", "en", 1f);
        // ERROR instead of SUCCESS, so both the request made before and the one after are expected
        // to be dropped.
        engine().getOnInitListener().onInit(TextToSpeech.ERROR);
        TTSBridge.speak("also lost", "en", 1f);
        assertFalse(TTSBridge.isReady());
        assertEquals(Collections.emptyList(), engine().getSpokenTextList());
    }
}
