/*
 * Taps play A and checks that the media player is given the local server's URL. It also checks the
 * quality and signed source URL stored for the video, and that the bytes served locally match the
 * server's stream. Served and get are shared with PlaybackRulesTest, which uses them to read
 * status, Content-Range and body from the local server.
 */
package com.soldenix.android.foxtube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.soldenix.android.foxtube.backend.YoutubeSupport;
import com.soldenix.android.foxtube.database.VideoInfo;
import com.soldenix.android.foxtube.database.VideoInfoStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Test
    public void aTappedVideoPlaysFromTheLocalServer() throws Exception {
        MainActivity activity = AppTestSupport.startApp();
        String url = YoutubeSupport.getLocalURL("dIKqmpJCpHQ");
        DataSource source = DataSource.toDataSource(activity, Uri.parse(url));
        // The shadow player needs media info registered for a data source before it accepts it:
        // here a 200000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(200000, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Each media player created from now on adds its shadow here, so the wait below ends once
        // playback has begun.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        activity.findViewById(R.id.playABtn).performClick();
        AppTestSupport.waitFor(() -> !players.isEmpty());
        // The data source is the local URL, not the remote stream's URL.
        assertEquals(source, players.get(0).getDataSource());

        // the setting's 360 of the four offered, its signature put right
        VideoInfo info = VideoInfoStorage.getInstance().getVideoInfo("dIKqmpJCpHQ");
        assertEquals("360", info.usedQuality);
        assertEquals(new HashSet<String>(Arrays.asList("240", "360", "720", "1080")), info.qualitySet);
        // The stored source URL is the server's 360 stream with its signature appended.
        assertEquals(AppTestSupport.server.baseUrl() + "/videoplayback?id=dIKqmpJCpHQ&q=360&signature="
                + AppTestSupport.server.signature("dIKqmpJCpHQ", "360"), info.url);
        assertArrayEquals(AppTestSupport.server.streamBytes("dIKqmpJCpHQ", "360"), get(url, null).body);
    }

    /**
     * Holds one response: status code, Content-Range header (null when absent) and the whole body.
     */
    static class Served {
        int code;
        String contentRange;
        byte[] body;
    }

    /** What the local server answers a player's request (range as "bytes=N-" or null). */
    static Served get(String url, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        Served served = new Served();
        // getResponseCode sends the request, and the status decides which stream holds the body.
        served.code = c.getResponseCode();
        served.contentRange = c.getHeaderField("Content-Range");
        // For codes of 400 and up the error stream is read. It can be null, which the loop's guard
        // turns into an empty body.
        InputStream in = served.code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while (in != null && (n = in.read(buf)) != -1) out.write(buf, 0, n);
        served.body = out.toByteArray();
        // The connection is closed after the body is fully read, even when it was empty.
        c.disconnect();
        return served;
    }
}
