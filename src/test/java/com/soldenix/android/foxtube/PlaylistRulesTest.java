/*
 * Tests PlaylistFragment's moves and drop ordering, and TargetPlaylist's keyword mapping, against
 * playlists built from the first entries of IDS. The next and prev helpers check both the boolean
 * a move returns and the play index afterwards, so a refused move must leave the index unchanged.
 * FoxPlayer.shuffleOn, repeatMode and currentPlaylist are static and shared by every test, so
 * resetModes puts them back after each one.
 */
package com.soldenix.android.foxtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.ListView;

import com.soldenix.android.foxtube.FoxPlayer.RepeatMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The rules the playlist jobs rest on: where next and previous go, how a drop reorders, and which
 * playlist a keyword targets.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * A playlist of size n holds the first n ids in this order, so index k in it is IDS[k].
     */
    static final String[] IDS = {"dIKqmpJCpHQ", "kPs3Audit01", "aO4klwTL3r4", "kPs3Final02", "kPsBalad003"};

    @After
    public void resetModes() {
        FoxPlayer.shuffleOn = false;
        FoxPlayer.repeatMode = RepeatMode.REPEAT_MODE_NONE;
        FoxPlayer.currentPlaylist = null;
    }

    /**
     * Adds the first size ids to the named playlist and returns the fragment for that name. size
     * must not exceed IDS.length, or copyOf pads the array with nulls.
     */
    static PlaylistFragment playlist(String name, int size) {
        AppTestSupport.addToPlaylist(name, Arrays.copyOf(IDS, size));
        return PlaylistFragment.getInstance(name);
    }

    /** Checks that next goes to the expected index (-1: it stops and the index stays). */
    static void next(PlaylistFragment p, boolean clicked, int expected) {
        int before = p.getPlayIndex();
        // getNextVideoId is checked only for automatic moves (clicked false), and is expected to
        // be null when the move will stop; for example, expected 2 compares against IDS[2].
        if (!clicked) assertEquals(expected < 0 ? null : IDS[expected], p.getNextVideoId());
        assertEquals(expected >= 0, p.nextTrack(clicked));
        assertEquals(expected < 0 ? before : expected, p.getPlayIndex());
    }

    static void prev(PlaylistFragment p, int expected) {
        int before = p.getPlayIndex();
        assertEquals(expected >= 0, p.prevTrack());
        assertEquals(expected < 0 ? before : expected, p.getPlayIndex());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        AppTestSupport.startApp();
        PlaylistFragment p = playlist("Modes", 3);

        // With no repeat, starting from index 1 of three: next reaches 2, then both an automatic
        // and a clicked next stop at the end; prev walks back to 1, then 0, then stops.
        FoxPlayer.repeatMode = RepeatMode.REPEAT_MODE_NONE;
        p.setPlayIndex(1);
        next(p, false, 2);
        next(p, false, -1);
        next(p, true, -1);
        prev(p, 1);
        prev(p, 0);
        prev(p, -1);

        // Repeat all wraps both ways: next from the last index 2 goes to 0, and prev from 0 goes
        // back to 2.
        FoxPlayer.repeatMode = RepeatMode.REPEAT_MODE_ALL;
        p.setPlayIndex(2);
        next(p, false, 0);
        prev(p, 2);

        // Repeat track replays index 2 on an automatic next, but a clicked next moves on: it stops
        // at the end from 2 and reaches 1 from 0.
        FoxPlayer.repeatMode = RepeatMode.REPEAT_MODE_TRACK;
        next(p, false, 2);
        next(p, true, -1);
        p.setPlayIndex(0);
        next(p, true, 1);

        // Play-one-track stops every automatic next, while a clicked next still advances from 1 to
        // 2 and prev still steps back.
        FoxPlayer.repeatMode = RepeatMode.REPEAT_MODE_PLAY_ONLY_ONE_TRACK;
        next(p, false, -1);
        next(p, true, 2);
        prev(p, 1);

        // a video stored from another screen (a result row's "+") is next
        FoxPlayer.repeatMode = RepeatMode.REPEAT_MODE_NONE;
        p.setPlayIndex(2);
        AppTestSupport.addToPlaylist("Modes", IDS[3]);
        // The appended id lands at index 3, and next on the same fragment object from 2 already
        // sees it.
        next(p, false, 3);
    }

    @Test
    public void shufflePlaysEachVideoOnceAndPreviousRetracesIt() {
        AppTestSupport.startApp();
        PlaylistFragment p = playlist("Shuffled", 5);
        FoxPlayer.shuffleOn = true;
        FoxPlayer.repeatMode = RepeatMode.REPEAT_MODE_NONE;

        // Shuffle starts at index 3. Each of the next four automatic moves must land where
        // getNextVideoId predicted, and the five played indexes must all differ.
        assertTrue(p.playAtIndex(3, true));
        List<Integer> played = new ArrayList<Integer>(Arrays.asList(3));
        for (int i = 1; i < 5; i++) {
            String nextId = p.getNextVideoId();
            assertTrue(p.nextTrack(false));
            assertEquals(nextId, IDS[p.getPlayIndex()]);
            played.add(p.getPlayIndex());
        }
        assertEquals(5, new HashSet<Integer>(played).size());
        // With every index played and no repeat, a fifth next stops.
        next(p, false, -1);

        // prev retraces the shuffled order backwards, from played[4] to played[3] and then to
        // played[2].
        prev(p, played.get(3));
        prev(p, played.get(2));
        // Under repeat all, next from the last shuffled index returns to 3, the first one played.
        FoxPlayer.repeatMode = RepeatMode.REPEAT_MODE_ALL;
        p.setPlayIndex(played.get(4));
        next(p, false, 3);
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void aDropMovesOneRowAndTheOrderIsKept() {
        MainActivity activity = AppTestSupport.startApp();
        playlist("Dropped", 4);
        activity.pushFragment(PlaylistFragment.getInstance("Dropped"));
        AppTestSupport.idle();
        shadowOf(activity).clickMenuItem(PlaylistFragment.OPTION_MENU_EDIT);
        AppTestSupport.idle();
        ListView list = (ListView) PlaylistFragment.getInstance("Dropped").getView();

        // up, from the last row onto the first
        LocalPlaylistTest.drag(list, 3, LocalPlaylistTest.row(list, 0).getTop() + 1);
        assertEquals(Arrays.asList(IDS[3], IDS[0], IDS[1], IDS[2]), LocalPlaylistTest.saved("Dropped"));
        // let go below the last row: it goes last
        LocalPlaylistTest.drag(list, 1, list.getHeight() - 1);
        assertEquals(Arrays.asList(IDS[3], IDS[1], IDS[2], IDS[0]), LocalPlaylistTest.saved("Dropped"));
        // let go on the row it started from: nothing moves
        LocalPlaylistTest.drag(list, 2, LocalPlaylistTest.row(list, 2).getTop() + 1);
        assertEquals(Arrays.asList(IDS[3], IDS[1], IDS[2], IDS[0]), LocalPlaylistTest.saved("Dropped"));
    }

    @Test
    public void theTargetPlaylistOfAKeywordFollowsTheSetting() {
        MainActivity activity = AppTestSupport.startApp();
        playlist("Rock", 1);
        playlist("Jazz Classics", 1);

        // Under intelligent, a keyword maps to an existing playlist whose name it matches
        // regardless of case, with "classic" matching "Jazz Classics". With no match the keyword
        // itself is the target, and null gives Default Playlist.
        setting(activity, "intelligent");
        assertEquals("Rock", TargetPlaylist.getTargetPlaylistForKeyword("rock songs"));
        assertEquals("Jazz Classics", TargetPlaylist.getTargetPlaylistForKeyword("best jazz classic"));
        assertEquals("polka", TargetPlaylist.getTargetPlaylistForKeyword("polka"));
        assertEquals("Default Playlist", TargetPlaylist.getTargetPlaylistForKeyword(null));

        setting(activity, "searchkeyword");
        assertEquals("rock songs", TargetPlaylist.getTargetPlaylistForKeyword("rock songs"));

        // currentplaylist targets FoxPlayer.currentPlaylist, so the result is null until one is
        // set.
        setting(activity, "currentplaylist");
        assertNull(TargetPlaylist.getTargetPlaylistForKeyword("rock songs"));
        FoxPlayer.currentPlaylist = PlaylistFragment.getInstance("Jazz Classics");
        assertEquals("Jazz Classics", TargetPlaylist.getTargetPlaylistForKeyword("rock songs"));

        // directplay gives no target for any keyword, including null.
        setting(activity, "directplay");
        assertNull(TargetPlaylist.getTargetPlaylistForKeyword("rock songs"));
        assertNull(TargetPlaylist.getTargetPlaylistForKeyword(null));
    }

    static void setting(MainActivity activity, String value) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("target_playlist", value).commit();
    }
}
