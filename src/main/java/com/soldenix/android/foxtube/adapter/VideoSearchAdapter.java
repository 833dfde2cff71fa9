/*
 * Shows video search results and, once a target playlist is chosen, lets each row's button add the
 * video to that playlist or remove it. A cached set of the target playlist's video ids decides
 * each row's state. It is rebuilt from LocalPlaylistStorage when marked dirty, and it is edited in
 * place on each toggle. Selecting or reloading the target marks it dirty; only
 * notifyTargetPlaylistChanged also refreshes the rows.
 */
package com.soldenix.android.foxtube.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.soldenix.android.foxtube.R;
import com.soldenix.android.foxtube.database.LocalPlaylistStorage;
import com.soldenix.android.foxtube.model.SearchListItem;
import com.soldenix.android.foxtube.model.VideoListItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class VideoSearchAdapter extends SearchListAdapter {
	private String targetPlaylist;
	private boolean isDirty = true;
	private Set<String> videoSet = new HashSet<String>();
    
	public VideoSearchAdapter(Context ctx,int layoutId, ArrayList<SearchListItem> dataSource) {
		super(ctx, layoutId, dataSource);
	}

	void updateVideoSet() {
		// Rebuilds only while isDirty, which starts true and is set again by setTargetPlaylist
		// and notifyTargetPlaylistChanged; other calls reuse the cached set.
		if(isDirty) {
			videoSet = new HashSet<String>();
			// With no target the set stays empty, so no row counts as already in a playlist.
			if(targetPlaylist != null) {
				for(VideoListItem tli : LocalPlaylistStorage.getInstance().getPlaylist(targetPlaylist).getVideos()) {					
					videoSet.add(tli.id);
				}
			}
			isDirty = false;
		}
	}

	public void setTargetPlaylist(String targetPlaylistName) {
		targetPlaylist = targetPlaylistName;		
		Log.e("", "setTargetPlaylist = " + targetPlaylistName);
		// The set is rebuilt immediately, but the rows are not refreshed here, so visible rows
		// update on the next bind or notify.
		isDirty = true;
		updateVideoSet();
	}	
	
	public void notifyTargetPlaylistChanged() {
		isDirty = true;
		
		updateVideoSet();
		
		notifyDataSetChanged();
	}

    // Toggles the item's membership in the target playlist
    View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = (Integer)v.getTag();
			VideoListItem vli = (VideoListItem)dataSource.get(position);
			// Storage and the cached set change together, so the set stays in step without being
			// marked dirty. Both calls pass targetPlaylist, which the button is visible only when
			// non-null.
			if(videoSet.contains(vli.id)) {
				LocalPlaylistStorage.getInstance().removeFromLocalPlaylist(targetPlaylist, vli);
				videoSet.remove(vli.id);
			}
			else {
				LocalPlaylistStorage.getInstance().addToLocalPlaylist(targetPlaylist, vli);
				videoSet.add(vli.id);
			}
			notifyDataSetChanged();
		}		
    };

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base call inflates or recycles the row and sets the button tag. The holder is then
		// cached in the row's tag, as in the other search adapters.
		convertView = super.getView(position, convertView, parent);
		   
        VideoViewHolder viewHolder;
        if (convertView.getTag() == null)
        {
        	viewHolder = new VideoViewHolder(convertView);
        	convertView.setTag(viewHolder);
        } else {
            viewHolder = (VideoViewHolder) convertView.getTag();
        }
		
        VideoListItem videoListItem = (VideoListItem)dataSource.get(position);
        
		// The current id set is passed in so the holder can show whether this video is already in
		// the target playlist.
		viewHolder.composeWithVideoListItemAndTarget(videoListItem, videoSet);		
		
        ImageButton ib = (ImageButton) convertView.findViewById(R.id.video_button);
        ib.setTag(position);
        ib.setOnClickListener(onClickListener);
        // The button appears only once a target playlist is set. With no target, a click could not
        // add to or remove from any playlist.
        ib.setVisibility(targetPlaylist == null ? View.GONE : View.VISIBLE);
        
        return convertView;
	}

}
