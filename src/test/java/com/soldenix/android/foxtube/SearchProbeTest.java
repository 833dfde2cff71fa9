package com.soldenix.android.foxtube;

import static com.soldenix.android.foxtube.AppTestSupport.idle;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;

import com.soldenix.android.foxtube.database.SearchHistoryStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchProbeTest {
    @Test
    public void probe() {
        MainActivity activity = AppTestSupport.startApp();
        SearchHistoryStorage.getInstance().clear();
        SearchFragment search = SearchTest.openSearch(activity);
        ListView results = SearchTest.search(activity, "piano");
        SearchTest.menu(activity, R.id.action_searchhistory);
        ListView keywords = SearchTest.list(search, R.id.keywordListView);
        System.out.println("KW " + keywords.getCount());
        SearchTest.tap(keywords, 0);
        SearchTest.loaded(results);
        idle();
        try { Thread.sleep(1000); } catch (Exception e) {}
        idle();
        System.out.println("RESULTS " + SearchTest.ids(results));
        keywords.requestLayout();
        idle();
        System.out.println("after layout " + keywords.getCount() + " " + keywords.getAdapter().getCount());
        SearchTest.menu(activity, R.id.action_searchhistory);
        System.out.println("history again " + keywords.getCount() + " vis " + search.getView().findViewById(R.id.search_keywordlist_layout).getVisibility());
    }
}
