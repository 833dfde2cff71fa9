package com.soldenix.android.foxtube;

import static com.soldenix.android.foxtube.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.soldenix.android.foxtube.backend.YTDownloader;
import com.soldenix.android.foxtube.database.SearchHistoryStorage;
import com.soldenix.android.foxtube.stubs.StandInServer;
import com.soldenix.android.foxtube.util.Option;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The settings while caching is off (the simple layout).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Gives null when nothing has been put in the container yet.
     */
    static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** "key=summary" of the screen's keyed rows, in order. */
    static List<String> rows(Fragment screen) {
        // The cast needs the screen's root view to be a ListView. Rows with no key are dropped,
        // and a row with a null summary shows as its bare key, as "safesearch" does in the
        // expected list.
        ListView list = (ListView) screen.getView();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            Preference p = (Preference) list.getItemAtPosition(i);
            if (p.getKey() != null) rows.add(p.getKey() + (p.getSummary() == null ? "" : "=" + p.getSummary()));
        }
        return rows;
    }

    static MainActivity startWithSettings() {
        StandInServer.startShared().reset();
        MainActivity activity = AppTestSupport.startApp();
        ListView drawer = (ListView) activity.findViewById(R.id.listView);
        // Child 0 of the drawer holds the gear button, and getChildAt gives null unless the drawer
        // has been laid out by this point.
        drawer.getChildAt(0).findViewById(R.id.setting_button).performClick();
        // Runs the pending main-looper work, so the fragment transaction has finished before
        // callers read current().
        idle();
        return activity;
    }

    /**
     * Picks the entry by its visible text, for example "720p", which is then saved as "720".
     */
    static void choose(Fragment screen, String key, String entry) {
        OwnServerTest.clickPreference(screen, key);
        LocalPlaylistTest.pick(entry);
    }

    @Test
    public void theGearOpensEveryRowWithItsChoiceAndTheMenuFollowsShowbgp() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The values are written before the app starts, so the screen reads them when it opens.
        // "gone" is not one of the playlist choices.
        prefs.edit().putString("videoquality", "1080").putString("target_playlist", "gone").commit();
        MainActivity activity = startWithSettings();
        assertEquals(activity.getString(R.string.action_settings), activity.getTitle().toString());
        // Only four rows carry a summary here. "1080" is stored but shown as "1080p".
        List<String> simple = Arrays.asList("target_playlist=Intelligent", "safesearch", "foxtube_theme=Light", "prefplayer",
                "videoquality=1080p", "shownotification", "fullscreenlandscape", "autohidecontrols", "playinminiplayer",
                "saveplayposition", "deletesearchhistory", "developer", "appversion=1.0");
        assertEquals(simple, rows(current(activity)));
        // Just opening the screen has replaced the unknown "gone" with "intelligent".
        assertEquals("intelligent", prefs.getString("target_playlist", null));

        choose(current(activity), "videoquality", "720p");
        assertEquals("720", prefs.getString("videoquality", null));
        assertTrue(rows(current(activity)).contains("videoquality=720p"));

        // the server's showbgp brings the background-play row
        AppTestSupport.server.setPingOption("showbgp", 1);
        PingTask.run();
        // Waits until the option reads true, so the settings list built below includes the row.
        AppTestSupport.waitFor(() -> Option.getBool("showbgp"));
        activity.onBackPressed();
        // Going back and reopening rebuilds the list, and only the new list shows the option.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        List<String> rows = rows(current(activity));
        // Index 5 puts the background-play row straight after "videoquality", which is index 4 in
        // the simple list.
        assertEquals("playinbackground", rows.get(5));
        assertEquals(simple.size() + 1, rows.size());
    }

    @Test
    public void theCacheScreenBroughtBackWhileCachingIsOffOpensEmpty() {
        MainActivity activity = AppTestSupport.startApp();
        // Caching is on only while the cache screen opens. The finally block turns it off even if
        // the click fails, so the recreation below and later tests run with it off.
        YTDownloader.setCacheEnabled(true);
        try {
            shadowOf(activity).clickMenuItem(R.id.action_settings);
            idle();
            OwnServerTest.clickPreference(current(activity), "managecache");
        } finally {
            YTDownloader.setCacheEnabled(false);
        }
        // the screen comes back with the activity, as after the app was gone from memory
        activity.recreate();
        idle();
        // recreate makes a new activity, so the test reads the new instance from
        // MainActivity.mainActivity instead of the stale local reference.
        assertTrue(current(MainActivity.mainActivity) instanceof ManageCacheFragment);
        assertEquals(Arrays.asList(), rows(current(MainActivity.mainActivity)));
    }

    @Test
    public void theThemeAppliesAtOnceToTheScreenAndTheRows() {
        MainActivity activity = LocalPlaylistTest.startWithPlaylist("Theme");
        ListView drawer = LocalPlaylistTest.drawer(activity);
        // Opens the "Theme" playlist, so there is a list row whose background can be checked.
        drawer.performItemClick(null, LocalPlaylistTest.drawerPosition(drawer, "Theme"), 0);
        idle();
        // Themes and colours are paired by index. The row starts out in the light colour, and the
        // loop picks Darker and then Light, checking the settings container at once and the
        // playlist row after Back.
        String[] themes = {"Darker", "Light"};
        int[] colors = {R.color.list_background_dark, R.color.list_background_light};
        assertEquals(color(activity, colors[1]), background(LocalPlaylistTest.row((ListView) current(activity).getView(), 0)));
        for (int i = 0; i < themes.length; i++) {
            shadowOf(activity).clickMenuItem(R.id.action_settings);
            idle();
            choose(current(activity), "foxtube_theme", themes[i]);
            assertEquals(color(activity, colors[i]), background(activity.findViewById(R.id.container)));
            activity.onBackPressed();
            idle();
            assertEquals(color(activity, colors[i]), background(LocalPlaylistTest.row((ListView) current(activity).getView(), 0)));
        }
    }

    static int color(MainActivity activity, int id) {
        return activity.getResources().getColor(id);
    }

    static int background(View view) {
        // Throws ClassCastException if the background is not a plain ColorDrawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void deletingTheSearchHistoryAsksFirst() {
        MainActivity activity = startWithSettings();
        SearchHistoryStorage.getInstance().addSearchHistory("fox");
        // The negative answer comes first and must leave "fox" in place. Only the positive answer
        // that follows empties the history.
        int[] answers = {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE};
        for (int answer : answers) {
            OwnServerTest.clickPreference(current(activity), "deletesearchhistory");
            assertEquals(activity.getString(R.string.delete_search_history),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            LocalPlaylistTest.answer(null, answer);
            assertEquals(answer == DialogInterface.BUTTON_POSITIVE, SearchHistoryStorage.getInstance().isEmpty());
        }
    }

    @Test
    public void theDeveloperRowWritesAMail() {
        MainActivity activity = startWithSettings();
        OwnServerTest.clickPreference(current(activity), "developer");
        // The row starts a chooser that wraps an ACTION_SENDTO intent. The subject and the body
        // travel in the query of the mailto URI, and the body ends with the same "1.0" version
        // that the appversion row shows.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("support@mail.example?subject=[FoxTube] Android&body=\n\nFoxTube version: 1.0",
                mail.getData().getSchemeSpecificPart());
    }
}
