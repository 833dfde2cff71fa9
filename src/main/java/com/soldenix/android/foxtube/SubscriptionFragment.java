/*
 * Shows the signed-in user's subscribed channels in a paged list fed by SearchResultTask in
 * MY_SUBSCRIPTION mode. A single task field is replaced by each first fetch, next page and reload,
 * and this fragment receives that task's callbacks: new pages are appended to the shared items
 * list, updates patch matching items, and completion hides the spinner and then either reloads
 * after a subscribe or unsubscribe or saves the list to the task's cache. A context menu offers
 * unsubscribing, and tapping a channel opens its videos.
 */
package com.soldenix.android.foxtube;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.soldenix.android.foxtube.adapter.ChannelSearchAdapter;
import com.soldenix.android.foxtube.backend.FoxListView;
import com.soldenix.android.foxtube.model.ChannelListItem;
import com.soldenix.android.foxtube.model.SearchListItem;
import com.soldenix.android.foxtube.task.SearchResultTask;

import java.util.ArrayList;

public class SubscriptionFragment extends FoxFragment implements SearchResultTask.OnSearchTaskListener, FoxListView.OnReadMoreListener {
	public static final int CONTEXT_MENU_UNSUBSCRIBE			= 2001;
	
	/**
	 * Captured when the fragment is constructed, so it refers to whatever
	 * MainActivity.mainActivity held at that moment.
	 */
	Context ctx = MainActivity.mainActivity;

	/**
	 * Replaced by a fresh task for every fetch, page and reload; the constructor attaches this
	 * fragment as the listener of this first instance.
	 */
	SearchResultTask task = new SearchResultTask(ctx, null, SearchResultTask.TaskType.MY_SUBSCRIPTION);
	ChannelSearchAdapter adapter;
	/**
	 * Outlives the views: a recreated view gets a new adapter over this same list.
	 */
	ArrayList<SearchListItem> items = new ArrayList<SearchListItem>();
	
	ProgressBar progress;
	
	FoxListView listView;
	
	/**
	 * Set once the first page is requested, so recreating the view neither clears nor refetches
	 * the list; onCompleted resets it to force a reload.
	 */
	boolean firstSetRequested = false;
	
	public SubscriptionFragment() {
		super();
		task.setOnSearchTaskListener(this);

		setHasOptionsMenu(true);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
    	View view = inflater.inflate(R.layout.fragment_my_playlist, container, false);
    	
    	progress = (ProgressBar)view.findViewById(R.id.progress);

		adapter = new ChannelSearchAdapter(ctx, R.layout.search_channel_item, items);
    	listView = (FoxListView) view.findViewById(R.id.listView);
		listView.setAdapter(adapter);
	    listView.setOnReadMoreListener(this);
	    
        listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				ChannelListItem item = (ChannelListItem) adapter.getItem(position);
				// Opens the channel's videos by its subscriptionChannelId, titled with its title;
				// the cast expects the adapter to hold ChannelListItem objects.
				MainActivity.mainActivity.pushFragment( VideoListFragment.newInstance( item.subscriptionChannelId, SearchResultTask.TaskType.VIDEO_IN_CHANNEL, item.title));				
			}
		}); 
		
		registerForContextMenu(listView);
    	
    	
    	fetchMySubscription();
    	
    	return view;
    }
    
    
    
	
	@Override
	public void onResume() {
	    super.onResume();
	    // show home, home-as-up and title
	    MainActivity.mainActivity.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_TITLE);
		getActivity().invalidateOptionsMenu();
		getActivity().setTitle(getString(R.string.yt_subscriptions));
	}
	@Override
	public void onPause() {
	    super.onPause();
	}

	private void fetchMySubscription() {
		if (firstSetRequested) 
			return;
		
		items.clear();
		adapter.notifyDataSetChanged();
		task = new SearchResultTask(ctx, null, SearchResultTask.TaskType.MY_SUBSCRIPTION);
		task.setOnSearchTaskListener(this);
		task.execute();
		firstSetRequested = true;
	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Records this fragment as the menu's owner, because a selected context item is offered to
		// every fragment and onContextItemSelected must ignore menus opened elsewhere.
		MainActivity.mainActivity.contextMenuOwnerFragment = this;
		menu.add(Menu.NONE, CONTEXT_MENU_UNSUBSCRIBE, Menu.NONE, "Unsubscribe");
	}
	@Override
	public boolean  onContextItemSelected(MenuItem item) {
		if (MainActivity.mainActivity.contextMenuOwnerFragment != this) return false;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int idx = info.position;
		if (item.getItemId() == CONTEXT_MENU_UNSUBSCRIBE) {
			// Unsubscribing goes through the current task; its completion with type UNSUBSCRIBE
			// triggers the reload in onCompleted.
			task.unsubscribe( items.get(idx).id );
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onReadMore(ListView listView) {
		// Scroll-end events are ignored while a fetch is running, so one page is not requested
		// twice.
		if (task.isProgressing()) return;
		if (task.hasMore()) {
			String nextPageToken = task.getNextPageToken();
			// A new task carries the saved token forward; the pages it fetches are appended to
			// items by onNewResultFetched rather than replacing them.
			task = new SearchResultTask(ctx, null, SearchResultTask.TaskType.MY_SUBSCRIPTION);
			task.setNextPageToken(nextPageToken);
			task.setOnSearchTaskListener(this);
			task.execute();
		} else {
			Log.e("","--------------------------------");
			Toast.makeText(getActivity(), "No More Results", Toast.LENGTH_SHORT).show();
		}
	}
	
	
	
	
	@Override
	public void onFetchStarted() {
		progress.post(new Runnable() {
			
			@Override
			public void run() {
				progress.setVisibility(View.VISIBLE);	
			}
		});
	}

	@Override
	public void onNewResultFetched(final SearchResultTask.TaskType taskType, final ArrayList<SearchListItem> newItems) {
		// Posting to the list view makes the list change and the adapter notification run together
		// on the UI thread.
		listView.post(new Runnable() {
			@Override
			public void run() {
				items.addAll(newItems);
				adapter.notifyDataSetChanged();
				
			}
		});
	}



	@Override
	public void onResultUpdated(SearchResultTask.TaskType taskType, SearchListItem updatedItem) {
		// Patches only the first item with the same id, on the calling thread, and posts only the
		// redraw.
		for (SearchListItem item : items) {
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
	public void onCompleted(SearchResultTask.TaskType taskType) {
		progress.post(new Runnable() {
			@Override
			public void run() {
				progress.setVisibility(View.INVISIBLE);
			}
		});
		if (taskType == SearchResultTask.TaskType.SUBSCRIBE || taskType == SearchResultTask.TaskType.UNSUBSCRIBE ) {
			// reload the list after the subscriptions changed
			firstSetRequested = false;
			fetchMySubscription();
		} else {
			// Saves the items under a fixed key once a fetch completes, posted after the page that
			// onNewResultFetched posted. A reload's own completion saves the reloaded list.
			listView.post(new Runnable() {
				@Override
				public void run() {
					task.getCache().saveObject(SearchResultTask.MY_SUBSCRIPTION_CACHE_KEY, items);
				}
			});
		}
	}

	@Override
	public void onError(SearchResultTask.TaskType taskType,String errmsg) {
		// On error only the spinner is hidden; items fetched so far stay, and firstSetRequested
		// stays set.
		progress.post(new Runnable() {
			@Override
			public void run() {
				progress.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		menu.findItem(R.id.action_search_btn).setVisible(false);
		menu.findItem(R.id.action_searchhistory).setVisible(false);
	}
}
