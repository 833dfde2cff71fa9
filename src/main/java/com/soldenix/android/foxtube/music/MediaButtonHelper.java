package com.soldenix.android.foxtube.music;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Routes the headset's media buttons to MusicIntentReceiver.
 */
public class MediaButtonHelper {
    public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        audioManager.registerMediaButtonEventReceiver(receiver);
    }
}
