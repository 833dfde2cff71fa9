/*
 * Drives the local playlists through the UI and, after each step, checks both the screen and
 * LocalPlaylistStorage. Static helpers find drawer positions and rows, tap rows, open context
 * menus, pick menu items, answer the latest dialog and drag reorder handles; CachingTest uses them
 * as well. The helpers that act end in idle(), so posted work is done before the caller asserts.
 */
package com.soldenix.android.foxtube;

import static com.soldenix.android.foxtube.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.soldenix.android.foxtube.database.LocalPlaylistStorage;
import com.soldenix.android.foxtube.model.DrawerMenuItem;
import com.soldenix.android.foxtube.model.VideoListItem;
import com.soldenix.android.foxtube.util.Broadcast;
import com.soldenix.android.foxtube.util.Option;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The local playlists as a user meets them: the drawer, the playlist screen, its edit mode and the
 * context menus. Each test uses playlists of its own names (the storage lives on in the JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class LocalPlaylistTest {
    /**
     * startWithPlaylist stores these three ids in this order, so tests can index rows and saved
     * lists by them.
     */
    static final String[] IDS = {"dIKqmpJCpHQ", "kPs3Audit01", "aO4klwTL3r4"};

    static MainActivity startWithPlaylist(String name) {
        MainActivity activity = AppTestSupport.startApp();
        AppTestSupport.addToPlaylist(name, IDS);
        // The broadcast lets the drawer reload, so the new playlist and its count appear.
        Broadcast.broadcastPlaylistUpdated();
        idle();
        return activity;
    }

    static ListView drawer(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.listView);
    }

    /** The drawer's position of a name, or -1; position 0 is the header. */
    static int drawerPosition(ListView drawer, String name) {
        // The loop starts at 1 to skip the header, and the first match is returned.
        for (int i = 1; i < drawer.getAdapter().getCount(); i++) {
            if (((DrawerMenuItem) drawer.getAdapter().getItem(i)).displayName.equals(name)) return i;
        }
        return -1;
    }

    static DrawerMenuItem drawerItem(ListView drawer, String name) {
        int i = drawerPosition(drawer, name);
        return i < 0 ? null : (DrawerMenuItem) drawer.getAdapter().getItem(i);
    }

    static View row(ListView list, int position) {
        // getChildAt counts only the views on screen, so the position is shifted by the first
        // visible one; a row out of view gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void tap(ListView list, int position) {
        // The position is passed as the id as well.
        list.performItemClick(row(list, position), position, position);
        idle();
    }

    /** Opens the context menu of a row as a long press does, and picks the item titled so. */
    static void contextMenu(ListView list, int position, String title) {
        // Fails the test if the row has no context menu.
        assertTrue(list.showContextMenuForChild(row(list, position)));
        pick(title);
    }

    /** Picks the item titled so in the latest dialog's list. */
    static void pick(String title) {
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(title)) {
                // Clicks the first item whose text matches, then stops; if no item matches, the
                // test fails below.
                items.performItemClick(items.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    /** Answers the latest dialog: the name typed (unless null), then the button. */
    static void answer(String text, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With null the field keeps its text, for dialogs that ask nothing or already fill in the
        // name.
        if (text != null) ((EditText) dialog.findViewById(R.id.dialog_newPlaylistName)).setText(text);
        dialog.getButton(button).performClick();
        idle();
    }

    /** Drags a row by its reorder handle and lets go at height y of the list. */
    static void drag(ListView list, int position, float y) {
        View handle = row(list, position).findViewById(R.id.video_reorder);
        // Touch points are in the list's frame: the handle's centre, with its top shifted by its
        // row's top, since the handle is placed within the row.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y0 = row(list, position).getTop() + handle.getTop() + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down on the handle, a move to y, then up at y, 100 ms apart; together they make one drag
        // gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static List<String> saved(String name) {
        List<String> ids = new ArrayList<String>();
        // Reads the order kept in storage, not the screen, so a test can compare the two.
        for (VideoListItem v : LocalPlaylistStorage.getInstance().getPlaylist(name).getVideos()) ids.add(v.id);
        return ids;
    }

    @Test
    public void drawerCreatesOpensAndPlaysAPlaylist() {
        MainActivity activity = startWithPlaylist("Mix");
        ListView drawer = drawer(activity);

        // + on the Playlists header: an empty name does nothing, a new one is listed, a taken one is refused
        View header = row(drawer, drawerPosition(drawer, activity.getString(R.string.playlists)));
        // The count of stored names before any attempt; an empty name must leave it unchanged.
        int playlists = LocalPlaylistStorage.getInstance().getPlaylistNames().size();
        header.findViewById(R.id.new_playlist_button).performClick();
        answer("", DialogInterface.BUTTON_POSITIVE);
        assertEquals(playlists, LocalPlaylistStorage.getInstance().getPlaylistNames().size());
        header.findViewById(R.id.new_playlist_button).performClick();
        answer("Fresh", DialogInterface.BUTTON_POSITIVE);
        // A new playlist shows up in the drawer with no videos.
        assertEquals(0, drawerItem(drawer, "Fresh").count);
        header.findViewById(R.id.new_playlist_button).performClick();
        answer("Mix", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Playlist already exists", ShadowToast.getTextOfLatestToast());
        // The refused name leaves the existing Mix and its three videos as they were.
        assertEquals(3, drawerItem(drawer, "Mix").count);

        drawer.performItemClick(null, drawerPosition(drawer, "Mix"), 0);
        idle();
        PlaylistFragment playlist = (PlaylistFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Opening a playlist sets the activity title to its name.
        assertEquals("Mix", activity.getTitle().toString());
        ListView list = (ListView) playlist.getView();
        assertEquals(3, list.getCount());

        tap(list, 1);
        // A tap plays the row: the player takes this fragment as its playlist, and the index and
        // name are kept as options.
        assertSame(playlist, FoxPlayer.currentPlaylist);
        assertEquals(IDS[1], FoxPlayer.foxPlayer.nowPlaying.videoid);
        assertEquals(1, Option.getInt("playIndex"));
        assertEquals("Mix", Option.getString("playlistId"));
        assertTrue(((VideoListItem) list.getItemAtPosition(1)).selected);
        assertTrue(drawerItem(drawer, "Mix").isPlaying);

        // the video ends: the next one plays and is marked
        FoxPlayer.foxPlayer.onCompletion(null);
        idle();
        assertEquals(IDS[2], FoxPlayer.foxPlayer.nowPlaying.videoid);
        assertTrue(((VideoListItem) list.getItemAtPosition(2)).selected);
        assertFalse(((VideoListItem) list.getItemAtPosition(1)).selected);

        // elsewhere, the drawer's Current Playlist opens the playing playlist again
        drawer.performItemClick(null, drawerPosition(drawer, activity.getString(R.string.search)), 0);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SearchFragment);
        // Current Playlist gives back the same fragment instance, still marking the third row.
        drawer.performItemClick(null, drawerPosition(drawer, activity.getString(R.string.currentplaylist)), 0);
        idle();
        assertSame(playlist, activity.getSupportFragmentManager().findFragmentById(R.id.container));
        assertTrue(((VideoListItem) ((ListView) playlist.getView()).getItemAtPosition(2)).selected);
    }

    @Test
    public void editModeReordersByTheHandleAndTheMenuRemovesAVideo() {
        MainActivity activity = startWithPlaylist("Order");
        ListView drawer = drawer(activity);
        drawer.performItemClick(null, drawerPosition(drawer, "Order"), 0);
        idle();
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        // Outside edit mode the reorder handle is hidden.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.video_reorder).getVisibility());

        shadowOf(activity).clickMenuItem(PlaylistFragment.OPTION_MENU_EDIT);
        idle();
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.video_reorder).getVisibility());

        // with the last row playing, drag the first row by its handle onto the last
        tap(list, 2);
        // Dropping at the middle of the last row moves the first video to the end: [0,1,2] becomes
        // [1,2,0].
        drag(list, 0, row(list, 2).getTop() + row(list, 2).getHeight() / 2f);
        assertEquals(IDS[0], ((VideoListItem) list.getItemAtPosition(2)).id);
        assertEquals(Arrays.asList(IDS[1], IDS[2], IDS[0]), saved("Order"));
        // the playing video moved up one row, and its mark with it
        assertTrue(((VideoListItem) list.getItemAtPosition(1)).selected);
        // The stored play index follows the move from 2 to 1.
        assertEquals(1, Option.getInt("playIndex"));

        // Removing row 0 (IDS[1]) shifts the playing IDS[2] from row 1 to row 0, and its mark goes
        // with it.
        contextMenu(list, 0, activity.getString(R.string.remove_from_playlist));
        assertEquals(Arrays.asList(IDS[2], IDS[0]), saved("Order"));
        assertEquals(2, list.getCount());
        assertTrue(((VideoListItem) list.getItemAtPosition(0)).selected);
        // The drawer count drops from three to two.
        assertEquals(2, drawerItem(drawer, "Order").count);
    }

    @Test
    public void drawerMenuRenamesThePlayingPlaylistAndDeletesItAfterAsking() {
        MainActivity activity = startWithPlaylist("Old");
        ListView drawer = drawer(activity);
        // Playing the playlist first means the rename must also update the player's playlist and
        // the stored name.
        PlaylistFragment.getInstance("Old").playAtIndex(0, true);
        idle();

        contextMenu(drawer, drawerPosition(drawer, "Old"), activity.getString(R.string.rename_playlist));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The rename dialog opens with the current name filled in.
        assertEquals("Old", ((EditText) dialog.findViewById(R.id.dialog_newPlaylistName)).getText().toString());
        answer("New", DialogInterface.BUTTON_POSITIVE);
        assertFalse(LocalPlaylistStorage.getInstance().isExist("Old"));
        assertEquals(3, saved("New").size());
        assertEquals(null, drawerItem(drawer, "Old"));
        assertTrue(drawerItem(drawer, "New").isPlaying);
        assertEquals("New", FoxPlayer.currentPlaylist.getPlaylistId());
        assertEquals("New", Option.getString("playlistId"));

        contextMenu(drawer, drawerPosition(drawer, "New"), activity.getString(R.string.delete_playlist));
        // No keeps the playlist; only Yes deletes it.
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(LocalPlaylistStorage.getInstance().isExist("New"));
        contextMenu(drawer, drawerPosition(drawer, "New"), activity.getString(R.string.delete_playlist));
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertFalse(LocalPlaylistStorage.getInstance().isExist("New"));
        assertEquals(null, drawerItem(drawer, "New"));
    }

    @Test
    public void loadingAPlaylistLeavesNoFileOpen() throws Exception {
        startWithPlaylist("Loaded");
        // files left open before are closed now, not while counting
        System.gc();
        Thread.sleep(300);
        // Counts this process's open file descriptors through /proc/self/fd, which exists on
        // Linux.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 100; i++) saved("Loaded");
        // 100 loads may add fewer than 50 descriptors, so a load that kept its file open would
        // fail this.
        assertTrue(new File("/proc/self/fd").list().length < open + 50);
        LocalPlaylistStorage.getInstance().deleteLocalPlaylist("Loaded");
    }

    @Test
    public void aVideoAddedAfterTheFirstTwoWereRemovedSortsLast() {
        startWithPlaylist("Four");
        // Adds a fourth video after the three, so the playlist holds four.
        AppTestSupport.addToPlaylist("Four", "kPsJudge004");
        for (String id : new String[] {IDS[0], IDS[1]}) {
            VideoListItem v = new VideoListItem();
            v.id = id;
            LocalPlaylistStorage.getInstance().removeFromLocalPlaylist("Four", v);
        }
        AppTestSupport.addToPlaylist("Four", "ksPizza0003");
        // With the first two removed, the new video still sorts after the two that remain: IDS[2],
        // then kPsJudge004, then ksPizza0003.
        assertEquals(Arrays.asList(IDS[2], "kPsJudge004", "ksPizza0003"), saved("Four"));
        LocalPlaylistStorage.getInstance().deleteLocalPlaylist("Four");
    }
}
