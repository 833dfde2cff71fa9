/*
 * Runs search for videos, playlists and channels in one fragment, switching between a keyword list
 * (search history or typed suggestions) and three tabbed result lists. A keyword from the search
 * bar, the history or a suggestion goes through search() into switchFragmentViewMode, whose RESULT
 * branch calls fetchSearchResult, which starts a SearchResultTask for the visible tab only. The
 * task reports back through onNewResultFetched, onResultUpdated and onCompleted, which append to
 * the list the tab's adapter wraps; scrolling to the end calls onReadMore, which starts a new task
 * carrying the previous task's next page token. Three broadcast receivers, registered in onCreate
 * and unregistered in onDestroy, update visible video cells. Suggestions are fetched on a
 * background thread, one fetch at a time, and copied into keywordList on the UI thread.
 */
package com.soldenix.android.foxtube;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.soldenix.android.foxtube.adapter.ChannelSearchAdapter;
import com.soldenix.android.foxtube.adapter.PlaylistSearchAdapter;
import com.soldenix.android.foxtube.adapter.SearchListAdapter;
import com.soldenix.android.foxtube.adapter.VideoSearchAdapter;
import com.soldenix.android.foxtube.adapter.VideoViewHolder;
import com.soldenix.android.foxtube.backend.FoxListView;
import com.soldenix.android.foxtube.backend.YTDownloader;
import com.soldenix.android.foxtube.cache.PlayerVideoInfo;
import com.soldenix.android.foxtube.database.LocalPlaylistStorage;
import com.soldenix.android.foxtube.database.SearchHistoryStorage;
import com.soldenix.android.foxtube.model.ChannelListItem;
import com.soldenix.android.foxtube.model.PlaylistListItem;
import com.soldenix.android.foxtube.model.SearchListItem;
import com.soldenix.android.foxtube.model.VideoListItem;
import com.soldenix.android.foxtube.task.SearchResultTask;
import com.soldenix.android.foxtube.task.SearchResultTask.ResultOrder;
import com.soldenix.android.foxtube.util.Broadcast;
import com.soldenix.android.foxtube.util.Option;
import com.soldenix.android.foxtube.util.UIUtils;
import com.soldenix.android.foxtube.util.Utils;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Fragment that is both the listener for every SearchResultTask it starts and the read-more
 * listener for all three result list views, telling them apart by task type or by view identity.
 */
public class SearchFragment extends FoxFragment implements SearchResultTask.OnSearchTaskListener,
		FoxListView.OnReadMoreListener {
	public static final String TAG = "SearchFragment";

	/**
	 * Tab buttons; updateTabImage gives the selected tab's button the selected background and the
	 * other two the transparent one.
	 */
	Button tabbtn_video;
	Button tabbtn_playlist;
	Button tabbtn_channel;

	/**
	 * After switchFragmentViewMode runs, keywordLayout is visible for HISTORY and SUGGESTION and
	 * resultLayout for RESULT, never both.
	 */
	LinearLayout keywordLayout;
	LinearLayout resultLayout;

	/**
	 * Each tab has its own list view and adapter. The adapter wraps the matching results list
	 * below, so appending to that list and calling notifyDataSetChanged is how results reach the
	 * screen.
	 */
	FoxListView videoListView;
	VideoSearchAdapter videoAdapter;
	FoxListView playlistListView;
	PlaylistSearchAdapter playlistAdapter;
	FoxListView channelListView;
	ChannelSearchAdapter channelAdapter;

	/**
	 * One list view serves both history and suggestions; switchFragmentViewMode swaps its adapter
	 * and click listener when the mode changes.
	 */
	ListView keywordListView;

	/**
	 * Wraps either the history storage's keyword list or keywordList, depending on which keyword
	 * mode built it last.
	 */
	ArrayAdapter<String> keywordAdapter;

	/**
	 * These lists are handed to the adapters in onCreateView and afterwards only cleared or
	 * appended to, never replaced, so the adapters keep reading the same objects.
	 */
	ArrayList<SearchListItem> videoResults			= new ArrayList<SearchListItem>();
	ArrayList<SearchListItem> playlistResults		= new ArrayList<SearchListItem>();
	ArrayList<SearchListItem> channelResults		= new ArrayList<SearchListItem>();

	/**
	 * The suggestion adapter wraps this list. It is refilled in place on the UI thread with what the
	 * suggestion thread fetched.
	 */
	ArrayList<String> keywordList = new ArrayList<String>();

	/**
	 * Keyword the current tasks were created with; null until the first search. It is saved in
	 * onSaveInstanceState and restored in onCreate.
	 */
	String searchKeyword;

	/**
	 * One task per tab. Null means the tab has not fetched for the current keyword, so its start
	 * method creates a task; a read-more replaces the field with a task for the next page.
	 * onNewResultFetched compares incoming lists against these fields to drop stale results.
	 */
	SearchResultTask videoSearchTask;
	SearchResultTask playlistSearchTask;
	SearchResultTask channelSearchTask;

    /**
     * currentResultOrder is the order checked in the menu; lastResultOrder is the order the last
     * video task was started with. When they differ, startVideoSearchTask clears the video results
     * and starts over.
     */
    ResultOrder currentResultOrder = ResultOrder.RELEVANCE;
    ResultOrder lastResultOrder = ResultOrder.RELEVANCE;

    /**
     * Ids of the menu items added in onCreateOptionsMenu; onPrepareOptionsMenu and
     * onOptionsItemSelected find items by these ids, so they must stay distinct.
     */
    public static final int OPTION_MENU_RELEVANCE = 1000;
    public static final int OPTION_MENU_PUBLISHED = 1001;
    public static final int OPTION_MENU_VIEWCOUNT = 1002;
    public static final int OPTION_MENU_RATING = 1003;
    public static final int OPTION_MENU_SAVE_AS_PLAYLIST = 1004;
	SearchHistoryStorage historyStorage = SearchHistoryStorage.getInstance();
	LocalPlaylistStorage playlistStorage = LocalPlaylistStorage.getInstance();

	/**
	 * Shown in onFetchStarted and hidden in onCompleted or onError.
	 */
	ProgressBar searchProgress;

    /**
     * Created in onCreateOptionsMenu, so it is null until the options menu is first built;
     * switchFragmentViewMode checks for that.
     */
    private SearchView searchActionView;


    /**
     * Which layout is showing: the result tabs, or the keyword list filled from history or from
     * suggestions. forInt maps 0, 1 and 2 back to constants and throws IllegalArgumentException
     * for any other id.
     */
    public static enum FragmentViewMode {
		RESULT(0),
		HISTORY(1),
		SUGGESTION(2);

		public final int fId;
		private FragmentViewMode(int id) { this.fId = id; }
		public static FragmentViewMode forInt(int id) {
			switch(id) {
				case 0: return RESULT;
				case 1: return HISTORY;
				case 2: return SUGGESTION;
				default:
					break;
			}
			throw new IllegalArgumentException("Invalid view mode id: " + id);
		}
	}

	/**
	 * Which result tab is showing. fId is saved in the state bundle under "viewMode" and read back
	 * with forInt in onCreate, so the ids must stay stable; any id other than 0 to 2 throws.
	 */
	public static enum ResultViewMode {
		VIDEO(0),
		PLAYLIST(1),
		CHANNEL(2);

		public final int fId;
		private ResultViewMode(int id) { this.fId = id; }
		public static ResultViewMode forInt(int id) {
			switch(id) {
				case 0: return VIDEO;
				case 1: return PLAYLIST;
				case 2: return CHANNEL;
				default:
					break;
			}
			throw new IllegalArgumentException("Invalid ResultViewMode id: " + id);
		}
	}

	/**
	 * When non-null, tapping a video adds it to this local playlist and plays it from there
	 * instead of playing it directly. updateTargetPlaylist sets it only when a keyword maps to a
	 * playlist, so a keyword with no match keeps the previous value.
	 */
	public String targetPlaylist = null;

	FragmentViewMode fragmentViewMode = FragmentViewMode.RESULT;
	ResultViewMode viewMode = ResultViewMode.VIDEO;

	/**
	 * Toggles: if history is showing, only the layout visibility is flipped back to results,
	 * without going through switchFragmentViewMode, so no new fetch is started; otherwise history
	 * is shown.
	 */
	public void showHistory() {
		Log.d(TAG, "Show SEARCH HISTORY");
		if (fragmentViewMode == FragmentViewMode.HISTORY) {
			keywordLayout.setVisibility(View.INVISIBLE);
			resultLayout.setVisibility(View.VISIBLE);
			fragmentViewMode = FragmentViewMode.RESULT;
		} else {
			switchFragmentViewMode(FragmentViewMode.HISTORY, null);
		}
	}

	/**
	 * Called on each non-empty text change in the search bar; each call also starts or queues a
	 * suggestion fetch.
	 */
	public void showSuggestion(String keyword) {
		Log.d(TAG, "SHOW SUGGESTION: " + keyword);
		switchFragmentViewMode(FragmentViewMode.SUGGESTION, keyword);
	}

	public SearchFragment() {
		// Needed for the framework to call onCreateOptionsMenu, which installs the search bar this
		// fragment uses.
		setHasOptionsMenu(true);
	}

	/**
	 * Entry point for a chosen keyword. Callers add the keyword to history first; this method only
	 * routes it.
	 */
	public void search(String keyword) {
		// keywords starting with "##" are option codes, not searches
		if (keyword.startsWith("##")) {
			// The keyword's MD5 hex digest is compared with a fixed value; only on a match, and
			// only when the downloader cache is enabled, the "ssv" option is set and an alert is
			// shown. Any other "##" keyword does nothing at all: no mode change and no fetch.
			if (Utils.md5hex(keyword).equals("ef9edafc5eb4e5d3d60678ae76bf4a07")) {
				if (YTDownloader.cacheEnabled()) {
					Option.setBool("ssv", true);
					UIUtils.simpleAlert("yeah!");
				}
			}
		} else {
			// Done before switching so the target playlist toast and the adapter's target are in
			// place before the new results arrive.
			updateTargetPlaylist(keyword);

			switchFragmentViewMode(FragmentViewMode.RESULT, keyword);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state takes precedence; the arguments are read only on first creation, when there
		// is no saved state.
		Bundle bun = savedInstanceState;
		if(bun == null)
			bun = getArguments();
		if(bun != null) {
			// A missing keyword leaves the field as it was instead of overwriting it with null.
			if(bun.getString("searchKeyword") != null) {
				searchKeyword = bun.getString("searchKeyword");
			}
			// A bundle without "viewMode" falls back to 0, the video tab.
			viewMode = ResultViewMode.forInt(bun.getInt("viewMode", 0));
			fragmentViewMode = FragmentViewMode.RESULT;
		}

		// Each receiver registered here is unregistered in onDestroy. unregisterReceiver throws
		// IllegalArgumentException for a receiver that was never registered, so the two sets of
		// calls must stay paired.
		IntentFilter filter = new IntentFilter();
        filter.addAction("YTDownloadProgressBR");
        getActivity().registerReceiver(downloadProgressBR, filter);

		IntentFilter playedStateFilter = new IntentFilter();
		playedStateFilter.addAction("YTPlayedStateBR");
		getActivity().registerReceiver(playedStateBR, playedStateFilter);

		IntentFilter refreshAllFilter = new IntentFilter();
		refreshAllFilter.addAction("RefreshAllBR");
		getActivity().registerReceiver(refreshAllBR, refreshAllFilter);

    }

    /**
     * Applies a download progress broadcast to the matching video's cell, but only while that cell
     * is on screen; off-screen items are not updated at all.
     */
    BroadcastReceiver downloadProgressBR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            String videoId = i.getStringExtra("videoid");
            VideoListItem videoListItem=null;
            int listItemIndex = -1;
            // Linear search by id; a broadcast for a video that is not among the results leaves
            // the index at -1 and does nothing.
            for (SearchListItem item : videoResults) {
                if (item.id.equals(videoId)) {
                    videoListItem = (VideoListItem) item;
                    listItemIndex = videoResults.indexOf(item);
                    break;
                }
            }
            if (listItemIndex >= 0  && videoListItem != null) {

                // Converts the result index to a child index among the visible rows. Example: one
                // header, first visible position 5, result index 7: 7 - (5 - 1) = 3, the fourth
                // visible child. A negative result or one past the child count means the row is
                // off screen.
                int position = listItemIndex - (videoListView.getFirstVisiblePosition()-videoListView.getHeaderViewsCount());

                if ( position >= 0 && position < videoListView.getChildCount() ) {
                    View cell = videoListView.getChildAt(position);
                    // Rows without a view are skipped.
                    if (cell == null)
                        return;

                    // The adapter stores a VideoViewHolder in each row's tag; rows without a tag
                    // are skipped.
                    if (cell.getTag() != null) {
                        VideoViewHolder viewHolder = (VideoViewHolder) cell.getTag();
                        // Missing extras default to 0.
                        int percent = i.getIntExtra("percent",0);
                        long totalBytes =  i.getLongExtra("totalBytes",0);
                        long cachedBytes = i.getLongExtra("cachedBytes",0);

						// Stored on the item as well, so the adapter shows the same progress when
						// the row is rebound later.
						videoListItem.totalBytes = totalBytes;
						videoListItem.cachedBytes = cachedBytes;
						videoListItem.progressPercent = percent;
						viewHolder.updateProgress(videoListItem);
                    }
                }
            }
        }
    };

	/**
	 * Passes a played-state broadcast (playedState extra, defaulting to 0) to the holder of the
	 * matching video's visible row, using the same lookup and position arithmetic as
	 * downloadProgressBR.
	 */
	BroadcastReceiver playedStateBR = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent i) {
			Log.d("BR", "### BR receive 2");
			String videoId = i.getStringExtra("videoid");
			VideoListItem videoListItem=null;
			int listItemIndex = -1;
			for (SearchListItem item : videoResults) {
				if (item.id.equals(videoId)) {
					videoListItem = (VideoListItem) item;
					listItemIndex = videoResults.indexOf(item);
					break;
				}
			}

			if (listItemIndex >= 0  && videoListItem != null) {

				int position = listItemIndex - (videoListView.getFirstVisiblePosition()-videoListView.getHeaderViewsCount());

				if ( position >= 0 && position < videoListView.getChildCount() ) {
					int playedState = i.getIntExtra("playedState",0);

					View cell = videoListView.getChildAt(position);
					if (cell == null)
						return;

					if (cell.getTag() != null) {
						VideoViewHolder viewHolder = (VideoViewHolder) cell.getTag();
						viewHolder.updatePlayedState(videoListItem, playedState);
					}
				}
			}
		}
	};

	/**
	 * Asks the holder of the matching video's visible row to redraw everything from the item,
	 * using the same lookup as the other receivers.
	 */
	BroadcastReceiver refreshAllBR = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent i) {
			Log.d("BR", "### BR receive 1");
			String videoId = i.getStringExtra("videoid");
			VideoListItem videoListItem=null;
			int listItemIndex = -1;
			for (SearchListItem item : videoResults) {
				if (item.id.equals(videoId)) {
					videoListItem = (VideoListItem) item;
					listItemIndex = videoResults.indexOf(item);
					break;
				}
			}

			if (listItemIndex >= 0  && videoListItem != null) {

				int position = listItemIndex - (videoListView.getFirstVisiblePosition()-videoListView.getHeaderViewsCount());

				if ( position >= 0 && position < videoListView.getChildCount() ) {
					View cell = videoListView.getChildAt(position);
					if (cell == null)
						return;

					if (cell.getTag() != null) {
						VideoViewHolder viewHolder = (VideoViewHolder) cell.getTag();
						viewHolder.refreshAll(videoListItem);
					}
				}
			}
		}
	};

	/**
	 * The running suggestion fetch, or null when there is none; only one runs at a time.
	 */
	Thread currentUpdateThread = null;
	/**
	 * Cleared to cancel the running fetch; volatile so the background thread sees the change
	 * without locking.
	 */
	volatile boolean canExecuteThread = true;
	/**
	 * Newest text typed while a fetch was running; each new text overwrites the previous one.
	 */
	String pendingKeyword = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_search_result, container, false);
		searchProgress = (ProgressBar) view.findViewById(R.id.progress);

		tabbtn_video = (Button) view.findViewById(R.id.btn_video);
		tabbtn_playlist = (Button) view.findViewById(R.id.btn_playlist);
		tabbtn_channel = (Button) view.findViewById(R.id.btn_channel);

		tabbtn_video.setOnClickListener(videoButtonListener);
		tabbtn_playlist.setOnClickListener(playlistButtonListener);
		tabbtn_channel.setOnClickListener(channelButtonListener);



		keywordLayout = (LinearLayout) view.findViewById(R.id.search_keywordlist_layout);
		resultLayout = (LinearLayout) view.findViewById(R.id.search_result_layout);

        // The adapters get the fragment's own result lists, which is why results are only ever
        // added to or cleared from those lists.
        videoAdapter = new VideoSearchAdapter(getActivity(), R.layout.video_list_item, videoResults);
        // The in-cell button listeners only log the position.
        videoAdapter.setOnButtonClickListener(new SearchListAdapter.OnButtonClickListener(){
            @Override
            public void onButtonClick(View v, int position) {
                Log.e("","BTN IN CELL AT "+position);
            }
        });

		videoListView = (FoxListView)view.findViewById(R.id.videoListView);
		// This fragment is the read-more listener for all three lists; onReadMore tells them apart
		// by view identity.
		videoListView.setOnReadMoreListener(this);

		videoListView.setAdapter(videoAdapter);
		// Visibility follows viewMode, so a tab restored in onCreate is shown again after
		// recreation.
		videoListView.setVisibility(viewMode == ResultViewMode.VIDEO ? View.VISIBLE : View.INVISIBLE);
        // Only the video list gets a context menu; onCreateContextMenu builds it only in RESULT
        // mode on the video tab.
        registerForContextMenu(videoListView);

		videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				playAtIndex(position);
			}
		});
		videoListView.requestLayout();

		playlistAdapter = new PlaylistSearchAdapter(getActivity(), R.layout.search_playlist_item, playlistResults);
        playlistAdapter.setOnButtonClickListener(new SearchListAdapter.OnButtonClickListener(){
            @Override
            public void onButtonClick(View v, int position) {
                Log.e("","BTN IN CELL AT "+position);
            }
        });

		playlistListView = (FoxListView)view.findViewById(R.id.playlistListView);
		playlistListView.setOnReadMoreListener(this);
		playlistListView.setAdapter(playlistAdapter);
		playlistListView.setVisibility(viewMode == ResultViewMode.PLAYLIST ? View.VISIBLE : View.INVISIBLE);

		playlistListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Opens the playlist's videos in a new VideoListFragment pushed by the main
				// activity, titled with the playlist title.
				PlaylistListItem playlistItem = (PlaylistListItem)playlistAdapter.getItem(position);
				VideoListFragment vFragment =
						VideoListFragment.newInstance(playlistItem.id, SearchResultTask.TaskType.VIDEO_IN_PLAYLIST, playlistItem.title);
				MainActivity.mainActivity.pushFragment(vFragment);
			}
		});

		playlistListView.requestLayout();

		channelAdapter = new ChannelSearchAdapter(getActivity(), R.layout.search_channel_item, channelResults);
		channelAdapter.setOnButtonClickListener(new SearchListAdapter.OnButtonClickListener(){
			@Override
			public void onButtonClick(View v, int position) {
				Log.e("","BTN IN CELL AT "+position);
			}
		});
		channelListView = (FoxListView)view.findViewById(R.id.channelListView);
		channelListView.setOnReadMoreListener(this);
		channelListView.setAdapter(channelAdapter);
		channelListView.setVisibility(viewMode == ResultViewMode.CHANNEL ? View.VISIBLE : View.INVISIBLE);

		channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Opens the channel's videos the same way, with the channel id and title.
				ChannelListItem channelItem = (ChannelListItem) channelAdapter.getItem(position);
				VideoListFragment vFragment =
						VideoListFragment.newInstance(channelItem.id, SearchResultTask.TaskType.VIDEO_IN_CHANNEL, channelItem.title);
				MainActivity.mainActivity.pushFragment(vFragment);
			}
		});
		channelListView.requestLayout();

		keywordListView = (ListView)view.findViewById(R.id.keywordListView);
		return view;
	}

	/**
	 * With a target playlist, the video is added to that local playlist, the playlist fragment is
	 * refreshed, and only when storage returns a non-negative index is the row selected, the
	 * update broadcast and the playlist played from that index. Without one, the video plays
	 * directly, and only when playVideo returns true is today's date stored as yyyy-MM-dd and the
	 * row selected.
	 */
	private void playAtIndex(int position) {
		VideoListItem searchItem = (VideoListItem) videoAdapter.getItem(position);
		PlayerVideoInfo pVideo = new PlayerVideoInfo(searchItem);

		if (targetPlaylist != null) {
			PlaylistInterface pi = PlaylistFragment.getInstance(targetPlaylist);
			int itemIndex = LocalPlaylistStorage.getInstance().
					addToLocalPlaylist(targetPlaylist, searchItem);
			pi.updatePlaylist();

			if (itemIndex >= 0) {
				videoAdapter.setSelectedItem(position);
				Broadcast.broadcastPlaylistUpdated();
				pi.playAtIndex(itemIndex, true);
				videoAdapter.notifyTargetPlaylistChanged();
			}
		} else if (FoxPlayer.foxPlayer.playVideo(pVideo, null, true)) {
			Date dateNow = new Date ();
			SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
			searchItem.lastPlayedDateString = dateformat.format(dateNow);
			videoAdapter.setSelectedItem(position);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "$$$ OnStart()");
	}

	/**
	 * Keyword set from outside before the fragment resumes; onResume consumes it once, adding it
	 * to history and searching, then clears it.
	 */
	private String loadSearchKeyword = null;
	public void setLoadSearchKeyword(String keyword) {
		loadSearchKeyword = keyword;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "$$$ OnResume()");
		final ActionBar actionBar = MainActivity.mainActivity.getSupportActionBar();
		// Reapplied on every resume so the custom search bar view shows in the action bar.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_CUSTOM);
		getActivity().invalidateOptionsMenu();
		// With no current keyword, none waiting and a non-empty history, history is shown.
		// fragmentViewMode is set to RESULT first so showHistory takes its switch branch instead
		// of toggling history off.
		if(searchKeyword == null && loadSearchKeyword == null && !historyStorage.isEmpty()) {
			fragmentViewMode = FragmentViewMode.RESULT;
			showHistory();
			getActivity().setTitle("Search");
		} else {
			getActivity().setTitle(searchKeyword);
		}
		// The pending keyword is searched after the title and history logic above, so its title
		// replaces the one set there.
		if(loadSearchKeyword != null) {
			SearchHistoryStorage.getInstance().addSearchHistory(loadSearchKeyword);
			search(loadSearchKeyword);
			getActivity().setTitle(loadSearchKeyword);
			loadSearchKeyword = null;
		}
		updateTargetPlaylist(searchKeyword);
		updateTabImage();
	}

	/**
	 * Shows a toast only when the keyword maps to a playlist different from the current target.
	 * videoAdapter is null until onCreateView runs, hence the check.
	 */
	void updateTargetPlaylist(String keyword) {

		String targetPlaylistDetected = TargetPlaylist.getTargetPlaylistForKeyword(keyword);
		if (targetPlaylistDetected != null && !targetPlaylistDetected.equals(targetPlaylist)) {
			targetPlaylist = targetPlaylistDetected;

            Toast toast = Toast.makeText(getActivity(), getString(R.string.target_playlist_colon) + targetPlaylist, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 100);
            toast.show();
		}
		if (videoAdapter != null) {
			videoAdapter.setTargetPlaylist(targetPlaylist);
			videoAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "$$$ OnPause()");
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(TAG, "$$$ onAttach()");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(TAG, "$$$ onDetach()");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys match the ones onCreate reads back.
		outState.putString("searchKeyword", searchKeyword);
		outState.putInt("viewMode", viewMode.fId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(downloadProgressBR);
		getActivity().unregisterReceiver(playedStateBR);
		getActivity().unregisterReceiver(refreshAllBR);
	}

	/**
	 * Results are cleared whenever a keyword was searched before, the same one too, since the tasks
	 * are always dropped so the start methods create new ones. Only the current tab is fetched now.
	 * The other tabs fetch when they are selected.
	 */
	public void fetchSearchResult(String newSearchKeyword) {
		// The first search has nothing to clear; after that every new keyword, the same one
		// included, empties all three tabs.
		if (searchKeyword != null) {
			videoResults.clear();
			playlistResults.clear();
			channelResults.clear();

			// Notified right after clearing so the list views do not keep rows for items that are
			// gone.
			videoAdapter.notifyDataSetChanged();
			playlistAdapter.notifyDataSetChanged();
			channelAdapter.notifyDataSetChanged();
		}
		searchKeyword = newSearchKeyword;
		// Dropping the tasks makes each start method create a new task and makes
		// onNewResultFetched ignore late lists from the old ones.
		videoSearchTask = null;
		playlistSearchTask = null;
		channelSearchTask = null;

		// A null keyword only clears and starts nothing.
		if(searchKeyword == null)
			return;

		if (viewMode == ResultViewMode.VIDEO) {
			startVideoSearchTask();
		} else if (viewMode == ResultViewMode.PLAYLIST) {
			startPlaylistSearchTask();
		} else if (viewMode == ResultViewMode.CHANNEL) {
			startChannelSearchTask();
		}
	}

	/**
	 * Returns early while the views are missing, before onCreateView, leaving fragmentViewMode
	 * unchanged; a search made then starts no fetch.
	 */
	public void switchFragmentViewMode(FragmentViewMode mode, String keyword) {
		Log.e("", "================= SWITCH TO "+mode+" ========================");

		if(keywordLayout == null || resultLayout == null) {
			return;
		}

		if (mode == FragmentViewMode.HISTORY || mode == FragmentViewMode.SUGGESTION) {
			keywordLayout.setVisibility(View.VISIBLE);
			resultLayout.setVisibility(View.INVISIBLE);
			if(mode == FragmentViewMode.HISTORY) {
				// The adapter and click listener are rebuilt only when entering history from
				// another mode or when none exists, so repeated calls keep the same adapter.
				if(mode != fragmentViewMode || keywordAdapter == null) {
					keywordAdapter = new ArrayAdapter<String>(getActivity(),
							android.R.layout.simple_list_item_1, historyStorage.getKeywordList());

					keywordListView.setAdapter(keywordAdapter);
					keywordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Reads the history list at click time, so the position maps to what
							// the list holds when the row is tapped.
							final String selected = historyStorage.getKeywordList().get(position);
							MainActivity.mainActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									historyStorage.addSearchHistory(selected);
									search(selected);
								}
							});
						}
					});
				}
			} else {
				// Same reuse rule as for history; the adapter wraps keywordList, which the fetch
				// thread's UI callback refills in place.
				if (mode != fragmentViewMode || keywordAdapter == null) {
					keywordAdapter = new ArrayAdapter<String>(getActivity(),
							android.R.layout.simple_list_item_1, keywordList);
					keywordListView.setAdapter(keywordAdapter);
					keywordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, final int index, long id) {
							MainActivity.mainActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									historyStorage.addSearchHistory(keywordList.get(index));
									search(keywordList.get(index));
								}
							});

						}
					});
				}
				// Called on every entry into or within suggestion mode, even when the adapter was
				// kept.
				updateAutoCompleteList(keyword);
			}
		} else {	// FragmentViewMode.RESULT
			if(searchActionView != null) {
				searchActionView.clearFocus();
				// Puts the searched keyword in the search bar without submitting, so
				// onQueryTextSubmit does not run again.
				searchActionView.setQuery(keyword, false);
			}
			keywordLayout.setVisibility(View.INVISIBLE);
			resultLayout.setVisibility(View.VISIBLE);
			// The layouts are switched before fetching, so the result tabs are visible as the
			// first results arrive.
			fetchSearchResult(keyword);

		}

		// Recorded last so the checks above compare the new mode with the previous one.
		fragmentViewMode = mode;
	}

    // Only one fetch runs at a time; a newer keyword cancels the running fetch and is fetched when it ends.
    void updateAutoCompleteList(String text) {
        // Slot free: clear the pending text, since this call's text is being fetched now, and
        // start a thread.
        if (currentUpdateThread == null) {
            pendingKeyword = null;
            currentUpdateThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpClient httpClient = new DefaultHttpClient();
                    try {
                        // Cancellation is checked before the request, after the response, and
                        // after each parse event below.
                        if (!canExecuteThread) return;
                        // The typed text is URL-encoded as UTF-8 and appended to the service URL.
                        String keyword = URLEncoder.encode(text, "UTF-8");
                        String url = Constant.serviceUrl("http://suggestqueries.google.com/complete/search?ds=yt&output=toolbar&hl=en-US&q=")+keyword;
                        HttpResponse response = httpClient.execute(new HttpGet(url));
                        if (!canExecuteThread) return;
                        HttpEntity responseEntity = response.getEntity();

                        if(responseEntity != null) {
                            // Suggestions are gathered here; the adapter's list changes only on the UI thread.
                            final ArrayList<String> found = new ArrayList<String>();

							XmlPullParserFactory xf = XmlPullParserFactory.newInstance();
							XmlPullParser xp = xf.newPullParser();

							xp.setInput(responseEntity.getContent(), "UTF-8");

							int eventType = xp.getEventType();

							while(eventType != XmlPullParser.END_DOCUMENT) {
								if(eventType == XmlPullParser.START_TAG) {
									String tag =  xp.getName();
									// Each suggestion start tag with at least one attribute
									// contributes its first attribute's value; other tags are
									// passed over.
									if(tag.equals("suggestion")) {
										if (xp.getAttributeCount() > 0) {
											String suggestion = xp.getAttributeValue(0);
											found.add(suggestion);
										}
									}
								}
								eventType =xp.next();
								// Cancellation is checked after each parse event. A cancelled
								// fetch leaves the list as it was.
								if (!canExecuteThread) return;
							}
							// Posted to the UI thread because the adapter reads keywordList there;
							// the list's contents are replaced as a whole.
							MainActivity.mainActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									keywordList.clear();
									keywordList.addAll(found);
									keywordAdapter.notifyDataSetChanged();
								}
							});
                        }
                    } catch (Exception e) {
                        // A failed request or parse is printed and leaves the list as it was; the
                        // finally block still frees the slot.
                        e.printStackTrace();
                    } finally {
						// Releases the client's connections for this request.
						httpClient.getConnectionManager().shutdown();
						// On the UI thread, where typing sets them: frees the slot and sets the flag
						// again, then fetches the newest text typed while this fetch ran.
						MainActivity.mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								currentUpdateThread = null;
								canExecuteThread = true;
								if (pendingKeyword != null) {
									updateAutoCompleteList(pendingKeyword);
								}
							}
						});
					}
                }
            });
            currentUpdateThread.start();
        } else {
            // Busy: cancel the running fetch and keep only the newest text. Example: typing a, ab,
            // abc while the fetch for a runs sets pending to ab then abc, so after a's thread ends
            // only abc is fetched.
            canExecuteThread = false;
            pendingKeyword = text;
        }
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
        // Hides the generic search button, since this fragment shows its own search bar, and shows
        // the history item.
        MenuItem searchMenu = menu.findItem(R.id.action_search_btn);
		MenuItem historyMenu = menu.findItem(R.id.action_searchhistory);
        searchMenu.setVisible(false);
		historyMenu.setVisible(true);
		final ActionBar actionBar = MainActivity.mainActivity.getSupportActionBar();

        LayoutInflater inflator = (LayoutInflater) MainActivity.mainActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View v = inflator.inflate(R.layout.searchbar, null);
        actionBar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT));
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_CUSTOM);

        searchActionView = (SearchView) v.findViewById(R.id.search_query);
        searchActionView.setIconifiedByDefault(false);
		// Restores the current keyword into the freshly built search bar.
		if(searchKeyword != null) {
			searchActionView.setQuery(searchKeyword, false);
		}

        searchActionView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Adds the submitted keyword to history before searching; returning false leaves
                // SearchView's default handling in place.
                SearchHistoryStorage.getInstance().addSearchHistory(query);
                search(query);
                return false;
            }

			@Override
			public boolean onQueryTextChange(String newText) {
				// Clearing the text does not change the view; only non-empty text switches to
				// suggestions.
				if(newText.length() > 0) {
					showSuggestion(newText);
                }
                return true;
            }
        });
        // Order and save items exist only on the video tab; each tab listener invalidates the menu
        // so it is rebuilt with or without them.
        if(viewMode == ResultViewMode.VIDEO) {
            MenuItem m;
            m = menu.add(Menu.NONE, OPTION_MENU_RELEVANCE, Menu.NONE, getString(R.string.relevance));
            m.setCheckable(true);
            m = menu.add(Menu.NONE, OPTION_MENU_PUBLISHED, Menu.NONE, getString(R.string.published));
            m.setCheckable(true);
            m = menu.add(Menu.NONE, OPTION_MENU_VIEWCOUNT, Menu.NONE, getString(R.string.viewcount));
            m.setCheckable(true);
            m = menu.add(Menu.NONE, OPTION_MENU_RATING, Menu.NONE, getString(R.string.rating));
            m.setCheckable(true);

			menu.add(Menu.NONE, OPTION_MENU_SAVE_AS_PLAYLIST, Menu.NONE, getString(R.string.save_as_playlist_menu));
        }
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		Log.e("###","viewMode="+viewMode);
		// The order items exist only on the video tab, so findItem would return null for them on
		// the other tabs.
		if(viewMode == ResultViewMode.VIDEO) {
			Log.e("###","currentResultOrder="+currentResultOrder);
			menu.findItem(OPTION_MENU_RELEVANCE).setChecked(currentResultOrder == ResultOrder.RELEVANCE);
			menu.findItem(OPTION_MENU_PUBLISHED).setChecked(currentResultOrder == ResultOrder.DATE);
			menu.findItem(OPTION_MENU_VIEWCOUNT).setChecked(currentResultOrder == ResultOrder.VIEWCOUNT);
			menu.findItem(OPTION_MENU_RATING).setChecked(currentResultOrder == ResultOrder.RATING);
		}
	}

    /**
     * The new order now differs from lastResultOrder, so startVideoSearchTask clears the video
     * results and restarts even though a task exists. Picking the order already in use restarts
     * nothing.
     */
    private void changeOrder(ResultOrder newOrder) {
        currentResultOrder = newOrder;
		getActivity().supportInvalidateOptionsMenu();

        startVideoSearchTask();
    }

	/**
	 * With overwrite, the existing playlist is deleted first. Every loaded video result is then
	 * added in list order, only the pages fetched so far.
	 */
	private void addVideosToLocalPlaylist(String playlistName, Boolean overwrite) {
		LocalPlaylistStorage playlistStorage = LocalPlaylistStorage.getInstance();
		if(overwrite) {
			playlistStorage.deleteLocalPlaylist(playlistName);
		}

        for (SearchListItem item : videoResults) {
			playlistStorage.addToLocalPlaylist(playlistName, (VideoListItem) item);
		}
		Broadcast.broadcastPlaylistUpdated();
	}

	/**
	 * Reuses the rename dialog layout with the name field disabled, so the name passed in is the
	 * one used; Overwrite replaces the playlist, Append adds to it.
	 */
	private void showSaveOverwriteAppend(final String playlistName) {
		final LinearLayout dl = (LinearLayout) View.inflate(getActivity(), R.layout.dialog_rename, null);
		EditText et = (EditText)dl.findViewById(R.id.dialog_newPlaylistName);
		et.setText(playlistName);
		et.setEnabled(false);
		TextView tv = (TextView)dl.findViewById(R.id.dialog_newPlaylist_description);
		tv.setText("Playlist already exists!");
		tv.setTextColor(Color.RED);

		new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.save_as_playlist_menu))
				.setView(dl)
				.setPositiveButton("Overwrite", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						EditText et = (EditText)dl.findViewById(R.id.dialog_newPlaylistName);
						String newName = et.getText().toString();
						if (newName.length() > 0) {
							addVideosToLocalPlaylist(newName, true);
						}
					}
				})
				.setNeutralButton("Append", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						EditText et = (EditText)dl.findViewById(R.id.dialog_newPlaylistName);
						String newName = et.getText().toString();
						if (newName.length() > 0) {
							addVideosToLocalPlaylist(newName, false);
						}
					}
				})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}

	/**
	 * The name field starts with the target playlist, if any. An empty name does nothing; an
	 * existing name goes to the overwrite or append dialog; a new name is saved directly.
	 */
	private void showSaveAsLocalPlaylistDialog() {
		final LinearLayout dl = (LinearLayout) View.inflate(getActivity(), R.layout.dialog_rename, null);
		EditText et = (EditText)dl.findViewById(R.id.dialog_newPlaylistName);
		et.setText(targetPlaylist);
		TextView tv = (TextView)dl.findViewById(R.id.dialog_newPlaylist_description);
		tv.setText("Input playlist name:");

		new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.save_as_playlist_menu))
				.setView(dl)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						EditText et = (EditText)dl.findViewById(R.id.dialog_newPlaylistName);
						String newName = et.getText().toString();
						if (newName.length() > 0) {
							if(LocalPlaylistStorage.getInstance().isExist(newName)) {
								showSaveOverwriteAppend(newName);
							} else {
								addVideosToLocalPlaylist(newName, false);
							}
						}
					}
				})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        Log.e("###","select:"+item.getItemId());
        // Each order item funnels into changeOrder, which updates the checked state and restarts
        // the video search.
        if(item.getItemId() == OPTION_MENU_RELEVANCE) {
            changeOrder(ResultOrder.RELEVANCE);
            return true;
        } else if(item.getItemId() == OPTION_MENU_PUBLISHED) {
            changeOrder(ResultOrder.DATE);
            return true;
        } else if(item.getItemId() == OPTION_MENU_VIEWCOUNT) {
            changeOrder(ResultOrder.VIEWCOUNT);
            return true;
        } else if(item.getItemId() == OPTION_MENU_RATING) {
            changeOrder(ResultOrder.RATING);
            return true;
		} else if(item.getItemId() == OPTION_MENU_SAVE_AS_PLAYLIST) {
			showSaveAsLocalPlaylistDialog();
			return true;
		} else if(item.getItemId() == R.id.action_searchhistory) {
			showHistory();
			return true;
		}

        // Unhandled items go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public
    void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
		// Records this fragment as the menu's owner, so onContextItemSelected can ignore
		// selections from menus other fragments opened.
		MainActivity.mainActivity.contextMenuOwnerFragment = this;
        // The menu position is used directly as an index into videoResults.
        int index = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
		// Only in RESULT mode on the video tab is the video menu filled; otherwise the menu stays
		// as the superclass left it.
		if(fragmentViewMode == FragmentViewMode.RESULT && viewMode == ResultViewMode.VIDEO)
        UIUtils.createVideoContextMenu(menu, (VideoListItem)videoResults.get(index), null);
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Fragments all receive context item selections, so this returns false for a menu opened
		// by another fragment.
		if(MainActivity.mainActivity.contextMenuOwnerFragment != this)
			return false;

		int index = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
		UIUtils.handleVideoContextMenuSelected(item, (VideoListItem)videoResults.get(index), null, targetPlaylist);
		return super.onContextItemSelected(item);
	}

	/**
	 * Creates a task when the tab has none for the keyword or the order changed. Revisiting the
	 * tab with the same order keeps the loaded results and starts nothing.
	 */
	private void startVideoSearchTask() {
        if (videoSearchTask == null || currentResultOrder != lastResultOrder) {

            // On an order change, old results are cleared and the list scrolled back to the top,
            // since the new order's first page replaces them.
            if (currentResultOrder != lastResultOrder) {
                videoResults.clear();
                videoAdapter.notifyDataSetChanged();
                videoListView.setSelectionAfterHeaderView();
            }
            // Recorded before starting so the next call sees the orders as equal.
            lastResultOrder = currentResultOrder;

            videoSearchTask = new SearchResultTask(getActivity(), searchKeyword, SearchResultTask.TaskType.VIDEO);
            videoSearchTask.setResultOrder(currentResultOrder);
            videoSearchTask.setOnSearchTaskListener(this);
            videoSearchTask.execute();
        }
    }

	/**
	 * Reads the next page token from the finished task before replacing it; the new task continues
	 * with that token and the current order. Nothing happens while the previous task is still
	 * running.
	 */
	private void fetchMoreVideoSearchTask() {
		String pageToken = videoSearchTask.getNextPageToken();
		if (!videoSearchTask.isProgressing()) {
			videoSearchTask = new SearchResultTask(getActivity(), searchKeyword, SearchResultTask.TaskType.VIDEO);
			videoSearchTask.setNextPageToken(pageToken);
            videoSearchTask.setResultOrder(currentResultOrder);

            videoSearchTask.setOnSearchTaskListener(this);
			videoSearchTask.execute();
		}
	}

    /**
     * Playlist and channel searches carry no result order; a task is created only when the field
     * was cleared by a new keyword.
     */
    private void startPlaylistSearchTask() {
		if (playlistSearchTask == null) {
			playlistSearchTask = new SearchResultTask(getActivity(), searchKeyword, SearchResultTask.TaskType.PLAYLIST);
			playlistSearchTask.setOnSearchTaskListener(this);
			playlistSearchTask.execute();
		}
	}

	/**
	 * Same paging as the video tab: token from the previous task, skipped while it still runs.
	 */
	private void fetchMorePlaylistSearchTask() {
		String pageToken = playlistSearchTask.getNextPageToken();
		if (!playlistSearchTask.isProgressing()) {
			playlistSearchTask = new SearchResultTask(getActivity(), searchKeyword, SearchResultTask.TaskType.PLAYLIST);
			playlistSearchTask.setNextPageToken(pageToken);
			playlistSearchTask.setOnSearchTaskListener(this);
			playlistSearchTask.execute();
		}
	}

	private void startChannelSearchTask() {
		if (channelSearchTask == null) {
			channelSearchTask = new SearchResultTask(getActivity(), searchKeyword, SearchResultTask.TaskType.CHANNEL);
			channelSearchTask.setOnSearchTaskListener(this);
			channelSearchTask.execute();
		}
	}

	/**
	 * Same paging as the other two tabs.
	 */
	private void fetchMoreChannelSearchTask() {
		String pageToken = channelSearchTask.getNextPageToken();
		if (!channelSearchTask.isProgressing()) {
			channelSearchTask = new SearchResultTask(getActivity(), searchKeyword, SearchResultTask.TaskType.CHANNEL);
			channelSearchTask.setNextPageToken(pageToken);
			channelSearchTask.setOnSearchTaskListener(this);
			channelSearchTask.execute();
		}
	}

	private void updateTabImage() {
		if (viewMode == ResultViewMode.VIDEO) {
			tabbtn_video.setBackgroundResource(R.drawable.abc_tab_selected_holo);
			tabbtn_playlist.setBackgroundResource(R.drawable.abc_ab_transparent_light_holo);
			tabbtn_channel.setBackgroundResource(R.drawable.abc_ab_transparent_light_holo);
		} else if (viewMode == ResultViewMode.PLAYLIST) {
			tabbtn_video.setBackgroundResource(R.drawable.abc_ab_transparent_light_holo);
			tabbtn_playlist.setBackgroundResource(R.drawable.abc_tab_selected_holo);
			tabbtn_channel.setBackgroundResource(R.drawable.abc_ab_transparent_light_holo);
		} else if (viewMode == ResultViewMode.CHANNEL) {
			tabbtn_video.setBackgroundResource(R.drawable.abc_ab_transparent_light_holo);
			tabbtn_playlist.setBackgroundResource(R.drawable.abc_ab_transparent_light_holo);
			tabbtn_channel.setBackgroundResource(R.drawable.abc_tab_selected_holo);
		}
	}

	/**
	 * Makes only the list with the given id visible; it looks the views up through getView()
	 * rather than the fields.
	 */
	private void selectListView(int id) {
		ListView listView;

		listView = (ListView)getView().findViewById(R.id.videoListView);
		listView.setVisibility(id == R.id.videoListView ? View.VISIBLE : View.INVISIBLE);

		listView = (ListView)getView().findViewById(R.id.playlistListView);
		listView.setVisibility(id == R.id.playlistListView ? View.VISIBLE : View.INVISIBLE);

		listView = (ListView)getView().findViewById(R.id.channelListView);
		listView.setVisibility(id == R.id.channelListView ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Switching tabs updates the mode, buttons and visible list, rebuilds the menu so the order
	 * items appear or vanish, and fetches only if this tab has no task for the keyword.
	 */
	private View.OnClickListener videoButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			viewMode = ResultViewMode.VIDEO;
			updateTabImage();
			selectListView(R.id.videoListView);
			setHasOptionsMenu(true);
			getActivity().supportInvalidateOptionsMenu();

			startVideoSearchTask();
		}
	};

	private View.OnClickListener playlistButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			viewMode = ResultViewMode.PLAYLIST;
			updateTabImage();
			selectListView(R.id.playlistListView);
			setHasOptionsMenu(true);
			getActivity().supportInvalidateOptionsMenu();

			startPlaylistSearchTask();
		}
	};

	private View.OnClickListener channelButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			viewMode = ResultViewMode.CHANNEL;
			updateTabImage();
			selectListView(R.id.channelListView);

			setHasOptionsMenu(true);
			getActivity().supportInvalidateOptionsMenu();

			startChannelSearchTask();

		}
	};

	@Override
	public void onReadMore(ListView v) {
		if(v == videoListView) {
			if (!videoSearchTask.isProgressing()) {
				if(videoSearchTask.hasMore()) {
					fetchMoreVideoSearchTask();
				} else {
					Toast.makeText(getActivity(), "No More Results", Toast.LENGTH_SHORT).show();
				}
			}
		} else if(v == playlistListView) {
			if (!playlistSearchTask.isProgressing()) {
				if(playlistSearchTask.hasMore()) {
					fetchMorePlaylistSearchTask();
				} else {
					Toast.makeText(getActivity(), "No More Results", Toast.LENGTH_SHORT).show();
				}
			}
		} else if(v == channelListView) {
			if (!channelSearchTask.isProgressing()) {
				if(channelSearchTask.hasMore()) {
					fetchMoreChannelSearchTask();
				} else {
					Toast.makeText(getActivity(), "No More Results", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void onFetchStarted() {
		// Posted to the UI thread; exceptions such as a null searchProgress before onCreateView
		// are swallowed.
		MainActivity.mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					searchProgress.setVisibility(View.VISIBLE);
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Results are appended on the UI thread, where the adapters read the lists. A list from a task
	 * that a newer search has dropped is not shown.
	 */
	@Override
	public void onNewResultFetched(SearchResultTask.TaskType taskType, final ArrayList<SearchListItem> results) {
		// Picks the current task field for the type. A list is dropped when that field is null
		// (cleared by a new keyword) or holds a different task whose result list is not this one,
		// compared by identity.
		SearchResultTask task = taskType == SearchResultTask.TaskType.VIDEO ? videoSearchTask
				: taskType == SearchResultTask.TaskType.PLAYLIST ? playlistSearchTask : channelSearchTask;
		if (task == null || task.getResults() != results) return;
		// Appended on the UI thread, so each page adds to the end: a second page of 20 after a
		// first of 20 gives 40 rows.
		if (taskType == SearchResultTask.TaskType.VIDEO) {
			MainActivity.mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					videoResults.addAll(results);
					videoAdapter.notifyDataSetChanged();
				}
			});
		} else if (taskType == SearchResultTask.TaskType.PLAYLIST) {
			MainActivity.mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					playlistResults.addAll(results);
					playlistAdapter.notifyDataSetChanged();
				}
			});
		} else if (taskType == SearchResultTask.TaskType.CHANNEL) {
			MainActivity.mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					channelResults.addAll(results);
					channelAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onResultUpdated(SearchResultTask.TaskType taskType, final SearchListItem updatedItem) {
		if (taskType == SearchResultTask.TaskType.VIDEO) {
			// Merges the update into the first result with the same id; an id not found changes
			// nothing, but the adapter is still notified.
			for (SearchListItem v : videoResults) {
				if (v.id.equals(updatedItem.id)) {
					v.updateWithItem(updatedItem);
					break;
				}
			}
			MainActivity.mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					videoAdapter.notifyDataSetChanged();
				}
			});
		} else if (taskType == SearchResultTask.TaskType.PLAYLIST) {
			for (SearchListItem v : playlistResults) {
				if (v.id.equals(updatedItem.id)) {
					v.updateWithItem(updatedItem);
					break;
				}
			}
			MainActivity.mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					playlistAdapter.notifyDataSetChanged();
				}
			});
		} else if (taskType == SearchResultTask.TaskType.CHANNEL) {
			for (SearchListItem v : channelResults) {
				if (v.id.equals(updatedItem.id)) {
					v.updateWithItem(updatedItem);
					break;
				}
			}
			MainActivity.mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					channelAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onCompleted(SearchResultTask.TaskType taskType) {
		// Clears the finished list's loading flag so the next scroll to the end can trigger
		// onReadMore again.
		if (taskType == SearchResultTask.TaskType.VIDEO) {
			videoListView.setIsLoading(false);
		} else if (taskType == SearchResultTask.TaskType.PLAYLIST) {
			playlistListView.setIsLoading(false);
		} else if (taskType == SearchResultTask.TaskType.CHANNEL) {
			channelListView.setIsLoading(false);
		}
		Log.e(TAG,"--------- onCompleted: "+taskType.toString());
		// Hidden on the UI thread, swallowing exceptions as onFetchStarted does.
		MainActivity.mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					searchProgress.setVisibility(View.INVISIBLE);
				} catch(Exception e) {

				}
			}
		});
	}

	@Override
	public void onError(SearchResultTask.TaskType taskType, String msg) {
		// On error the progress bar is hidden the same way as on completion.
		MainActivity.mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					searchProgress.setVisibility(View.INVISIBLE);
				} catch(Exception e) {

				}
			}
		});
	}
}
