/*
 * Is the launcher activity and the hub the other classes reach through the static mainActivity
 * field. onCreate sets things up in a fixed order: hashes, layout, the shared FoxPlayer and its
 * surface, the restored playlist before the drawer, process-wide timers started only once, the
 * cache folder, the server ping, the saved account, the first screen and the theme. Drawer and
 * menu choices open screens through pushFragment, which puts them on one back stack. The player's
 * view switches between full screen and mini player, and short HUD messages over the video hide
 * themselves through a Handler timer.
 */
package com.soldenix.android.foxtube;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.youtube.YouTubeScopes;
import com.google.gson.Gson;
import com.soldenix.android.foxtube.backend.YTDownloader;
import com.soldenix.android.foxtube.cache.PlayerVideoInfo;
import com.soldenix.android.foxtube.task.SearchResultTask.TaskType;
import com.soldenix.android.foxtube.util.Broadcast;
import com.soldenix.android.foxtube.util.Option;
import com.soldenix.android.foxtube.util.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The launcher activity: hosts the drawer, the screens pushed into the content area, the player's
 * surface and its controls.
 */
public class MainActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    public static final String TAG = "MainActivity";
    /**
     * Request code for the authorization screen that requestAuthorization starts.
     */
    static final int REQUEST_AUTHORIZATION = 3;

    /**
     * Points to the most recently created instance; it is null until the first onCreate.
     */
    public static MainActivity mainActivity;
    /**
     * Static, so the signed-in credential outlives a recreated activity; null means signed out.
     */
    private static GoogleAccountCredential currentCredential;
    /**
     * Static, so the algorithm timer and auto cleanup start once per process even when the
     * activity is recreated.
     */
    private static boolean timersStarted = false;

    /**
     * Both hashes stay empty until computeHashes succeeds, and CheckTask sends them as they are.
     */
    public String signatureHash = "";
    public String apkHash = "";
    public boolean isLandscape;
    /**
     * Set by the fragment that opened a context menu, so a fragment can ignore context items that
     * belong to another one, as PlaylistFragment does.
     */
    public Fragment contextMenuOwnerFragment;

    private NavigationDrawerFragment mNavigationDrawerFragment;
    private FoxTextureView textureView;
    /**
     * The full player that is currently pushed; showMiniPlayer sets it back to null.
     */
    private FullPlayerFragment fullPlayerFragment;
    private final Handler hudHandler = new Handler();

    public static GoogleAccountCredential getCurrentCredential() {
        return currentCredential;
    }

    public static void setCurrentCredential(GoogleAccountCredential credential) {
        currentCredential = credential;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else in onCreate, so code started below reaches this instance
        // through the static field.
        mainActivity = this;
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        computeHashes();

        setContentView(R.layout.activity_main);

        textureView = (FoxTextureView) findViewById(R.id.texture_view);
        // The player is a process-wide singleton, and this relies on its constructor assigning
        // FoxPlayer.foxPlayer, since the next line uses that field.
        if (FoxPlayer.foxPlayer == null) {
            new FoxPlayer(this);
        }
        // Each new activity hands its own texture view to the surviving player.
        FoxPlayer.foxPlayer.setTextureView(textureView);
        // before the drawer builds its rows, so that it marks the restored playlist
        restorePlaylist();

        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(this, R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        mNavigationDrawerFragment.setOnLoginListener(new NavigationDrawerFragment.OnLoginListener() {
            @Override
            public void onLogin() {
                startActivity(new Intent(MainActivity.this, TestLoginActivity.class));
            }

            @Override
            public void onLogout() {
                getSharedPreferences("SafeAndroid", Context.MODE_PRIVATE).edit()
                        .remove(TestLoginActivity.PREF_ACCOUNT_NAME).commit();
                setCurrentCredential(null);
                Broadcast.broadcastLoginStateChanged(false);
            }
        });

        if (!timersStarted) {
            timersStarted = true;
            YTDownloader.runAlgorithmTimer();
            ManageCacheFragment.runAutoCleanup();
        }
        // Unlike the timers, the cache folder and the server ping run on every creation.
        YTDownloader.makeCacheDir();
        PingTask.run();

        restoreAccount();

        // Only a fresh start adds the first screen; on recreation the fragment manager restores
        // the back stack itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new TestStartFragment()).commit();
        }
        // The theme comes last; the commit above is asynchronous, so this colours the container
        // now and redraws whatever lists already exist.
        applyTheme();
    }

    private void computeHashes() {
        try {
            // Only the first signing certificate is hashed, as the MD5 hex of its character form;
            // if the package lookup fails, the hash stays empty.
            Signature[] signatures = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures != null && signatures.length > 0) {
                signatureHash = Utils.md5hex(signatures[0].toCharsString());
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(getPackageCodePath());
            // The APK is read in 64 KiB chunks, so the whole file never has to sit in memory at
            // once.
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                md.update(buffer, 0, count);
            }
            in.close();
            // BigInteger drops leading zero bytes, and "%032x" pads them back: a digest starting
            // 0x0a gives "0a…" and a full 32 digits, not a 31-digit "a…".
            apkHash = String.format("%032x", new BigInteger(1, md.digest()));
        } catch (IOException | NoSuchAlgorithmException ignored) {
        }
    }

    /**
     * Signs the account TestLoginActivity stored back in.
     */
    private void restoreAccount() {
        SharedPreferences settings = getSharedPreferences("SafeAndroid", Context.MODE_PRIVATE);
        String accountName = settings.getString(TestLoginActivity.PREF_ACCOUNT_NAME, null);
        if (accountName == null) return;

        // Asks for every YouTube scope; if the stored account is no longer on the device, the
        // selected name reads back null and the user stays signed out.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, YouTubeScopes.all());
        credential.setSelectedAccountName(accountName);
        if (credential.getSelectedAccountName() != null) {
            setCurrentCredential(credential);
            Broadcast.broadcastLoginStateChanged(true);
        }
    }

    /**
     * Brings back the playlist and video FoxPlayer saved, so play goes on where it stopped.
     */
    private void restorePlaylist() {
        // Only a local playlist is restored, and only when no playlist is already set, as happens
        // when the activity is recreated within the same process.
        if (FoxPlayer.currentPlaylist == null && Option.getString("playlistType").equals("local")) {
            PlaylistFragment playlist = PlaylistFragment.getInstance(Option.getString("playlistId"));
            playlist.setPlayIndex(Option.getInt("playIndex"));
            FoxPlayer.currentPlaylist = playlist;
        }
        String nowPlaying = Option.getString("nowPlaying");
        // nowPlaying is saved as JSON of PlayerVideoInfo, and an empty string means nothing was
        // saved.
        if (FoxPlayer.foxPlayer.nowPlaying == null && nowPlaying.length() > 0) {
            FoxPlayer.foxPlayer.nowPlaying = new Gson().fromJson(nowPlaying, PlayerVideoInfo.class);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FoxPlayer.foxPlayer.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        FoxPlayer.foxPlayer.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // isLandscape is updated before the player resizes the video for the new configuration.
        isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        FoxPlayer.foxPlayer.setVideoSize();
    }

    /**
     * Called from background threads when the account must grant access first.
     */
    public void requestAuthorization(final UserRecoverableAuthIOException e) {
        // Background callers cannot start an activity directly, so the start is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
            }
        });
    }

    /**
     * Replacing the container and adding to the back stack lets Back return to the screen
     * underneath.
     */
    public void pushFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    public void pushSearchFragmentWithKeyword(String keyword) {
        SearchFragment fragment = new SearchFragment();
        fragment.setLoadSearchKeyword(keyword);
        pushFragment(fragment);
    }

    public static void updateTheme() {
        if (mainActivity != null) mainActivity.applyTheme();
    }

    /**
     * Colours the content area by the foxtube_theme setting and redraws the lists on screen, whose
     * rows pick their colours from the same setting.
     */
    private void applyTheme() {
        View container = findViewById(R.id.container);
        boolean darker = Utils.getThemeName().equals("darker");
        container.setBackgroundColor(getResources().getColor(darker ? R.color.list_background_dark : R.color.list_background_light));
        invalidateLists(container);
    }

    private void invalidateLists(View view) {
        if (view instanceof ListView) {
            ((ListView) view).invalidateViews();
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                invalidateLists(group.getChildAt(i));
            }
        }
    }

    @Override
    public boolean onNavigationDrawerItemSelected(String id) {
        if (id.equals(NavigationDrawerFragment.DRAWER_MENU_SEARCH_ID)) {
            pushFragment(new SearchFragment());
        } else if (id.equals(NavigationDrawerFragment.DRAWER_MENU_CURRENT_PLAYLIST_ID)) {
            // The instanceof test is also false for null, so both "nothing playing" and "a
            // non-local playlist" show the toast.
            if (!(FoxPlayer.currentPlaylist instanceof PlaylistFragment)) {
                Toast.makeText(this, R.string.no_current_playlist, Toast.LENGTH_SHORT).show();
                return false;
            }
            PlaylistFragment playlist = (PlaylistFragment) FoxPlayer.currentPlaylist;
            // There is one PlaylistFragment per playlist name, so that same instance is pushed
            // only when it is not already added.
            if (!playlist.isAdded()) pushFragment(playlist);
        } else if (id.equals(NavigationDrawerFragment.DRAWER_MENU_MY_ACCOUNT_ID)) {
            // When signed out, the account item opens the login screen instead of toggling its
            // section.
            if (getCurrentCredential() == null) {
                startActivity(new Intent(this, TestLoginActivity.class));
                return true;
            }
            Option.setBool("MyAccountHidden", !Option.getBool("MyAccountHidden"));
            Broadcast.broadcastPlaylistUpdated();
            return false;
        } else if (id.equals(NavigationDrawerFragment.DRAWER_MENU_PLAYLIST_ID)) {
            Option.setBool("LocalPlaylistHidden", !Option.getBool("LocalPlaylistHidden"));
            Broadcast.broadcastPlaylistUpdated();
            return false;
        } else if (id.equals(NavigationDrawerFragment.DRAWER_MENU_MY_ACCOUNT_PLAYLIST_ID)) {
            pushFragment(new MyPlaylistFragment());
        } else if (id.equals(NavigationDrawerFragment.DRAWER_MENU_MY_ACCOUNT_SUBSCRIPTION_ID)) {
            pushFragment(new SubscriptionFragment());
        } else if (id.equals(NavigationDrawerFragment.DRAWER_MENU_MY_ACCOUNT_FAVORITE_ID)) {
            pushFragment(VideoListFragment.newInstance(null, TaskType.FAVORITES, getString(R.string.yt_favorites)));
        } else if (id.equals(NavigationDrawerFragment.DRAWER_MENU_MY_ACCOUNT_LIKE_ID)) {
            pushFragment(VideoListFragment.newInstance(null, TaskType.LIKES, getString(R.string.yt_likes)));
        } else if (id.equals(NavigationDrawerFragment.DRAWER_MENU_MY_ACCOUNT_UPLOAD_ID)) {
            pushFragment(VideoListFragment.newInstance(null, TaskType.UPLOADS, getString(R.string.yt_uploads)));
        } else if (id.equals(NavigationDrawerFragment.DRAWER_MENU_MY_ACCOUNT_WATCH_LATER_ID)) {
            pushFragment(VideoListFragment.newInstance(null, TaskType.WATCH_LATER, getString(R.string.yt_watchlater)));
        } else if (id.equals(NavigationDrawerFragment.DRAWER_MENU_MY_ACCOUNT_WATCH_HISTORY_ID)) {
            pushFragment(VideoListFragment.newInstance(null, TaskType.WATCH_HISTORY, getString(R.string.yt_watchhistory)));
        } else if (id.equals(NavigationDrawerFragment.DRAWER_MENU_MY_ACCOUNT_NEW_SUBSCRIPTION_ID)) {
            pushFragment(VideoListFragment.newInstance(null, TaskType.NEW_SUBSCRIPTION_VIDEOS, getString(R.string.yt_newsubscriptionvideos)));
        } else if (id.equals(NavigationDrawerFragment.DRAWER_MENU_SETTINGS_ID)) {
            pushFragment(new SettingsFragment());
        } else if (id.equals(NavigationDrawerFragment.DRAWER_MENU_TUTORIAL_ID)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.tutorial)
                    .setMessage(R.string.tutorial_text)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        } else {
            // any other id is a local playlist's name
            pushFragment(PlaylistFragment.getInstance(id));
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is shown only while the drawer is closed.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            getMenuInflater().inflate(R.menu.main, menu);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search_btn) {
            // a screen with a search of its own handles the button first
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
            // If there is no current screen, or it does not handle the button (returns false), a
            // new SearchFragment is pushed.
            if (current == null || !current.onOptionsItemSelected(item)) {
                pushFragment(new SearchFragment());
            }
            return true;
        } else if (id == R.id.action_settings) {
            pushFragment(new SettingsFragment());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ---- the player's surface and controls

    public void showFullPlayer() {
        // Prevents a second full player being pushed while one is already added.
        if (fullPlayerFragment != null && fullPlayerFragment.isAdded()) return;
        fullPlayerFragment = new FullPlayerFragment();
        pushFragment(fullPlayerFragment);
    }

    /**
     * The video fills the screen and the full player's controls lie on top of it.
     */
    public void showFullSurfaceView() {
        textureView.showFullScreen();
        // the themed background would cover the video: the container turns clear until the mini player
        findViewById(R.id.container).setBackgroundColor(Color.TRANSPARENT);
        // bringToFront puts each view above the others in the order of the calls, so the HUD ends
        // up above the container, which sits above the video.
        findViewById(R.id.container).bringToFront();
        findViewById(R.id.hud).bringToFront();

        // The seek bar exists only while the full player's views are inflated, so it may be
        // absent.
        SeekBar seekBar = (SeekBar) findViewById(R.id.full_seekbar);
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Seeks only once, when the thumb is released, not on every progress step
                    // while dragging.
                    FoxPlayer.foxPlayer.seek(seekBar.getProgress());
                }
            });
        }
        // The buttons are synced with the player's state as the full view appears.
        updatePlayBtn();
        updateShuffleButton();
        updateRepeatModeButton();
    }

    public void showMiniPlayer() {
        textureView.showMiniPlayer();
        // Reverses showFullSurfaceView: the mini player's backdrop and then the HUD go to the
        // front, and applyTheme restores the container colour that was cleared.
        findViewById(R.id.texture_view_bg).bringToFront();
        findViewById(R.id.hud).bringToFront();
        fullPlayerFragment = null;
        applyTheme();
    }

    public void onFullPlayerOnClick() {
        // Taps reach the full player only while it is resumed.
        if (fullPlayerFragment != null && fullPlayerFragment.isResumed()) {
            fullPlayerFragment.onClick();
        }
    }

    public void updatePlayBtn() {
        ImageButton button = (ImageButton) findViewById(R.id.full_pause_button);
        if (button != null) {
            // The notification is refreshed even when the full player's button is not on screen.
            button.setImageResource(FoxPlayer.foxPlayer.isPlaying() ? R.drawable.btn_pause : R.drawable.btn_play);
        }
        FoxPlayer.foxPlayer.updateNotification();
    }

    public void updateSeekBar(int position, int duration) {
        SeekBar seekBar = (SeekBar) findViewById(R.id.full_seekbar);
        if (seekBar != null) {
            // The maximum is set before the progress, so the progress is not clamped to an old,
            // smaller maximum: with an old max of 100, a position of 5000 would otherwise end up
            // at 100.
            seekBar.setMax(duration);
            seekBar.setProgress(position);
        }
    }

    public void updateShuffleButton() {
        ImageButton button = (ImageButton) findViewById(R.id.full_shuffle_button);
        if (button != null) {
            button.setImageResource(FoxPlayer.shuffleOn ? R.drawable.hud_shuffle_on : R.drawable.hud_shuffle_off);
        }
    }

    public void updateRepeatModeButton() {
        ImageButton button = (ImageButton) findViewById(R.id.full_repeat_button);
        if (button == null) return;
        // The default case covers "no repeat" and any other mode.
        switch (FoxPlayer.repeatMode) {
            case REPEAT_MODE_ALL:
                button.setImageResource(R.drawable.hud_repeat_all);
                break;
            case REPEAT_MODE_TRACK:
                button.setImageResource(R.drawable.hud_repeat_one);
                break;
            case REPEAT_MODE_PLAY_ONLY_ONE_TRACK:
                button.setImageResource(R.drawable.hud_repeat_play_one_track);
                break;
            default:
                button.setImageResource(R.drawable.hud_repeat_none);
        }
    }

    public void pauseClicked(View view) {
        FoxPlayer.foxPlayer.playpause();
    }

    public void onNextBtn(View view) {
        FoxPlayer.foxPlayer.nextTrack(true);
    }

    public void onPreviousBtn(View view) {
        FoxPlayer.foxPlayer.previousTrack();
    }

    public void onShuffleBtn(View view) {
        FoxPlayer.foxPlayer.toggleShuffleMode();
    }

    public void onRepeatBtn(View view) {
        FoxPlayer.foxPlayer.changeRepeatMode();
    }

    // ---- the HUD over the video

    private final Runnable hideHudRunnable = new Runnable() {
        @Override
        public void run() {
            hideHud();
        }
    };

    private void showHud(String text, int drawable) {
        // A pending hide is cancelled first, so an older timer cannot hide the new message early;
        // on its own, showHud keeps the HUD up until hideHud runs.
        hudHandler.removeCallbacks(hideHudRunnable);
        ImageView image = (ImageView) findViewById(R.id.hud_image);
        // A drawable of 0 means text only, and the image view is removed from the layout.
        if (drawable != 0) {
            image.setImageResource(drawable);
            image.setVisibility(View.VISIBLE);
        } else {
            image.setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.hud_text)).setText(text);
        findViewById(R.id.hud).setVisibility(View.VISIBLE);
    }

    /**
     * Shows for a moment, then hides by itself.
     */
    public void showHudWithImage(String text, int drawable) {
        showHud(text, drawable);
        // Hides after 1.5 seconds unless another message is shown before then.
        hudHandler.postDelayed(hideHudRunnable, 1500);
    }

    public void showSeekHud(int positionMs, int offsetSec) {
        // 75500 ms with an offset of -10 gives "1:15 (-10s)"; %+d always shows the sign, so 10
        // shows as "+10s".
        int seconds = positionMs / 1000;
        String position = String.format("%d:%02d", seconds / 60, seconds % 60);
        // The seek, brightness, volume and speed HUDs schedule no hide, so they stay until hideHud
        // or a timed message.
        showHud(String.format("%s (%+ds)", position, offsetSec), 0);
    }

    public void showBrightnessHud(int percent) {
        showHud(getString(R.string.hud_brightness, percent), 0);
    }

    public void showVolumeHud(int percent) {
        showHud(getString(R.string.hud_volume, percent), 0);
    }

    public void showSpeedHud(float speed) {
        showHud(getString(R.string.hud_speed, speed), 0);
    }

    public void hideHud() {
        hudHandler.removeCallbacks(hideHudRunnable);
        findViewById(R.id.hud).setVisibility(View.GONE);
    }

    /**
     * The window's brightness, or the system's while the window keeps the default.
     */
    public float getBrightness() {
        float brightness = getWindow().getAttributes().screenBrightness;
        // A negative window brightness means the window follows the system setting, which runs
        // from 0 to 255 and defaults to 128 when missing: 128 becomes 128/255 ≈ 0.50.
        if (brightness < 0) {
            brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128) / 255.0f;
        }
        return brightness;
    }

    public void setBrightness(float brightness) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The value applies to this window only; 0 to 1 sets the level, and a negative value hands
        // control back to the system setting.
        lp.screenBrightness = brightness;
        getWindow().setAttributes(lp);
    }
}
