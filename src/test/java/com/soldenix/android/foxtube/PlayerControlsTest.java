/*
 * Drives the full-screen player the way a user would. startPlaying taps play A under the
 * device-like media player shadow and reports a video size, so playback proceeds as on a device.
 * touch, tap and drag build MotionEvents sharing one down time so the texture view reads them as
 * one gesture. hudText requires the overlay to be visible before reading it. The single test walks
 * from the mini player to the full player, through its buttons, seek bar, taps and gestures, and
 * back again.
 */
package com.soldenix.android.foxtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.DeviceMediaPlayer.class)
public class PlayerControlsTest {
    /**
     * Static and never cleared, so startPlaying takes the last player added rather than the first.
     */
    static List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    /** Taps play A and plays it as a device would: the media info, the size report and the surface are the host's. */
    static MainActivity startPlaying() {
        MainActivity activity = AppTestSupport.startApp();
        // Every data source gets a 200000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // EMULATE makes calls made in a wrong player state behave as on a device instead of
            // failing the test.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(player);
        });
        activity.findViewById(R.id.playABtn).performClick();
        AppTestSupport.waitFor(() -> !players.isEmpty());
        MediaPlayer player = players.get(players.size() - 1);
        // The size report is delivered by hand, as a device would send it once the video is
        // decoded.
        FoxPlayer.foxPlayer.onVideoSizeChanged(player, 640, 360);
        assertTrue(player.isPlaying());
        return activity;
    }

    static void touch(View view, int action, float x, float y, long downTime) {
        // Events with the same downTime belong to one gesture; metaState is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    static void tap(View view) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 200, 200, down);
        touch(view, MotionEvent.ACTION_UP, 200, 200, down);
        // Idling 400 ms moves past the platform's 300 ms double-tap timeout, so the tap counts as
        // a single tap.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, fromX, fromY, down);
        // The down and the moves are spread out in time. No UP is sent, so callers can read the
        // overlay while the gesture is still live.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        touch(view, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, down);
        touch(view, MotionEvent.ACTION_MOVE, toX, toY, down);
    }

    static String hudText(MainActivity activity) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hud).getVisibility());
        return ((TextView) activity.findViewById(R.id.hud_text)).getText().toString();
    }

    @Test
    public void theMiniPlayerOpensTheFullPlayerWhoseControlsFollowThePlayer() {
        MainActivity activity = startPlaying();
        MediaPlayer player = players.get(0);
        View miniPlayer = activity.findViewById(R.id.texture_view_bg);
        FoxTextureView textureView = (FoxTextureView) activity.findViewById(R.id.texture_view);
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ((FrameLayout.LayoutParams) miniPlayer.getLayoutParams()).gravity);

        // A single down on the mini player is enough to open the full player.
        touch(textureView, MotionEvent.ACTION_DOWN, 10, 10, SystemClock.uptimeMillis());
        AppTestSupport.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FullPlayerFragment);
        assertTrue(FoxTextureView.isFullScreen);
        // the video shows through the content area, which the theme colours again in the mini player
        View container = activity.findViewById(R.id.container);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) container.getBackground()).getColor());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        View controls = activity.findViewById(R.id.fullscreen_content_controls);
        assertEquals(View.VISIBLE, controls.getVisibility());

        ImageButton pause = (ImageButton) activity.findViewById(R.id.full_pause_button);
        // Checked by the resource each drawable was created from: pause while playing, play while
        // paused.
        assertEquals(R.drawable.btn_pause, shadowOf(pause.getDrawable()).getCreatedFromResId());
        pause.performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.btn_play, shadowOf(pause.getDrawable()).getCreatedFromResId());
        pause.performClick();
        assertTrue(player.isPlaying());

        ImageButton shuffle = (ImageButton) activity.findViewById(R.id.full_shuffle_button);
        shuffle.performClick();
        assertEquals("Shuffle ON", hudText(activity));
        assertEquals(R.drawable.hud_shuffle_on, shadowOf(shuffle.getDrawable()).getCreatedFromResId());
        // The overlay hides itself 2 s after showing.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.hud).getVisibility());
        // A second click turns shuffle off again.
        shuffle.performClick();
        ImageButton repeat = (ImageButton) activity.findViewById(R.id.full_repeat_button);
        repeat.performClick();
        assertEquals("Repeat All", hudText(activity));
        assertEquals(R.drawable.hud_repeat_all, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // From none, the first click gives Repeat All, and four clicks in all bring the mode back
        // to none.
        repeat.performClick();
        repeat.performClick();
        repeat.performClick();
        assertEquals(FoxPlayer.RepeatMode.REPEAT_MODE_NONE, FoxPlayer.repeatMode);

        // the seek bar follows the player, and moving it seeks
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.full_seekbar);
        // The bar's maximum is the 200000 ms duration.
        assertEquals(200000, seekBar.getMax());
        assertTrue(seekBar.getProgress() > 0);
        seekBar.setProgress(100000);
        // Only the stop-tracking callback triggers the seek; setProgress alone does not. Positions
        // are checked within 600 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        AppTestSupport.idle();
        assertEquals(100000, player.getCurrentPosition(), 600);

        // a tap hides the controls, the next shows them, and they hide again after 5 s
        tap(textureView);
        assertEquals(View.INVISIBLE, controls.getVisibility());
        tap(textureView);
        assertEquals(View.VISIBLE, controls.getVisibility());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, controls.getVisibility());

        // a double tap zooms
        long down = SystemClock.uptimeMillis();
        touch(textureView, MotionEvent.ACTION_DOWN, 200, 200, down);
        touch(textureView, MotionEvent.ACTION_UP, 200, 200, down);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        down = SystemClock.uptimeMillis();
        touch(textureView, MotionEvent.ACTION_DOWN, 200, 200, down);
        touch(textureView, MotionEvent.ACTION_UP, 200, 200, down);
        assertTrue(FoxPlayer.foxPlayer.zoomFitWidth);

        // gestures: left edge brightness, middle speed, right edge volume, sideways seek
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        drag(textureView, width / 6, 400, width / 6, 200);
        assertTrue(hudText(activity).startsWith("Brightness"));
        assertTrue(activity.getBrightness() > 0);
        // Lifting the finger hides the overlay at once.
        touch(textureView, MotionEvent.ACTION_UP, width / 6, 200, SystemClock.uptimeMillis());
        assertEquals(View.GONE, activity.findViewById(R.id.hud).getVisibility());
        drag(textureView, width / 2, 400, width / 2, 200);
        assertTrue(hudText(activity).startsWith("Speed"));
        touch(textureView, MotionEvent.ACTION_UP, width / 2, 200, SystemClock.uptimeMillis());
        drag(textureView, width * 5 / 6, 400, width * 5 / 6, 200);
        assertTrue(hudText(activity).startsWith("Volume"));
        touch(textureView, MotionEvent.ACTION_UP, width * 5 / 6, 200, SystemClock.uptimeMillis());
        int before = player.getCurrentPosition();
        // A 200-pixel drag to the right, from x 100 to 300, shows "+20s", and the seek happens
        // only after the UP, moving the position by 20000 ms.
        drag(textureView, 100, 300, 300, 300);
        assertTrue(hudText(activity).endsWith("(+20s)"));
        touch(textureView, MotionEvent.ACTION_UP, 300, 300, SystemClock.uptimeMillis());
        AppTestSupport.idle();
        assertEquals(before + 20000, player.getCurrentPosition(), 600);

        // Back returns to the mini player
        activity.onBackPressed();
        AppTestSupport.idle();
        assertFalse(FoxTextureView.isFullScreen);
        assertEquals(activity.getResources().getColor(R.color.list_background_light), ((ColorDrawable) container.getBackground()).getColor());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TestStartFragment);
    }
}
