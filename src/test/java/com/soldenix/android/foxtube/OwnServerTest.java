/*
 * Exercises the app's start-up ping to the shared test server and the settings screen's licence
 * check. The first test seeds ping options on the server before the app starts, then waits for
 * them to be stored. It then plays one video using the signature-length map as sent. After a
 * second ping leaves one length out, a video needing that length fails and the failure is reported
 * back to the server. The second test taps the version row three times and checks that only the
 * third tap contacts the server, which refuses, leaving caching off.
 */
package com.soldenix.android.foxtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.soldenix.android.foxtube.backend.YTDownloader;
import com.soldenix.android.foxtube.backend.YoutubeSupport;
import com.soldenix.android.foxtube.stubs.StandInServer;
import com.soldenix.android.foxtube.util.Option;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OwnServerTest {
    @Test
    public void pingStoresTheOptionsAndAMissingSignatureLengthIsReported() {
        final StandInServer server = StandInServer.startShared();
        // The server is shared across tests, so it is reset before seeding; otherwise options and
        // request counts from an earlier test would carry into the checks below.
        server.reset();
        server.setPingOption("showbgp", 1);
        server.setPingOption("v2nv", 1);
        server.setPingOption("yjv", "7");
        AppTestSupport.startApp();
        // Options are stored asynchronously after start-up, so every assertion below waits until
        // the script version seeded as "7" shows up in the stored script.
        AppTestSupport.waitFor(() -> Option.getString("ytjs").contains("script 7"));
        assertEquals(3, Option.getInt("hashmapversion"));
        assertEquals("7", Option.getString("yjv"));
        assertTrue(Option.getBool("showbgp"));
        assertFalse(Option.getBool("releaseTexture"));
        assertEquals(1, Option.getInt("v2nv"));
        // The stored map, once passed through PingTask.d, must equal the server's map exactly.
        assertEquals(server.signatureMap(), PingTask.d(Option.getString("ehashmap")));

        // two videos whose 360 signatures have one length: the first plays with the map as sent
        String first = "dIKqmpJCpHQ", second = null;
        // n is the length of the first video's 360 signature. The loop keeps the last other video
        // whose 360 signature has that same length. If none matches, second stays null.
        int n = server.signatureLength(first, "360");
        for (String id : server.data().videos.keySet()) {
            if (!id.equals(first) && server.signatureLength(id, "360") == n) second = id;
        }
        YoutubeSupport.run(first, false);
        // Exactly one signed 360 request proves the first video was fetched while its length was
        // still in the map.
        AppTestSupport.waitFor(() -> server.requestCount("/videoplayback?id=" + first + "&q=360&signature=") == 1);

        // the next ping leaves the length out: the map in use follows
        server.dropSignatureLength(n);
        PingTask.run();
        // For example, with n = 81 this waits until no "81:" entry remains in the stored map.
        AppTestSupport.waitFor(() -> !PingTask.d(Option.getString("ehashmap")).contains(n + ":"));
        final String lacking = second;
        YoutubeSupport.run(lacking, false);
        YoutubeSupport.run("noSuchVideo", false);
        // The video whose length is now missing and the unknown id both end as download errors.
        AppTestSupport.waitFor(() -> YTDownloader.isDownloadError(lacking) && YTDownloader.isDownloadError("noSuchVideo"));
        // The missing length n is reported back; hv=3 matches the hashmapversion asserted above.
        AppTestSupport.waitFor(() -> server.logCalls().contains("s=sig&hv=3&u=" + n + "&c=a"));
        // The lacking video never reaches a playback request at all, signed or not.
        assertEquals(0, server.requestCount("/videoplayback?id=" + lacking));
    }

    @Test
    public void theLicenceCheckRefusesAndCachingStaysOff() {
        StandInServer.startShared().reset();
        MainActivity activity = AppTestSupport.startApp();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        AppTestSupport.idle();
        Fragment settings = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The result is set to true before the taps, so the false awaited below can only come from
        // the server's answer to the check.
        LogTask.setResult(true);

        clickPreference(settings, "appversion");
        clickPreference(settings, "appversion");
        // Two taps send nothing; only the third tap issues the single request asserted below.
        assertEquals(0, AppTestSupport.server.requestCount("/foxtube-android/check.php"));
        clickPreference(settings, "appversion");
        AppTestSupport.waitFor(() -> !LogTask.checkSuccess);
        assertEquals(1, AppTestSupport.server.requestCount("/foxtube-android/check.php"));
        assertEquals("License not confirmed.", ShadowToast.getTextOfLatestToast());
        assertNull(FoxPlayer.foxPlayer.licenseCheckCode);
        assertFalse(YTDownloader.cacheEnabled());
        assertFalse(Option.getBool("ec"));
    }

    /** Taps the row of a preference screen (FoxPreferenceFragment) with the key. */
    static void clickPreference(Fragment screen, String key) {
        ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // The row view is built fresh from the adapter, and position and id are both
                // passed as i.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // Idling lets the click's handlers and any screen change run before the caller
                // looks.
                AppTestSupport.idle();
                return;
            }
        }
        // Reached when no row's preference has the key, for example a key not on this screen.
        throw new AssertionError("no row " + key);
    }
}
