package com.soldenix.android.foxtube;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.soldenix.android.foxtube.model.VideoListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    static SearchFragment openSearch(MainActivity activity) {
        ListView drawer = (ListView) activity.findViewById(R.id.listView);
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
        AppTestSupport.idle();
        return (SearchFragment) current(activity);
    }
    static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static SearchView searchView(MainActivity activity) {
        return (SearchView) activity.getSupportActionBar().getCustomView().findViewById(R.id.search_query);
    }

    @Test
    public void contextMenu() {
        final MainActivity activity = AppTestSupport.startApp();
        SearchFragment f = openSearch(activity);
        searchView(activity).setQuery("star", true);
        final ListView list = (ListView) f.getView().findViewById(R.id.videoListView);
        AppTestSupport.waitFor(() -> list.getChildCount() > 0);
        list.showContextMenuForChild(list.getChildAt(0));
        AppTestSupport.idle();
        System.out.println("DIALOG " + ShadowDialog.getLatestDialog() + " " + ShadowAlertDialog.getLatestAlertDialog());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = d.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) System.out.println("ITEM " + items.getAdapter().getItem(i));
        items.performItemClick(null, 2, 0);
        AppTestSupport.idle();
        final Fragment v = current(activity);
        System.out.println("FRAG " + v + " title " + activity.getTitle());
        final ListView vl = (ListView) v.getView().findViewById(R.id.videoListView);
        AppTestSupport.waitFor(() -> vl.getAdapter().getCount() > 0);
        for (int i = 0; i < vl.getAdapter().getCount(); i++) System.out.println("V " + ((VideoListItem) vl.getAdapter().getItem(i)).id);
        activity.onBackPressed();
        AppTestSupport.idle();
        System.out.println("FRAG " + current(activity) + " title " + activity.getTitle());
        final ListView list2 = (ListView) current(activity).getView().findViewById(R.id.videoListView);
        System.out.println("L2 " + list2.getAdapter().getCount() + " " + list2.getChildCount());
        System.out.println("REQ " + AppTestSupport.server.requestLog());
    }
}
