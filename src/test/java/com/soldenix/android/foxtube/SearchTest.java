/*
 * Runs each search feature through the UI of a started MainActivity and checks the screens against
 * the data served by AppTestSupport.server. The helpers open Search from the drawer, submit
 * keywords through the action bar's SearchView, tap rows, pick context menu entries and read row
 * texts through the adapter. Most checks go through loaded, which polls until every row's
 * later-arriving details are present, so assertions never see half-filled rows. Several tests
 * count requests to the server's search path to show that a request was or was not made, and
 * SearchHistoryStorage is cleared wherever a test depends on its contents.
 */
package com.soldenix.android.foxtube;

import static com.soldenix.android.foxtube.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.soldenix.android.foxtube.database.LocalPlaylistStorage;
import com.soldenix.android.foxtube.database.SearchHistoryStorage;
import com.soldenix.android.foxtube.model.ChannelListItem;
import com.soldenix.android.foxtube.model.PlaylistListItem;
import com.soldenix.android.foxtube.model.VideoListItem;
import com.soldenix.android.foxtube.stubs.StandInData;
import com.soldenix.android.foxtube.task.SearchResultTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.ToDoubleFunction;

/**
 * The search jobs, run as a user runs them: the drawer's Search, the search bar, the result tabs,
 * the options menu, the keyword list and the video context menu, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Opens Search from the drawer (position 0 is the header, 1 is Search). */
    static SearchFragment openSearch(MainActivity activity) {
        // Clicks by a fixed position rather than by label, so a change to the drawer's order
        // breaks this helper.
        ListView drawer = (ListView) activity.findViewById(R.id.listView);
        drawer.performItemClick(null, 1, 1);
        idle();
        // The cast makes the test fail at once if the click opened some other screen.
        return (SearchFragment) screen(activity);
    }

    static SearchView searchBar(MainActivity activity) {
        // The search bar sits in the action bar's custom view, not in the fragment's layout.
        return (SearchView) activity.getSupportActionBar().getCustomView().findViewById(R.id.search_query);
    }

    /** Taps an item of the action bar's menu (an action button or an overflow row). */
    static void menu(MainActivity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * Finds a list by view id inside that screen's own layout.
     */
    static ListView list(Fragment screen, int id) {
        return (ListView) screen.getView().findViewById(id);
    }

    /** Waits until the list has rows whose details (video info, owner, counts) have all arrived. */
    static ListView loaded(final ListView list) {
        // An empty list counts as not loaded, so a search that finds nothing never satisfies this
        // wait. A video row needs both a rate and a non-empty owner name.
        AppTestSupport.waitFor(() -> {
            if (list.getCount() == 0) return false;
            for (int i = 0; i < list.getCount(); i++) {
                Object o = list.getItemAtPosition(i);
                if (o instanceof VideoListItem && (((VideoListItem) o).rate == null || ((VideoListItem) o).ownerName.isEmpty())
                        || o instanceof PlaylistListItem && ((PlaylistListItem) o).trackCount == null
                        || o instanceof ChannelListItem && ((ChannelListItem) o).videoCount == null) return false;
            }
            return true;
        });
        return list;
    }

    static ListView search(MainActivity activity, String keyword) {
        // Submits the query, then waits on the video list of whatever screen is showing.
        searchBar(activity).setQuery(keyword, true);
        return loaded(list(screen(activity), R.id.videoListView));
    }

    static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) ids.add(((VideoListItem) list.getItemAtPosition(i)).id);
        return ids;
    }

    /** The texts of a row as the list shows it. */
    static List<String> row(ListView list, int position, int... viewIds) {
        // Builds a fresh row view from the adapter instead of reading a child, so rows scrolled
        // out of view can be read too.
        View row = list.getAdapter().getView(position, null, list);
        List<String> texts = new ArrayList<String>();
        for (int id : viewIds) texts.add(((TextView) row.findViewById(id)).getText().toString());
        return texts;
    }

    static void tap(ListView list, int position) {
        // The view passed is the on-screen child, found by subtracting the first visible position;
        // getChildAt gives null when that row is not laid out.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        idle();
    }

    /** Long-presses a row and picks the context menu's item titled so. */
    static void contextMenu(ListView list, int position, String title) {
        // Scrolls the row into view first so its child exists. The context menu then appears as
        // the latest AlertDialog, whose items are matched by their text.
        list.setSelection(position);
        idle();
        assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(title)) {
                items.performItemClick(items.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        // Reached only when no item carries the title.
        throw new AssertionError("no menu item " + title);
    }

    static List<String> uploads(String channelId) {
        List<String> ids = new ArrayList<String>();
        // The channel's video ids in the server data's order, used as the expected list.
        for (StandInData.Video v : AppTestSupport.server.data().channelVideos(channelId)) ids.add(v.id);
        return ids;
    }

    /** Once the spinner stops, scrolls the list to its last row (the list then asks for more). */
    static void scrollToEnd(ListView list, View spinner) {
        // Waiting for the spinner to stop keeps the scroll from landing during a load that is
        // still running.
        AppTestSupport.waitFor(() -> spinner.getVisibility() != View.VISIBLE);
        list.setSelection(list.getCount() - 1);
        idle();
    }

    @Test
    public void aKeywordSearchShowsVideoRowsAndLoadsMoreAtTheEndOfTheList() {
        MainActivity activity = AppTestSupport.startApp();
        View spinner = openSearch(activity).getView().findViewById(R.id.progress);
        // every stand-in video's description says "clip": 31 videos, pages of 25
        ListView list = search(activity, "clip");
        assertEquals(25, list.getCount());
        assertEquals(Arrays.asList("Relaxing Piano Music for Study and Sleep", "Fox Music Lab", "1:02:03", "8,700,000", "4.9"),
                row(list, 0, R.id.video_title, R.id.video_owner, R.id.video_duration, R.id.video_viewcount, R.id.video_rate));

        // Counts search requests so far, so the last check can show that exactly one more page was
        // requested and the end of the results fetched nothing.
        int searches = AppTestSupport.server.requestCount("/youtube/v3/search");
        scrollToEnd(list, spinner);
        // 25 plus the remaining 6 makes 31, with no id repeated.
        AppTestSupport.waitFor(() -> list.getCount() == 31);
        assertEquals(Arrays.asList("Alice Vlog: My First Piano Recital", "Alice Example", "6:30"),
                row(loaded(list), 30, R.id.video_title, R.id.video_owner, R.id.video_duration));
        assertEquals(31, new HashSet<String>(ids(list)).size());

        scrollToEnd(list, spinner);
        // With all 31 loaded, reaching the end again only shows a toast.
        assertEquals("No More Results", ShadowToast.getTextOfLatestToast());
        assertEquals(31, list.getCount());
        assertEquals(searches + 1, AppTestSupport.server.requestCount("/youtube/v3/search"));
    }

    @Test
    public void eachSortOrderReordersTheResults() {
        MainActivity activity = AppTestSupport.startApp();
        openSearch(activity);
        ListView list = search(activity, "star");
        List<String> byRelevance = ids(list);

        // each order's rows fall by what the rows show, and each order is another
        menu(activity, SearchFragment.OPTION_MENU_VIEWCOUNT);
        // View counts are shown with thousands separators, which are stripped before parsing; for
        // example, 8,700,000 becomes 8700000.
        assertFalling(loaded(list), v -> Double.parseDouble(v.viewCount.replace(",", "")));
        List<String> byViews = ids(list);
        menu(activity, SearchFragment.OPTION_MENU_PUBLISHED);
        // Dates compare as numbers once the dashes are removed, which orders them correctly only
        // while the digits run year, month, day at fixed widths.
        assertFalling(loaded(list), v -> Double.parseDouble(v.dateString.replace("-", "")));
        List<String> byDate = ids(list);
        menu(activity, SearchFragment.OPTION_MENU_RATING);
        assertFalling(loaded(list), v -> Double.parseDouble(v.rate));
        // The chosen order shows as the checked menu item.
        assertTrue(((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(SearchFragment.OPTION_MENU_RATING).isChecked());
        // The four id lists must all differ, so each order really changes the rows.
        assertEquals(4, new HashSet<List<String>>(Arrays.asList(byRelevance, byViews, byDate, ids(list))).size());

        menu(activity, SearchFragment.OPTION_MENU_RELEVANCE);
        // Going back to relevance restores the first order exactly.
        assertEquals(byRelevance, ids(loaded(list)));
    }

    @Test
    public void thePlaylistTabFindsPlaylistsAndOpensOnesVideos() {
        MainActivity activity = AppTestSupport.startApp();
        SearchFragment search = openSearch(activity);
        search(activity, "music");
        // The tab button switches the fragment to its playlist list, which must become visible.
        search.getView().findViewById(R.id.btn_playlist).performClick();
        ListView playlists = loaded(list(search, R.id.playlistListView));
        assertEquals(View.VISIBLE, playlists.getVisibility());
        assertEquals(Arrays.asList("Music for Study", "3 tracks"), row(playlists, 0, R.id.playlist_title, R.id.playlist_tarckcount));

        // Tapping a playlist pushes a video list titled with its name, listing its three videos in
        // order.
        tap(playlists, 0);
        ListView videos = loaded(list(screen(activity), R.id.videoListView));
        assertEquals("Music for Study", activity.getTitle().toString());
        assertEquals(Arrays.asList("fmlPiano001", "fmlLofi0005", "fmlGuitar03"), ids(videos));
        assertEquals(Arrays.asList("Lofi Hip Hop Beats to Relax", "Fox Music Lab", "45:00"),
                row(videos, 1, R.id.video_title, R.id.video_owner, R.id.video_duration));
    }

    @Test
    public void theChannelTabFindsChannelsWithVideoCountsAndOpensOnesUploads() {
        MainActivity activity = AppTestSupport.startApp();
        SearchFragment search = openSearch(activity);
        search(activity, "music");
        search.getView().findViewById(R.id.btn_channel).performClick();
        ListView channels = loaded(list(search, R.id.channelListView));
        assertEquals(View.VISIBLE, channels.getVisibility());
        assertEquals(Arrays.asList("Fox Music Lab", "6 videos"), row(channels, 0, R.id.channel_title, R.id.channel_videocount));

        // A channel row opens the channel's uploads, in the order the server data lists them.
        tap(channels, 0);
        ListView videos = loaded(list(screen(activity), R.id.videoListView));
        assertEquals("Fox Music Lab", activity.getTitle().toString());
        assertEquals(uploads("UCfoxmusiclab"), ids(videos));
    }

    /** Types into the search bar and picks the suggestion, once the suggestions for the text show. */
    static void pickSuggestion(SearchFragment search, String typed, String picked) {
        // Passing false only fills the bar, so the suggestions show without anything being
        // searched.
        searchBar((MainActivity) search.getActivity()).setQuery(typed, false);
        ListView keywords = list(search, R.id.keywordListView);
        List<String> expected = AppTestSupport.server.data().suggestions(typed);
        List<String> shown = new ArrayList<String>();
        // Polls until the keyword list shows exactly the server's suggestions for the typed text,
        // in order; shown is refilled on each poll.
        AppTestSupport.waitFor(() -> {
            shown.clear();
            for (int i = 0; i < keywords.getCount(); i++) shown.add((String) keywords.getItemAtPosition(i));
            return shown.equals(expected);
        });
        assertEquals(View.VISIBLE, search.getView().findViewById(R.id.search_keywordlist_layout).getVisibility());
        // picked must be among the shown suggestions, or indexOf gives -1.
        tap(keywords, shown.indexOf(picked));
    }

    @Test
    public void typingShowsSuggestionsAndPickingOneSearchesIt() {
        MainActivity activity = AppTestSupport.startApp();
        SearchFragment search = openSearch(activity);
        ListView results = list(search, R.id.videoListView);
        // the session's first fetch shows suggestions too
        pickSuggestion(search, "pian", "piano");
        assertEquals(Arrays.asList("fmlPiano001", "fmlPsyGS002", "alVlog00001"), ids(loaded(results)));
        assertEquals(View.VISIBLE, search.getView().findViewById(R.id.search_result_layout).getVisibility());
        assertEquals("piano", searchBar(activity).getQuery().toString());
        // The picked keyword is searched, put in the bar and stored first in the history.
        assertEquals("piano", SearchHistoryStorage.getInstance().getKeywordList().get(0));

        // another keyword's rows replace these
        pickSuggestion(search, "kimc", "kimchi");
        assertEquals(Arrays.asList("ksKimchi002"), ids(loaded(results)));
    }

    @Test
    public void aKeywordSearchedWhileTheLastOneFetchesShowsOnlyItsOwnRows() throws Exception {
        MainActivity activity = AppTestSupport.startApp();
        SearchFragment search = openSearch(activity);
        int searches = AppTestSupport.server.requestCount("/youtube/v3/search");
        searchBar(activity).setQuery("piano", true);
        // Keeps the piano task so its progress can still be watched after the next search starts a
        // new task.
        SearchResultTask last = search.videoSearchTask;
        // the piano task has fetched and handed on its rows, which the screen has not yet taken
        while (AppTestSupport.server.requestCount("/youtube/v3/search") == searches || last.isProgressing()) Thread.sleep(20);
        assertEquals(Arrays.asList("ksKimchi002"), ids(search(activity, "kimchi")));
    }

    @Test
    public void theSearchHistoryShowsTogglesAndSearchesAPickedKeyword() {
        MainActivity activity = AppTestSupport.startApp();
        SearchHistoryStorage.getInstance().clear();
        SearchFragment search = openSearch(activity);
        View keywordLayout = search.getView().findViewById(R.id.search_keywordlist_layout);
        // With an empty history, the keyword layout starts hidden.
        assertEquals(View.INVISIBLE, keywordLayout.getVisibility());
        search(activity, "kimchi");
        search(activity, "piano");
        // "##" keywords are option codes: neither searched nor kept
        int searches = AppTestSupport.server.requestCount("/youtube/v3/search");
        searchBar(activity).setQuery("##code", true);
        idle();
        assertEquals(searches, AppTestSupport.server.requestCount("/youtube/v3/search"));

        // search opens with no keyword: the history shows, newest first
        search = openSearch(activity);
        keywordLayout = search.getView().findViewById(R.id.search_keywordlist_layout);
        View resultLayout = search.getView().findViewById(R.id.search_result_layout);
        assertEquals(View.VISIBLE, keywordLayout.getVisibility());
        ListView keywords = list(search, R.id.keywordListView);
        // Newest first, and the count is exactly 2 because the ##code submission left no entry.
        assertEquals(Arrays.asList("piano", "kimchi"), Arrays.asList(keywords.getItemAtPosition(0), keywords.getItemAtPosition(1)));
        assertEquals(2, keywords.getCount());

        // The history action toggles between the keyword list and the results.
        menu(activity, R.id.action_searchhistory);
        assertEquals(View.INVISIBLE, keywordLayout.getVisibility());
        assertEquals(View.VISIBLE, resultLayout.getVisibility());
        menu(activity, R.id.action_searchhistory);
        assertEquals(View.VISIBLE, keywordLayout.getVisibility());

        // Tapping kimchi searches it and moves it to the front of the history.
        tap(keywords, 1);
        ListView results = loaded(list(search, R.id.videoListView));
        assertEquals(View.VISIBLE, resultLayout.getVisibility());
        assertEquals(Arrays.asList("ksKimchi002"), ids(results));
        assertEquals(Arrays.asList("kimchi", "piano"), SearchHistoryStorage.getInstance().getKeywordList());
        // the keyword on show, picked again, is searched anew: its rows once
        menu(activity, R.id.action_searchhistory);
        // Taking the count first lets the wait show that a new request went out, even though the
        // rows end up the same.
        int before = AppTestSupport.server.requestCount("/youtube/v3/search");
        tap(keywords, 0);
        AppTestSupport.waitFor(() -> AppTestSupport.server.requestCount("/youtube/v3/search") > before);
        View spinner = search.getView().findViewById(R.id.progress);
        AppTestSupport.waitFor(() -> spinner.getVisibility() != View.VISIBLE);
        assertEquals(Arrays.asList("ksKimchi002"), ids(loaded(results)));
    }

    @Test
    public void aVideosContextMenuOpensItsChannelsVideosAndItsRelatedVideos() {
        MainActivity activity = AppTestSupport.startApp();
        openSearch(activity);
        ListView results = search(activity, "kimchi");
        // Channel videos opens the uploads of the row owner's channel, titled with the channel
        // name.
        contextMenu(results, 0, activity.getString(R.string.channel_videos));
        ListView channel = loaded(list(screen(activity), R.id.videoListView));
        assertEquals(uploads("UCkitchensci"), ids(channel));
        assertEquals("Kitchen Science", activity.getTitle().toString());

        // Picks the row by id, since its position depends on the channel's upload order.
        int position = ids(channel).indexOf("ksBread0001");
        contextMenu(channel, position, activity.getString(R.string.related_videos));
        ListView related = loaded(list(screen(activity), R.id.videoListView));
        assertEquals("How to Bake Sourdough Bread at Home", activity.getTitle().toString());
        List<String> expected = new ArrayList<String>();
        // The expected related list is asked from the server data directly, with ksBread0001 as
        // the last argument; it must not be empty, or the equality would prove nothing.
        for (Object v : AppTestSupport.server.data().search(null, "video", null, "none", null, "ksBread0001")) {
            expected.add(((StandInData.Video) v).id);
        }
        assertFalse(expected.isEmpty());
        assertEquals(expected, ids(related));
    }

    @Test
    public void aVideoListsSearchButtonSearchesItsTargetPlaylistOrElseItsName() {
        MainActivity activity = AppTestSupport.startApp();
        // Creates the local playlist Music for the intelligent target to find; the finally block
        // deletes it so later tests do not see it.
        LocalPlaylistStorage.getInstance().createLocalPlaylist("Music");
        try {
            SearchFragment search = openSearch(activity);
            search(activity, "study");
            search.getView().findViewById(R.id.btn_playlist).performClick();
            tap(loaded(list(search, R.id.playlistListView)), 0);
            assertEquals("Music for Study", activity.getTitle().toString());

            // the "intelligent" target of "Music for Study" is the local playlist "Music"
            menu(activity, R.id.action_search_btn);
            search = (SearchFragment) screen(activity);
            loaded(list(search, R.id.videoListView));
            assertEquals("Music", searchBar(activity).getQuery().toString());

            // with no target, the list's own name
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("target_playlist", "directplay").commit();
            search.getView().findViewById(R.id.btn_playlist).performClick();
            tap(loaded(list(search, R.id.playlistListView)), 0);
            assertEquals("Music for Study", activity.getTitle().toString());
            menu(activity, R.id.action_search_btn);
            loaded(list(screen(activity), R.id.videoListView));
            assertEquals("Music for Study", searchBar(activity).getQuery().toString());
        } finally {
            LocalPlaylistStorage.getInstance().deleteLocalPlaylist("Music");
        }
    }

    @Test
    public void aPlaylistThatIsGoneStopsTheSpinner() {
        MainActivity activity = AppTestSupport.startApp();
        // A list for the playlist id PLgone, which the test expects to load no rows.
        VideoListFragment gone = VideoListFragment.newInstance("PLgone", SearchResultTask.TaskType.VIDEO_IN_PLAYLIST, "Gone");
        activity.pushFragment(gone);
        idle();
        // Waits for the task to finish, whatever it returned, then requires the spinner to be
        // hidden.
        AppTestSupport.waitFor(() -> gone.task.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(View.INVISIBLE, gone.getView().findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void theSearchHistoryKeepsTheFiftyNewestKeywordsOnceEachAndNoOptionCodes() {
        AppTestSupport.startApp();
        SearchHistoryStorage history = SearchHistoryStorage.getInstance();
        history.clear();
        // 55 keywords, k0 to k54: only the 50 newest are kept, newest first, from k54 down to k5.
        for (int i = 0; i < 55; i++) history.addSearchHistory("k" + i);
        List<String> kept = history.getKeywordList();
        assertEquals(50, kept.size());
        assertEquals("k54", kept.get(0));
        assertEquals("k5", kept.get(49));

        // a keyword searched again moves to the front, and the oldest stays
        history.addSearchHistory("k30");
        history.addSearchHistory("##x");
        kept = history.getKeywordList();
        assertEquals(50, kept.size());
        assertEquals("k30", kept.get(0));
        assertEquals("k5", kept.get(49));
        // Cleared again so this history does not carry into other tests.
        history.clear();
    }

    /** Asserts that the rows' values fall from the top row down. */
    static void assertFalling(ListView list, ToDoubleFunction<VideoListItem> value) {
        // Compares each row with the one above it; ties pass, so a run of equal values is allowed.
        for (int i = 1; i < list.getCount(); i++) {
            assertTrue(value.applyAsDouble((VideoListItem) list.getItemAtPosition(i - 1))
                    >= value.applyAsDouble((VideoListItem) list.getItemAtPosition(i)));
        }
    }
}
