/*
 * End-to-end Robolectric tests of the app's signed-in features against a local HTTP test server.
 * They cover signing in from the drawer, restoring and ending that sign-in, managing the user's
 * own playlists, unsubscribing, the account's video lists and the new-subscription feed, and the
 * TestLoginActivity buttons. Before each test the server is reset, no credential is current and
 * the test account is on the device. Helpers then either sign in through the account picker or
 * store the account name first so the app signs in as it starts. Assertions wait until the UI
 * shows the expected drawer size, rows or video ids, then count the requests the server logged.
 */
package com.soldenix.android.foxtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.soldenix.android.foxtube.model.DrawerMenuItem;
import com.soldenix.android.foxtube.model.SearchListItem;
import com.soldenix.android.foxtube.model.VideoListItem;
import com.soldenix.android.foxtube.stubs.StandInServer;
import com.soldenix.android.foxtube.task.SearchResultTask;
import com.soldenix.android.foxtube.util.Option;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The account jobs, with alice@example.com on the device and in the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The one account placed on the device, which the test server also knows.
     */
    static final String ALICE = "alice@example.com";
    /**
     * The server shared by all tests, reset in setUp before each one.
     */
    StandInServer server;

    @Before
    public void setUp() {
        server = StandInServer.startShared();
        server.reset();
        // The current credential is static, so a sign-in left by an earlier test would otherwise
        // carry over.
        MainActivity.setCurrentCredential(null);
        AppTestSupport.addDeviceAccount(ALICE);
    }

    @Test
    public void signsInFromTheDrawerIsRestoredAtTheNextStartAndSignsOut() {
        MainActivity main = AppTestSupport.startApp();
        // Signs in through the drawer's login button and waits for the signed-in drawer.
        login(main, R.id.login_button);
        TextView name = (TextView) main.findViewById(R.id.login_name);
        final ImageButton avatar = (ImageButton) main.findViewById(R.id.profileImageBtn);
        // the host's clock stands still unless moved: let time pass for Picasso's (delayed) delivery
        AppTestSupport.waitFor(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            // The test waits until the avatar shows a bitmap 120 pixels wide.
            return avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 120;
        });
        assertEquals(ALICE, name.getText().toString());
        Spanned text = (Spanned) name.getText();
        // The dimming span covers the domain part, from '@' to the end: characters 5 to 17 of the
        // test address.
        ForegroundColorSpan dim = text.getSpans(0, ALICE.length(), ForegroundColorSpan.class)[0];
        assertEquals(ALICE.indexOf('@'), text.getSpanStart(dim));
        assertEquals(ALICE.length(), text.getSpanEnd(dim));
        // The user info was fetched exactly once, with the token issued for this account.
        assertEquals(1, count("GET /oauth2/v1/userinfo?alt=json&access_token=stub-token." + ALICE));
        // The avatar address is remembered in Option under "accountImage_" plus the account name.
        assertEquals(server.baseUrl() + "/img/avatar/" + ALICE + ".png", Option.getString("accountImage_" + ALICE));
        // 13 drawer entries after the header is the signed-in menu; 5 is the signed-out one.
        assertEquals(13, drawerItems(main).size());

        // the next start signs the stored account in again
        final MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.waitFor(() -> drawerItems(again).size() == 13);
        assertEquals(ALICE, ((TextView) again.findViewById(R.id.login_name)).getText().toString());

        // logging out asks first
        again.findViewById(R.id.profileImageBtn).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Log out from " + ALICE + "?", shadowOf(ask).getMessage().toString());
        // The drawer still has 13 entries while the dialog is open, so nothing is signed out
        // before the user confirms.
        assertEquals(13, drawerItems(again).size());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> drawerItems(again).size() == 5);
        assertEquals("Not Logged In", ((TextView) again.findViewById(R.id.login_name)).getText().toString());
        assertNull(MainActivity.getCurrentCredential());
        // The stored account name is removed, so the next start stays signed out.
        assertNull(again.getSharedPreferences("SafeAndroid", Context.MODE_PRIVATE).getString(TestLoginActivity.PREF_ACCOUNT_NAME, null));

        // a request that needs the account's consent, from a background thread, starts the consent screen
        final Intent consent = new Intent("com.example.CONSENT");
        Thread t = new Thread(() -> again.requestAuthorization(
                new UserRecoverableAuthIOException(new UserRecoverableAuthException("NeedPermission", consent))));
        t.start();
        try {
            // Joining first makes sure the call has returned before idle() runs the main looper,
            // so any work it queued there is executed.
            t.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        AppTestSupport.idle();
        ShadowActivity.IntentForResult started = shadowOf(again).getNextStartedActivityForResult();
        assertEquals("com.example.CONSENT", started.intent.getAction());
        // The consent screen is started for a result under REQUEST_AUTHORIZATION.
        assertEquals(MainActivity.REQUEST_AUTHORIZATION, started.requestCode);
    }

    @Test
    public void myPlaylistsAddRenameDeleteAndOpen() {
        MainActivity main = startSignedIn();
        openDrawerItem(main, NavigationDrawerFragment.DRAWER_MENU_MY_ACCOUNT_PLAYLIST_ID);
        ListView list = (ListView) shown(main).getView().findViewById(R.id.listView);
        // Rows are in title order, and each shows the title and the track count.
        awaitRows(list, "Alice Favourites Mix 3 tracks|Cooking To Try 2 tracks|Road Trip Songs 4 tracks");

        // a reload empties the list, and the list hears of it at once
        ((MyPlaylistFragment) shown(main)).onCompleted(SearchResultTask.TaskType.ADD_MY_PLAYLIST);
        // onCompleted clears the rows at once, before the refetch fills them again.
        assertEquals(0, list.getCount());
        awaitRows(list, "Alice Favourites Mix 3 tracks|Cooking To Try 2 tracks|Road Trip Songs 4 tracks");

        // an empty or taken name does nothing
        addPlaylist(main, "");
        addPlaylist(main, "Road Trip Songs");
        addPlaylist(main, "Bike Rides");
        awaitRows(list, "Alice Favourites Mix 3 tracks|Bike Rides 0 tracks|Cooking To Try 2 tracks|Road Trip Songs 4 tracks");
        // Only "Bike Rides" caused a POST: the empty and the already used name sent nothing, and
        // the new list sorts in at position 1.
        assertEquals(1, count("POST /youtube/v3/playlists"));

        // the rename box shows the title; kept as it is, nothing is sent
        AlertDialog rename = contextMenu(list, 1, MyPlaylistFragment.CONTEXT_MENU_RENAME_PLAYLIST);
        assertEquals("Bike Rides", ((EditText) rename.findViewById(R.id.dialog_newPlaylistName)).getText().toString());
        // Confirming the unchanged title sends no PUT, as the single PUT counted below shows.
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rename = contextMenu(list, 1, MyPlaylistFragment.CONTEXT_MENU_RENAME_PLAYLIST);
        ((EditText) rename.findViewById(R.id.dialog_newPlaylistName)).setText("Zoo Trips");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The renamed list moves to the end because the rows stay in title order.
        awaitRows(list, "Alice Favourites Mix 3 tracks|Cooking To Try 2 tracks|Road Trip Songs 4 tracks|Zoo Trips 0 tracks");
        assertEquals(1, count("PUT /youtube/v3/playlists"));

        // "Zoo Trips" is now at position 3, and deleting it asks for confirmation with its title.
        AlertDialog delete = contextMenu(list, 3, MyPlaylistFragment.CONTEXT_MENU_DELETE_PLAYLIST);
        assertEquals("Delete the playlist \"Zoo Trips\" from YouTube?", shadowOf(delete).getMessage().toString());
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitRows(list, "Alice Favourites Mix 3 tracks|Cooking To Try 2 tracks|Road Trip Songs 4 tracks");

        // Tapping "Road Trip Songs" opens its videos in that list's order and puts the playlist
        // title in the activity title.
        list.performItemClick(list.getChildAt(2), 2, 2);
        awaitVideos(main, "fmlLofi0005,sbsMusic003,fmlDrums004,fmlPsyGS002");
        assertEquals("Road Trip Songs", main.getTitle().toString());
    }

    @Test
    public void subscriptionsUnsubscribeAndOpenAChannel() {
        MainActivity main = startSignedIn();
        openDrawerItem(main, NavigationDrawerFragment.DRAWER_MENU_MY_ACCOUNT_SUBSCRIPTION_ID);
        ListView list = (ListView) shown(main).getView().findViewById(R.id.listView);
        awaitRows(list, "Bob Example 2 videos|Fox Music Lab 6 videos|Kitchen Science 4 videos|KPOPSTAR 6 videos");

        // Position 2 is "Kitchen Science"; it is removed without a confirmation dialog.
        contextMenu(list, 2, SubscriptionFragment.CONTEXT_MENU_UNSUBSCRIBE);
        awaitRows(list, "Bob Example 2 videos|Fox Music Lab 6 videos|KPOPSTAR 6 videos");

        // Tapping the first subscription opens that channel's uploads.
        list.performItemClick(list.getChildAt(0), 0, 0);
        awaitVideos(main, "bobGames002,bobBuild001");
    }

    @Test
    public void accountVideoListsAndNewSubscriptionVideosThroughActivitiesAndTheV2Feed() {
        MainActivity main = startSignedIn();
        open(main, NavigationDrawerFragment.DRAWER_MENU_MY_ACCOUNT_FAVORITE_ID, "aO4klwTL3r4,fmlGuitar03");
        // left with Back, a list whose fetch starts or fails only then does not crash
        VideoListFragment favorites = (VideoListFragment) shown(main);
        // The favourites fragment is left with Back, then its fetch callbacks are called by hand
        // to show that late callbacks on a fragment no longer shown do not throw.
        main.onBackPressed();
        AppTestSupport.idle();
        favorites.onFetchStarted();
        favorites.onError(SearchResultTask.TaskType.FAVORITES, "gone");
        open(main, NavigationDrawerFragment.DRAWER_MENU_MY_ACCOUNT_LIKE_ID, "dIKqmpJCpHQ,kPs3Final02,ksCoffee004,bobBuild001");
        open(main, NavigationDrawerFragment.DRAWER_MENU_MY_ACCOUNT_UPLOAD_ID, "alTrip00002,alVlog00001");
        open(main, NavigationDrawerFragment.DRAWER_MENU_MY_ACCOUNT_WATCH_LATER_ID, "tcdHike0003,ksPizza0003,sbsDrama002");
        open(main, NavigationDrawerFragment.DRAWER_MENU_MY_ACCOUNT_WATCH_HISTORY_ID, "aO4klwTL3r4,dIKqmpJCpHQ,fmlPiano001,kPsJudge004,ksKimchi002");

        // the uploads of alice's subscriptions, newest first
        String fresh = "bobGames002,fmlLofi0005,ksCoffee004,fmlRemix006,ksKimchi002,fmlDrums004,bobBuild001,kPs3Final02,"
                + "fmlPiano001,kPsDance005,kPsJudge004,ksBread0001,dIKqmpJCpHQ,kPs3Audit01,ksPizza0003,fmlGuitar03,kPsBalad003,fmlPsyGS002";
        open(main, NavigationDrawerFragment.DRAWER_MENU_MY_ACCOUNT_NEW_SUBSCRIPTION_ID, fresh);
        // By default the new-subscription list is built from a single v3 activities request.
        assertEquals(1, server.requestCount("/youtube/v3/activities"));
        assertEquals("Bob Example", ((VideoListItem) ((VideoListFragment) shown(main)).results.get(0)).ownerName);

        // With the ping option "v2nv" set to 1 the app switches to the v2 feed; the wait ends once
        // PingTask has stored the value in Option.
        server.setPingOption("v2nv", 1);
        PingTask.run();
        AppTestSupport.waitFor(() -> Option.getInt("v2nv") == 1);
        open(main, NavigationDrawerFragment.DRAWER_MENU_MY_ACCOUNT_NEW_SUBSCRIPTION_ID, fresh);
        assertEquals(1, count("GET /feeds/api/users/default/newsubscriptionvideos?v=2&alt=json"));
        // The second open used the v2 feed only; the activities count is still 1.
        assertEquals(1, server.requestCount("/youtube/v3/activities"));

        // in pages of 5 the feed gives all 18, then no more
        SearchResultTask task = new SearchResultTask(main, null, SearchResultTask.TaskType.NEW_SUBSCRIPTION_VIDEOS);
        task.setOnSearchTaskListener((VideoListFragment) shown(main));
        List<String> paged = new ArrayList<String>();
        // With pages of 5 the 18 ids arrive as 5, 5, 5 and 3. The joined pages must equal the full
        // list, so each call's results hold only its own page and hasMore turns false after the
        // last.
        do {
            task.fetchNewSubscriptionVideoUsingV2(5);
            for (SearchListItem item : task.getResults()) paged.add(item.id);
        } while (task.hasMore());
        assertEquals(fresh, String.join(",", paged));
    }

    @Test
    public void testLoginButtonsSearchListPlaylistsLogOutAndFinish() {
        final MainActivity main = AppTestSupport.startApp();
        // While signed out, the profile image button opens the login screen too.
        TestLoginActivity login = login(main, R.id.profileImageBtn);
        // Old log lines are dropped so only lines from the following button presses are matched.
        ShadowLog.clear();
        button(login, "Search").performClick();
        button(login, "Playlists").performClick();
        AppTestSupport.waitFor(() -> logs().contains(" Title: PSY - Gangnam Style Piano Cover")
                && logs().stream().filter(m -> m.startsWith("pl = ")).count() == 3);
        assertTrue(logs().contains(" Video IdfmlPsyGS002"));

        button(login, "Logout").performClick();
        AppTestSupport.waitFor(() -> drawerItems(main).size() == 5);
        assertEquals("", ((TextView) login.findViewById(R.id.textView)).getText().toString());
        assertNull(MainActivity.getCurrentCredential());
        int searches = server.requestCount("/youtube/v3/search");
        button(login, "Search").performClick();
        AppTestSupport.idle();
        // After logout, Search sends no new search request.
        assertEquals(searches, server.requestCount("/youtube/v3/search"));

        button(login, "Finish").performClick();
        assertTrue(login.isFinishing());
    }

    // ---- helpers

    /** A user who signed in before: the account is stored, and the app starts signed in. */
    static MainActivity startSignedIn() {
        // commit writes the preference before returning, so the app sees the account as it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("SafeAndroid", Context.MODE_PRIVATE).edit()
                .putString(TestLoginActivity.PREF_ACCOUNT_NAME, ALICE).commit();
        final MainActivity main = AppTestSupport.startApp();
        AppTestSupport.waitFor(() -> drawerItems(main).size() == 13);
        return main;
    }

    /** Taps a drawer header button; TestLoginActivity starts and the user picks alice in its account picker. */
    static TestLoginActivity login(final MainActivity main, int button) {
        main.findViewById(button).performClick();
        // getNextStartedActivity takes the intent MainActivity fired, so the login screen can be
        // built from it below.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TestLoginActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<TestLoginActivity> controller = Robolectric.buildActivity(TestLoginActivity.class, started).setup();
        TestLoginActivity login = controller.get();
        Intent picker = shadowOf(login).getNextStartedActivityForResult().intent;
        // The login screen asked for an account picker; the test answers it as the picker would,
        // with the account name.
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ALICE));
        AppTestSupport.waitFor(() -> drawerItems(main).size() == 13);
        assertEquals(ALICE, ((TextView) login.findViewById(R.id.textView)).getText().toString());
        return login;
    }

    static List<String> logs() {
        List<String> res = new ArrayList<String>();
        // Only messages logged under TestLoginActivity's tag are collected.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TestLoginActivity.TAG)) res.add(item.msg);
        return res;
    }

    static View button(Activity a, String text) {
        ArrayList<View> found = new ArrayList<View>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view showing the text; it throws IndexOutOfBoundsException when there is
        // none.
        return found.get(0);
    }

    static List<String> drawerItems(MainActivity main) {
        ListView drawer = (ListView) main.findViewById(R.id.listView);
        List<String> ids = new ArrayList<String>();
        // Index 0 is skipped because it holds no menu entry, so an empty list means only the
        // header is shown.
        for (int i = 1; i < drawer.getAdapter().getCount(); i++) ids.add(((DrawerMenuItem) drawer.getAdapter().getItem(i)).id);
        return ids;
    }

    static void openDrawerItem(MainActivity main, String id) {
        ListView drawer = (ListView) main.findViewById(R.id.listView);
        // The +1 turns the index back into an adapter position; an unknown id gives -1 + 1 = 0,
        // the header row.
        int pos = drawerItems(main).indexOf(id) + 1;
        // A row view is built from the adapter, so the entry need not be on screen.
        drawer.performItemClick(drawer.getAdapter().getView(pos, null, drawer), pos, pos);
        AppTestSupport.idle();
    }

    static Fragment shown(MainActivity main) {
        // The fragment currently placed in the main container.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static void open(MainActivity main, String id, String videos) {
        openDrawerItem(main, id);
        awaitVideos(main, videos);
    }

    /** The video list on screen shows these videos (ids joined by ","). */
    static void awaitVideos(MainActivity main, final String ids) {
        AppTestSupport.idle();
        final VideoListFragment f = (VideoListFragment) shown(main);
        AppTestSupport.waitFor(() -> {
            List<String> got = new ArrayList<String>();
            for (SearchListItem item : f.results) got.add(item.id);
            // The ids must match in order, and the list must also have laid out at least one row,
            // not just received data.
            return String.join(",", got).equals(ids) && f.listView.getChildCount() > 0;
        });
    }

    /** Each row's first and last text, e.g. "Road Trip Songs 4 tracks", joined by "|". */
    static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Fresh row views are built for every position, so rows scrolled off screen are
            // included; each row must be a ViewGroup whose first and last children are TextViews.
            ViewGroup row = (ViewGroup) adapter.getView(i, null, list);
            if (i > 0) sb.append('|');
            sb.append(((TextView) row.getChildAt(0)).getText()).append(' ')
                    .append(((TextView) row.getChildAt(row.getChildCount() - 1)).getText());
        }
        return sb.toString();
    }

    static void awaitRows(final ListView list, final String want) {
        AppTestSupport.waitFor(() -> rows(list).equals(want) && list.getChildCount() > 0);
    }

    static int count(String request) {
        int n = 0;
        // Counts logged requests by prefix, so entries that go on after the given method and path,
        // such as query strings, still count.
        for (String r : AppTestSupport.server.requestLog()) if (r.startsWith(request)) n++;
        return n;
    }

    static void addPlaylist(MainActivity main, String name) {
        shadowOf(main).clickMenuItem(MyPlaylistFragment.OPTION_MENU_ADD_PLAYLIST);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_newPlaylistName)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle() runs the work the dialog's button queued on the main looper.
        AppTestSupport.idle();
    }

    /** Long-presses a row, picks the item in the context menu the list shows, and returns the dialog then open. */
    static AlertDialog contextMenu(ListView list, int position, int itemId) {
        // showContextMenuForChild takes the row's index among the visible children, not its
        // adapter position.
        assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
                shadowOf(menu).clickOnItem(i);
                AppTestSupport.idle();
                // Returns the alert dialog shown last: the rename or delete dialog, or the menu
                // itself when the item opens none.
                return ShadowAlertDialog.getLatestAlertDialog();
            }
        }
        // The context menu had no item with that id.
        throw new AssertionError("no menu item " + itemId);
    }
}
