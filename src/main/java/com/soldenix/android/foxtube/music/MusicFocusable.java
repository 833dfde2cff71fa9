package com.soldenix.android.foxtube.music;

/**
 * Told by AudioFocusHelper when audio focus comes and goes.
 */
public interface MusicFocusable {
    void onGainedAudioFocus();

    void onLostAudioFocus(boolean canDuck);
}
