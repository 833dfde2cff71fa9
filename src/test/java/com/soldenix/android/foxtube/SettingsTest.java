package com.soldenix.android.foxtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.soldenix.android.foxtube.database.SearchHistoryStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings screen while caching is off (the simple layout).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static Preference pref(MainActivity activity, String key) {
        return ((SettingsFragment) current(activity)).findPreference(key);
    }

    /** Taps the drawer header's gear. */
    static SettingsFragment openByGear(MainActivity activity) {
        ListView drawer = (ListView) activity.findViewById(R.id.listView);
        drawer.getChildAt(0).findViewById(R.id.setting_button).performClick();
        AppTestSupport.idle();
        return (SettingsFragment) current(activity);
    }

    @Test
    public void explore() {
        MainActivity activity = AppTestSupport.startApp();
        SettingsFragment s = openByGear(activity);
        ListView list = (ListView) s.getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Preference p = (Preference) list.getAdapter().getItem(i);
            System.out.println("ROW " + i + " " + p.getKey() + " " + p.getTitle() + " / " + p.getSummary());
        }
        System.out.println("TITLE " + activity.getTitle());
        OwnServerTest.clickPreference(s, "foxtube_theme");
        System.out.println("DLG " + ShadowAlertDialog.getLatestAlertDialog());
        LocalPlaylistTest.pick("Darker");
        System.out.println("THEME " + PreferenceManager.getDefaultSharedPreferences(activity).getString("foxtube_theme", "?") + " " + pref(activity, "foxtube_theme").getSummary());
        OwnServerTest.clickPreference(s, "developer");
        Intent i = shadowOf(activity).getNextStartedActivity();
        System.out.println("INTENT " + i + " " + i.getParcelableExtra(Intent.EXTRA_INTENT));
    }
}
