/*
 * Speaks text aloud through one shared Android TextToSpeech engine, created lazily from Unity's
 * current activity on the first speak() call. Engine setup finishes asynchronously in onInit,
 * which marks the bridge either ready or failed for good. Until then speak() keeps only the newest
 * request in the pending fields, and onInit speaks it under the same class lock that speak() and
 * stop() hold. Every utterance goes through speakNow(), which picks a locale with fallbacks,
 * scales the rate and flushes the queue.
 */
package com.britenia.awdah;

import android.content.Context;
import android.media.AudioAttributes;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

/**
 * Native text-to-speech bridge using Android TextToSpeech.
 *
 * A single engine instance is kept. A request made before the engine
 * has finished initialising is remembered (only the latest one) and
 * spoken once initialisation succeeds.
 */
public class TTSBridge {

    private static final String TAG = "AwdahTTS";
    private static TextToSpeech tts;
    private static boolean ready;
    private static boolean failed;
    private static String pendingText;
    private static String pendingLang;
    private static float pendingRate;
    private static final String UTTERANCE_ID = "awdah";

    /**
     * Returns null when no activity exists; init() then creates nothing and leaves failed false,
     * so a later speak() tries again.
     */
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

    private static void init() {
        // Nothing resets failed, so after one engine failure every later speak() returns at once.
        if (tts != null || failed) return;
        Context ctx = context();
        if (ctx == null) return;
        try {
            // onInit arrives later; until it reports success, ready stays false and speak() only
            // records a pending request.
            tts = new TextToSpeech(ctx, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status != TextToSpeech.SUCCESS) {
                        Log.w(TAG, "engine init failed: " + status);
                        failed = true;
                        return;
                    }
                    ready = true;
                    try {
                        AudioAttributes a = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build();
                        tts.setAudioAttributes(a);
                    } catch (Throwable ignored) {}
                    // Under the same lock as speak(), so a request stored while this runs is seen.
                    synchronized (TTSBridge.class) {
                        // The pending fields are cleared before speaking so the same request is
                        // not spoken twice.
                        if (pendingText != null) {
                            String t = pendingText, l = pendingLang;
                            float r = pendingRate;
                            pendingText = null;
                            pendingLang = null;
                            speakNow(t, l, r);
                        }
                    }
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "could not create engine: " + t);
            failed = true;
        }
    }

    /**
     * For example "en_US" becomes "en-US" and gives Locale("en","US"), "fr" gives Locale("fr"),
     * and null or empty gives the device default.
     */
    private static Locale localeFor(String langCode) {
        if (langCode == null || langCode.length() == 0) return Locale.getDefault();
        String s = langCode.trim().replace('_', '-');
        String[] parts = s.split("-");
        if (parts.length >= 2 && parts[0].length() > 0 && parts[1].length() > 0) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(s);
    }

    private static void speakNow(String text, String langCode, float rate) {
        if (tts == null || !ready) return;
        try {
            Locale loc = localeFor(langCode);
            int avail = tts.isLanguageAvailable(loc);
            // A negative result means the locale is missing or unsupported, so it falls back to
            // the bare language, e.g. "pt-BR" to "pt", then to the device default.
            if (avail < 0) {
                loc = new Locale(loc.getLanguage());
                if (tts.isLanguageAvailable(loc) < 0) loc = Locale.getDefault();
            }
            tts.setLanguage(loc);
            // The caller's rate is doubled and clamped to 0.1–3.0: 0.5 gives the engine's normal
            // 1.0 and 2.0 gives 3.0; zero or negative keeps the previous rate.
            if (rate > 0) tts.setSpeechRate(Math.max(0.1f, Math.min(3.0f, rate * 2f)));
            // QUEUE_FLUSH drops anything still playing or queued, so each request replaces the
            // last.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID);
        } catch (Throwable t) {
            Log.w(TAG, "speak failed: " + t);
        }
    }

    public static synchronized void speak(String text, String langCode, float rate) {
        if (text == null || text.length() == 0) return;
        init();
        if (failed) return;
        if (!ready) {
            pendingText = text;
            pendingLang = langCode;
            pendingRate = rate;
            return;
        }
        speakNow(text, langCode, rate);
    }

    public static synchronized void stop() {
        // Clearing pendingText also keeps a request that is waiting for initialisation from being
        // spoken later.
        pendingText = null;
        pendingLang = null;
        try { if (tts != null) tts.stop(); } catch (Throwable ignored) {}
    }

    public static boolean isReady() { return ready; }
}
