/*
 * Turns touches on the video surface into player gestures, but only while the player is
 * full-screen. In mini-player mode, a touch only asks the main activity to open the full player.
 * In full screen, each event goes first to a scale detector, whose begin and end callbacks set
 * inScale so that a pinch blocks every other gesture. The event then goes to a gesture detector
 * that sends taps, double taps, scrolls and flings back to this view. A scroll picks one mode per
 * touch from its first movement and adjusts seek, brightness, play speed or volume relative to the
 * value read when the mode was picked; lifting the finger or flinging commits a pending seek and
 * hides the heads-up display.
 */
package com.soldenix.android.foxtube;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;

public class FoxTextureView extends TextureView implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener {
    private static final String TAG = FoxTextureView.class.getCanonicalName();
    private GestureDetector mDetector;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Static, so it is shared by every instance; showFullScreen and showMiniPlayer set it, and
     * onTouchEvent uses it to choose between opening the full player and handling gestures.
     */
    public static boolean isFullScreen = false;
    float screenWidth, screenHeight;
    boolean mIsSeeking = false;
    float scrollX = 0, scrollY = 0;
    /**
     * Mode 33 is also used for the middle strip below API 23, where a vertical drag changes
     * nothing.
     */
    int scrollMode = 0;    // 0 : init, 1: seek, 2: light, 3: play speed, 4: volume
    private int volume = 0;
    private int maxVolume = 0;
    private int seekStartPosition = 0;
    private int seekDuration = 0;
    private int seekOffset = 0;
    private float brightness;
    private float playSpeed = 1.0f;
    private float minSpeed = 0.5f;
    private float maxSpeed = 2.5f;
    private boolean shouldHideHud = false;
    boolean inScale = false;
    public FoxTextureView(Context context) {
        super(context);
        setupGestureDetector();
    }

    public FoxTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupGestureDetector();
    }

    public FoxTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupGestureDetector();
    }

    /**
     * Both detectors take the main activity as their context, so MainActivity.mainActivity must
     * already be set when any of these views is constructed.
     */
    void setupGestureDetector() {
        mDetector = new GestureDetector(MainActivity.mainActivity, this);
        mDetector.setOnDoubleTapListener(this);
        mScaleDetector = new ScaleGestureDetector(MainActivity.mainActivity, this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(isFullScreen == false) {
            MainActivity.mainActivity.showFullPlayer();
            return super.onTouchEvent(event);
        }
        // Every event reaches the scale detector first, so inScale is already set before the
        // gesture detector can act on a pinch.
        mScaleDetector.onTouchEvent(event);
        if(inScale) {
            return true;
        }
        // A scroll that ends without a fling makes the detector return false on ACTION_UP, so the
        // pending seek is committed and the HUD hidden below; a fling handles both in onFling
        // instead.
        if(mDetector.onTouchEvent(event) == true) {
            return true;
        } else {
            if(event.getAction() == MotionEvent.ACTION_UP) {
                if(mIsSeeking) {
                    mIsSeeking = false;
                    seekingFinished();
                }
                if(shouldHideHud) {
                    MainActivity.mainActivity.hideHud();
                    shouldHideHud = false;
                }
            }
        }
        return false;
    }

    public void showFullScreen() {
        isFullScreen = true;
        setKeepScreenOn(true);
        FoxPlayer.foxPlayer.setVideoSize();
    }

    public void showMiniPlayer() {
        isFullScreen = false;
        setKeepScreenOn(false);
        FoxPlayer.foxPlayer.setVideoSize();
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        MainActivity.mainActivity.onFullPlayerOnClick();
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        Log.w(TAG, "onDoubleTap");
        FoxPlayer.foxPlayer.toggleZoom();
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // Each new touch sequence starts from zero movement with no mode chosen, and the display
        // size is read again because rotation may have changed it.
        scrollX = scrollY = 0;
        scrollMode = 0;
        Resources resources = MainActivity.mainActivity.getResources();
        screenWidth = resources.getDisplayMetrics().widthPixels;
        screenHeight = resources.getDisplayMetrics().heightPixels;
        return true;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    void seekingFinished() {
        if(inScale) return;
        // Offset is in seconds, so a start of 60000 ms with an offset of -15 seeks to 45000 ms;
        // unlike the preview in onScroll, no clamping is applied here.
        int targetPosition=seekStartPosition+seekOffset*1000;
        Log.w(TAG, "@@@ seekTo = " + targetPosition);
        FoxPlayer.foxPlayer.seek(targetPosition);
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        float x, y;
        // The distances are the previous minus the current position, so dragging right makes
        // scrollX negative and dragging up makes scrollY positive.
        scrollX += distanceX;
        scrollY += distanceY;
        if(inScale) {
            return true;
        }

        if(scrollMode == 0) {   // undecided
            x = Math.abs(scrollX);
            y = Math.abs(scrollY);
            // No mode is chosen until the finger has moved more than 10 px. A touch that began in
            // the top eighth of the screen returns here on every scroll event, so that whole drag
            // does nothing.
            if(Math.max(x,y) > 10) {
                if(event1.getY() < screenHeight/8) {
                    return true;
                }
                // A mostly horizontal drag seeks. A vertical drag is routed by its starting X in
                // thirds: brightness on the left, speed in the middle (API 23 and up), volume on
                // the right.
                if(x > y) {     // seek mode
                    scrollMode = 1;
                    mIsSeeking = true;
                    seekDuration = FoxPlayer.foxPlayer.getDuration();
                    seekStartPosition = FoxPlayer.foxPlayer.getPosition();
                } else if (event1.getX() < screenWidth/3) {      // light
                    scrollMode = 2;
                    brightness = MainActivity.mainActivity.getBrightness();
                } else if (event1.getX() < screenWidth*2/3) {    // play speed
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        scrollMode = 3;
                        playSpeed = FoxPlayer.foxPlayer.getPlaySpeed();
                    } else {
                        scrollMode = 33;    // do nothing
                    }
                } else {        // volume
                    scrollMode = 4;
                    volume = FoxPlayer.foxPlayer.getVolume();
                    maxVolume = FoxPlayer.foxPlayer.getMaxVolume();
                }
            }
        }
        if(scrollMode == 1) {   // seek
            // Ten pixels dragged right is one second forward: scrollX of -125 gives offset 12 and
            // a preview at start plus 12000 ms; a preview before zero shows 0, and one past the
            // duration shows 500 ms before the end.
            seekOffset = (int)(-scrollX/10);
            int position = seekStartPosition + seekOffset * 1000;
            if(position<0) position = 0;
            else if(position > seekDuration) position = seekDuration - 500;     // 500 msec
            MainActivity.mainActivity.showSeekHud(position, seekOffset);
            shouldHideHud = true;
        } else if(scrollMode == 2) {     // brightness
            // A full 400 px upward drag adds 1.0 to the brightness read at the start; the result
            // is kept between 0.05 and 1 and shown as a percentage.
            float brightness_delta = scrollY/400;
            float set_brightness = brightness + brightness_delta;
            if(set_brightness>1) set_brightness = 1;
            else if(set_brightness < 0.05f) set_brightness = 0.05f;     // reasonable minimum value.
            MainActivity.mainActivity.setBrightness(set_brightness);
            MainActivity.mainActivity.showBrightnessHud((int)(set_brightness*100));
            shouldHideHud = true;
       } else if(scrollMode == 4) {    // volume
            // Each 50 px of vertical drag is one volume step; the HUD shows the level as a
            // percentage of maxVolume.
            float set_volume = volume + scrollY / 50;
            if(set_volume > maxVolume) set_volume = maxVolume;
            else if(set_volume < 0) set_volume = 0;
            FoxPlayer.foxPlayer.setVolume((int)set_volume, false);
            MainActivity.mainActivity.showVolumeHud((int)(set_volume*100/maxVolume));
            shouldHideHud = true;
        } else if(scrollMode == 3) {     // play speed
            // Speed is worked in tenths, with 50 px adding one tenth: from 1.0 with scrollY 120,
            // round(10 + 2.4) = 12 gives 1.2; the result is then clamped to 0.5–2.5.
            float set_speed = Math.round(playSpeed * 10 + scrollY / 50)/10.0f;
            if(set_speed > maxSpeed) set_speed = maxSpeed;
            else if(set_speed < minSpeed) set_speed = minSpeed;
            MainActivity.mainActivity.showSpeedHud(set_speed);
            FoxPlayer.foxPlayer.setPlaySpeed(set_speed);
            shouldHideHud = true;
        }

        return true;
    }

    @Override
    public void onLongPress(MotionEvent event) {

    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        if(inScale) {
            return true;
        }
        // A fling commits the seek and hides the HUD right away, so the ACTION_UP branch in
        // onTouchEvent has nothing left to do.
        if(mIsSeeking) {
            seekingFinished();
            mIsSeeking = false;
        }
        MainActivity.mainActivity.hideHud();

        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();
        Log.w(TAG, "$$ Scale = " + scaleFactor);
        // Returning false makes the detector keep measuring from the start of the pinch; the
        // factor is only logged, since a pinch here only blocks the other gestures through
        // inScale.
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        Log.w(TAG, "$$ Scale Start");
        inScale = true;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        Log.w(TAG, "$$ Scale End");
        inScale = false;
    }
}
