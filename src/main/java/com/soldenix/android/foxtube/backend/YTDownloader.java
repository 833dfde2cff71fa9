/*
 * Downloads videos into an on-disk cache keyed by video id and decides which video to fetch next,
 * with one downloader object per id held in a static concurrent map. A timer calls
 * runCacheAlgorithm, which reads the cache policy for the current network and tries, in order, the
 * playing video, the manual queue, the next playlist entry and then whole playlists, stopping at
 * the first video that needs work. When a video has no downloader yet, its stream URL is requested
 * through YoutubeSupport and marked in requestedVideos until newDownloader clears the mark. Each
 * DownloadTask streams its URL on a worker thread, resumes partial files with an HTTP Range
 * request, broadcasts percent progress and can start playback early. SaveTask copies a cached file
 * into the public Downloads folder.
 */
package com.soldenix.android.foxtube.backend;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.soldenix.android.foxtube.FoxPlayer;
import com.soldenix.android.foxtube.MainActivity;
import com.soldenix.android.foxtube.PlaylistInterface;
import com.soldenix.android.foxtube.cache.PlayerVideoInfo;
import com.soldenix.android.foxtube.database.DBAccess;
import com.soldenix.android.foxtube.database.LocalPlaylistStorage;
import com.soldenix.android.foxtube.model.VideoListItem;
import com.soldenix.android.foxtube.util.Broadcast;
import com.soldenix.android.foxtube.util.Option;
import com.soldenix.android.foxtube.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instances are created only through newDownloader, so at most one per video id lives in
 * downloaderMap; the fields below are written by the instance's DownloadTask on a worker thread
 * and read elsewhere.
 */
public class YTDownloader {

    public String videoid;
    public String url;
    /**
     * Set from the response Content-Length on each attempt, so after a resumed request it holds
     * only the remaining byte count, and -1 when the server reports no length.
     */
    public long fileSize;

    /**
     * Running byte total including bytes resumed from disk; updated only while the full length is
     * known.
     */
    public long cachedBytes;
    /**
     * Set when a task's background work begins and cleared in its finally block.
     */
    public boolean isDownloading=false;
    /**
     * Intent action for progress broadcasts; each carries videoid, percent, totalBytes and
     * cachedBytes extras.
     */
    public static final String DownloadProgressBR = "YTDownloadProgressBR";

    private static final String TAG = YTDownloader.class.getName();

    /**
     * A finished or failed task removes its entry; a cancelled one stays so the same object can
     * resume later.
     */
    private static ConcurrentHashMap<String, YTDownloader> downloaderMap = new ConcurrentHashMap<String, YTDownloader>();

    /**
     * Ids queued by cacheVideo; processManualQueue drops entries whose downloader reports
     * isComplete.
     */
    static ArrayList<String> cacheQueue = new ArrayList<String>();

    /**
     * Ids whose last request got a reply other than 200 or 206; startDownload skips them until
     * resetDownloadError.
     */
    private static Set<String> errorSet = new HashSet<String>();

    /**
     * Ids whose URL lookup has been started; the mark keeps the lookup from being started again on
     * every pass.
     */
    static Set<String> requestedVideos = new HashSet<String>();

    private YTDownloader(String videoid, String url) {
        this.videoid = videoid;
        this.url = url;
    }

    private DownloadTask downloadTask;

    public boolean isComplete = false;

    public void startDownload() {
        // Prevents a second task for an instance that is already downloading.
        if(isDownloading) return;

        File file = new File(getDownloadPath());

        // Already downloaded
        if(file.exists() && file.length() == DBAccess.getDB().getVideoFileSize(videoid)) {
            // A complete file needs no task, but a pending play request is still honoured at once.
            if (playVideoWhenReady) {
                playVideo();
            }
            return;
        }

        downloadTask = new DownloadTask(MainActivity.mainActivity);
        // From Honeycomb on, execute() runs tasks one at a time, so the thread pool executor lets
        // downloads and saves run side by side.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, videoid);
        } else {
            downloadTask.execute(url, videoid);
        }
    }

    /**
     * When set, the task starts playback once enough bytes arrive or once the file completes.
     */
    public boolean playVideoWhenReady;

    private void playVideo() {
        // Player calls are posted to the UI thread, passing the local URL that serves the cached
        // file.
        MainActivity.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FoxPlayer.foxPlayer.videoReadyWithUrl(YoutubeSupport.getLocalURL(videoid));
            }
        });
    }


    /**
     * Returns whether the directory exists afterwards, so an already present directory also gives
     * true.
     */
    public static boolean makeCacheDir() {
        File file = new File(Utils.getVideoCachePath());
        file.mkdirs();
        return file.exists();
    }

    public static String getDownloadPathForVideoId(String videoid) {
        return Utils.getVideoCachePath() + "/" + videoid + ".enc";
    }
    private String getDownloadPath() {
        return getDownloadPathForVideoId(videoid);
    }

    /**
     * A file counts as complete only if a non-zero size is stored for the id and the file length
     * matches it exactly; for example a 3,000,000-byte file against a stored 5,000,000 is still
     * partial.
     */
    public static boolean isDownloaded(String videoid) {
        String downloadPath = getDownloadPathForVideoId(videoid);
        File file = new File(downloadPath);
        if(!file.exists()) {
            return false;
        }

        long fileSize = DBAccess.getDB().getVideoFileSize(videoid);

        if(fileSize == 0) {
            return false;
        }

        return file.length() == fileSize;
    }

    /**
     * cancel(false) does not interrupt the worker; the download loop notices isCancelled on its
     * next chunk. Returns true only for the first cancel of a task, and false if no task was ever
     * started.
     */
    public boolean cancelDownload() {
        if(downloadTask == null) return false;
        if(!downloadTask.isCancelled()) {
            downloadTask.cancel(false);
            Broadcast.broadcastRefresh(videoid);
            return true;
        }

        return false;
    }

    public static YTDownloader getDownloader(String videoid) {
        return downloaderMap.get(videoid);
    }

    /**
     * An existing downloader is reused and keeps its original URL; the request mark is cleared so
     * a later startDownload can look the URL up again if needed.
     */
    public static YTDownloader newDownloader(String videoid, String url) {
        YTDownloader downloader = getDownloader(videoid);
        if(downloader == null) {
            downloader = new YTDownloader(videoid, url);
            downloaderMap.put(videoid, downloader);
        }
        requestedVideos.remove(videoid);
        return downloader;
    }

    /**
     * Returns true whenever a downloader exists, even if its task was already cancelled; the
     * downloader stays in the map so a later start resumes from the partial file.
     */
    public static boolean pauseDownload(String videoid) {
        YTDownloader downloader = getDownloader(videoid);
        if(downloader == null) return false;
        downloader.cancelDownload();
        return true;
    }

    /**
     * Only active tasks are cancelled; idle downloaders are left alone.
     */
    public static void cancelAllDownloads() {
        for(YTDownloader downloader:downloaderMap.values()) {
            if(downloader.isDownloading) {
                downloader.cancelDownload();
            }
        }
    }

    public static boolean isDownloadingAny() {
        if(downloaderMap == null) return false;
        for(YTDownloader downloader:downloaderMap.values()) {
            if(downloader.isDownloading) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts at most one new download per call. Each helper below returns true once a video needs
     * work, which ends the search, so lower priorities run only when everything above them is
     * cached, failed or empty.
     */
    public static void runCacheAlgorithm() {
        if(!cacheEnabled()) return;
        String type;
        int cachePolicy = 0; // 0:manual   1:current  2:next  3:all
        // On Wi-Fi the default is next; on mobile data the default is current, and the run stops
        // when there is no internet connection.
        if(Utils.onWiFi()) {
            type = PreferenceManager.getDefaultSharedPreferences(MainActivity.mainActivity).getString("cachepolicy_wifi", "next");
        } else {
            type = PreferenceManager.getDefaultSharedPreferences(MainActivity.mainActivity).getString("cachepolicy_3g", "current");
            if(!Utils.haveInternet()) {
                return;
            }
        }

        // Any unrecognised setting, including manual, leaves the policy at 0 so only the manual
        // queue is served.
        if(type.equals("current")) {
            cachePolicy = 1;
        } else if(type.equals("next")) {
            cachePolicy = 2;
        } else if(type.equals("all")) {
            cachePolicy = 3;
        }

        if(cachePolicy == 0) {
            processManualQueue();
            return;
        }

        PlayerVideoInfo nowPlaying = FoxPlayer.foxPlayer.nowPlaying;
        PlaylistInterface currentPlaylist = FoxPlayer.currentPlaylist;

        // while something is downloading, keep it if it serves the current or next video
        if(isDownloadingAny()) {
            // Example: playing A is fully cached and next B is downloading, so the run returns and
            // B continues. If A is cached but B is neither cached nor active, the run falls
            // through to pick work without cancelling anything. If A is neither cached nor active,
            // every running download is cancelled so A can be started below.
            if(nowPlaying != null) {
                // previous: currently being downloaded.
                // next: currently being downloaded || already downloaded

                String previousId = nowPlaying.videoid;
                String nextId = currentPlaylist.getNextVideoId();

                if(isDownloaded(previousId)) {
                    if(nextId != null && isDownloaded(nextId)) {
                        return;
                    }

                    if(isDownloadingVideo(nextId)) {
                        return;
                    }
                } else {
                    if(isDownloadingVideo(previousId)) {
                        return;
                    }
                    // An empty id means nothing is playing, so running downloads are left
                    // untouched.
                    if(previousId.length() > 0) {
                        cancelAllDownloads();
                    } else {
                        return; // not playing
                    }
                }
            }
        }

        // pick one to Download
        // previous
        if(nowPlaying != null) {
            // The playing video comes first; a partial file for it resumes where it stopped.
            if(startDownload(nowPlaying.videoid, true, nowPlaying.playlistId)) {
                return;
            }
        }

        // manual queue
        if(processManualQueue()) {
            return;
        }

        // next
        if(nowPlaying != null && cachePolicy >= 2) {
            // A null next id makes startDownload return false, so the search moves on.
            if(startDownload(currentPlaylist.getNextVideoId(), false, nowPlaying.playlistId)) {
                return;
            }
        }

        if(cachePolicy >= 3) {
            // all in the list. allCached -> go to next.
            if(currentPlaylist != null) {
                // The current playlist is tried first, then stored playlists in the order
                // getPlaylistNames returns them.
                if(downloadFromPlaylist(currentPlaylist.getPlaylistId())) {
                    return;
                }
            }

            LocalPlaylistStorage storage = LocalPlaylistStorage.getInstance();
            for(String listname:storage.getPlaylistNames()) {
                if(downloadFromPlaylist(listname)) {
                    return;
                }
            }
        }
    }

    /**
     * Walks the list in order and stops at the first video that is neither cached nor failed; for
     * example with A cached and B not, B is requested and true returned. Returns false for a null
     * name or a fully cached list.
     */
    private static boolean downloadFromPlaylist(String listname) {
        if(listname == null) return false;
        LocalPlaylistStorage storage = LocalPlaylistStorage.getInstance();
        for(VideoListItem item : storage.getPlaylist(listname).videos) {
            if(startDownload(item.id, false, listname)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A video without a downloader counts as not downloading, and a null id is accepted for the
     * next-video check.
     */
    private static boolean isDownloadingVideo(String videoid) {
        if(videoid == null) return false;
        YTDownloader downloader = getDownloader(videoid);
        if(downloader == null) return false;
        return downloader.isDownloading;
    }

    public static boolean isDownloadError(String videoid) {
        return errorSet.contains(videoid);
    }

    /**
     * Marks the id failed so startDownload skips it, clears its request mark so a later attempt
     * looks the URL up afresh, and asks the UI to refresh.
     */
    public static void setDownloadError(String videoid, String errMsg) {
        errorSet.add(videoid);
        requestedVideos.remove(videoid);
        Broadcast.broadcastRefresh(videoid);
    }

    /**
     * Lets startDownload try the id again; the refresh updates any view showing the error.
     */
    public static void resetDownloadError(String videoid) {
        errorSet.remove(videoid);
        Broadcast.broadcastRefresh(videoid);
    }

    /**
     * Returns true when the video needs work: a task was started, one is already running, or the
     * URL lookup was requested now or earlier. Returns false for a null or empty id, a complete
     * file or a failed id.
     */
    private static boolean startDownload(String videoid, boolean playWhenReady, String playlistId) {
        if(videoid == null) return false;
        if(videoid.length() > 0) {
            if(isDownloaded(videoid)) return false;
            if(YTDownloader.isDownloadError(videoid)) {
                return false;
            }

            YTDownloader downloader = getDownloader(videoid);
            if(downloader != null) {
                if(!downloader.isDownloading) downloader.startDownload();
            } else {
                // download not found as url not loaded. load and retry
                if(!requestedVideos.contains(videoid)) {
                    // Without this mark the 5-second timer would start a new lookup for the same
                    // video on each pass.
                    requestedVideos.add(videoid);
                    YoutubeSupport.run(videoid, false);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Starts at most one download and counts those already running. Example: queue [A complete, B
     * downloading, C idle] removes A, counts B and leaves C waiting, returning true. Completed ids
     * are collected in del and removed after the loop, since removing during the for-each would
     * throw ConcurrentModificationException.
     */
    private static boolean processManualQueue() {
        List<String> del = new ArrayList<String>();

        int downloading = 0;
        for(String vid:cacheQueue) {
            YTDownloader downloader = YTDownloader.getDownloader(vid);

            if(downloader!=null) {
                if(downloader.isComplete) {
                    del.add(vid);
                } else {
                    if(!downloader.isDownloading) {
                        // Only starts this entry when nothing earlier in the queue has been
                        // counted.
                        if(downloading == 0) {
                            downloading++;
                            downloader.startDownload();
                        }
                    } else {
                        downloading++;
                    }
                }
            } else {
                // An id without a downloader first needs its URL; a true result from startDownload
                // counts it as busy.
                if(downloading == 0) {
                    if(startDownload(vid, true, null)) {
                        downloading++;
                    }
                }
            }
        }
        cacheQueue.removeAll(del);

        return downloading > 0;
    }

    /**
     * Option eco forces caching on whatever ec holds; the cached flag is updated directly so
     * cacheEnabled needs no reload.
     */
    public static void setCacheEnabled(boolean value) {
        Option.setBool("ec", value);
        if(Option.getBool("eco")) _cacheEnabled = true;
        else                      _cacheEnabled = value;
    }

    private static boolean _cacheEnabledLoaded = false;
    private static boolean _cacheEnabled = false;
    /**
     * The options are read once and the result kept; later changes take effect only through
     * setCacheEnabled.
     */
    public static boolean cacheEnabled() {
        if(!_cacheEnabledLoaded) {
            if(Option.getBool("eco")) _cacheEnabled = true;
            else                      _cacheEnabled = Option.getBool("ec");
            _cacheEnabledLoaded = true;
        }
        return _cacheEnabled;
    }

    /**
     * Pauses first so the task stops writing, then forgets the downloader and the queue entry and
     * deletes the partial or complete file.
     */
    public static void removeCacheVideo(String videoid) {
        YTDownloader.pauseDownload(videoid);
        YTDownloader.downloaderMap.remove(videoid);
        cacheQueue.remove(videoid);

        String downloadPath = YTDownloader.getDownloadPathForVideoId(videoid);
        File file = new File(downloadPath);
        if(file.exists()) {
            file.delete();
        }
    }

    /**
     * Copies the cached file, read back through FoxFileInputStream, to the public Downloads folder
     * as title.mp4 on a worker thread.
     */
    public static void saveVideo(String title, String videoid) {
        String url = YoutubeSupport.getLocalURL(videoid);
        SaveTask saveTask = new SaveTask(MainActivity.mainActivity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, title, videoid);
        } else {
            saveTask.execute(url, title, videoid);
        }
    }

    public static void cacheVideo(String videoid, String url) {

            // A duplicate id does nothing; a new one triggers an immediate run instead of waiting
            // for the timer.
            if(!cacheQueue.contains(videoid)) {
                cacheQueue.add(videoid);

                runCacheAlgorithm();
            }


    }

    /**
     * Only dequeues; a running download and the cached file are kept.
     */
    public static void uncacheVideo(String videoid) {
        cacheQueue.remove(videoid);
    }

    /**
     * new Handler() binds to the Looper of the thread that first initialises this class, so timer
     * runs happen on that thread.
     */
    private static Handler algorithmHandler = new Handler();

    /**
     * Runs the algorithm, then reschedules itself every 5000 ms; exceptions are printed so one
     * failing pass does not stop the loop. Each call starts another repeating chain, so it is
     * meant to be called once.
     */
    public static void runAlgorithmTimer() {
        try {
            runCacheAlgorithm();
        } catch (Exception e) {
            e.printStackTrace();
        }
        algorithmHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runAlgorithmTimer();
            }
        },5000);
    }

    /**
     * Static nested class, so it holds no downloader; doInBackground returns null on success or an
     * error text that onPostExecute shows as a toast.
     */
    private static class SaveTask extends AsyncTask<String, Integer, String> {

        private Context context;

        public SaveTask(Context context){
            this.context = context;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;

            try {
                URL url = new URL(sUrl[0]);
                String title = sUrl[1];
                String videoid = sUrl[2];

                File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                String savePath = downloadDir + "/" + title + ".mp4";

                File newFile = new File(savePath);
                // Canonical paths are compared so a title containing path parts such as .. or a
                // separator cannot place the file outside Downloads.
                if(!newFile.getCanonicalPath().startsWith(downloadDir.getCanonicalPath() + File.separator)) {
                    return "Invalid file name: " + title;
                }
                // An existing file with the same name is replaced.
                if(newFile.exists()) newFile.delete();

                String downloadPath = getDownloadPathForVideoId(videoid);

                output = new BufferedOutputStream(new FileOutputStream(savePath, false));
                long fileSize = DBAccess.getDB().getVideoFileSize(videoid);
                File file = new File(downloadPath);
                input = new BufferedInputStream(new FoxFileInputStream(file, fileSize, videoid));
                byte data[] = new byte[64 * 1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                try {
                    output.close();
                    input.close();
                } catch (IOException ignored) {
                }

                return null;

            } catch (Exception e) {
                e.printStackTrace();
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }
            }
        }

        @Override
        protected void onPostExecute(String error) {
            if (error != null) {
                Toast.makeText(context, "Save failed: " + error, Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Inner class: it reads and writes the owning downloader's fields, such as isDownloading,
     * fileSize, cachedBytes, isComplete and playVideoWhenReady.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;

        public DownloadTask(Context context){
            this.context = context;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            FoxFileOutputStream output = null;
            HttpURLConnection connection = null;
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off; finally releases it
            // on every path.
            PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            mWakeLock.acquire();
            isDownloading = true;
            try {
                URL url = new URL(sUrl[0]);
                String videoid = sUrl[1];
                String downloadPath = getDownloadPath();

                boolean hasPartial = false;
                File file = new File(downloadPath);
                if(file.exists()) {
                    hasPartial = true;
                }
                connection = (HttpURLConnection) url.openConnection();
                // Asks only for bytes after those already on disk; for example a 4,000,000-byte
                // file sends Range bytes=4000000-.
                if(hasPartial) {
                    connection.setRequestProperty("Range", "bytes="+file.length()+"-");
                }
                connection.connect();
                // expect HTTP 200 OK / 206 Partial Content
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK && connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    String errMsg = connection.getResponseCode() + " / " + connection.getResponseMessage();

                    // Marks the id failed so the cache algorithm stops retrying it.
                    setDownloadError(videoid, connection.getResponseMessage());
                    isDownloading = false;

                    return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                }

                // A server that ignores the range sends the whole file with 200, so it is written
                // anew.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    hasPartial = false;
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                long fileLength = connection.getContentLength();
                fileSize = fileLength;

                // A fresh download stores the full length, or -1, as the expected size; a resumed
                // one reads the stored full size back so percentages cover the whole file.
                // Example: stored 10,000,000 with 4,000,000 on disk, after 1,000,000 more bytes
                // the percent is 5,000,000*100/10,000,000 = 50.
                if(!hasPartial) {
                    DBAccess.getDB().setVideoFileSize(videoid, fileLength);
                } else {
                    fileLength = (int) DBAccess.getDB().getVideoFileSize(videoid);
                }
                // download the file
                input = connection.getInputStream();
                output = new FoxFileOutputStream(downloadPath, hasPartial, videoid);

                byte data[] = new byte[4096];
                long total = 0;
                if(hasPartial) {
                    // resume writing after the bytes already on disk
                    total = file.length();
                    output.currentOffset = total;
                }
                int count;
                // Starting at -1 makes the first chunk broadcast whenever the length is known.
                int lastProgress = -1;
                int progress = 0;
                boolean videoStarted = false;

                while ((count = input.read(data)) != -1) {
                    // stop when the task is cancelled
                    if (isCancelled()) {
                        // Returning inside the loop still runs finally, which closes streams and
                        // releases the lock but keeps the downloader registered for a later
                        // resume.
                        return null;
                    }
                    total += count;
                    // Playback starts once 256 KiB (262,144 bytes) have arrived counting resumed
                    // bytes, so a resumed file already past that mark starts on its first chunk.
                    if(!videoStarted && playVideoWhenReady && total >= 256 * 1024) {
                        playVideo();
                        videoStarted = true;
                    }
                    // publishing the progress....
                    if (fileLength > 0) { // only if total length is known
                        cachedBytes = total;
                        progress = (int) (total * 100 / fileLength);

                        // Broadcasts only when the whole-number percent changes, so about 101
                        // broadcasts at most per run however many 4 KiB chunks arrive.
                        if(lastProgress != progress) {
                            publishProgress((int) (total * 100 / fileLength));
                            Intent intent = new Intent();
                            intent.setAction(DownloadProgressBR);
                            intent.putExtra("videoid", videoid);
                            intent.putExtra("percent", progress);
                            intent.putExtra("totalBytes", fileLength);
                            intent.putExtra("cachedBytes", cachedBytes);
                            context.sendBroadcast(intent);
                            lastProgress = progress;
                        }
                    }
                    output.write(data, 0, count);
                }

                // Reached only when the stream ends without cancel or exception; a file under 256
                // KiB starts playback here.
                isComplete = true;
                if(!videoStarted && playVideoWhenReady) {
                    playVideo();
                    videoStarted = true;
                }

            } catch (Exception e) {
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
                mWakeLock.release();
                isDownloading = false;
                // videoid here is the outer field, since the local copy is scoped to the try
                // block. Success and errors remove the downloader, so the next request creates a
                // new one, while a cancelled task stays registered to resume.
                if(!isCancelled()) {
                    downloaderMap.remove(videoid);
                }
            }
            return null;
        }
    }

}
