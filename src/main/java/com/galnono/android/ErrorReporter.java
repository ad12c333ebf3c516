package com.galnono.android;

import android.content.Context;
import android.media.AudioManager;

/**
 * Workflow action 50: brings up the system volume panel of one audio stream (an AudioManager
 * stream type; the workflow passes STREAM_MUSIC when none was chosen).
 */
public class ErrorReporter {
    public static void showError(int streamType) {
        AudioManager am = (AudioManager) FooApp.context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null)
            am.adjustStreamVolume(streamType, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
    }
}
