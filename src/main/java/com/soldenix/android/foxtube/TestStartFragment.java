/*
 * A test screen whose three buttons start playback of one of two fixed videos through the shared
 * player, or push a new FragmentOne onto the activity's fragment stack. On resume it restores the
 * action bar's home, up and title display and sets the window title. It also hides the search and
 * search-history menu items while it is shown.
 */
package com.soldenix.android.foxtube;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.soldenix.android.foxtube.cache.PlayerVideoInfo;

public class TestStartFragment extends FoxFragment {

	public TestStartFragment() {
		// Without this flag onCreateOptionsMenu below is never called, and the search items would
		// stay visible.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_teststart, container, false);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// show home, home-as-up and title
		MainActivity.mainActivity.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_TITLE);
		getActivity().setTitle("FoxTube");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Button button;
		button = (Button) view.findViewById(R.id.playABtn);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap builds a new PlayerVideoInfo from hard-coded strings and hands it to
				// the single FoxPlayer instance, with the same null and true arguments the video
				// list uses.
				PlayerVideoInfo playerVideoInfo = new PlayerVideoInfo("dIKqmpJCpHQ", "권진아, 박진영에 \"난 여자가 있는데\" 극찬@K팝스타 시즌3 131222", "KPOPSTAR");
				FoxPlayer.foxPlayer.playVideo(playerVideoInfo, null, true);
			}
		});

		button = (Button) view.findViewById(R.id.playBBtn);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlayerVideoInfo playerVideoInfo = new PlayerVideoInfo("aO4klwTL3r4", "SBS [K팝스타3] - 2분안에 모든것을 보여줄 투미닛(조윤경,장한나,김수현)", "SBSNOW");
				FoxPlayer.foxPlayer.playVideo(playerVideoInfo, null, true);
			}
		});

		button = (Button) view.findViewById(R.id.pushFragmentBtn);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every tap pushes a fresh FragmentOne instance, so repeated taps stack several of
				// them.
				MainActivity.mainActivity.pushFragment(new FragmentOne());
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		MenuItem item;
		item = menu.findItem(R.id.action_search_btn);
		// Both items are looked up by id in a menu built elsewhere, so that menu must already
		// contain them; a missing id makes findItem return null.
		item.setVisible(false);

        item = menu.findItem(R.id.action_searchhistory);
        item.setVisible(false);
	}
}
