/*
 * Shows playlist search results by reusing the base search row and filling in a title and an
 * optional track count. Rows are inflated and given a button by the base getView; this class then
 * caches a holder in the row's tag and binds the PlaylistListItem at that position. The shared
 * dataSource must hold PlaylistListItem objects for the cast to succeed.
 */
package com.soldenix.android.foxtube.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldenix.android.foxtube.R;
import com.soldenix.android.foxtube.model.PlaylistListItem;
import com.soldenix.android.foxtube.model.SearchListItem;

import java.util.ArrayList;

public class PlaylistSearchAdapter extends SearchListAdapter {
	public PlaylistSearchAdapter(Context ctx,int layoutId, ArrayList<SearchListItem> dataSource) {
		super(ctx, layoutId, dataSource);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = super.getView(position, convertView, parent);
		   
		PlaylistResultViewHolder viewHolder;
		
        // The base class tags only the button and never the row, so a null row tag means the row
        // has no holder yet.
        if (convertView.getTag() == null)
        {
        	viewHolder = new PlaylistResultViewHolder(convertView);
        	convertView.setTag(viewHolder);
        } else {
            viewHolder = (PlaylistResultViewHolder) convertView.getTag();
        }
        
        PlaylistListItem playlistListItem = (PlaylistListItem)dataSource.get(position);
        viewHolder.composeWithPlaylistListItem(playlistListItem);		

        return convertView;
	}

    public class PlaylistResultViewHolder {
        public TextView tv_title;
        public TextView tv_trackCount;
   
        public PlaylistResultViewHolder(View view) {
        	tv_title = (TextView)view.findViewById(R.id.playlist_title);
        	tv_trackCount = (TextView)view.findViewById(R.id.playlist_tarckcount);
        }
        
        public void composeWithPlaylistListItem(PlaylistListItem playlistListItem) {
        	tv_title.setText(playlistListItem.title);
        	
        	// Cleared on every bind so a recycled row doesn't show an old count. A count of 5
        	// shows "5 tracks" and a null count leaves the field blank.
        	tv_trackCount.setText("");
        	if(playlistListItem.trackCount != null) {
        		tv_trackCount.setText(playlistListItem.trackCount + " tracks");
        	}
        }
	}
}
