/*
 * Drives the app through its settings to the cache-folder chooser, picks the app-internal folder,
 * then plays a video and checks that its cached file lands in that folder and is served back
 * unchanged. Every screen is reached by menu clicks, preference clicks and back presses, so each
 * step depends on the fragment the step before left in the container. The idle() after each click
 * lets posted fragment transactions run before current() reads the container.
 */
package com.soldenix.android.foxtube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.soldenix.android.foxtube.backend.YTDownloader;
import com.soldenix.android.foxtube.backend.YoutubeSupport;
import com.soldenix.android.foxtube.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CachePathTest {
    @Test
    public void anotherCacheFolderIsChosenAndPlaybackServesFromIt() throws Exception {
        // caching on, as only a granted licence check would set it
        RuntimeEnvironment.getApplication().getSharedPreferences("option", Context.MODE_PRIVATE).edit().putBoolean("ec", true).commit();
        MainActivity activity = AppTestSupport.startApp();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        AppTestSupport.idle();
        OwnServerTest.clickPreference(current(activity), "managecache");
        OwnServerTest.clickPreference(current(activity), "cachedirectory");

        ListView list = (ListView) current(activity).getView().findViewById(R.id.cachePathListView);
        String internal = activity.getFilesDir().getAbsolutePath() + "/videocache";
        // The chooser lists one row per external files directory plus one more, so two external
        // directories give three rows.
        assertEquals(activity.getExternalFilesDirs(null).length + 1, list.getCount());
        // The row checked when the chooser opens must be the folder in use now.
        assertEquals(Utils.getVideoCachePath(), list.getItemAtPosition(list.getCheckedItemPosition()));
        int last = list.getCount() - 1;
        // The internal folder is always the last row, after the external ones.
        assertEquals(internal, list.getItemAtPosition(last));
        // performItemClick needs a view, so the adapter builds one for the last row; the position
        // is also passed as the id.
        list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
        AppTestSupport.idle();
        assertEquals(internal, Utils.getVideoCachePath());
        assertTrue(new File(internal).isDirectory());
        // Picking a folder returns to the manage-cache screen instead of leaving the chooser open.
        assertTrue(current(activity) instanceof ManageCacheFragment);

        // Two back presses leave settings for the main screen, where the play button is.
        activity.onBackPressed();
        activity.onBackPressed();
        AppTestSupport.idle();
        String url = YoutubeSupport.getLocalURL("aO4klwTL3r4");
        // Gives the shadow player a 200-second duration for the local URL, so it has media info
        // when playback prepares that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(200000, 0));
        activity.findViewById(R.id.playBBtn).performClick();
        AppTestSupport.waitFor(() -> YTDownloader.isDownloaded("aO4klwTL3r4"));
        assertTrue(new File(internal, "aO4klwTL3r4.enc").exists());
        assertArrayEquals(AppTestSupport.server.streamBytes("aO4klwTL3r4", "360"), PlaybackTest.get(url, null).body);
    }

    /**
     * The fragment in the container, which is the screen left by the last click or back press.
     */
    private static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
