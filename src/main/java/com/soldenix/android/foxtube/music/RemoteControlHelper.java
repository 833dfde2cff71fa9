package com.soldenix.android.foxtube.music;

import android.media.AudioManager;
import android.media.RemoteControlClient;

/**
 * Shows the playing video on the lock screen's remote controls.
 */
public class RemoteControlHelper {
    public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClient remoteControlClient) {
        audioManager.registerRemoteControlClient(remoteControlClient);
    }
}
