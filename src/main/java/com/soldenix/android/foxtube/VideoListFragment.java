/*
 * Shows a paged list of videos fetched by SearchResultTask, and plays a video when its row is
 * tapped. The list, its adapter and three broadcast receivers share the results list. Fetched
 * pages are appended to it on the UI thread, and the receivers find a video by id to redraw only
 * its visible row. When a target playlist is resolved from the hint or the playlist name, a tap
 * adds the video to that local playlist and plays it from there instead. The options and context
 * menus save all results as a local playlist, open a search, or run the shared video context-menu
 * actions.
 */
package com.soldenix.android.foxtube;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.soldenix.android.foxtube.adapter.VideoSearchAdapter;
import com.soldenix.android.foxtube.adapter.VideoViewHolder;
import com.soldenix.android.foxtube.backend.FoxListView;
import com.soldenix.android.foxtube.cache.PlayerVideoInfo;
import com.soldenix.android.foxtube.database.LocalPlaylistStorage;
import com.soldenix.android.foxtube.model.SearchListItem;
import com.soldenix.android.foxtube.model.VideoListItem;
import com.soldenix.android.foxtube.task.SearchResultTask;
import com.soldenix.android.foxtube.task.SearchResultTask.TaskType;
import com.soldenix.android.foxtube.util.Broadcast;
import com.soldenix.android.foxtube.util.UIUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class VideoListFragment extends FoxFragment implements SearchResultTask.OnSearchTaskListener, FoxListView.OnReadMoreListener {
	public static final String TAG = "VideoListFragment";

	/**
	 * Stays null until updateTargetPlaylist resolves a playlist. While it is non-null, playAtIndex
	 * adds tapped videos to this playlist instead of playing them directly, and the search button
	 * searches for this name.
	 */
	public String targetPlaylist = null;
	/**
	 * When set, this replaces localPlaylistName as the keyword passed to TargetPlaylist lookup.
	 */
	public String targetPlaylistHint;

	/**
	 * Read back in onCreate from saved state or the arguments, and passed to every
	 * SearchResultTask this fragment creates.
	 */
	String arg;
	TaskType type;
	String localPlaylistName;
	VideoSearchAdapter adapter;
	FoxListView listView;
	ProgressBar progress;
	/**
	 * Stays null until the first onStart; each further page replaces it with a new task.
	 */
	SearchResultTask task;

	/**
	 * Finds the video in results by the "videoid" extra, converts its index into a child index of
	 * the visible rows, and pushes the new byte counts and percent into that row's holder.
	 */
	BroadcastReceiver downloadProgressBR = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String videoId = intent.getStringExtra("videoid");
			int pos = -1;
			VideoListItem videoListItem = null;
			for (SearchListItem item : results) {
				if (item.id.equals(videoId)) {
					pos = results.indexOf(item);
					videoListItem = (VideoListItem) item;
					break;
				}
			}

			if (pos < 0 || videoListItem == null) return;

			// Example: the video at results index 12, with first visible position 10 and one
			// header, gives 12 - (10 - 1) = 3, the fourth child on screen.
			pos = pos - (listView.getFirstVisiblePosition() - listView.getHeaderViewsCount());
			if (pos < 0 || pos >= listView.getChildCount())
				return;

			View v = listView.getChildAt(pos);
			if (v == null) return;

			if (v.getTag() == null) return;

			VideoViewHolder holder = (VideoViewHolder) v.getTag();

			int percent = intent.getIntExtra("percent", 0);
			long totalBytes = intent.getLongExtra("totalBytes", 0);
			long cachedBytes = intent.getLongExtra("cachedBytes", 0);
			// These fields are written only after the row has been found on screen, so a video
			// whose row is scrolled away keeps its old values.
			videoListItem.totalBytes = totalBytes;
			videoListItem.cachedBytes = cachedBytes;
			videoListItem.progressPercent = percent;

			holder.updateProgress(videoListItem);
		}
	};

	/**
	 * Same lookup as the progress receiver. The "playedState" extra, default 0, is passed to the
	 * holder without being stored on the item.
	 */
	BroadcastReceiver playedStateBR = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("BR", "### BR receive 3");
			String videoId = intent.getStringExtra("videoid");

			int pos = -1;
			VideoListItem videoListItem = null;
			for (SearchListItem item : results) {
				if (item.id.equals(videoId)) {
					pos = results.indexOf(item);
					videoListItem = (VideoListItem) item;
					break;
				}
			}

			if (pos < 0 || videoListItem == null) return;

			pos = pos - (listView.getFirstVisiblePosition() - listView.getHeaderViewsCount());
			if (pos < 0 || pos >= listView.getChildCount())
				return;

			int playedState = intent.getIntExtra("playedState", 0);
			View v = listView.getChildAt(pos);
			if (v == null) return;

			if (v.getTag() == null) return;

			VideoViewHolder holder = (VideoViewHolder) v.getTag();
			holder.updatePlayedState(videoListItem, playedState);
		}
	};

	/**
	 * Same lookup again, but the holder redraws the whole row from the item as it is.
	 */
	BroadcastReceiver refreshAllBR = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("BR", "### BR receive 1");
			String videoId = intent.getStringExtra("videoid");

			int pos = -1;
			VideoListItem videoListItem = null;
			for (SearchListItem item : results) {
				if (item.id.equals(videoId)) {
					pos = results.indexOf(item);
					videoListItem = (VideoListItem) item;
					break;
				}
			}

			if (pos < 0 || videoListItem == null) return;

			pos = pos - (listView.getFirstVisiblePosition() - listView.getHeaderViewsCount());
			if (pos < 0 || pos >= listView.getChildCount())
				return;

			View v = listView.getChildAt(pos);
			if (v == null) return;

			if (v.getTag() == null) return;

			VideoViewHolder holder = (VideoViewHolder) v.getTag();
			holder.refreshAll(videoListItem);
		}
	};

	/**
	 * The adapter wraps this same list, so its indices match adapter positions. It only grows, one
	 * page at a time, and is kept across view recreation because it is a field.
	 */
	ArrayList<SearchListItem> results = new ArrayList<SearchListItem>();

	public VideoListFragment() {
		setHasOptionsMenu(true);
	}

	/**
	 * The type is stored both in the arguments, as its fId, and in the field. This overload sets
	 * no localPlaylistName, so the title and lookup keyword stay null.
	 */
	public static VideoListFragment newInstance(String arg, TaskType type) {
		VideoListFragment f = new VideoListFragment();
		final Bundle args = new Bundle();
		args.putString("arg", arg);
		args.putInt("type", type.fId);

		f.setArguments(args);
		f.type = type;
		return f;
	}

	public static VideoListFragment newInstance(String arg, TaskType type, String localPlaylistName) {
		VideoListFragment f = new VideoListFragment();
		final Bundle args = new Bundle();
		args.putString("arg", arg);
		args.putInt("type", type.fId);
		args.putString("localPlaylistName", localPlaylistName);

		f.setArguments(args);
		f.type = type;
		return f;
	}

	/**
	 * Tapped rows go one of two ways: into the target playlist and played from there, or straight
	 * to the player.
	 */
	private void playAtIndex(int index) {
		VideoListItem videoListItem = (VideoListItem) adapter.getItem(index);
		PlayerVideoInfo playerVideoInfo = new PlayerVideoInfo(videoListItem);

		// in target playlist mode, add the video to that playlist and play it from there
		if (targetPlaylist != null) {
			PlaylistInterface plfragment = PlaylistFragment.getInstance(targetPlaylist);

            LocalPlaylistStorage localPlaylistStorage = LocalPlaylistStorage.getInstance();
            // The returned index is where the video sits in the playlist; the playlist fragment
            // then plays that index.
            int itemIndex = localPlaylistStorage.addToLocalPlaylist(targetPlaylist, videoListItem);

            adapter.setSelectedItem(index);
            Broadcast.broadcastPlaylistUpdated();

            // addToLocalPlaylist returns the video's index, whether just added or already there.
            plfragment.updatePlaylist();
            plfragment.playAtIndex(itemIndex, true);
            adapter.notifyTargetPlaylistChanged();
        } else {
            // playVideo reports success, and only then are the year-month-day play date and the
            // selected row recorded.
            if (FoxPlayer.foxPlayer.playVideo(playerVideoInfo, null, true)) {
                Date lastPlayedDate = new Date();
                SimpleDateFormat lastPlayedDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                videoListItem.lastPlayedDateString = lastPlayedDateFormat.format(lastPlayedDate);
                adapter.setSelectedItem(index);
            }
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_videolist, container, false);

		// The adapter is given results itself, not a copy, so appending to results plus
		// notifyDataSetChanged is enough to show new rows.
		adapter = new VideoSearchAdapter(getActivity(), R.layout.video_list_item, results);
		listView = (FoxListView) rootView.findViewById(R.id.videoListView);
		listView.setOnReadMoreListener(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				playAtIndex(position);
			}
		});
		// Long-pressing a row then calls onCreateContextMenu with that row's position.
		registerForContextMenu(listView);

		progress = (ProgressBar) rootView.findViewById(R.id.progress);

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Only the first start fetches. Coming back to this fragment keeps the fetched results
		// instead of searching again.
		if (task == null) {
			task = new SearchResultTask(getActivity(), arg, type);
			task.setOnSearchTaskListener(this);
			task.execute();
		}
	}

	/**
	 * Maps the hint, or if there is none the given keyword, to a target playlist. The toast and
	 * adapter refresh happen only when the result is non-null and different from the current one.
	 */
	void updateTargetPlaylist(String keyword) {
		String newTargetPlaylist = null;

		if (targetPlaylistHint != null) {
			newTargetPlaylist = TargetPlaylist.getTargetPlaylistForKeyword(targetPlaylistHint);
		} else {
			newTargetPlaylist = TargetPlaylist.getTargetPlaylistForKeyword(keyword);
		}

		// Example: with no hint, a keyword that maps to "Y" while targetPlaylist is null sets it
		// to "Y" and shows the toast; a later resume giving "Y" again does nothing.
		if (newTargetPlaylist != null && !newTargetPlaylist.equals(targetPlaylist)) {
			targetPlaylist = newTargetPlaylist;

			Toast toast = Toast.makeText(getActivity(), "Target Playlist: " + targetPlaylist, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, 100);
			toast.show();

			if (adapter != null) {
				adapter.setTargetPlaylist(targetPlaylist);
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		MainActivity.mainActivity.getSupportActionBar().setDisplayOptions(0
				| ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_TITLE
				| ActionBar.DISPLAY_HOME_AS_UP
		);

		// Rebuilds the options menu so onCreateOptionsMenu runs again and this screen's search
		// button shows.
		getActivity().invalidateOptionsMenu();
		getActivity().setTitle(localPlaylistName);

		// Runs on every resume, so a changed hint is picked up when the user returns. The adapter
		// null check inside covers calls made before any view exists.
		updateTargetPlaylist(localPlaylistName);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// These three calls pair with the registrations in onCreate, so the receivers live for the
		// whole fragment, not just its view.
		getActivity().unregisterReceiver(downloadProgressBR);
		getActivity().unregisterReceiver(playedStateBR);
		getActivity().unregisterReceiver(refreshAllBR);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter downloadProgressFilter = new IntentFilter();
		downloadProgressFilter.addAction("YTDownloadProgressBR");
		// Each receiver listens for one plain action string; the matching broadcasts must use the
		// same string.
		getActivity().registerReceiver(downloadProgressBR, downloadProgressFilter);

		IntentFilter playedStateFilter = new IntentFilter();
		playedStateFilter.addAction("YTPlayedStateBR");
		getActivity().registerReceiver(playedStateBR, playedStateFilter);

		IntentFilter refreshBRFilter = new IntentFilter();
		refreshBRFilter.addAction("RefreshAllBR");
		getActivity().registerReceiver(refreshAllBR, refreshBRFilter);

		// Saved state wins over the arguments. A key that is missing leaves its field as it was,
		// such as the type set by newInstance.
		Bundle bundle = savedInstanceState;
		if (bundle == null) {
			bundle = getArguments();
		}
		if (bundle != null) {
			if (bundle.getString("arg") != null) {
				arg = bundle.getString("arg");
			}

			if (bundle.getString("localPlaylistName") != null) {
				localPlaylistName = bundle.getString("localPlaylistName");
			}

			// get() is checked first because getInt returns 0 for a missing key, which would give
			// forInt a value that was never stored.
			if (bundle.get("type") != null) {
				type = TaskType.forInt(bundle.getInt("type"));
			}

		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("arg", arg);
		// Saved as its fId so onCreate can rebuild it through TaskType.forInt.
		outState.putInt("type", type.fId);
		outState.putString("localPlaylistName", localPlaylistName);
	}

	/**
	 * Called by the list when it scrolls near the end. It is ignored while a fetch is running.
	 */
	@Override
	public void onReadMore(ListView listView) {
		if (task.isProgressing())
			return;

		if (task.hasMore()) {
			String nextPageToken = task.getNextPageToken();
			int nextIndex = task.nextIndex;

			if (task.isProgressing())
				return;

			// A new task is built for the next page. It carries the page token and nextIndex read
			// from the previous task so numbering and paging continue.
			task = new SearchResultTask(getActivity(), arg, type);
			task.setNextPageToken(nextPageToken);
			task.nextIndex = nextIndex;
			task.setOnSearchTaskListener(this);
			task.execute();
		} else {
			// When the previous task reports no further pages, a toast is shown and no task is
			// started.
			Toast.makeText(getActivity(), "No More Results", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onFetchStarted() {
		// Posted to the progress bar so it changes on the UI thread, even after the view is gone.
		progress.post(new Runnable() {
			@Override
			public void run() {
				progress.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onNewResultFetched(TaskType type, final ArrayList<SearchListItem> list) {
		// Both the append and the notify run together on the UI thread, so the adapter never sees
		// results change between them.
		listView.post(new Runnable() {
			@Override
			public void run() {
				results.addAll(list);
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onResultUpdated(TaskType type, SearchListItem updatedItem) {
		// Only the first item with a matching id is merged in place. With no match nothing
		// changes, but the refresh is still posted.
		for (SearchListItem item : results) {
			if (item.id.equals(updatedItem.id)) {
				item.updateWithItem(updatedItem);
				break;
			}
		}

		listView.post(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onCompleted(TaskType type) {
		// Clears the list's loading flag so a later scroll can trigger onReadMore again.
		listView.setIsLoading(false);
		Log.e("", "--------- list onCompleted: " + type.toString());
		progress.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onError(TaskType type, String msg) {
		// Posted to the progress bar, as in onFetchStarted, so an error after Back does not crash.
		progress.post(new Runnable() {
			@Override
			public void run() {
				progress.setVisibility(View.INVISIBLE);
			}
		});
	}

	public static final int CONTEXT_MENU_TEST = 2000;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Records this fragment as the menu's owner so onContextItemSelected can tell which
		// fragment built the menu.
		MainActivity.mainActivity.contextMenuOwnerFragment = this;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int pos = info.position;

		// The position indexes results directly, as in playAtIndex.
		SearchListItem searchListItem = results.get(pos);

		UIUtils.createVideoContextMenu(menu, (VideoListItem) searchListItem, null);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Returning false here lets the selection go on to the fragment that built the menu.
		if (MainActivity.mainActivity.contextMenuOwnerFragment != this) return false;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int pos = info.position;

		SearchListItem searchListItem = results.get(pos);

		UIUtils.handleVideoContextMenuSelected(item, (VideoListItem) searchListItem, null, targetPlaylist);

		return super.onContextItemSelected(item);
	}

	public static final int OPTION_MENU_SAVE_AS_PLAYLIST = 1000;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		MenuItem item;
		// This item's id is the constant checked in onOptionsItemSelected; the search button is
		// shown here, unlike on the test screen.
		item = menu.add(Menu.NONE, OPTION_MENU_SAVE_AS_PLAYLIST, Menu.NONE, getString(R.string.save_as_playlist_menu));

		item = menu.findItem(R.id.action_search_btn);
		item.setVisible(true);

        item = menu.findItem(R.id.action_searchhistory);
        item.setVisible(false);
	}

	/**
	 * With overwrite set, the playlist is deleted first. Every result is then added in list order,
	 * and one update broadcast goes out at the end.
	 */
	private void addVideosToLocalPlaylist(String playlist, Boolean overwrite) {
		LocalPlaylistStorage localPlaylistStorage = LocalPlaylistStorage.getInstance();
		if (overwrite) {
			localPlaylistStorage.deleteLocalPlaylist(playlist);
		}

		for (SearchListItem result : results) {
			localPlaylistStorage.addToLocalPlaylist(playlist, (VideoListItem) result);
		}

		Broadcast.broadcastPlaylistUpdated();
	}

	/**
	 * Shown when the chosen name already exists. Overwrite replaces the playlist with these
	 * results, Append adds them, and Cancel does nothing.
	 */
	private void showSaveOverwriteAppend(final String playlistName) {
		final LinearLayout dialogView = (LinearLayout) View.inflate(getActivity(), R.layout.dialog_rename, null);

		EditText editText = (EditText) dialogView.findViewById(R.id.dialog_newPlaylistName);
		editText.setText(playlistName);
		// The name field is locked, so both buttons read back the name that was checked; an empty
		// name is ignored.
		editText.setEnabled(false);

		TextView desc = (TextView) dialogView.findViewById(R.id.dialog_newPlaylist_description);
		desc.setText("Playlist already exists!");
		desc.setTextColor(Color.RED);

		new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.save_as_playlist_menu))
				.setView(dialogView)
				.setPositiveButton("Overwrite", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String playlist = ((EditText) dialogView.findViewById(R.id.dialog_newPlaylistName)).getText().toString();
						if (playlist.length() > 0) {
							addVideosToLocalPlaylist(playlist, true);
						}
					}
				})
				.setNeutralButton("Append", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String playlist = ((EditText) dialogView.findViewById(R.id.dialog_newPlaylistName)).getText().toString();
						if (playlist.length() > 0) {
							addVideosToLocalPlaylist(playlist, false);
						}
					}
				})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.show();
	}

	/**
	 * Asks for a name, starting with the current playlist name. An empty name does nothing, and an
	 * existing name goes to the overwrite-or-append dialog instead of being saved.
	 */
	private void showSaveAsLocalPlaylistDialog() {
		final LinearLayout dialogView = (LinearLayout) View.inflate(getActivity(), R.layout.dialog_rename, null);

		EditText editText = (EditText) dialogView.findViewById(R.id.dialog_newPlaylistName);
		editText.setText(localPlaylistName);

		TextView desc = (TextView) dialogView.findViewById(R.id.dialog_newPlaylist_description);
		desc.setText("Input playlist name:");

		new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.save_as_playlist_menu))
				.setView(dialogView)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String playlist = ((EditText) dialogView.findViewById(R.id.dialog_newPlaylistName)).getText().toString();
						if (playlist.length() > 0) {
							LocalPlaylistStorage localPlaylistStorage = LocalPlaylistStorage.getInstance();
							if (localPlaylistStorage.isExist(playlist)) {
								showSaveOverwriteAppend(playlist);
								return;
							}
							addVideosToLocalPlaylist(playlist, false);
						}
					}
				})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The save item opens the name dialog. The search button searches for the target playlist
		// if there is one, otherwise for the playlist name.
		if (item.getItemId() == OPTION_MENU_SAVE_AS_PLAYLIST) {
			showSaveAsLocalPlaylistDialog();
			return true;
		} else if (item.getItemId() == R.id.action_search_btn) {
			if (targetPlaylist != null) {
				MainActivity.mainActivity.pushSearchFragmentWithKeyword(targetPlaylist);
			} else {
				MainActivity.mainActivity.pushSearchFragmentWithKeyword(localPlaylistName);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
