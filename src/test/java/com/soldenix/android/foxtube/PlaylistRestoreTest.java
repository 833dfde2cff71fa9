/*
 * Writes what a previous run would leave and then starts the app. That is a three-entry playlist
 * file named Kept under the app's files directory, plus "option" preferences that mark Kept as the
 * local playlist at index 1 with its second video playing. The test checks that FoxPlayer takes
 * over that playlist, index and video. It then opens the current playlist from the drawer, checks
 * that the restored row is selected, and checks that play and next carry on from index 1 to index
 * 2.
 */
package com.soldenix.android.foxtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.widget.ListView;

import com.soldenix.android.foxtube.model.VideoListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

/**
 * A fresh start after the app played from a local playlist: what the last run left (the playlist
 * file and FoxPlayer's saved options) is laid down first, then the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRestoreTest {
    @Test
    public void aStartRestoresThePlaylistAndPlayPlaysOnFromIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "playlist");
        dir.mkdirs();
        FileWriter file = new FileWriter(new File(dir, "Kept"));
        // Each entry has an id under "i", a title under "t" and a value under "or" running 0 to 2
        // in array order.
        file.write("[{\"i\":\"dIKqmpJCpHQ\",\"t\":\"a\",\"or\":0},{\"i\":\"kPs3Audit01\",\"t\":\"b\",\"or\":1},"
                + "{\"i\":\"aO4klwTL3r4\",\"t\":\"c\",\"or\":2}]");
        file.close();
        // commit writes the preferences synchronously, so they are stored before the app starts.
        app.getSharedPreferences("option", Context.MODE_PRIVATE).edit()
                .putString("playlistType", "local").putString("playlistId", "Kept").putInt("playIndex", 1)
                .putString("nowPlaying", "{\"videoid\":\"kPs3Audit01\",\"videoTitle\":\"b\",\"playlistId\":\"Kept\"}")
                .commit();

        MainActivity activity = AppTestSupport.startApp();
        PlaylistFragment playlist = PlaylistFragment.getInstance("Kept");
        // assertSame, not assertEquals: the restored player must hold the very fragment that
        // getInstance hands out for that name.
        assertSame(playlist, FoxPlayer.currentPlaylist);
        assertEquals(1, playlist.getPlayIndex());
        assertEquals("kPs3Audit01", FoxPlayer.foxPlayer.nowPlaying.videoid);

        ListView drawer = LocalPlaylistTest.drawer(activity);
        assertTrue(LocalPlaylistTest.drawerItem(drawer, "Kept").isPlaying);
        // The drawer row is found by its label rather than a fixed position.
        drawer.performItemClick(null, LocalPlaylistTest.drawerPosition(drawer, activity.getString(R.string.currentplaylist)), 0);
        AppTestSupport.idle();
        assertSame(playlist, activity.getSupportFragmentManager().findFragmentById(R.id.container));
        assertTrue(((VideoListItem) ((ListView) playlist.getView()).getItemAtPosition(1)).selected);

        // play plays the restored video from the playlist, and next goes on from there
        activity.pauseClicked(null);
        AppTestSupport.idle();
        assertTrue(LocalPlaylistTest.drawerItem(drawer, "Kept").isPlaying);
        activity.onNextBtn(null);
        assertEquals("aO4klwTL3r4", FoxPlayer.foxPlayer.nowPlaying.videoid);
    }
}
