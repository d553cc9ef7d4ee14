/*
 * Plays a 200 ms beep on the music stream when enabled, sharing one lazily created tone generator
 * across calls.
 */
package com.alvenia.digitizer.util;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * The short beep of a scanned code.
 */
public class BeepManager {
    private static ToneGenerator toneGenerator;

    public static void playBeep(Activity activity, boolean enabled) {
        if (!enabled) {
            return;
        }
        // Lets the volume keys on this screen adjust the music stream that the beep uses.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        }
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
    }
}
