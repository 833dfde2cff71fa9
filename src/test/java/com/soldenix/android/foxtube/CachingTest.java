package com.soldenix.android.foxtube;

import static com.soldenix.android.foxtube.AppTestSupport.idle;
import static com.soldenix.android.foxtube.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldenix.android.foxtube.backend.YTDownloader;
import com.soldenix.android.foxtube.database.LocalPlaylistStorage;
import com.soldenix.android.foxtube.model.VideoListItem;
import com.soldenix.android.foxtube.stubs.StandInServer;
import com.soldenix.android.foxtube.util.Broadcast;
import com.soldenix.android.foxtube.util.Option;
import com.soldenix.android.foxtube.util.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Caching on, as only a granted licence check leaves it (Option "ec", read once per JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class CachingTest {
    MainActivity activity;
    StandInServer server = StandInServer.startShared();
    /**
     * Names of the playlists this test made, which cleanUp uncaches and deletes.
     */
    List<String> playlists = new ArrayList<String>();

    /** Starts the app on Wi-Fi with the playlist of the ids and opens it. */
    ListView start(String playlist, String... ids) {
        start();
        addPlaylist(playlist, ids);
        ListView drawer = LocalPlaylistTest.drawer(activity);
        // A null view is enough, because the drawer acts on the position; this opens the
        // playlist's fragment in the container.
        drawer.performItemClick(null, LocalPlaylistTest.drawerPosition(drawer, playlist), 0);
        idle();
        // The playlist fragment's root view is the list itself, so it can be cast directly.
        return (ListView) current().getView();
    }

    void start() {
        Context app = RuntimeEnvironment.getApplication();
        // Written before startApp, so the app that starts sees caching on.
        app.getSharedPreferences("option", 0).edit().putBoolean("ec", true).commit();
        // With manual on both networks, no timed pass caches anything until a test changes a
        // policy, so the stream counts start at zero.
        setting("cachepolicy_wifi", "manual");
        setting("cachepolicy_3g", "manual");
        network(ConnectivityManager.TYPE_WIFI);
        // a fresh process starts the timers with the app; the flag outlives the test's looper
        ReflectionHelpers.setStaticField(MainActivity.class, "timersStarted", false);
        // Every data source gets a 60-second duration, so the shadow player can prepare any video
        // a test plays.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        server.reset();
        activity = AppTestSupport.startApp();
        waitFor(() -> Option.getString("ehashmap").length() > 0);
    }

    Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    void addPlaylist(String name, String... ids) {
        playlists.add(name);
        AppTestSupport.addToPlaylist(name, ids);
        Broadcast.broadcastPlaylistUpdated();
        idle();
    }

    @After
    public void cleanUp() {
        // the queue and the playlists outlive the test in this JVM
        for (String name : playlists) {
            // Cached files are removed video by video, so the next test's size and file checks
            // start without them.
            for (VideoListItem v : LocalPlaylistStorage.getInstance().getPlaylist(name).videos) YTDownloader.uncacheVideo(v.id);
            LocalPlaylistStorage.getInstance().deleteLocalPlaylist(name);
        }
        // Cancelling stops downloads that are still running, including held ones, so they do not
        // write into the next test.
        YTDownloader.cancelAllDownloads();
        server.reset();
    }

    static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type stands for no connection: the active network becomes null instead of a
        // connected NetworkInfo of that type.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    static void setting(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    /** Lets the clock run on by the seconds, then gives started work time to show. */
    static void tick(int seconds) {
        // Advances the main looper's clock by the given seconds and runs what falls due in that
        // span; tick(5) therefore covers one pass of a five-second timer.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        try {
            // The sleep lets downloads started on background threads reach the server before the
            // final idle and the caller's assertions.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        idle();
    }

    int streams(String id) {
        // Counts stream requests for the id. The trailing & ends the id parameter, so an id cannot
        // match a longer one that starts with it.
        return server.requestCount("/videoplayback?id=" + id + "&");
    }

    boolean downloading(String id) {
        YTDownloader d = YTDownloader.getDownloader(id);
        // Null means no downloader exists for the id; an existing one counts only while its flag
        // is set.
        return d != null && d.isDownloading;
    }

    /** The titles the row's context menu offers. */
    static List<String> menu(ListView list, int position) {
        // Fails the test if the row offers no context menu.
        assertTrue(list.showContextMenuForChild(LocalPlaylistTest.row(list, position)));
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) titles.add(items.getAdapter().getItem(i).toString());
        // Dismisses the menu, so the next context menu a test opens becomes the latest dialog
        // instead of this one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return titles;
    }

    @Test
    public void cachePolicyRunsEveryFiveSecondsAsSet() {
        // Three ids go in the opened playlist and d goes in a second playlist, so the "all" policy
        // can be seen moving on to other playlists.
        String a = "ksBread0001", b = "ksKimchi002", c = "ksPizza0003", d = "ksCoffee004";
        ListView list = start("Policy", a, b, c);
        addPlaylist("Policy2", d);

        // the playing video's caching stops on a stalled network
        server.holdStream(a);
        LocalPlaylistTest.tap(list, 0);
        // Waiting for cached bytes makes sure the first request delivered data, so stopping leaves
        // a partial file to resume later.
        waitFor(() -> downloading(a) && YTDownloader.getDownloader(a).cachedBytes > 0);
        LocalPlaylistTest.contextMenu(list, 0, activity.getString(R.string.stop_caching));
        // The stream is released only after the stop, so the download cannot complete in between.
        server.releaseStream(a);
        waitFor(() -> !downloading(a));

        // manual, "none" and no connection leave it stopped; the Wi-Fi setting rules on Wi-Fi only
        int[] networks = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_MOBILE, -1};
        String[][] policies = {{"manual", "all"}, {"all", "none"}, {"all", "manual"}, {"all", "all"}};
        // Cases are paired by index: Wi-Fi with manual, mobile with none, mobile with manual, and
        // no network with all on both settings. In each case a pass runs but leaves the stopped
        // video alone, so a still has exactly one request.
        for (int i = 0; i < networks.length; i++) {
            network(networks[i]);
            setting("cachepolicy_wifi", policies[i][0]);
            setting("cachepolicy_3g", policies[i][1]);
            tick(5);
            assertEquals(1, streams(a));
        }

        // "current" on mobile: the next pass, 5 s on, resumes the playing video only
        network(ConnectivityManager.TYPE_MOBILE);
        setting("cachepolicy_wifi", "all");
        setting("cachepolicy_3g", "current");
        // After tick(4) nothing has resumed; the added tick(1) reaches the full five seconds, and
        // only then does the pass resume a.
        tick(4);
        assertEquals(1, streams(a));
        tick(1);
        waitFor(() -> YTDownloader.isDownloaded(a));
        // The resume adds a single request, taking a to two in all.
        assertEquals(2, streams(a));
        tick(5);
        // Under "current", b, the next video, gets no stream even after another full pass.
        assertEquals(0, streams(b));

        // "next": the video after it, and no further
        network(ConnectivityManager.TYPE_WIFI);
        setting("cachepolicy_wifi", "next");
        tick(5);
        // "next" caches b, the one after the playing a.
        waitFor(() -> YTDownloader.isDownloaded(b));
        tick(5);
        // Another pass does not reach c, so "next" stops at one video.
        assertEquals(0, streams(c));

        // "all": the rest of the playing playlist, then the other playlists
        setting("cachepolicy_wifi", "all");
        tick(5);
        waitFor(() -> YTDownloader.isDownloaded(c));
        // The playing playlist comes first: d, in the other playlist, has had no request yet when
        // c is done.
        assertEquals(0, streams(d));
        // d may need more than one pass, so each check advances the clock by another five seconds.
        waitFor(() -> {
            tick(5);
            return YTDownloader.isDownloaded(d);
        });
    }

    /** The row's cache icon (0 when hidden), quality icon (0 when hidden), size and progress texts. */
    static Object[] row(ListView list, int position) {
        View r = LocalPlaylistTest.row(list, position);
        ImageView status = (ImageView) r.findViewById(R.id.video_cachestatus);
        ImageView quality = (ImageView) r.findViewById(R.id.video_quality);
        TextView size = (TextView) r.findViewById(R.id.video_filesize);
        TextView progress = (TextView) r.findViewById(R.id.video_cacheprogress);
        // Hidden views give 0 or "", so a row with nothing cached equals {0, 0, "", ""}. A visible
        // icon gives the drawable resource it was created from.
        return new Object[] {status.getVisibility() == View.VISIBLE ? shadowOf(status.getDrawable()).getCreatedFromResId() : 0,
                quality.getVisibility() == View.VISIBLE ? shadowOf(quality.getDrawable()).getCreatedFromResId() : 0,
                size.getVisibility() == View.VISIBLE ? size.getText().toString() : "",
                progress.getVisibility() == View.VISIBLE ? progress.getText().toString() : ""};
    }

    @Test
    public void contextMenuCachesStopsResumesAndDeletesWhileTheRowFollows() {
        String x = "fmlPiano001";
        ListView list = start("Menu", x);
        // The full size of the 360 stream, formatted as the row shows it after the slash.
        String total = Utils.readableFileSize(server.streamBytes(x, "360").length);
        // Before any caching the row shows no icons and no texts.
        assertArrayEquals(new Object[] {0, 0, "", ""}, row(list, 0));

        server.holdStream(x);
        LocalPlaylistTest.contextMenu(list, 0, activity.getString(R.string.cache_video));
        // Polls until the progress text appears, which shows the download has begun reporting.
        waitFor(() -> ((String) row(list, 0)[3]).startsWith("caching "));
        Object[] shown = row(list, 0);
        assertEquals(R.drawable.greencircle_half, shown[0]);
        assertEquals(R.drawable.vq_360, shown[1]);
        // The size reads as the bytes so far over the total, for example "12.5 KB / " and then the
        // total.
        assertTrue(((String) shown[2]).matches("[\\d.]+ KB / " + total));
        assertTrue(((String) shown[3]).matches("caching \\d+%"));

        LocalPlaylistTest.contextMenu(list, 0, activity.getString(R.string.stop_caching));
        server.releaseStream(x);
        waitFor(() -> !downloading(x));
        // A stopped download leaves no complete file, and under the manual policy the next pass
        // does not pick it up, so the count stays at one.
        assertFalse(YTDownloader.isDownloaded(x));
        tick(5);
        assertEquals(1, streams(x));

        // cached again, it goes on from the bytes it has
        LocalPlaylistTest.contextMenu(list, 0, activity.getString(R.string.cache_video));
        waitFor(() -> YTDownloader.isDownloaded(x));
        // Finishing takes exactly one more request, two in all.
        assertEquals(2, streams(x));
        // Once complete, the half circle becomes a full one, the size shows only the total and the
        // progress text is gone.
        assertArrayEquals(new Object[] {R.drawable.greencircle_full, R.drawable.vq_360, total, ""}, row(list, 0));

        LocalPlaylistTest.contextMenu(list, 0, activity.getString(R.string.delete_cached_video));
        // Deleting removes the file right away, while the dialog handler runs, and clears the row
        // back to empty.
        assertFalse(new File(YTDownloader.getDownloadPathForVideoId(x)).exists());
        assertArrayEquals(new Object[] {0, 0, "", ""}, row(list, 0));
        tick(5);
        // A pass after deleting does not cache it again under manual: still two requests.
        assertEquals(2, streams(x));
        LocalPlaylistTest.contextMenu(list, 0, activity.getString(R.string.cache_video));
        waitFor(() -> YTDownloader.isDownloaded(x));
    }

    @Test
    public void contextMenuRetriesAfterAnErrorAndSavesToDownloads() throws Exception {
        String z = "fmlGuitar03";
        ListView list = start("Retry", z);
        // Dropping this video's signature length from the served map makes its download fail.
        // PingTask.run fetches the map again, and the wait checks that the stored map, passed
        // through PingTask.d, no longer holds that length.
        server.dropSignatureLength(server.signatureLength(z, "360"));
        PingTask.run();
        waitFor(() -> !PingTask.d(Option.getString("ehashmap")).contains(server.signatureLength(z, "360") + ":"));
        LocalPlaylistTest.contextMenu(list, 0, activity.getString(R.string.cache_video));
        waitFor(() -> YTDownloader.isDownloadError(z));
        // A failed download turns the row's icon into the full red circle.
        assertEquals(R.drawable.redcircle_full, row(list, 0)[0]);

        // the map is whole again: a retry caches on the next pass
        server.reset();
        PingTask.run();
        waitFor(() -> PingTask.d(Option.getString("ehashmap")).equals(server.signatureMap()));
        tick(5);
        // The failed attempt never requested the stream, and a pass on its own does not retry it.
        assertEquals(0, streams(z));
        LocalPlaylistTest.contextMenu(list, 0, activity.getString(R.string.retry_caching));
        // The retry is taken up by a later pass, so each check advances the clock five seconds
        // until the file is complete.
        waitFor(() -> {
            tick(5);
            return YTDownloader.isDownloaded(z);
        });
        assertEquals(R.drawable.greencircle_full, row(list, 0)[0]);

        // saving is offered with "ssv" only
        String save = activity.getString(R.string.save_to_downloads);
        assertFalse(menu(list, 0).contains(save));
        Option.setBool("ssv", true);
        LocalPlaylistTest.contextMenu(list, 0, save);
        // The saved copy goes to the public Downloads folder as the video's title plus .mp4;
        // addToPlaylist gave that title as "title " followed by the id.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "title " + z + ".mp4");
        // Polls the file's length, because the copy is written in the background.
        waitFor(() -> saved.length() == server.streamBytes(z, "360").length);
        assertArrayEquals(server.streamBytes(z, "360"), Files.readAllBytes(saved.toPath()));
        // a title with a slash names a folder that is not there: the user is told
        YTDownloader.saveVideo("AC/DC " + z, z);
        // String.valueOf turns a missing toast into "null", so the wait keeps polling instead of
        // failing on null.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Save failed"));
    }

    @Test
    public void aResumeAnsweredWithTheWholeFileWritesItAnew() throws Exception {
        start();
        String id = "kPsJudge004";
        // Puts a 1000-byte partial file under this id, so the download starts from those bytes and
        // the server's full answer has to replace them.
        file(Utils.getVideoCachePath(), id + ".enc", 1000, System.currentTimeMillis());
        // the stand-in's images ignore Range and answer 200 with the whole file
        YTDownloader.newDownloader(id, server.baseUrl() + "/img/" + id + ".png").startDownload();
        // Once the downloader has finished it is gone from the registry, and getDownloader returns
        // null.
        waitFor(() -> YTDownloader.getDownloader(id) == null);
        assertTrue(YTDownloader.isDownloaded(id));
    }

    /**
     * Writes a zero-filled file of the size and sets its modified time, which the cleanup test
     * uses to age files.
     */
    static File file(String dir, String name, int size, long modified) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), new byte[size]);
        f.setLastModified(modified);
        return f;
    }

    @Test
    public void manageCacheShowsTheSizesAndRemovesAfterAsking() throws Exception {
        start();
        addPlaylist("Kept", "kPsDance005");
        String dir = Utils.getVideoCachePath();
        // kept is in a playlist and unused is not. notes.txt has no .enc ending, so it counts in
        // neither size and outlives both removals; 3000 bytes shows as 2.9 KB and 5000 as 4.9 KB.
        File kept = file(dir, "kPsDance005.enc", 3000, 0), unused = file(dir, "sbsDrama002.enc", 5000, 0), other = file(dir, "notes.txt", 700, 0);
        // The free space shown is the 250 available blocks times the block size, not the 1000
        // total or 300 free.
        ShadowStatFs.registerStats(dir, 1000, 300, 250);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        OwnServerTest.clickPreference(current(), "managecache");
        assertEquals(Arrays.asList("inplaylist=2.9 KB", "notinplaylist=4.9 KB", "freespace=" + Utils.readableFileSize(250L * ShadowStatFs.BLOCK_SIZE),
                "cachedirectory=" + dir, "rmunused", "rmall"), SettingsTest.rows(current()));

        // First No, then Yes: declining must leave the file and accepting must remove it.
        int[] answers = {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE};
        for (int answer : answers) {
            OwnServerTest.clickPreference(current(), "rmunused");
            LocalPlaylistTest.answer(null, answer);
            // Only unused goes, and kept stays through both answers.
            assertEquals(answer == DialogInterface.BUTTON_NEGATIVE, unused.exists());
            assertTrue(kept.exists());
        }
        // After the removal the size row for files in no playlist reads zero.
        assertTrue(SettingsTest.rows(current()).contains("notinplaylist=0 B"));
        for (int answer : answers) {
            OwnServerTest.clickPreference(current(), "rmall");
            LocalPlaylistTest.answer(null, answer);
            // "rmall" also removes files that are in a playlist.
            assertEquals(answer == DialogInterface.BUTTON_NEGATIVE, kept.exists());
        }
        assertTrue(other.exists());
        assertTrue(SettingsTest.rows(current()).contains("inplaylist=0 B"));
    }

    @Test
    public void unusedFilesUntouchedForThreeHoursGoEveryHalfHour() throws Exception {
        start();
        addPlaylist("Auto", "sbsMusic003");
        String dir = Utils.getVideoCachePath();
        long now = System.currentTimeMillis(), threeHours = 3 * 3600 * 1000;
        // inPlaylist is six hours old but stays because its id is in a playlist. old is a minute
        // past three hours and fresh a minute short of it.
        File inPlaylist = file(dir, "sbsMusic003.enc", 10, now - 2 * threeHours);
        File old = file(dir, "sbsRunMan04.enc", 10, now - threeHours - 60000);
        File fresh = file(dir, "alTrip00002.enc", 10, now - threeHours + 60000);
        // At 29 minutes no pass has run yet; the minute after reaches half an hour, and that pass
        // removes only old.
        ShadowLooper.idleMainLooper(29, TimeUnit.MINUTES);
        assertTrue(old.exists());
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertFalse(old.exists());
        assertTrue(inPlaylist.exists());
        assertTrue(fresh.exists());

        // half an hour on, the next pass
        fresh.setLastModified(now - 2 * threeHours);
        // Now aged past three hours, fresh goes on the next pass 30 minutes later, while the
        // playlist file stays again.
        ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES);
        assertFalse(fresh.exists());
        assertTrue(inPlaylist.exists());
    }

    @Test
    public void settingsShowTheCacheRowsAndTheVersionRowChecksNothing() {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        // Rows read key=summary, or the bare key where no summary is shown; the list fixes their
        // order and the default values, such as 360p and manual on both networks.
        assertEquals(Arrays.asList("target_playlist=Intelligent", "safesearch", "foxtube_theme=Light", "cachepolicy_wifi=Manual only",
                "cachepolicy_3g=Manual only", "managecache", "prefplayer", "videoquality=360p", "playinbackground", "shownotification",
                "fullscreenlandscape", "autohidecontrols", "playinminiplayer", "saveplayposition", "deletesearchhistory", "developer",
                "appversion=1.0"), SettingsTest.rows(current()));
        // Four taps on the version row send nothing to the update check path on the server.
        for (int i = 0; i < 4; i++) OwnServerTest.clickPreference(current(), "appversion");
        assertEquals(0, server.requestCount("/foxtube-android/check.php"));
    }
}
