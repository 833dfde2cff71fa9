/*
 * Robolectric walk through the start screen. It checks the start fragment and the "FoxTube" title,
 * the five drawer names after position 0, and the drawer icon on the toolbar. It then goes to
 * Search and back twice, once from the start screen and once from FragmentOne pushed on top of it.
 * Each time it expects the custom action-bar view to be gone and the title of the screen
 * underneath to return. A final Back pops FragmentOne and brings the drawer icon back.
 */
package com.soldenix.android.foxtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.soldenix.android.foxtube.model.DrawerMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsOnTheStartScreenWithTheDrawerMenu() {
        MainActivity activity = AppTestSupport.startApp();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TestStartFragment);
        assertEquals("FoxTube", activity.getTitle().toString());

        ListView drawer = (ListView) activity.findViewById(R.id.listView);
        List<String> names = new ArrayList<String>();
        // Position 0 is skipped, so names.get(0) is the entry at drawer position 1.
        for (int i = 1; i < drawer.getAdapter().getCount(); i++) {
            names.add(((DrawerMenuItem) drawer.getAdapter().getItem(i)).displayName);
        }
        assertEquals(5, names.size());
        assertEquals(activity.getString(R.string.search), names.get(0));
        assertEquals(activity.getString(R.string.currentplaylist), names.get(1));
        assertEquals(activity.getString(R.string.yt_myaccount), names.get(2));
        assertEquals(activity.getString(R.string.playlists), names.get(3));
        assertEquals(activity.getString(R.string.tutorial), names.get(4));

        // the home button shows the drawer icon
        Toolbar bar = (Toolbar) activity.findViewById(R.id.action_bar);
        // getCreatedFromResId is read from Robolectric's drawable shadow and names the resource
        // the icon was built from.
        assertEquals(R.drawable.ic_drawer, shadowOf(bar.getNavigationIcon()).getCreatedFromResId());

        // Back from Search: the start screen's title, no search box
        searchAndBack(activity, drawer);
        assertEquals("FoxTube", activity.getTitle().toString());

        // the third button pushes FragmentOne, and Back returns
        activity.findViewById(R.id.pushFragmentBtn).performClick();
        AppTestSupport.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentOne);
        searchAndBack(activity, drawer);
        // After Back from Search the title follows the fragment underneath, which here is
        // FragmentOne and not the start screen.
        assertEquals("Fragment One", activity.getTitle().toString());
        activity.onBackPressed();
        AppTestSupport.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TestStartFragment);
        assertEquals(R.drawable.ic_drawer, shadowOf(bar.getNavigationIcon()).getCreatedFromResId());
    }

    static void searchAndBack(MainActivity activity, ListView drawer) {
        // Position 1 is the Search entry, the first name checked in the test.
        drawer.performItemClick(null, 1, 1);
        AppTestSupport.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SearchFragment);
        activity.onBackPressed();
        AppTestSupport.idle();
        // A zero DISPLAY_SHOW_CUSTOM bit means the action bar no longer shows a custom view, which
        // is the search box.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM);
    }
}
