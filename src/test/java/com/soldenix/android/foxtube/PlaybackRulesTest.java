/*
 * Checks the rules around playback. A partly downloaded file is served by byte range from the
 * local server, and its download resumes when a player asks past the end of what is on disk. The
 * format fetched is the one nearest the quality setting, with its signature when it has one. A
 * play is refused on mobile data under the "none" policy or with no network, and the sixth play of
 * an unlicensed player starts nothing.
 */
package com.soldenix.android.foxtube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.soldenix.android.foxtube.backend.FoxFileOutputStream;
import com.soldenix.android.foxtube.backend.YTDownloader;
import com.soldenix.android.foxtube.backend.YoutubeSupport;
import com.soldenix.android.foxtube.database.DBAccess;
import com.soldenix.android.foxtube.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    @Test
    public void aPartialFileIsServedByRangeAndItsDownloadResumes() throws Exception {
        AppTestSupport.startApp();
        // Robolectric gives each test its own storage: serve this test's cache folder
        FoxPlayer.foxPlayer.restartContentsServer();
        String id = "kPsBalad003", url = YoutubeSupport.getLocalURL(id);
        byte[] bytes = AppTestSupport.server.streamBytes(id, "360");

        // what a paused download leaves: the first 100000 bytes, encrypted
        DBAccess.getDB().setVideoFileSize(id, bytes.length);
        FoxFileOutputStream out = new FoxFileOutputStream(YTDownloader.getDownloadPathForVideoId(id), false, id);
        out.write(Arrays.copyOf(bytes, 100000), 0, 100000);
        out.close();

        // A closed range inside the written part is answered at once. With N total bytes the
        // header is "bytes 10-19/N", and the ten bytes returned match the original content, not
        // what the file stores.
        PlaybackTest.Served served = PlaybackTest.get(url, "bytes=10-19");
        assertEquals(206, served.code);
        assertEquals("bytes 10-19/" + bytes.length, served.contentRange);
        assertArrayEquals(Arrays.copyOfRange(bytes, 10, 20), served.body);
        assertEquals(404, PlaybackTest.get(YoutubeSupport.getLocalURL("noSuchVideo"), null).code);

        // a player asks past what is on disk; the download resumes and the answer waits for it
        CompletableFuture<PlaybackTest.Served> tail = CompletableFuture.supplyAsync(() -> {
            try {
                return PlaybackTest.get(url, "bytes=50000-");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Starting the download is what lets the waiting request finish.
        YoutubeSupport.run(id, false);
        AppTestSupport.waitFor(() -> tail.isDone());
        assertEquals(206, tail.get().code);
        // An open-ended range runs to the last byte, e.g. for N bytes the header reads "bytes
        // 50000-(N-1)/N".
        assertEquals("bytes 50000-" + (bytes.length - 1) + "/" + bytes.length, tail.get().contentRange);
        assertArrayEquals(Arrays.copyOfRange(bytes, 50000, bytes.length), tail.get().body);
        // A request with no range returns every byte, showing the download completed.
        assertArrayEquals(bytes, PlaybackTest.get(url, null).body);
    }

    @Test
    public void theFormatNearestTheSettingIsFetchedWithItsSignature() {
        MainActivity activity = AppTestSupport.startApp();
        StandInServer server = AppTestSupport.server;
        // commit() writes synchronously, so the new quality applies to the runs that follow.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("videoquality", "1080").commit();
        YoutubeSupport.run("kPsJudge004", false);    // no 1080: 720
        YoutubeSupport.run("aO4klwTL3r4", false);    // 1080, scrambled
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("videoquality", "240").commit();
        YoutubeSupport.run("sbsNews0001", false);

        // Only the 1080 request carries a signature, and it must match the one the server computes
        // for that video and quality.
        List<String> expected = Arrays.asList("GET /videoplayback?id=kPsJudge004&q=720",
                "GET /videoplayback?id=aO4klwTL3r4&q=1080&signature=" + server.signature("aO4klwTL3r4", "1080"),
                "GET /videoplayback?id=sbsNews0001&q=240");
        // containsAll ignores order, since the three fetches may reach the server in any order.
        AppTestSupport.waitFor(() -> server.requestLog().containsAll(expected));
        assertFalse(YTDownloader.isDownloadError("aO4klwTL3r4"));
    }

    @Test
    public void playsPassTheNetworkPolicyAndUnlicensedOnlyFive() {
        MainActivity activity = AppTestSupport.startApp();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Under the "none" policy on a mobile network the tap is refused with a toast.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("cachepolicy_3g", "none").commit();
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
        activity.findViewById(R.id.playABtn).performClick();
        assertEquals("3G/4G play disabled!", ShadowToast.getTextOfLatestToast());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("cachepolicy_3g", "current").commit();
        // With no active network the tap is refused and nothing starts playing.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.playABtn).performClick();
        assertEquals("Network unavailable!", ShadowToast.getTextOfLatestToast());
        assertNull(FoxPlayer.foxPlayer.nowPlaying);

        // on Wi-Fi the 3G policy does not apply; the sixth play of an unlicensed player starts nothing
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("cachepolicy_3g", "none").commit();
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        // These four clicks are the third to sixth plays overall, counting the two refused above.
        // The sixth, on button B, leaves the third play's video as nowPlaying instead of starting
        // a new one.
        int[] buttons = {R.id.playABtn, R.id.playBBtn, R.id.playABtn, R.id.playBBtn};
        String[] playing = {"dIKqmpJCpHQ", "aO4klwTL3r4", "dIKqmpJCpHQ", "dIKqmpJCpHQ"};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(playing[i], FoxPlayer.foxPlayer.nowPlaying.videoid);
        }
    }

    private static NetworkInfo network(int type) {
        // A connected, available network of the given type, with subtype 0.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }
}
