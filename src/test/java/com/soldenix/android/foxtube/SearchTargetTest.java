/*
 * Drives the result lists as a user does and checks where tapped videos end up under each
 * target_playlist setting. search opens Search from the drawer only when it is not already on
 * screen, then submits the keyword. Both search and openList wait in results until the list has
 * items and laid-out rows before anything reads them. Row buttons, taps and menu items are then
 * checked against the saved playlists through LocalPlaylistTest.saved, and against FoxPlayer's
 * current playlist and video.
 */
package com.soldenix.android.foxtube;

import static com.soldenix.android.foxtube.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.soldenix.android.foxtube.database.LocalPlaylistStorage;
import com.soldenix.android.foxtube.model.VideoListItem;
import com.soldenix.android.foxtube.task.SearchResultTask.TaskType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Search and list results with a target playlist, and saving results as a playlist.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SearchTargetTest {
    /**
     * The fragment now shown in the activity's container; it changes as screens are pushed.
     */
    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Opens Search from the drawer, submits the keyword and waits for the video results. */
    static ListView search(MainActivity activity, String keyword) {
        ListView drawer = LocalPlaylistTest.drawer(activity);
        if (!(screen(activity) instanceof SearchFragment)) {
            drawer.performItemClick(null, LocalPlaylistTest.drawerPosition(drawer, activity.getString(R.string.search)), 0);
            idle();
        }
        ((SearchView) activity.findViewById(R.id.search_query)).setQuery(keyword, true);
        return results((ListView) screen(activity).getView().findViewById(R.id.videoListView));
    }

    static ListView results(final ListView list) {
        AppTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // getCount alone is not enough: rows must also exist as child views, since the
                // helpers read row views and their buttons.
                return list.getCount() > 0 && list.getChildCount() > 0;
            }
        });
        return list;
    }

    static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) ids.add(((VideoListItem) list.getItemAtPosition(i)).id);
        return ids;
    }

    static ImageButton button(ListView list, int position) {
        // The row's button, which adds the video to the target playlist or removes it.
        return (ImageButton) LocalPlaylistTest.row(list, position).findViewById(R.id.video_button);
    }

    static int buttonImage(ListView list, int position) {
        // Compares drawables by the resource id Robolectric records when each one is created,
        // which tells the add and remove icons apart.
        return shadowOf(button(list, position).getDrawable()).getCreatedFromResId();
    }

    static ListView openList(MainActivity activity, String playlistId, String title) {
        // Pushes a list of the videos in the remote playlist playlistId, titled with title, and
        // waits for its rows.
        activity.pushFragment(VideoListFragment.newInstance(playlistId, TaskType.VIDEO_IN_PLAYLIST, title));
        idle();
        return results((ListView) screen(activity).getView().findViewById(R.id.videoListView));
    }

    @Test
    public void aTappedResultGoesToTheTargetPlaylistOrPlaysDirectly() {
        MainActivity activity = AppTestSupport.startApp();
        LocalPlaylistStorage storage = LocalPlaylistStorage.getInstance();

        // intelligent, no playlist near "piano": the keyword names the target; a tap adds and plays there
        ListView list = search(activity, "piano");
        List<String> found = ids(list);
        LocalPlaylistTest.tap(list, 0);
        assertEquals(found.subList(0, 1), LocalPlaylistTest.saved("piano"));
        assertEquals("piano", FoxPlayer.currentPlaylist.getPlaylistId());
        assertEquals(found.get(0), FoxPlayer.foxPlayer.nowPlaying.videoid);

        // a row's button toggles the video in the target, and shows which
        assertEquals(R.drawable.addtoplaylist_button, buttonImage(list, 1));
        // The first click appends row 1's video after row 0's and switches the icon; the second
        // click removes it and the icon switches back.
        button(list, 1).performClick();
        idle();
        assertEquals(found.subList(0, 2), LocalPlaylistTest.saved("piano"));
        assertEquals(R.drawable.removefromplaylist_button, buttonImage(list, 1));
        button(list, 1).performClick();
        idle();
        assertEquals(found.subList(0, 1), LocalPlaylistTest.saved("piano"));

        // another keyword, another target: the buttons show that target's videos
        list = search(activity, "relax");
        // The piano video shows the add icon here because the relax target does not hold it.
        assertEquals(R.drawable.addtoplaylist_button, buttonImage(list, ids(list).indexOf(found.get(0))));

        // a list whose target already holds the tapped video plays that entry
        list = openList(activity, "PLstudyMusic", "Music for Study");
        List<String> listed = ids(list);
        // Two of the list's videos go into the local playlist named like the list, which is the
        // list's target, so the tap plays the existing entry there.
        AppTestSupport.addToPlaylist("Music for Study", listed.get(0), listed.get(1));
        LocalPlaylistTest.tap(list, 0);
        assertEquals("Music for Study", FoxPlayer.currentPlaylist.getPlaylistId());
        assertEquals(listed.get(0), FoxPlayer.foxPlayer.nowPlaying.videoid);

        // directplay: a result plays directly, in no playlist
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("target_playlist", "directplay").commit();
        // Captured before the tap, so the test can show that directplay leaves both the current
        // playlist and the number of saved playlists unchanged.
        PlaylistInterface playlist = FoxPlayer.currentPlaylist;
        int playlists = storage.getPlaylistNames().size();
        list = search(activity, "wildlife");
        assertEquals(View.GONE, button(list, 1).getVisibility());
        LocalPlaylistTest.tap(list, 1);
        assertEquals(ids(list).get(1), FoxPlayer.foxPlayer.nowPlaying.videoid);
        assertSame(playlist, FoxPlayer.currentPlaylist);
        assertEquals(playlists, storage.getPlaylistNames().size());
    }

    @Test
    public void saveAsPlaylistKeepsTheLoadedVideosAndOffersOverwriteOrAppend() {
        MainActivity activity = AppTestSupport.startApp();
        ListView list = search(activity, "piano");
        List<String> found = ids(list);
        // Save as playlist from Search stores every loaded result, in order, under the name typed
        // into the dialog.
        shadowOf(activity).clickMenuItem(SearchFragment.OPTION_MENU_SAVE_AS_PLAYLIST);
        LocalPlaylistTest.answer("Saved", DialogInterface.BUTTON_POSITIVE);
        assertEquals(found, LocalPlaylistTest.saved("Saved"));

        list = openList(activity, "PLstudyMusic", "Music for Study");
        List<String> listed = ids(list);
        shadowOf(activity).clickMenuItem(VideoListFragment.OPTION_MENU_SAVE_AS_PLAYLIST);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The name field starts out holding the list's title.
        assertEquals("Music for Study", ((EditText) dialog.findViewById(R.id.dialog_newPlaylistName)).getText().toString());
        // Saving under a name that already exists opens a second dialog. Its neutral button
        // appends only the ids not yet present, keeping the old entries first.
        LocalPlaylistTest.answer("Saved", DialogInterface.BUTTON_POSITIVE);
        LocalPlaylistTest.answer(null, DialogInterface.BUTTON_NEUTRAL);
        List<String> appended = new ArrayList<String>(found);
        for (String id : listed) if (!appended.contains(id)) appended.add(id);
        assertEquals(appended, LocalPlaylistTest.saved("Saved"));

        shadowOf(activity).clickMenuItem(VideoListFragment.OPTION_MENU_SAVE_AS_PLAYLIST);
        LocalPlaylistTest.answer("Saved", DialogInterface.BUTTON_POSITIVE);
        // That dialog's positive button overwrites instead, leaving exactly the list's videos.
        LocalPlaylistTest.answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(listed, LocalPlaylistTest.saved("Saved"));
    }

    @Test
    public void theVideoMenuAddsToAChosenPlaylistAndOpensRelatedVideos() {
        MainActivity activity = AppTestSupport.startApp();
        AppTestSupport.addToPlaylist("Chosen", "kPs3Audit01");
        ListView list = search(activity, "piano");
        List<String> found = ids(list);

        // The add item asks for a playlist, and the chosen one gets the video appended after the
        // entry it already holds.
        LocalPlaylistTest.contextMenu(list, 0, activity.getString(R.string.add_to_playlist));
        LocalPlaylistTest.pick("Chosen");
        assertEquals(Arrays.asList("kPs3Audit01", found.get(0)), LocalPlaylistTest.saved("Chosen"));

        // related videos: a list of other videos, titled with this one
        String title = ((VideoListItem) list.getItemAtPosition(0)).title;
        // Related videos opens a list that leaves out the source video, and the screen title
        // becomes that video's title.
        LocalPlaylistTest.contextMenu(list, 0, activity.getString(R.string.related_videos));
        ListView related = results((ListView) screen(activity).getView().findViewById(R.id.videoListView));
        assertFalse(ids(related).contains(found.get(0)));
        assertEquals(title, activity.getTitle().toString());
    }
}
