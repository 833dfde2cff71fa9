package com.soldenix.android.foxtube;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;

import com.soldenix.android.foxtube.database.LocalPlaylistStorage;
import com.soldenix.android.foxtube.model.VideoListItem;
import com.soldenix.android.foxtube.stubs.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.Callable;

/**
 * Starts the app as a user does, under Robolectric as its host, with the stand-in server.
 */
public class AppTestSupport {
    public static StandInServer server;

    public static MainActivity startApp() {
        server = StandInServer.startShared();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        FoxTextureView textureView = (FoxTextureView) activity.findViewById(R.id.texture_view);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 180);
        idle();
        return activity;
    }

    /** The device's accounts: the host's part. */
    public static void addDeviceAccount(String name) {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
    }

    /** Stores the videos (id, title "title <id>") in a local playlist through the app's storage. */
    public static void addToPlaylist(String name, String... ids) {
        for (String id : ids) {
            VideoListItem v = new VideoListItem();
            v.id = id;
            v.title = "title " + id;
            LocalPlaylistStorage.getInstance().addToLocalPlaylist(name, v);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
                idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            throw new RuntimeException(e);
        }
        idle();
    }

    /** The device's media player keeps its playback speed, which Robolectric's does not. */
    @Implements(MediaPlayer.class)
    public static class DeviceMediaPlayer extends ShadowMediaPlayer {
        private PlaybackParams params = new PlaybackParams().setSpeed(1.0f);

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }
    }
}
