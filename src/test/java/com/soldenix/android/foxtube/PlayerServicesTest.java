/*
 * Plays a local playlist under the device-like media player shadow and checks the services around
 * the player. These are the notification and its pause button, media button broadcasts, a headset
 * being unplugged, and audio focus changes. The test also covers the played state and saved
 * position written to the database, background play on pause, and resuming from a saved position.
 * play records how many players exist, starts a row, and returns the new player after reporting
 * its size. The last step holds the lookup of the next video in a paused executor to show that no
 * position or played state carries over from the previous video.
 */
package com.soldenix.android.foxtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.soldenix.android.foxtube.database.DBAccess;
import com.soldenix.android.foxtube.database.LocalPlaylistStorage;
import com.soldenix.android.foxtube.model.VideoListItem;
import com.soldenix.android.foxtube.music.MusicIntentReceiver;
import com.soldenix.android.foxtube.util.Option;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.DeviceMediaPlayer.class)
public class PlayerServicesTest {
    /**
     * Per test instance, so play can use the count before a play as the new player's index.
     */
    final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    VideoListItem item(String id, String title) {
        VideoListItem item = new VideoListItem();
        item.id = id;
        item.title = title;
        // The thumbnail is served by the test server, and the notification waits for it to load.
        item.thumbnailUrl = AppTestSupport.server.baseUrl() + "/img/" + id + ".png";
        return item;
    }

    /** Plays the playlist's row as a device would: media info and the video's size are the host's. */
    MediaPlayer play(PlaylistFragment playlist, int index) {
        int count = players.size();
        playlist.playAtIndex(index, true);
        // The count is taken before the play, so players.get(count) is always the one just
        // created.
        AppTestSupport.waitFor(() -> players.size() > count);
        MediaPlayer player = players.get(count);
        FoxPlayer.foxPlayer.onVideoSizeChanged(player, 640, 360);
        return player;
    }

    void mediaButton(Context context, int keyCode) {
        // The explicit component sends the broadcast straight to MusicIntentReceiver. Only a
        // key-down event is sent.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(context, MusicIntentReceiver.class));
        context.sendBroadcast(intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        AppTestSupport.idle();
    }

    @Test
    public void theNotificationMediaButtonsFocusBackgroundAndPlayedState() {
        MainActivity activity = AppTestSupport.startApp();
        // Each video is 60000 ms long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        LocalPlaylistStorage.getInstance().addToLocalPlaylist("Piano", item("fmlPiano001", "Relaxing Piano"));
        LocalPlaylistStorage.getInstance().addToLocalPlaylist("Piano", item("fmlPsyGS002", "Gangnam Piano"));
        LocalPlaylistStorage.getInstance().addToLocalPlaylist("Piano", item("fmlLofi0005", "Lofi Beats"));
        PlaylistFragment playlist = PlaylistFragment.getInstance("Piano");
        MediaPlayer player = play(playlist, 0);
        assertTrue(player.isPlaying());

        // the notification shows the title once the artwork has loaded; its button pauses
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each poll advances the main looper 250 ms until the notification with id 1 appears,
        // after the artwork has loaded.
        AppTestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            return shadowOf(notifications).getNotification(1) != null;
        });
        // The notification's remote views are inflated into a real view so its title can be read
        // and its button clicked.
        View shown = shadowOf(notifications).getNotification(1).contentView.apply(activity.getApplicationContext(), new FrameLayout(activity.getApplicationContext()));
        assertEquals("Relaxing Piano", ((TextView) shown.findViewById(R.id.notification_title)).getText().toString());
        shown.findViewById(R.id.pauseButton).performClick();
        AppTestSupport.idle();
        assertFalse(player.isPlaying());

        // media buttons play, pause and skip; a headset unplugged pauses
        mediaButton(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(FoxPlayer.foxPlayer.isPlaying());
        // An unplugged headset arrives as the becoming-noisy broadcast.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AppTestSupport.idle();
        assertFalse(FoxPlayer.foxPlayer.isPlaying());
        mediaButton(activity, KeyEvent.KEYCODE_MEDIA_NEXT);
        // Next creates a second player for the playlist's next row.
        AppTestSupport.waitFor(() -> players.size() == 2);
        assertEquals("fmlPsyGS002", FoxPlayer.foxPlayer.nowPlaying.videoid);
        player = players.get(1);
        FoxPlayer.foxPlayer.onVideoSizeChanged(player, 640, 360);

        // losing audio focus for a call pauses the player; it plays on when the focus comes back
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // A transient loss pauses the player and a gain resumes it. Both go through the last focus
        // listener registered.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.isPlaying());
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isPlaying());

        // half played after 10 s, played 10 s before the end
        FoxPlayer.foxPlayer.pause();
        FoxPlayer.foxPlayer.play();
        // After 11 s of play the video counts as half played, with a saved position near 11 s.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals(DBAccess.PLAYED_HALF, DBAccess.getDB().getPlayedState("fmlPsyGS002"));
        assertEquals(11.0f, DBAccess.getDB().getPlayPosition("fmlPsyGS002"), 1.0f);
        // 52000 ms into a 60000 ms video is 8 s from the end, within the last 10 s, so one more
        // second marks it played.
        FoxPlayer.foxPlayer.seek(52000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(DBAccess.PLAYED_YES, DBAccess.getDB().getPlayedState("fmlPsyGS002"));

        // in the background it pauses, unless background play is both offered and chosen
        Option.setBool("showbgp", true);
        // With showbgp on and playinbackground not yet set, pausing the activity leaves playback
        // running.
        FoxPlayer.foxPlayer.onPause();
        assertTrue(FoxPlayer.foxPlayer.isPlaying());
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("playinbackground", false).commit();
        FoxPlayer.foxPlayer.onPause();
        assertFalse(FoxPlayer.foxPlayer.isPlaying());

        // with the notification off it goes away; with saveplayposition a video resumes where it was
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("shownotification", false).putBoolean("saveplayposition", true).commit();
        // A saved 20 s makes the replayed row start near 20000 ms.
        DBAccess.getDB().savePlayPosition("fmlPiano001", 20.0f);
        player = play(playlist, 0);
        AppTestSupport.idle();
        assertEquals(20000, player.getCurrentPosition(), 600);
        assertNull(shadowOf(notifications).getNotification(1));

        // a video switched to keeps no position or played state of the one before it, though the
        // seek-bar timer runs while the new video is looked up
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        int count = players.size();
        // The paused executor holds the lookup for the next video while the main looper runs 1 s,
        // so the seek-bar timer fires during the lookup.
        PausedExecutorService lookup = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(lookup);
        playlist.playAtIndex(2, true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The executor is reset before runAll so later tasks run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        lookup.runAll();
        AppTestSupport.waitFor(() -> players.size() > count);
        FoxPlayer.foxPlayer.onVideoSizeChanged(players.get(count), 640, 360);
        AppTestSupport.idle();
        // The new video starts at 0 and stays unplayed, despite the 15 s the previous video
        // played.
        assertEquals(0, players.get(count).getCurrentPosition(), 600);
        assertEquals(DBAccess.PLAYED_NO, DBAccess.getDB().getPlayedState("fmlLofi0005"));
    }
}
