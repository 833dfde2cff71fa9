package com.soldenix.android.foxtube.backend;

import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.soldenix.android.foxtube.Constant;
import com.soldenix.android.foxtube.LogTask;
import com.soldenix.android.foxtube.MainActivity;
import com.soldenix.android.foxtube.database.VideoInfo;
import com.soldenix.android.foxtube.database.VideoInfoStorage;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks up a video's stream formats, picks the one nearest the videoquality setting and hands its
 * address to YTDownloader. The media player plays the video from the contents server.
 */
public class YoutubeSupport {
    private static final String TAG = YoutubeSupport.class.getName();
    static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();

    public static String getLocalURL(String videoid) {
        return "http://127.0.0.1:18889/" + videoid;
    }

    public static void run(String videoid, boolean playWhenReady) {
        String wanted = PreferenceManager.getDefaultSharedPreferences(MainActivity.mainActivity).getString("videoquality", "360");
        new InfoTask(videoid, playWhenReady, wanted).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Applies the map's ops left to right: "r" reverses, "sN" drops the first N chars, "wN" swaps
     * char 0 with char N % length.
     */
    private static String descramble(String s, String ops) {
        StringBuilder sb = new StringBuilder(s);
        for (String op : ops.split(",")) {
            op = op.trim();
            if (op.equals("r")) {
                sb.reverse();
            } else if (op.startsWith("s")) {
                sb.delete(0, Integer.parseInt(op.substring(1)));
            } else if (op.startsWith("w")) {
                int n = Integer.parseInt(op.substring(1)) % sb.length();
                char c = sb.charAt(0);
                sb.setCharAt(0, sb.charAt(n));
                sb.setCharAt(n, c);
            }
        }
        return sb.toString();
    }

    private static class InfoTask extends AsyncTask<Void, Void, String> {
        private final String videoid;
        private final boolean playWhenReady;
        private final int wanted;
        private String url;

        InfoTask(String videoid, boolean playWhenReady, String wanted) {
            this.videoid = videoid;
            this.playWhenReady = playWhenReady;
            this.wanted = Integer.parseInt(wanted);
        }

        /**
         * Returns null on success, else the error message.
         */
        @Override
        protected String doInBackground(Void... params) {
            try {
                HttpRequestFactory requestFactory = HTTP_TRANSPORT.createRequestFactory();
                GenericUrl infoUrl = new GenericUrl(Constant.serviceUrl("https://www.youtube.com/get_video_info?video_id=" + videoid));
                JSONArray formats = new JSONObject(requestFactory.buildGetRequest(infoUrl).execute().parseAsString()).getJSONArray("formats");

                // nearest to the wanted quality; on a tie the lower one
                VideoInfo info = new VideoInfo();
                JSONObject best = null;
                int bestQuality = 0;
                for (int i = 0; i < formats.length(); i++) {
                    JSONObject format = formats.getJSONObject(i);
                    int q = Integer.parseInt(format.getString("quality"));
                    info.qualitySet.add(format.getString("quality"));
                    int d = Math.abs(q - wanted), bestD = Math.abs(bestQuality - wanted);
                    if (best == null || d < bestD || (d == bestD && q < bestQuality)) {
                        best = format;
                        bestQuality = q;
                    }
                }
                if (best == null) return "no formats";

                url = best.getString("url");
                String s = best.optString("s", "");
                if (s.length() > 0) {
                    String ops = YoutubeSigMap.getYoutubeOp(s.length());
                    if (ops == null) {
                        return "sig:" + s.length();
                    }
                    url += "&signature=" + descramble(s, ops);
                }

                info.usedQuality = best.getString("quality");
                info.url = url;
                VideoInfoStorage.getInstance().saveVideoInfo(videoid, info);
                return null;
            } catch (Exception e) {
                Log.d(TAG, "exception " + e);
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String error) {
            if (error != null) {
                if (error.startsWith("sig:")) {
                    LogTask.run("sig", error.substring(4));
                }
                YTDownloader.setDownloadError(videoid, error);
                return;
            }
            YTDownloader downloader = YTDownloader.newDownloader(videoid, url);
            downloader.playVideoWhenReady = playWhenReady;
            downloader.startDownload();
        }
    }
}
