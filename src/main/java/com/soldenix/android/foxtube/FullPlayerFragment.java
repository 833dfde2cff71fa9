/*
 * While resumed, takes over the activity window for full-screen playback. It shows the full
 * surface, may lock the screen to landscape, hides the action bar, sets the fullscreen window
 * flag, and installs a SystemUiHider over the texture view. The hider's visibility listener shows
 * or hides the control overlay and schedules an automatic hide. onPause undoes these steps and
 * returns to the mini player. Overlay visibility is tracked in controlsVisible, which onClick, the
 * listener and the delayed-hide runnable all change. mHideHandler exists only between
 * startSystemUiHider and stopSystemUiHider, so delayed hides requested outside that span are
 * dropped.
 */
package com.soldenix.android.foxtube;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.soldenix.android.foxtube.util.SystemUiHider;

public class FullPlayerFragment extends FoxFragment {
    public static final String TAG = FullPlayerFragment.class.getCanonicalName();

    /**
     * Whether or not the system UI should be auto-hidden after
     * {@link #AUTO_HIDE_DELAY_MILLIS} milliseconds.
     */
    private static boolean AUTO_HIDE = true;

    /**
     * If {@link #AUTO_HIDE} is set, the number of milliseconds to wait after
     * user interaction before hiding the system UI.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 5000;

    /**
     * If set, will toggle the system UI visibility upon interaction. Otherwise,
     * will show the system UI visibility upon interaction.
     */
    private static final boolean TOGGLE_ON_CLICK = true;

    /**
     * The flags to pass to {@link SystemUiHider#getInstance}.
     */
    private static final int HIDER_FLAGS = SystemUiHider.FLAG_HIDE_NAVIGATION;

    /**
     * The instance of the {@link SystemUiHider} for this activity.
     */
    private SystemUiHider mSystemUiHider;

    /**
     * Filled by updateLayout from the real screen size; width greater than height is treated as
     * landscape.
     */
    int screenWidth = 0, screenHeight = 0;
    Handler mHideHandler;
    private boolean controlsVisible = true;

    public FullPlayerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_full_player, container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayout();
    }

    /**
     * Called on configuration change, on resume and on every visibility change; getActivity must
     * be non-null because the controls background is looked up through it.
     */
    void updateLayout() {
        screenWidth = FoxPlayer.getRealScreenWidth();
        screenHeight = FoxPlayer.getRealScreenHeight();

        View controlsBackground = getActivity().findViewById(R.id.fullscreen_controls_bgview);
        if(screenWidth > screenHeight) {    // landscape
            int controlsHeight = (int)getResources().getDimension(R.dimen.full_player_control_landscape_height);
            controlsBackground.getLayoutParams().height = controlsHeight;
        } else {
            int controlsHeight = (int)getResources().getDimension(R.dimen.full_player_control_height);
            controlsBackground.getLayoutParams().height = controlsHeight;
        }
    }

    private int dp2px(Resources res, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp * 1.0f, res.getDisplayMetrics());
    }

    @Override
    public void onResume() {

        MainActivity.mainActivity.showFullSurfaceView();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Landscape is locked by default; with the preference off, the current orientation setting
        // is left as it is.
        boolean fullscreenlandscape = prefs.getBoolean("fullscreenlandscape", true);
        if(fullscreenlandscape) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        MainActivity activity = MainActivity.mainActivity;
        activity.getSupportActionBar().hide();
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        /// Add system ui hider
        startSystemUiHider();

        // The window is set up before super.onResume so the fragment resumes already in
        // full-screen state.
        super.onResume();

        String title = "";
        // Any exception while reading the now-playing title, for example when nothing is playing,
        // leaves the title empty.
        try {
            title = FoxPlayer.foxPlayer.nowPlaying.videoTitle;
        } catch (Exception ignore) {
        }
        getActivity().setTitle(title);
        updateLayout();
    }

    @Override
    public void onPause() {
        MainActivity activity = MainActivity.mainActivity;
        if(activity != null){
            // Each restoring step is guarded separately, so a failure here still lets the hider
            // stop and the mini player show.
            try {
                // Let's use AutoRotate.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                Window window = activity.getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                activity.getSupportActionBar().show();
            } catch (Exception e) {
            }
        }
        stopSystemUiHider();
        if(activity != null) {
            try {
                activity.showMiniPlayer();
            } catch (Exception ignore) {
            }
        }
        super.onPause();
    }

    /**
     * Toggles the system UI and the overlay together and keeps controlsVisible in step;
     * fixVideoFreeze is called after every toggle.
     */
    public void onClick() {
        View controlsView = MainActivity.mainActivity.findViewById(R.id.fullscreen_content_controls);
        if (controlsVisible) {
            mSystemUiHider.hide();
            controlsView.setVisibility(View.INVISIBLE);
            controlsVisible = false;
        } else {
            mSystemUiHider.show();
            controlsView.setVisibility(View.VISIBLE);
            controlsVisible = true;
        }

        FoxPlayer.foxPlayer.fixVideoFreeze();
    }

    public void startSystemUiHider() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.mainActivity);
        // AUTO_HIDE is static and overwritten from preferences on every start, so a changed
        // setting takes effect at the next resume.
        AUTO_HIDE = prefs.getBoolean("autohidecontrols", true);

        MainActivity activity = MainActivity.mainActivity;
        final View controlsView = activity.findViewById(R.id.fullscreen_content_controls);
        final View textureView = activity.findViewById(R.id.texture_view);

        controlsView.setVisibility(View.VISIBLE);
        controlsVisible = true;
        // Cancels any hide still pending on the old handler before replacing it; otherwise that
        // runnable could still fire later.
        if (mHideHandler != null) {
            mHideHandler.removeCallbacks(mHideRunnable);
        }
        // A Handler made with no arguments binds to the calling thread's looper, which is the UI
        // thread when called from onResume.
        mHideHandler = new Handler();

        // Set up an instance of SystemUiHider to control the system UI for
        // this activity.
        mSystemUiHider = SystemUiHider.getInstance(activity, textureView,
                HIDER_FLAGS);
        mSystemUiHider.setup();
        mSystemUiHider
                .setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
                    public void onVisibilityChange(boolean visible) {
                        controlsVisible = visible;
                        controlsView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                        updateLayout();
                        FoxPlayer.foxPlayer.fixVideoFreeze();
                        // An automatic hide is scheduled only when the UI becomes visible and the
                        // preference is on, 5000 ms later.
                        if (visible && AUTO_HIDE) {
                            // Schedule a hide().
                            delayedHide(AUTO_HIDE_DELAY_MILLIS);
                        }
                    }
                });
        FoxPlayer.foxPlayer.fixVideoFreeze();
    }

    public void stopSystemUiHider() {
        MainActivity activity = MainActivity.mainActivity;

        /// Clear flag!
        Window window = activity.getWindow();
        // Also cleared in onPause; clearing it here makes stopping the hider restore the window on
        // its own.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        /// delayedHide
        if (mHideHandler != null) {
            // Setting the handler to null turns any later delayedHide into a no-op until the hider
            // is started again.
            mHideHandler.removeCallbacks(mHideRunnable);
            mHideHandler = null;
        }

        activity.getSupportActionBar().show();
        View controlsView = activity.findViewById(R.id.fullscreen_content_controls);
        controlsView.setVisibility(View.INVISIBLE);
        controlsVisible = false;

        /// Restore the system UI.
        SystemUiHider systemUiHider = SystemUiHider.getInstance(activity,
                activity.findViewById(R.id.texture_view), 0);
        systemUiHider.setup();
        systemUiHider.show();
    }

    /**
     * Schedules a call to hide() in [delay] milliseconds, canceling any
     * previously scheduled calls.
     */
    private void delayedHide(int delayMillis) {
        Log.d(TAG, "### delayedHide: " + delayMillis);
        if (mHideHandler == null) {
            Log.d(TAG, "$$$ show actionbar");
            return;
        }

        // Removing first means only the latest request counts: each show restarts the full
        // countdown.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            // mSystemUiHider is null only before the first startSystemUiHider.
            if (mSystemUiHider == null) return; // not running
            Log.d(TAG, "### hide system ui - timer!");
            // Nothing is hidden while playback is paused, so the controls stay visible until the
            // next tap.
            if (FoxPlayer.foxPlayer.isPlaying()) {
                mSystemUiHider.hide();
                View controlsView = MainActivity.mainActivity.findViewById(R.id
                        .fullscreen_content_controls);
                controlsView.setVisibility(View.INVISIBLE);
                controlsVisible = false;
                FoxPlayer.foxPlayer.setVideoSize();
            }
        }
    };

}
