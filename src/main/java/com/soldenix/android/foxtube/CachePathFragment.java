/*
 * Builds the candidate video-cache folders, a "videocache" subfolder of each available external
 * files directory followed by the internal files directory, and shows them as a single-choice list
 * with the current cache path checked. Tapping a row stores that path under the "cachePath"
 * option, has YTDownloader create the folder and FoxPlayer restart its contents server, then pops
 * this screen off the back stack.
 */
package com.soldenix.android.foxtube;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.soldenix.android.foxtube.backend.YTDownloader;
import com.soldenix.android.foxtube.util.Option;
import com.soldenix.android.foxtube.util.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * Lets the user pick where cached videos live, among the folders the device offers: the app's
 * folder on each external storage, and its internal one.
 */
public class CachePathFragment extends FoxFragment {
    public static CachePathFragment newInstance() {
        return new CachePathFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cache_path, container, false);

        final ArrayList<String> paths = new ArrayList<String>();
        // getExternalFilesDirs can return null entries for storage that is not mounted, so those
        // slots are skipped rather than listed.
        for (File dir : getActivity().getExternalFilesDirs(null)) {
            if (dir != null) paths.add(dir.getAbsolutePath() + "/videocache");
        }
        // The internal folder is added last and does not depend on mounted storage, so the list is
        // never empty.
        paths.add(getActivity().getFilesDir().getAbsolutePath() + "/videocache");

        ListView listView = (ListView) rootView.findViewById(R.id.cachePathListView);
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, paths));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The current path is matched by exact string, so it is marked only if it is spelled
        // exactly as one of the paths built above.
        listView.setItemChecked(paths.indexOf(Utils.getVideoCachePath()), true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The choice is stored before the folder is made and the server restarts, and only
                // then does the screen close.
                Option.setString("cachePath", paths.get(position));
                YTDownloader.makeCacheDir();
                FoxPlayer.foxPlayer.restartContentsServer();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // show home, home-as-up and title
        MainActivity.mainActivity.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_TITLE);
        getActivity().setTitle(getString(R.string.cache_directory));
    }
}
