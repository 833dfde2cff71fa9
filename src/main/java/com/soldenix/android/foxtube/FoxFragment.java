package com.soldenix.android.foxtube;

import android.support.v4.app.Fragment;

/**
 * Base of the app's screens, so MainActivity can push any of them onto one back stack.
 */
public class FoxFragment extends Fragment {
}
