/*
 * A plain placeholder screen that inflates a fixed layout and sets an up-enabled action bar with a
 * fixed title.
 */
package com.soldenix.android.foxtube;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The screen TestStartFragment pushes to try the back stack.
 */
public class FragmentOne extends FoxFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_one, container, false);
    }

    /**
     * The title and action-bar options are set on every resume, so they come back when this screen
     * returns from the back stack.
     */
    @Override
    public void onResume() {
        super.onResume();
        // show home, home-as-up and title
        MainActivity.mainActivity.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_TITLE);
        getActivity().setTitle("Fragment One");
    }
}
