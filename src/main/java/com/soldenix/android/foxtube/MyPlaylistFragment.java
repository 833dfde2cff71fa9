/*
 * Lists the playlists returned by SearchResultTask in MY_PLAYLIST mode, sorted by title, and lets
 * the user open, add, rename or delete them. The fragment is the task's listener. Results arrive
 * through onNewResultFetched and are merged into items, the list that backs the adapter.
 * onCompleted either stores that list in the task's cache or, after an add, rename or delete,
 * reloads it from scratch. Paging swaps in a new task that carries the previous task's next-page
 * token. The edit requests all go through whichever task the task field currently holds.
 */
package com.soldenix.android.foxtube;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.soldenix.android.foxtube.adapter.PlaylistSearchAdapter;
import com.soldenix.android.foxtube.backend.FoxListView;
import com.soldenix.android.foxtube.backend.FoxListView.OnReadMoreListener;
import com.soldenix.android.foxtube.model.PlaylistListItem;
import com.soldenix.android.foxtube.model.SearchListItem;
import com.soldenix.android.foxtube.task.SearchResultTask;
import com.soldenix.android.foxtube.task.SearchResultTask.OnSearchTaskListener;
import com.soldenix.android.foxtube.task.SearchResultTask.TaskType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MyPlaylistFragment extends FoxFragment implements OnSearchTaskListener, OnReadMoreListener {
	PlaylistSearchAdapter adapter;
	ProgressBar progress;
	/**
	 * The backing list is shared with the adapter. It is cleared on reload, appended to and
	 * re-sorted on each page, and saved to the task's cache after a fetch.
	 */
	ArrayList<SearchListItem> items;	
	/**
	 * Taken from the static activity reference when the fragment is constructed, before it is
	 * attached.
	 */
	Context ctx = MainActivity.mainActivity;
	FoxListView listView;
	/**
	 * Replaced by fetchMyPlaylist and onReadMore. The add, rename and delete calls use whichever
	 * task is current.
	 */
	SearchResultTask task = new SearchResultTask(ctx, null, TaskType.MY_PLAYLIST);
	
	public MyPlaylistFragment() {
		super();
		task.setOnSearchTaskListener(this);
		// Created here so the adapter built in onCreateView has a list to wrap.
		items = new ArrayList<SearchListItem>();
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_playlist, container, false);

        progress = (ProgressBar)rootView.findViewById(R.id.progress);
        adapter = new PlaylistSearchAdapter(ctx, R.layout.search_playlist_item, items);
		listView = (FoxListView)rootView.findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnReadMoreListener(this);		
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cast expects each row to hold a PlaylistListItem. Its id and title open the
				// playlist's videos in a VideoListFragment.
				PlaylistListItem pitem = (PlaylistListItem) adapter.getItem(position);
        	    
				MainActivity.mainActivity.pushFragment(VideoListFragment.newInstance(pitem.id, TaskType.VIDEO_IN_PLAYLIST, pitem.title));
			}
		});
		
		// Enables the long-press menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		// Each call of onCreateView clears items and starts a fresh fetch from the first page.
		fetchMyPlaylist();
		
		return rootView;
	}	
    @Override
    public void onResume() {
        super.onResume();
        // show home, home-as-up and title
        MainActivity.mainActivity.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_TITLE);
        getActivity().supportInvalidateOptionsMenu();
        
        getActivity().setTitle(getString(R.string.yt_playlists));
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    }
    
	private void fetchMyPlaylist() {
		Log.e("", "-------------- FETCH ---------------");
		// Clearing the list and notifying the adapter keeps the two in step before new pages
		// arrive.
		items.clear();
		adapter.notifyDataSetChanged();
		
		// The fresh task has no page token, so it starts from the first page.
		task = new SearchResultTask(ctx, null, TaskType.MY_PLAYLIST);
		task.setOnSearchTaskListener(this);
		task.execute();

	}
	
	public static final int OPTION_MENU_ADD_PLAYLIST = 1000;
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    	menu.add(Menu.NONE, OPTION_MENU_ADD_PLAYLIST, Menu.NONE, "Add playlist");
    	menu.findItem(R.id.action_search_btn).setVisible(false);
        menu.findItem(R.id.action_searchhistory).setVisible(false);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == OPTION_MENU_ADD_PLAYLIST) {
        	final View dialogView = View.inflate(getActivity(), R.layout.dialog_rename, null);
        	new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.newplaylist)).setView(dialogView).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) {
        			String newname = ((EditText)dialogView.findViewById(R.id.dialog_newPlaylistName)).getText().toString();
        			// Empty names are ignored. Duplicates are found by an exact, case-sensitive
        			// title match against the loaded items, so "Music" and "music" count as
        			// different names.
        			if(newname.length() > 0) {
        			
        				boolean overlap = false;
        				for(SearchListItem existing: items) {
        					if(existing.title.equals(newname)) {
        						overlap = true;
        						break;
        					}
        				}


        				if(!overlap) {
        					// onCompleted reloads the whole list when it is told an
        					// ADD_MY_PLAYLIST task has finished.
        					task.addMyPlaylist(newname);
        				} else {
        					// On a name clash only a log line is written; unlike rename, no toast
        					// is shown.
        					Log.e("","이미 존재하는 이름");
        				}
        			}
        		}
        	}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) {
        			;
        		}
        	}).show();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }    

	/**
	 * Orders playlists by title ignoring case, so "apple" sorts before "Banana".
	 */
	public static final Comparator<SearchListItem> itemComparator = new Comparator<SearchListItem>() {

		@Override
		public int compare(SearchListItem item1, SearchListItem item2) {
			return item1.title.compareToIgnoreCase(item2.title);
		}
	};

	
	public static final int CONTEXT_MENU_RENAME_PLAYLIST = 2001;
	public static final int CONTEXT_MENU_DELETE_PLAYLIST = 2002;	
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Records this fragment as the owner of the menu so onContextItemSelected can ignore
        // selections from other fragments' menus.
        MainActivity.mainActivity.contextMenuOwnerFragment = this;
        
		menu.add(Menu.NONE, CONTEXT_MENU_RENAME_PLAYLIST, Menu.NONE, "Rename Playlist");
		menu.add(Menu.NONE, CONTEXT_MENU_DELETE_PLAYLIST, Menu.NONE, "Delete Playlist");
        
        
    }
    
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Context item selections are offered to each fragment in turn. Returning false leaves
		// this one for the fragment that owns the menu.
		if(MainActivity.mainActivity.contextMenuOwnerFragment != this)
			return false;
		
        // The row position is used directly as an index into items, the list the adapter wraps.
        final AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        final int index = info.position;		

        if(item.getItemId() == CONTEXT_MENU_RENAME_PLAYLIST) {
			final View dialogView = View.inflate(getActivity(), R.layout.dialog_rename, null);
			// The title is prefilled and compared; the playlist id goes to the API.
			final String origName = items.get(index).title;
			((EditText)dialogView.findViewById(R.id.dialog_newPlaylistName)).setText(origName);
        	new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.rename_playlist)).setView(dialogView).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) {
        			String newname = ((EditText)dialogView.findViewById(R.id.dialog_newPlaylistName)).getText().toString();
        			if(newname.length() > 0) {
        				// An unchanged name closes the dialog without sending any request.
        				if(newname.equals(origName)) {
        					//same name
        					return;
        				}
        					
        				boolean overlap = false;
        				for(SearchListItem existing: items) {
        					if(existing.title.equals(newname)) {
        						overlap = true;
        						break;
        					}
        				}


        				if(!overlap) {
        					// Sends the rename for the id of the long-pressed row. onCompleted
        					// reloads the list when the RENAME_MY_PLAYLIST type is reported.
        					task.updateMyPlaylistName(items.get(index).id, newname);
        				} else {
							Toast t = Toast.makeText(getActivity(), "Playlist already exists", Toast.LENGTH_SHORT);
							t.setGravity(Gravity.TOP, 0, 100);
							t.show();        					
        				}

					
        			}
        		}
        	}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) {
        			;
        		}
        	}).show();
            return true;
        } else if(item.getItemId() == CONTEXT_MENU_DELETE_PLAYLIST) {
			// The playlist title fills the format placeholder in the confirmation text.
			String msg = String.format(getString(R.string.delete_playlist_youtube_q), items.get(index).title);

			new AlertDialog.Builder(getActivity()).setIcon(R.drawable.dialog_alert).setTitle(
			        "FoxTube").setMessage(msg).
			        setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	// Deletion goes by playlist id. When DELETE_MY_PLAYLIST is reported,
			            	// onCompleted reloads the list.
			            	task.deleteMyPlaylist(items.get(index).id);
				        }
			        }).
			        setNegativeButton(getString(R.string.cancel), null).show();
			
        }
        return super.onContextItemSelected(item);
    }
    @Override
	public void onReadMore(ListView list) {
		if(!task.isProgressing()) {
			if(task.hasMore()) {
				String nextPageToken = task.getNextPageToken();
				task = new SearchResultTask(ctx, null, TaskType.MY_PLAYLIST);
				task.setNextPageToken(nextPageToken);
				task.setOnSearchTaskListener(this);
				task.execute();
			} else {
				Toast.makeText(getActivity(), "No More Results", Toast.LENGTH_SHORT).show();
			}
	    }
	}    

	@Override
	public void onFetchStarted() {
		// Posting runs the visibility change on the UI thread, whatever thread the callback comes
		// from.
		progress.post(new Runnable() {
		     public void run() {
		    	 progress.setVisibility(View.VISIBLE);
		     } });			

	}

	@Override
	public void onNewResultFetched(TaskType type, final ArrayList<SearchListItem> newitems) {
		// The append, the sort and the notify run together on the UI thread. Each page is merged
		// into the full title order instead of being added at the end.
		listView.post(new Runnable() {
		     public void run() {
		    	 items.addAll(newitems);

					Collections.sort(items, itemComparator);		
					adapter.notifyDataSetChanged();
		     } });	
	}

	@Override
	public void onResultUpdated(TaskType type, SearchListItem updatedItem) {
		// Matches by id and updates only the first match in place. An update with no matching id
		// changes nothing, but the adapter is still refreshed.
		for(SearchListItem item: items) {
			if(item.id.equals(updatedItem.id)) {
				item.updateWithItem(updatedItem);
				break;
			}
		}

		listView.post(new Runnable() {
		     public void run() {
		    	 adapter.notifyDataSetChanged();
		     } });	
	}

	@Override
	public void onCompleted(TaskType type) {
		progress.post(new Runnable() {
		     public void run() {
		    	 progress.setVisibility(View.INVISIBLE);
		     } });	
		
		// After an edit the list is rebuilt by a fresh fetch instead of being patched locally.
		if(type == TaskType.RENAME_MY_PLAYLIST || type == TaskType.DELETE_MY_PLAYLIST || type == TaskType.ADD_MY_PLAYLIST) {
			fetchMyPlaylist();
		} else {
			// Stores the list under a fixed key once a fetch completes, posted after the page that
			// onNewResultFetched posted. A reload's own completion stores the reloaded list.
			listView.post(new Runnable() {
			     public void run() {
			    	 task.getCache().saveObject(SearchResultTask.MY_PLAYLIST_CACHE_KEY, items);
			     } });
		}
	}

	@Override
	public void onError(TaskType type, String error) {
		// An error only hides the spinner; items keeps whatever was already loaded.
		progress.post(new Runnable() {
		     public void run() {
		    	 progress.setVisibility(View.INVISIBLE);
		     } });	

	}


}
