/*
 * Backs a reorderable list of the videos in one local playlist, for use in a DragSortListView.
 * getView binds each row through a VideoViewHolder and shows the reorder handle only in edit mode.
 * drop moves an item and rewrites every item's order field to match its new index. setSelectedItem
 * and setEditMode change shared state and then refresh all rows.
 */
package com.soldenix.android.foxtube.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.soldenix.android.foxtube.R;
import com.soldenix.android.foxtube.model.VideoListItem;
import com.soldenix.android.widget.DragSortListView;

import java.util.ArrayList;

public class LocalPlaylistAdapter extends BaseAdapter implements DragSortListView.DropListener {
	LayoutInflater inflater;
    Context ctx;
	ArrayList<VideoListItem> dataSource;
    int layoutId;
    
	public LocalPlaylistAdapter(Context ctx, int layoutId, ArrayList<VideoListItem> dataSource) {
        this.ctx = ctx;
        this.dataSource = dataSource;		
        this.layoutId = layoutId;
        this.editMode = false;        
        this.inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * There is at most one listener, and it is null until one is set. Clicks that arrive with no
	 * listener set are ignored.
	 */
	OnButtonClickListener listener = null;
    public static interface OnButtonClickListener {
    	public void onButtonClick(View v, int position);    	
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) { this.listener = listener; }	
    
    View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(listener != null) {
				// The row position is read back from the button's tag, which getView sets on each
				// bind. This keeps the position correct after the row is recycled.
				int position = (Integer)v.getTag();
				listener.onButtonClick(v, position);
			}
		}		
    };	
	
	@Override
	public VideoListItem getItem(int position) {
		return dataSource.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return dataSource.size();
	}
	
    /**
     * Starts false. It is read on every bind to decide whether the reorder handle is visible.
     */
    boolean editMode;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = inflater.inflate(layoutId, parent, false);
		}
		
		VideoViewHolder viewHolder;
        // The row is inflated above if needed, so a null tag here means a new row that needs a
        // holder. The holder is created once per row view.
        if (convertView.getTag() == null)
        {
        	viewHolder = new VideoViewHolder(convertView);
        	convertView.setTag(viewHolder);
        } else {
            viewHolder = (VideoViewHolder) convertView.getTag();
        }
        
        viewHolder.iv_reorder.setVisibility(editMode == true ? View.VISIBLE : View.GONE);  		
        
        VideoListItem videoListItem = dataSource.get(position);
        viewHolder.composeWithVideoListItem(videoListItem);
        
        // The button's tag and listener are set on every bind, but the button is then hidden. In
        // this list it cannot be clicked.
        ImageButton ib = (ImageButton) convertView.findViewById(R.id.video_button);
        ib.setTag(position);
        ib.setOnClickListener(onClickListener);    	
        ib.setVisibility(View.GONE); 	   
        
        return convertView;
	}	
	
	/**
	 * Marks exactly the item at position as selected and clears all others. A position outside the
	 * list leaves no item selected. For example, with three items, setSelectedItem(1) gives false,
	 * true, false.
	 */
	public void setSelectedItem(int position) {
		int ii = 0;
		for(VideoListItem vli : dataSource) {
			vli.selected = (ii == position);	
			ii++;
		}
		notifyDataSetChanged();		
	}
	
	public void setEditMode(boolean mode) {
		editMode = mode;
		notifyDataSetChanged();		
	}

	@Override
	public void drop(int from, int to) {
		for(VideoListItem vli : dataSource) {
			Log.e("",dataSource.indexOf(vli) + " : " + vli.title);
		}
		
		VideoListItem vli_from = dataSource.get(from);
		
		// Removing before inserting means to is an index into the shortened list. With [A,B,C],
		// drop(0,2) removes A to give [B,C] and then adds at 2 to give [B,C,A].
		dataSource.remove(from);
		
		dataSource.add(to, vli_from); 

		// Each item's order is renumbered to its new index, 0 to n-1, so in the example B=0, C=1
		// and A=2. indexOf finds the item by equals.
		for(VideoListItem vli : dataSource) {
			vli.order = dataSource.indexOf(vli);
		}
		
		for(VideoListItem vli : dataSource) {	
			Log.e("", dataSource.indexOf(vli) + " : " + vli.title);
		}
		
		notifyDataSetChanged();
	}
}
