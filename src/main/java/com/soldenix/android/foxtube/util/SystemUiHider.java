package com.soldenix.android.foxtube.util;

import android.app.Activity;
import android.view.View;

/**
 * Hides and shows the system UI through the anchor view's system-UI visibility, and reports each
 * change to its listener.
 */
public class SystemUiHider {
    public static final int FLAG_FULLSCREEN = 0x2;
    public static final int FLAG_HIDE_NAVIGATION = FLAG_FULLSCREEN | 0x4;

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }

    private final View mAnchorView;
    private final int mFlags;
    private boolean mVisible = true;
    private OnVisibilityChangeListener mOnVisibilityChangeListener;

    public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
        return new SystemUiHider(activity, anchorView, flags);
    }

    private SystemUiHider(Activity activity, View anchorView, int flags) {
        mAnchorView = anchorView;
        mFlags = flags;
    }

    private int hideFlags() {
        int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        if ((mFlags & FLAG_FULLSCREEN) != 0) flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        if ((mFlags & FLAG_HIDE_NAVIGATION) == FLAG_HIDE_NAVIGATION) flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        return flags;
    }

    /**
     * The flag whose change means the user hid or brought back the system UI. The status bar stays
     * hidden in a fullscreen window, so its flag tells nothing.
     */
    private int testFlags() {
        if ((mFlags & FLAG_HIDE_NAVIGATION) == FLAG_HIDE_NAVIGATION) return View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        return View.SYSTEM_UI_FLAG_LOW_PROFILE;
    }

    public void setup() {
        mAnchorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int vis) {
                setVisible((vis & testFlags()) == 0);
            }
        });
    }

    public void hide() {
        mAnchorView.setSystemUiVisibility(hideFlags());
        setVisible(false);
    }

    public void show() {
        mAnchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        setVisible(true);
    }

    private void setVisible(boolean visible) {
        if (mVisible == visible) return;
        mVisible = visible;
        if (mOnVisibilityChangeListener != null) mOnVisibilityChangeListener.onVisibilityChange(visible);
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        mOnVisibilityChangeListener = listener;
    }
}
