package com.soldenix.android.foxtube.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.soldenix.android.foxtube.FoxPlayer;
import com.soldenix.android.foxtube.MainActivity;

/**
 * Media buttons play, pause and skip; unplugging the headset pauses.
 */
public class MusicIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (FoxPlayer.foxPlayer == null || MainActivity.mainActivity == null) return;

        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            FoxPlayer.foxPlayer.pause();
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN) return;

            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    MainActivity.mainActivity.pauseClicked(null);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    FoxPlayer.foxPlayer.play();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    FoxPlayer.foxPlayer.pause();
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    MainActivity.mainActivity.onNextBtn(null);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    MainActivity.mainActivity.onPreviousBtn(null);
                    break;
                default:
            }
        }
    }
}
