/*
 * Plays videos through one shared MediaPlayer that draws onto a TextureView surface, and mirrors
 * its state into a status-bar notification, a RemoteControlClient and the main activity's
 * controls. A request enters through playVideo, which applies the licence and network rules,
 * records the playlist and current item, and then either passes a local URL to videoReadyWithUrl
 * or hands the work to the download layer. videoReadyWithUrl builds a fresh player and prepares it
 * asynchronously. Playback begins in startVideoPlayback only once both onPrepared and
 * onVideoSizeChanged have fired. A 500 ms handler loop reports progress and saves played state and
 * position, and mediaPlayerLoaded keeps that loop off a player that is still preparing. Nearly
 * every path reaches the UI through the static MainActivity.mainActivity, so it must exist before
 * the constructor runs.
 */
package com.soldenix.android.foxtube;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.soldenix.android.foxtube.backend.ContentsServer;
import com.soldenix.android.foxtube.backend.YTDownloader;
import com.soldenix.android.foxtube.backend.YoutubeSupport;
import com.soldenix.android.foxtube.cache.PlayerVideoInfo;
import com.soldenix.android.foxtube.database.DBAccess;
import com.soldenix.android.foxtube.music.AudioFocusHelper;
import com.soldenix.android.foxtube.music.MediaButtonHelper;
import com.soldenix.android.foxtube.music.MusicFocusable;
import com.soldenix.android.foxtube.music.MusicIntentReceiver;
import com.soldenix.android.foxtube.music.RemoteControlHelper;
import com.soldenix.android.foxtube.util.Option;
import com.soldenix.android.foxtube.util.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Implements the MediaPlayer listener interfaces so the instance can register itself on each new
 * player, and MusicFocusable so AudioFocusHelper can report focus changes back to it.
 */
public class FoxPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, MusicFocusable {
    private static final String TAG = FoxPlayer.class.getCanonicalName();
    /**
     * Assigned by the constructor; _showNotification and the surface watchdog reach the player
     * through it.
     */
    public static FoxPlayer foxPlayer;
    /**
     * Set true in onPause and false in onResume.
     */
    public static boolean isRunningInBackground = false;
    /**
     * Replaced by videoReadyWithUrl for each video and set to null by releaseMediaPlayer after
     * completion, so every method that touches it must allow for null.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * False from the moment a new video is requested until startVideoPlayback has started it; the
     * seek-bar loop does nothing while it is false.
     */
    private static boolean mediaPlayerLoaded = true;
    /**
     * Replaced by _playVideo only when a different playlist object is passed; play, nextTrack and
     * previousTrack delegate to it.
     */
    public static PlaylistInterface currentPlaylist;
    /**
     * Created in the constructor and again in restartContentsServer; stays null if the first
     * construction throws IOException.
     */
    public static ContentsServer contentsServer;
    /**
     * These action strings serve both as the IntentFilter for the registered receivers and as the
     * action of each notification button's broadcast.
     */
    public static final String NOTIFICATION_PLAYPAUSE_EVENT = "NOTIFICATION_PLAYPAUSE_EVENT";
    public static final String NOTIFICATION_NEXTTRACK_EVENT = "NOTIFICATION_NEXTTRACK_EVENT";
    public static final String NOTIFICATION_PREVIOUSTRACK_EVENT = "NOTIFICATION_PREVIOUSTRACK_EVENT";
    /**
     * Set by _playVideo and saved as JSON; its videoid is the database key for played state and
     * position.
     */
    public PlayerVideoInfo nowPlaying;
    /**
     * Compared in _playVideo against a digest derived from the activity's apkHash.
     */
    public String licenseCheckCode;

    /**
     * Persisted as its ordinal, and loadRepeatAndShuffleMode maps 1, 2 and 3 back by hand, so the
     * constants must keep this order.
     */
    enum RepeatMode {
        REPEAT_MODE_NONE,
        REPEAT_MODE_ALL,
        REPEAT_MODE_TRACK,
        REPEAT_MODE_PLAY_ONLY_ONE_TRACK,
    }

    static RepeatMode repeatMode = RepeatMode.REPEAT_MODE_NONE;
    static boolean shuffleOn = false;

    /**
     * Stores the ordinal, so reordering RepeatMode would change what previously saved values mean.
     */
    void saveRepeatAndShuffleMode() {
        Option.setBool("shuffleOn", shuffleOn);
        Option.setInt("repeatMode", repeatMode.ordinal());
    }

    /**
     * Any stored number other than 1, 2 or 3, including 0, gives REPEAT_MODE_NONE.
     */
    void loadRepeatAndShuffleMode() {
        shuffleOn = Option.getBool("shuffleOn");
        int repeat = Option.getInt("repeatMode");
        if (repeat == 1) repeatMode = RepeatMode.REPEAT_MODE_ALL;
        else if (repeat == 2) repeatMode = RepeatMode.REPEAT_MODE_TRACK;
        else if (repeat == 3) repeatMode = RepeatMode.REPEAT_MODE_PLAY_ONLY_ONE_TRACK;
        else repeatMode = RepeatMode.REPEAT_MODE_NONE;
    }

    /**
     * Flips the flag and saves it before the activity redraws the button and shows the HUD.
     */
    void toggleShuffleMode() {
        shuffleOn = !shuffleOn;
        saveRepeatAndShuffleMode();
        MainActivity.mainActivity.updateShuffleButton();
        if (shuffleOn) {
            MainActivity.mainActivity.showHudWithImage("Shuffle ON", R.drawable.hud_shuffle_on);
        } else {
            MainActivity.mainActivity.showHudWithImage("Shuffle OFF", R.drawable.hud_shuffle_off);
        }
    }

    /**
     * Cycles NONE → ALL → TRACK → PLAY_ONLY_ONE_TRACK → NONE. The final else catches
     * PLAY_ONLY_ONE_TRACK, and the new mode is saved before the button is refreshed.
     */
    void changeRepeatMode() {
        if (repeatMode == RepeatMode.REPEAT_MODE_NONE) {
            repeatMode = RepeatMode.REPEAT_MODE_ALL;
            MainActivity.mainActivity.showHudWithImage("Repeat All", R.drawable.hud_repeat_all);
        } else if (repeatMode == RepeatMode.REPEAT_MODE_ALL) {
            repeatMode = RepeatMode.REPEAT_MODE_TRACK;
            MainActivity.mainActivity.showHudWithImage("Repeat Track", R.drawable.hud_repeat_one);
        } else if (repeatMode == RepeatMode.REPEAT_MODE_TRACK) {
            repeatMode = RepeatMode.REPEAT_MODE_PLAY_ONLY_ONE_TRACK;
            MainActivity.mainActivity.showHudWithImage("Play Track", R.drawable.hud_repeat_play_one_track);
        } else {
            repeatMode = RepeatMode.REPEAT_MODE_NONE;
            MainActivity.mainActivity.showHudWithImage("Repeat None", R.drawable.hud_repeat_none);
        }
        saveRepeatAndShuffleMode();
        MainActivity.mainActivity.updateRepeatModeButton();
    }

    /**
     * The constructor's context; Picasso loads for both artwork targets use it.
     */
    Context ctx;
    NotificationManager mNotificationManager;
    ComponentName mMediaButtonReceiverComponent;
    AudioManager mAudioManager;
    Bitmap mDummyAlbumArt;
    /**
     * Stays null below FROYO. Every focus request and release checks for null.
     */
    AudioFocusHelper mAudioFocusHelper = null;

    enum PauseReason {
        UserRequest,  // paused by user request
        FocusLoss,    // paused because of audio focus loss
    }

    enum AudioFocus {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,   // we don't have focus, but can play at a low volume ("ducking")
        Focused           // we have full audio focus
    }

    PauseReason mPauseReason = PauseReason.UserRequest;
    /**
     * Starts unfocused and is changed by tryToGetAudioFocus, giveUpAudioFocus and the two focus
     * callbacks; configAndStartMediaPlayer chooses pause, duck or full volume from it.
     */
    AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
    /**
     * Created once, lazily, in startVideoPlayback. pause and play check it for null;
     * updateRemoteMetaData and artworkTarget assume it exists.
     */
    RemoteControlClient mRemoteControlClient;
    Notification mNotification = null;

    /**
     * Left and right gain applied while ducking, i.e. one tenth of full volume.
     */
    public static final float DUCK_VOLUME = 0.1f;
    /**
     * Every notify and cancel uses this id, so each update replaces the single notification rather
     * than adding another.
     */
    final int NOTIFICATION_ID = 1;
    /**
     * Null until showNotification runs with notifications enabled; updateNotification does nothing
     * while it is null.
     */
    String notificationText = null;
    /**
     * Channel id created in the constructor on API 26+ and attached to each notification there.
     */
    static final String CHANNEL_ID = "foxtube";

    private boolean notificationReceiversInitialized = false;

    /**
     * Registers the three button receivers on the application context only once. A second
     * registration would make every button press run its action twice. It runs from
     * _showNotification so the receivers exist before any button can be pressed.
     */
    private void initNotificationReceivers() {
        if (notificationReceiversInitialized) return;
        notificationReceiversInitialized = true;
        Context c = MainActivity.mainActivity.getApplicationContext();
        c.registerReceiver(new NotificationPlayPauseButtonListener(), new IntentFilter(NOTIFICATION_PLAYPAUSE_EVENT));
        c.registerReceiver(new NotificationNextTrackButtonListener(), new IntentFilter(NOTIFICATION_NEXTTRACK_EVENT));
        c.registerReceiver(new NotificationPreviousTrackButtonListener(), new IntentFilter(NOTIFICATION_PREVIOUSTRACK_EVENT));
    }

    /**
     * Picasso callback for the notification artwork. Success and failure both post the
     * notification, so it still appears without a thumbnail. Keeping it in a field keeps the
     * target reachable during the load and lets cancelRequest find the earlier request.
     */
    private final Target notificationArtworkTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            _showNotification(bitmap);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            _showNotification(null);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    /**
     * Forwards the notification's play/pause button to the activity's click handler, passing null
     * as the view.
     */
    static public class NotificationPlayPauseButtonListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "### PLAY PAUSE");

            MainActivity.mainActivity.pauseClicked(null);
        }
    }

    /**
     * Forwards the notification's next button to the activity's next handler.
     */
    static public class NotificationNextTrackButtonListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "### NEXT");

            MainActivity.mainActivity.onNextBtn(null);
        }
    }

    /**
     * Forwards the notification's previous button to the activity's previous handler.
     */
    static public class NotificationPreviousTrackButtonListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "### PREV");
            MainActivity.mainActivity.onPreviousBtn(null);
        }
    }

    /**
     * Registers itself as foxPlayer first, then sets up the contents server, notification channel,
     * media-button component, audio manager and focus helper. It then loads repeat and shuffle
     * settings and starts the seek-bar loop, which reschedules itself every 500 ms.
     */
    public FoxPlayer(Context context) {
        foxPlayer = this;
        ctx = context;

        // A failure to start the server is only printed, and construction carries on.
        try {
            contentsServer = new ContentsServer();
        } catch (IOException e) {
            e.printStackTrace();
        }

        mNotificationManager = (NotificationManager) MainActivity.mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26+ a notification is not shown unless its channel exists. Lights and vibration
        // are turned off so track changes stay silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.e("foxtube", "createNotification Channel... ( >= 26)");
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "FoxTube Channel", importance);
            notificationChannel.setDescription("FoxTube");
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        mMediaButtonReceiverComponent = new ComponentName(MainActivity.mainActivity, MusicIntentReceiver.class);
        mAudioManager = (AudioManager) MainActivity.mainActivity.getSystemService(Context.AUDIO_SERVICE);

        // create the Audio Focus Helper, if the Audio Focus feature is available (SDK 8 or above)
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            mAudioFocusHelper = new AudioFocusHelper(MainActivity.mainActivity, this);
        else
            mAudioFocus = AudioFocus.Focused; // no focus feature, so we always "have" audio focus

        // Placeholder artwork for the remote control when the thumbnail fails to load.
        mDummyAlbumArt = BitmapFactory.decodeResource(MainActivity.mainActivity.getResources(),
                R.drawable.dummy_album_art);

        loadRepeatAndShuffleMode();

        // Starts the progress loop. No code here removes its callbacks, so it keeps polling for as
        // long as the handler's looper runs.
        runUpdateSeekBarTimer();
    }

    /**
     * Set through setTextureView; setVideoSize and fixVideoFreeze dereference it, so it must be
     * set first.
     */
    private FoxTextureView mTextureView;

    /**
     * Installs mTextureListener, which from then on tracks the texture, reattaches the player's
     * surface and runs the freeze watchdog.
     */
    public void setTextureView(FoxTextureView textureView) {
        mTextureView = textureView;
        mTextureView.setSurfaceTextureListener(mTextureListener);
    }

    /**
     * Stops the running server before creating its replacement; an IOException from the new one is
     * only printed.
     */
    public void restartContentsServer() {
        if (contentsServer != null) contentsServer.stop();
        try {
            contentsServer = new ContentsServer();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Volume reads and writes all use the music stream, the same stream the player is assigned in
     * videoReadyWithUrl.
     */
    int getVolume() {
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    int getMaxVolume() {
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    void setVolume(int value, boolean playSound) {
        // A flags value of 0 means the system shows no volume panel and plays no feedback sound.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
    }

    /**
     * Builds and posts the notification, with the bitmap or with null if artwork failed.
     * JELLY_BEAN and later get a builder plus a custom layout with three buttons; earlier versions
     * get a bare Notification filled in by reflection.
     */
    private void _showNotification(Bitmap bitmap) {
        initNotificationReceivers();

        Context ctx = MainActivity.mainActivity.getApplicationContext();
        Intent notificationIntent = new Intent(ctx, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the activity and
        // refreshes its extras on every call.
        int requestId = 0;
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, requestId,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder builder = new Notification.Builder(ctx)
                    .setContentTitle("FoxTube")
                    .setContentText(notificationText)
                    .setTicker(notificationText)
                    .setSmallIcon(R.drawable.ic_stat_playing)
                    .setContentIntent(pendingIntent);
            // Later updates under the same id replace the notification without alerting again.
            builder.setOnlyAlertOnce(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setChannelId(CHANNEL_ID);

            RemoteViews contentView = new RemoteViews(ctx.getPackageName(), R.layout.notification);
            // With a null bitmap the layout keeps its default icon image, and no large icon is
            // set.
            if (bitmap != null) {
                builder.setLargeIcon(bitmap);
                contentView.setImageViewBitmap(R.id.notification_icon, bitmap);
            }
            contentView.setTextViewText(R.id.notification_title, notificationText);

            // The three broadcast PendingIntents share request code 0 but have different actions,
            // so each resolves to its own intent.
            Intent intent = new Intent(NOTIFICATION_PLAYPAUSE_EVENT);
            contentView.setOnClickPendingIntent(R.id.pauseButton, PendingIntent.getBroadcast(ctx, 0, intent, 0));
            // Reads the isPlaying flag when the notification is built, so the button icon is only
            // as current as the last rebuild.
            if (foxPlayer.isPlaying()) {
                contentView.setImageViewResource(R.id.pauseButton, R.drawable.btn_pause);
            } else {
                contentView.setImageViewResource(R.id.pauseButton, R.drawable.btn_play);
            }
            intent = new Intent(NOTIFICATION_NEXTTRACK_EVENT);
            contentView.setOnClickPendingIntent(R.id.nextButton, PendingIntent.getBroadcast(ctx, 0, intent, 0));
            intent = new Intent(NOTIFICATION_PREVIOUSTRACK_EVENT);
            contentView.setOnClickPendingIntent(R.id.previousButton, PendingIntent.getBroadcast(ctx, 0, intent, 0));

            mNotification = builder.build();
            // Assigned after build() so the custom layout replaces the builder's default content
            // view.
            mNotification.contentView = contentView;
            mNotificationManager.notify(NOTIFICATION_ID, mNotification);
        } else {
            mNotification = new Notification();
            mNotification.tickerText = notificationText;
            mNotification.icon = R.drawable.ic_stat_playing;
            // setLatestEventInfo is looked up at run time. If lookup or the call fails, a warning
            // is logged and the notification is still posted, just without title, text or tap
            // action.
            try {
                Class notificationClass = mNotification.getClass();
                Method setLatestEventInfo = notificationClass.getMethod("setLatestEventInfo", new Class[]{Context.class, CharSequence.class, CharSequence.class, PendingIntent.class});
                setLatestEventInfo.invoke(mNotification, new Object[]{ctx, "FoxTube", notificationText, pendingIntent});
            } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                Log.w(TAG, "Method not found", e);
            }
            mNotificationManager.notify(NOTIFICATION_ID, mNotification);
        }
    }

    /**
     * Rebuilds the notification with the last text, for instance to refresh the play/pause icon.
     */
    void updateNotification() {
        if (notificationText != null) {
            showNotification(notificationText);
        }
    }

    /**
     * The notification is posted later, from the artwork callback, not here. With nowPlaying null
     * the text is stored but nothing is posted. With the "shownotification" preference off
     * (default on), any existing notification is removed.
     */
    void showNotification(String text) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.mainActivity);
        if (prefs.getBoolean("shownotification", true)) {

            notificationText = text;

            if (nowPlaying != null) {
                // Cancels the previous artwork load so an older thumbnail cannot post after a
                // newer request. skipMemoryCache makes Picasso neither read nor write its memory
                // cache for this load.
                Picasso.with(ctx).cancelRequest(notificationArtworkTarget);
                Picasso.with(ctx).load(nowPlaying.getThumbUrl()).skipMemoryCache().into(notificationArtworkTarget);
            }
        } else {
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Stores the type, id and sub-id that identify the playlist; currentPlaylist must be non-null.
     */
    void saveCurrentPlaylist() {
        Option.setString("playlistType", currentPlaylist.getPlaylistType());
        Option.setString("playlistId", currentPlaylist.getPlaylistId());
        Option.setString("playlistSubId", currentPlaylist.getPlaylistSubId());
    }

    /**
     * Serialises the current item to a JSON string under "nowPlaying"; a null item is saved as
     * Gson's null literal.
     */
    void saveNowPlaying() {
        Gson gson = new GsonBuilder().create();
        StringBuilder sb = new StringBuilder();
        gson.toJson(nowPlaying, sb);

        Option.setString("nowPlaying", sb.toString());
    }

    /**
     * Public entry point; all the work is in _playVideo.
     */
    boolean playVideo(PlayerVideoInfo videoInfo, PlaylistInterface playlist, boolean clicked) {
        return _playVideo(videoInfo, playlist, clicked);
    }

    /**
     * Counts every call to _playVideo, including calls the network rules then refuse.
     */
    private int playCount = 0;

    /**
     * Returns false only when the network rules refuse to play; every other path returns true,
     * including the one that stops once the play limit is reached. The order is: count, licence,
     * network, playlist bookkeeping, state reset, then choice of source.
     */
    boolean _playVideo(PlayerVideoInfo videoInfo, PlaylistInterface playlist, boolean clicked) {
        playCount ++;

        // With no check code the user counts as licensed only while offline. With a code, licensed
        // means it equals the MD5 hex of a fixed prefix joined to the activity's apkHash.
        boolean isLicensedUser = false;
        if (licenseCheckCode == null) {
            if (Utils.haveInternet()) {
                isLicensedUser = false;
            } else isLicensedUser = true;
        } else {
            String hashKey = Utils.md5hex("FoxTube" + MainActivity.mainActivity.apkHash);
            if (licenseCheckCode.equals(hashKey)) {
                isLicensedUser = true;
            }
        }

        // unlicensed users only get five plays
        if (isLicensedUser == false && playCount > 5) return true;
        // check network status...
        if (!(isLicensedUser && YTDownloader.isDownloaded(videoInfo.videoid) && YTDownloader.cacheEnabled()) // 캐시가 가능할 경우...
                && !Utils.onWiFi()) {
            // Reached only off WiFi and when the video cannot be served from the local cache. A
            // "cachepolicy_3g" value of "none" refuses mobile playback; any other value, default
            // "current", only requires a connection.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.mainActivity);
            if (prefs.getString("cachepolicy_3g", "current").equals("none")) {
                Toast.makeText(MainActivity.mainActivity, "3G/4G play disabled!", Toast.LENGTH_SHORT).show();
                return false;
            } else {
                if (!Utils.haveInternet()){
                    Toast.makeText(MainActivity.mainActivity, "Network unavailable!", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        }

        // A null playlist leaves currentPlaylist unchanged. The playlist's identity is saved only
        // when the object changes, but its play index is saved on every call.
        if (playlist != null) {
            if (currentPlaylist != playlist) {
                currentPlaylist = playlist;
                saveCurrentPlaylist();
            }

            Option.setInt("playIndex", playlist.getPlayIndex());
        }
        // Remembered for startVideoPlayback, which may open the full player only for clicked
        // videos.
        userClickedOnVideo = clicked;
        // the seek-bar timer leaves the old player alone until the new video starts
        mediaPlayerLoaded = false;
        // The requested item is set and saved before the source is resolved, so the saved state
        // names it even if loading later fails.
        nowPlaying = videoInfo;
        saveNowPlaying();

        // Four paths. A cached file goes straight to videoReadyWithUrl. With no downloader, all
        // downloads are cancelled and YoutubeSupport is asked to fetch the video. A downloader
        // that is already downloading gets its local URL played at once. An idle downloader is
        // flagged to play when ready and started.
        if (YTDownloader.isDownloaded(videoInfo.videoid) && YTDownloader.cacheEnabled()) {
            String url = YoutubeSupport.getLocalURL(videoInfo.videoid);
            videoReadyWithUrl(url);
        } else {
            YTDownloader downloader = YTDownloader.getDownloader(videoInfo.videoid);
            if (downloader == null) {
                YTDownloader.cancelAllDownloads();
                YoutubeSupport.run(videoInfo.videoid, true);
            } else {
                if (downloader.isDownloading) {
                    videoReadyWithUrl(YoutubeSupport.getLocalURL(videoInfo.videoid));
                } else {
                    downloader.playVideoWhenReady = true;
                    downloader.startDownload();
                }
            }
        }

        return true;
    }

    private boolean userClickedOnVideo = false;

    /**
     * Created on the constructing thread's looper, so the loop and its UI updates run on that
     * thread.
     */
    final Handler seekBarHandler = new Handler();

    /**
     * 0 by default, 1 once the position passes 10 s, 2 once less than 10 s remain. Loaded from the
     * database in startVideoPlayback so thresholds already reached are not written again.
     */
    int playedState = 0;

    /**
     * Every 500 ms, for a loaded player with known duration: update played state, save the
     * position, move the seek bar. Example: duration 300000 ms at position 12000 sets state 1 and
     * saves 12.0 s. At 295000 only 5000 ms remain, so state becomes 2 and the position is saved as
     * 0.
     */
    private void runUpdateSeekBarTimer() {
        try {
            if (mediaPlayer != null && mediaPlayerLoaded == true) {
                int duration = mediaPlayer.getDuration(); //ms
                if (duration > 0) {
                    int playPosition = mediaPlayer.getCurrentPosition(); //ms
                    // State only moves forward. An 8000 ms clip goes straight from 0 to 2, since
                    // fewer than 10000 ms remain from the start.
                    if (playedState == 0 && playPosition > 10000) {
                        playedState = 1;
                        DBAccess.getDB().setPlayedState(nowPlaying.videoid, playedState);
                    }
                    if (playedState != 2 && duration - playPosition < 10000) {
                        playedState = 2;
                        DBAccess.getDB().setPlayedState(nowPlaying.videoid, playedState);
                    }

                    // Positions are saved in seconds. During the last 10 s the saved position is
                    // 0, so a finished video restarts from the beginning.
                    if (duration - playPosition > 10000) {
                        DBAccess.getDB().savePlayPosition(nowPlaying.videoid, playPosition / 1000.0f);
                    } else {
                        DBAccess.getDB().savePlayPosition(nowPlaying.videoid, 0.0f);
                    }
                    MainActivity.mainActivity.updateSeekBar(playPosition, duration);
                }
            }
        } catch (Exception e) {
            // ignore
        }

        // Rescheduled outside the try, so an exception in one tick, which is ignored, never stops
        // the loop.
        seekBarHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runUpdateSeekBarTimer();
            }
        }, 500);
    }

    private boolean mTextureReady = false;
    private boolean mIsVideoSizeKnown = false;
    /**
     * Both this flag and mIsVideoSizeKnown must be true before playback starts; doCleanUp clears
     * them for each new video.
     */
    private boolean mIsVideoReadyToBePlayed = false;

    /**
     * Releases and nulls the player, so later calls to play, pause, seek and the getters see that
     * there is no player.
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Clears the readiness flags and size so the next video must get both prepared and size
     * callbacks again.
     */
    private void doCleanUp() {
        mVideoWidth = 0;
        mVideoHeight = 0;
        mIsVideoReadyToBePlayed = false;
        mIsVideoSizeKnown = false;
    }

    /**
     * Latest texture reported by the listener; attachSurface wraps it in mSurface for the player.
     */
    private SurfaceTexture mTexture;
    private Surface mSurface;

    /** Gives the player a surface on the current texture, releasing the one it replaces. */
    private void attachSurface() {
        // Releases the previous Surface before wrapping the current texture in a new one.
        if (mSurface != null) mSurface.release();
        mSurface = new Surface(mTexture);
        mediaPlayer.setSurface(mSurface);
    }

    /**
     * Keeps mTexture current, gives an existing player a surface when a texture becomes available,
     * and runs a once-per-second watchdog that nudges the view when no frame has arrived.
     */
    TextureView.SurfaceTextureListener mTextureListener = new TextureView.SurfaceTextureListener() {
        final Handler surfaceHandler = new Handler();
        private boolean textureUpdated = false;
        private boolean destoryed = false;
        private boolean stopTimer = false;


        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture t, int arg1,
                                              int arg2) {
            // Releasing the previous texture is optional and depends on the "releaseTexture"
            // option.
            if (mTexture != null && Option.getBool("releaseTexture")) mTexture.release();

            mTexture = t;
            mTextureReady = true;
            stopTimer = false;

            // When the view is recreated while a player exists, the player is moved onto a surface
            // over the new texture.
            if (mediaPlayer != null) {
                attachSurface();
            }
            // re-applies the texture transform after each second in which no frame has arrived
            runSurfaceTimer();
        }

        // Each tick, if no frame arrived since the last one and a player exists, the view's
        // transform is reapplied. The flag is then cleared and the next tick is scheduled. A
        // destroy event stops the chain; the next available texture restarts it.
        private void runSurfaceTimer() {
            if (stopTimer) return;

            if (!textureUpdated && mediaPlayer != null) {
                foxPlayer.fixVideoFreeze();
            }
            textureUpdated = false;

            surfaceHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runSurfaceTimer();

                }
            }, 1000);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture t, int arg1,
                                                int arg2) {
            mTexture = t;
        }


        // Returning false tells TextureView not to release the SurfaceTexture itself, so it stays
        // alive and can be released later in onSurfaceTextureAvailable.
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture arg0) {
            stopTimer = true;
            destoryed = true;
            return false;
        }

        // Called for each new frame; marks frame arrival for the watchdog.
        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture t) {
            mTexture = t;
            textureUpdated = true;
        }
    };

    /**
     * Filled in by onVideoSizeChanged and cleared by doCleanUp; setVideoSize reads the size from
     * the player instead.
     */
    private int mVideoWidth;
    private int mVideoHeight;

    boolean zoomFitWidth = false;
    private float playSpeed = 1.0f;

    /**
     * Applied at once only while playing; otherwise stored for setPlayerSpeed after the next
     * start. Needs a non-null player.
     */
    void setPlaySpeed(float speed) {
        if (playSpeed != speed) {
            playSpeed = speed;
            if (mediaPlayer.isPlaying()) {
                setPlayerSpeed();
            }
        }
    }

    float getPlaySpeed() {
        return playSpeed;
    }

    /**
     * PlaybackParams exist only from API 23, so older devices ignore the speed. A non-zero speed
     * also makes the player run, which is why callers call this only after start().
     */
    void setPlayerSpeed() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(playSpeed));
        }
    }

    /**
     * Moves to the unfocused state only when the helper reports that abandoning succeeded.
     */
    void giveUpAudioFocus() {
        if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.abandonFocus()) {
            mAudioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    /**
     * editMetadata(true) clears the previous track's fields before writing artist, title and
     * duration. The artwork follows asynchronously through artworkTarget. Requires both the remote
     * control client and the player.
     */
    void updateRemoteMetaData() {
        RemoteControlClient.MetadataEditor metadataEditor = mRemoteControlClient.editMetadata(true)
                .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, nowPlaying.videoUploader)
                .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, nowPlaying.videoTitle)
                .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, mediaPlayer.getDuration());
        metadataEditor.apply();

        Picasso.with(ctx).cancelRequest(artworkTarget);
        Picasso.with(ctx).load(nowPlaying.getThumbUrl()).skipMemoryCache().into(artworkTarget);
    }

    /**
     * Runs once the player is prepared and its size is known. It shows the notification, publishes
     * remote-control state, requests audio focus, lays out the view, seeks to any saved position,
     * then starts the player and applies the speed.
     */
    private void startVideoPlayback() {
        if (nowPlaying == null) return;

        // Seeds the timer's threshold state from the database.
        playedState = DBAccess.getDB().getPlayedState(nowPlaying.videoid);

        // Opens the full player only when the user clicked the video and the "playinminiplayer"
        // preference is off.
        if (userClickedOnVideo) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.mainActivity);
            if (!prefs.getBoolean("playinminiplayer", true)) {
                MainActivity.mainActivity.showFullPlayer();
            }
        }

        if (nowPlaying != null) {
            showNotification(nowPlaying.videoTitle);
        }

        // Registered again on every start so media buttons keep reaching this app's receiver.
        MediaButtonHelper.registerMediaButtonEventReceiverCompat(mAudioManager, mMediaButtonReceiverComponent);

        // The client is created and registered once and reused for later tracks.
        if (mRemoteControlClient == null) {
            // Use the remote control APIs (if available) to set the playback state

            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(mMediaButtonReceiverComponent);
            PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(MainActivity.mainActivity /* context */,
                    0 /* requestCode, ignored */, mediaButtonIntent /* intent */, 0 /* flags */);

            mRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
            RemoteControlHelper.registerRemoteControlClient(mAudioManager, mRemoteControlClient);
        }

        mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);

        mRemoteControlClient.setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                        RemoteControlClient.FLAG_KEY_MEDIA_REWIND |
                        RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                        RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                        RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                        RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD |
                        RemoteControlClient.FLAG_KEY_MEDIA_NEXT);

        updateRemoteMetaData();

        // The focus result is not checked here, so playback starts even if focus is refused; a
        // later focus callback can still duck or pause.
        tryToGetAudioFocus();

        // Resets the seek bar to 0 with the new duration before the first timer tick.
        MainActivity.mainActivity.updateSeekBar(0, mediaPlayer.getDuration());

        setVideoSize();

        // Seeking before start() makes playback begin at the saved position, not at 0.
        seekToSavedPosition();

        mediaPlayer.start();
        setPlayerSpeed();
        // Set last, so the progress loop reads this player only once it is running.
        mediaPlayerLoaded = true;
    }

    /**
     * Flips between fit and the enlarged zoom and lays the view out again.
     */
    void toggleZoom() {
        zoomFitWidth = !zoomFitWidth;
        setVideoSize();
    }

    /**
     * Does nothing when already focused; stays unfocused when the helper is missing or the request
     * is refused.
     */
    void tryToGetAudioFocus() {
        if (mAudioFocus == AudioFocus.Focused) return;

        if (mAudioFocusHelper != null && mAudioFocusHelper.requestFocus()) {
            mAudioFocus = AudioFocus.Focused;
        }

    }

    /**
     * Releases the player before asking the playlist for the next track, so mediaPlayer is null
     * between tracks. false tells the playlist the advance did not come from the next button.
     */
    @Override
    public void onCompletion(MediaPlayer arg0) {
        Log.d(TAG, "onCompletion called");
        releaseMediaPlayer();

        nextTrack(false);
    }

    /**
     * Returning false makes MediaPlayer also call onCompletion, so after an error the player is
     * released and the playlist advances.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "onError:" + what + "," + extra);
        giveUpAudioFocus();
        return false;
    }

    /**
     * Zero sizes are logged and ignored. Playback starts from whichever of this and onPrepared
     * arrives second, and only while isPlaying is true.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (width != 0 && height != 0) {
            mIsVideoSizeKnown = true;
            mVideoWidth = width;
            mVideoHeight = height;

            setVideoSize();

            if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
                if (isPlaying) {
                    startVideoPlayback();
                }
            }
        } else {
            Log.e(TAG, "invalid video width(" + width + ") or height(" + height
                    + ")");
        }
    }

    /**
     * Counterpart of onVideoSizeChanged: starts playback if the size is already known.
     */
    @Override
    public void onPrepared(final MediaPlayer mediaplayer) {
        mIsVideoReadyToBePlayed = true;
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            if (isPlaying) {
                startVideoPlayback();
            }
        }
    }

    /**
     * Supplies the remote control's artwork. editMetadata(false) keeps the artist, title and
     * duration written by updateRemoteMetaData.
     */
    final private Target artworkTarget = new Target() {

        @Override
        public void onPrepareLoad(Drawable arg0) {

        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom arg1) {
            // Hands the client its own mutable copy rather than Picasso's bitmap.
            Bitmap artworkCopy = bitmap.copy(bitmap.getConfig(), true);
            RemoteControlClient.MetadataEditor metadataEditor = mRemoteControlClient.editMetadata(false)
                    .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, artworkCopy);

            metadataEditor.apply();
        }

        @Override
        public void onBitmapFailed(Drawable arg0) {
            // Uses the placeholder art when the thumbnail fails. Bitmap.copy throws
            // IllegalStateException on a recycled bitmap; then the placeholder is decoded again
            // for next time and no artwork is set on this attempt.
            try {
                Bitmap artworkCopy = mDummyAlbumArt.copy(mDummyAlbumArt.getConfig(), true);
                RemoteControlClient.MetadataEditor metadataEditor = mRemoteControlClient.editMetadata(false)
                        .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, artworkCopy);

                metadataEditor.apply();
            } catch (IllegalStateException e) {
                mDummyAlbumArt = BitmapFactory.decodeResource(MainActivity.mainActivity.getResources(),
                        R.drawable.dummy_album_art);
            }

        }
    };


    /**
     * Stops and discards any current player, clears readiness flags, and builds a new player on
     * the given URL. isPlaying is set true before preparing so the prepared and size callbacks
     * will start playback. Any exception is logged, and the new player may remain unprepared.
     */
    public void videoReadyWithUrl(String url) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();

            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        doCleanUp();
        try {
            mediaPlayer = new MediaPlayer();
            // Keeps the progress loop off the new player until startVideoPlayback finishes.
            mediaPlayerLoaded = false;
            Uri uri = Uri.parse(url);
            mediaPlayer.setDataSource(MainActivity.mainActivity, uri);

            setIsPlaying(true);

            // The surface is attached before prepareAsync so video frames have a destination from
            // the first decode.
            attachSurface();
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Holds a screen-bright wake lock while playing; the platform requires the WAKE_LOCK
            // permission for this.
            mediaPlayer.setWakeMode(MainActivity.mainActivity, PowerManager.SCREEN_BRIGHT_WAKE_LOCK);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage(), e);
        }
    }


    /**
     * Physical screen width including system bars: getRealMetrics on JELLY_BEAN and later,
     * otherwise getRawWidth found by reflection. Any failure leaves the result at 0.
     */
    static int getRealScreenWidth() {
        int realWidth = 0;
        MainActivity mainActivity = MainActivity.mainActivity;
        DisplayMetrics dm = new DisplayMetrics();
        Display display = mainActivity.getWindowManager().getDefaultDisplay();

        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                display.getRealMetrics(dm);
                realWidth = dm.widthPixels;
            } else {
                Method mGetRawW = Display.class.getMethod("getRawWidth");

                try {
                    realWidth = (Integer) mGetRawW.invoke(display);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
        }
        return realWidth;
    }

    /**
     * Height counterpart of getRealScreenWidth, with the same fallbacks and the same 0 on failure.
     */
    static int getRealScreenHeight() {
        int realHeight = 0;
        MainActivity mainActivity = MainActivity.mainActivity;
        DisplayMetrics dm = new DisplayMetrics();
        Display display = mainActivity.getWindowManager().getDefaultDisplay();

        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                display.getRealMetrics(dm);
                realHeight = dm.heightPixels;
            } else {
                Method mGetRawH = Display.class.getMethod("getRawHeight");

                try {
                    realHeight = (Integer) mGetRawH.invoke(display);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
        }
        return realHeight;
    }

    /**
     * Reapplies the view's current transform so the TextureView redraws; the surface watchdog
     * calls it when frames stop. Requires mTextureView.
     */
    public void fixVideoFreeze() {
        Matrix m = mTextureView.getTransform(null);
        mTextureView.setTransform(m);
    }

    /**
     * Lays out the texture view either full screen or as the mini player.
     */
    public void setVideoSize() {
        // Layout is skipped entirely when the background view is missing from the activity.
        final FoxTextureView textureView = mTextureView;
        View tvBg = MainActivity.mainActivity.findViewById(R.id.texture_view_bg);

        if (tvBg == null) {
            Log.e(TAG, "tv_bg is null");
            return;
        }

        if (textureView != null) {
            // 640x360 is used only when there is no player; otherwise the player's reported size
            // is used.
            int videoWidth = 640;
            int videoHeight = 360;

            if (mediaPlayer != null) {
                videoWidth = mediaPlayer.getVideoWidth();
                videoHeight = mediaPlayer.getVideoHeight();
            }

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            // Full screen sizes the view to the whole physical screen and does the aspect fitting
            // with a scale-and-translate matrix relative to that size.
            if (FoxTextureView.isFullScreen) {
                int display_w = getRealScreenWidth();
                int display_h = getRealScreenHeight();

                lp.width = display_w;
                lp.height = display_h;
                lp.gravity = Gravity.CENTER;

                FrameLayout.LayoutParams bg_lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                lp.setMargins(0, 0, 0, 0);
                bg_lp.setMargins(0, 0, 0, 0);

                tvBg.setLayoutParams(bg_lp);

                int scale_w, scale_h;

                // Height-to-width ratio. For example, a 640x480 video on a 1920x1080 landscape
                // screen has ratio 0.75; fitting the height gives 1440x1080, and mtx = 240 leaves
                // bars on both sides. With zoomFitWidth the result is 1920x1440 and mty = -180,
                // cropping top and bottom.
                double scale = (videoHeight * 1.0) / videoWidth;

                if (display_w > display_h) {
                    if (zoomFitWidth) {
                        scale_w = display_w;
                        scale_h = (int) (scale_w * scale);
                    } else {
                        scale_h = display_h;
                        scale_w = (int) (scale_h / scale);
                    }
                } else {
                    // Portrait fits the width first and falls back to the height if the video
                    // would be too tall. A 16:9 video on a 1080x1920 screen gives 1080x607. Zoom
                    // then enlarges that to 1404x789, and mtx = -162 crops the sides.
                    scale_w = display_w;
                    scale_h = (int) (scale_w * scale);
                    if (display_h > scale_h) {
                        scale_w = display_w;
                    } else {
                        scale_h = display_h;
                        scale_w = (int) (scale_h / scale);
                    }
                    if (zoomFitWidth) {
                        scale_w *= 1.3f;
                        scale_h *= 1.3f;
                    }
                }

                int mtx = (display_w - scale_w) / 2;
                int mty = (display_h - scale_h) / 2;
                Matrix matrix = new Matrix();
                mTextureView.getTransform(matrix);
                // setScale replaces whatever getTransform copied in, so the result does not depend
                // on the previous transform.
                matrix.setScale((float) scale_w / display_w, (float) scale_h / display_h);
                matrix.postTranslate(mtx, mty);
                mTextureView.setTransform(matrix);
            } else {
                Resources r = MainActivity.mainActivity.getResources();

                // Mini-player size comes from the dp constants minus the margin, converted to
                // pixels for this display.
                int widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Constant.miniPlayerWidth - Constant.miniPlayerMargin, r.getDisplayMetrics());
                float heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Constant.miniPlayerHeight - Constant.miniPlayerMargin, r.getDisplayMetrics());
                lp.width = widthPx;
                lp.height = (int) heightPx;

                // landscape -> top right, portrait -> bottom right
                if (MainActivity.mainActivity.isLandscape) {
                    lp.gravity = Gravity.TOP | Gravity.RIGHT;
                } else lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;

                lp.setMargins(Constant.miniPlayerMargin, Constant.miniPlayerMargin, Constant.miniPlayerMargin, Constant.miniPlayerMargin);
                // In mini mode the background takes the same size, gravity and margins as the
                // video view.
                tvBg.setLayoutParams(lp);

                Matrix matrix = new Matrix();
                mTextureView.getTransform(matrix);
                // Identity scale: the video is stretched to fill the mini box.
                matrix.setScale(1.0f, 1.0f);
                mTextureView.setTransform(matrix);
            }

            textureView.setLayoutParams(lp);

            if (FoxTextureView.isFullScreen == false) {
                textureView.setPadding(5, 5, 5, 5);
            }

            // While paused, a start, pause and seek back to the same position nudges the player to
            // render a frame into the laid-out view without moving playback.
            if (mediaPlayer != null && !isPlaying) {
                int pos = mediaPlayer.getCurrentPosition();
                mediaPlayer.start();
                mediaPlayer.pause();
                mediaPlayer.seekTo(pos);
            }
        }
    }

    /**
     * Clears the background marker when the activity returns to the foreground.
     */
    public void onResume() {
        isRunningInBackground = false;
    }

    /**
     * Pauses when the activity leaves the foreground unless background play is allowed. That needs
     * the cache enabled or the "showbgp" option, and the "playinbackground" preference (default
     * on). Example: cache off and showbgp false pauses whatever the preference says.
     */
    public void onPause() {
        isRunningInBackground = true;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.mainActivity);

        if (!(YTDownloader.cacheEnabled() || Option.getBool("showbgp")) || !prefs.getBoolean("playinbackground", true)) {
            if (isPlaying()) {
                Log.d(TAG, "### calling pause");
                pause();
            }
        }
    }

    /**
     * Whether playback is wanted, which differs from MediaPlayer.isPlaying. It is set before
     * preparation finishes and is kept when a focus loss pauses the player.
     */
    private boolean isPlaying = false;

    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Every change of the flag also refreshes the activity's play button.
     */
    private void setIsPlaying(boolean value) {
        isPlaying = value;
        MainActivity.mainActivity.updatePlayBtn();
    }

    /**
     * Does nothing without a player; otherwise updates the flag and remote state before pausing.
     */
    public void pause() {
        if (mediaPlayer == null) return;
        setIsPlaying(false);

        if (mRemoteControlClient != null)
            mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);

        mediaPlayer.pause();
    }

    /**
     * With no player, replays the playlist's current index as a click. Otherwise prepareAsync is
     * tried. On an already-prepared player it throws IllegalStateException, and the catch resumes
     * by seeking to the saved position, starting and applying the speed.
     */
    public void play() {
        if (mediaPlayer == null) {
            if (currentPlaylist != null) {
                currentPlaylist.playAtIndex(currentPlaylist.getPlayIndex(), true);
            }
            return;
        }
        setIsPlaying(true);
        MainActivity.mainActivity.updatePlayBtn();

        if (mRemoteControlClient != null)
            mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);

        tryToGetAudioFocus();
        try {
            mediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            seekToSavedPosition();
            mediaPlayer.start();
            setPlayerSpeed();
        }
    }

    /**
     * Only when the "saveplayposition" preference is on (default off). The stored value is in
     * seconds, so 12.5 becomes 12500 ms. Needs nowPlaying and a player.
     */
    public void seekToSavedPosition() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.mainActivity);
        if (prefs.getBoolean("saveplayposition", false)) {
            int position = (int) (DBAccess.getDB().getPlayPosition(nowPlaying.videoid) * 1000.0f);
            mediaPlayer.seekTo(position);
        }

    }

    public void playpause() {
        if (isPlaying) {
            pause();
        } else {
            play();
        }
    }

    /**
     * Pauses and rewinds to 0 but keeps the player, so play resumes without reloading.
     */
    public void stop() {
        pause();
        seek(0);
    }

    /**
     * @param pos position in milliseconds!!
     */
    public void seek(int pos) {
        // Negative positions become 0. Positions beyond the duration become duration - 500: with a
        // 60000 ms video, 70000 seeks to 59500. A position exactly equal to the duration is left
        // as is.
        if (mediaPlayer != null) {
            if (pos < 0) pos = 0;
            if (pos > mediaPlayer.getDuration()) pos = mediaPlayer.getDuration() - 500;
            mediaPlayer.seekTo(pos);
        }
    }

    public int getPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Returns 10 rather than 0 when there is no player.
     */
    public int getDuration() {
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        }
        return 10;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer arg0, int percent) {

    }

    /**
     * Marks focus as held and resumes at full volume only when playback is wanted.
     */
    @Override
    public void onGainedAudioFocus() {
        Toast.makeText(MainActivity.mainActivity, "gained audio focus.", Toast.LENGTH_SHORT).show();
        mAudioFocus = AudioFocus.Focused;

        if (mediaPlayer != null && isPlaying) {
            configAndStartMediaPlayer();
        }
    }

    /**
     * Acts only on a player that is actually running: it either ducks or pauses it. The isPlaying
     * flag is left unchanged, so regaining focus resumes.
     */
    @Override
    public void onLostAudioFocus(boolean canDuck) {
        Toast.makeText(MainActivity.mainActivity, "lost audio focus." + (canDuck ? "can duck" :
                "no duck"), Toast.LENGTH_SHORT).show();
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            configAndStartMediaPlayer();
        }
    }

    /**
     * Without focus and unable to duck, it pauses and returns. Otherwise it sets ducked or full
     * volume and starts the player if it is stopped, re-applying the speed after start.
     */
    void configAndStartMediaPlayer() {
        if (mediaPlayer == null) return;
        if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            return;
        } else if (mAudioFocus == AudioFocus.NoFocusCanDuck) {
            mediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);  // we'll be relatively quiet
        } else {
            mediaPlayer.setVolume(1.0f, 1.0f); // we can be loud
        }

        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            setPlayerSpeed();
        }
    }

    /**
     * Delegates to the current playlist; returns false when there is none.
     */
    public boolean nextTrack(boolean clickedNextButton) {
        if (currentPlaylist != null) {
            return currentPlaylist.nextTrack(clickedNextButton);
        }
        return false;
    }

    /**
     * Delegates to the current playlist's prevTrack; returns false when there is none.
     */
    public boolean previousTrack() {

        if (currentPlaylist != null) {
            return currentPlaylist.prevTrack();
        }
        return false;
    }

}
