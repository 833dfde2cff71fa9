/*
 * Hosts an android.preference PreferenceScreen inside a support fragment by binding it to a
 * ListView that the fragment builds itself. onCreate makes the PreferenceManager,
 * addPreferencesFromResource inflates XML into the screen, and onCreateView creates the list. Both
 * of these last two call bindPreferences, so binding happens whichever comes second.
 * addPreferencesFromResource needs onCreate to have run first, because it uses the manager.
 */
package com.soldenix.android.foxtube;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Shows an android.preference screen inside a support fragment, so the preference screens go on
 * the same back stack as the app's other screens.
 */
public class FoxPreferenceFragment extends FoxFragment {
    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getActivity(), 100);
    }

    public void addPreferencesFromResource(int preferencesResId) {
        // Passing the existing screen as the root merges each further resource into the same
        // screen instead of replacing it, so repeated calls add up.
        preferenceScreen = preferenceManager.inflateFromResource(getActivity(), preferencesResId, preferenceScreen);
        bindPreferences();
    }

    public Preference findPreference(CharSequence key) {
        if (preferenceScreen == null) return null;
        return preferenceScreen.findPreference(key);
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceScreen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        listView.setId(android.R.id.list);
        bindPreferences();
        return listView;
    }

    @Override
    public void onDestroyView() {
        // Cleared so that a later addPreferencesFromResource does not bind to a list whose view is
        // gone; the next onCreateView binds the new list.
        listView = null;
        super.onDestroyView();
    }

    private void bindPreferences() {
        if (listView != null && preferenceScreen != null) {
            preferenceScreen.bind(listView);
        }
    }
}
