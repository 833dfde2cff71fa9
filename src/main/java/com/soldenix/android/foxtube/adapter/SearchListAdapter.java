/*
 * Base adapter for search result lists. It inflates or recycles rows from one layout and wires an
 * optional per-row button that reports its row position to a single listener. Subclasses call
 * getView through super and then bind their own item types. setSelectedItem flags one item in the
 * shared dataSource and refreshes the list.
 */
package com.soldenix.android.foxtube.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.soldenix.android.foxtube.R;
import com.soldenix.android.foxtube.model.SearchListItem;

import java.util.ArrayList;

public class SearchListAdapter extends BaseAdapter {
	LayoutInflater inflater;
    Context ctx;
	ArrayList<SearchListItem> dataSource;
    int layoutId;

    /**
     * Leaves every field at its default null or 0. This constructor is visible only to subclasses.
     */
    protected SearchListAdapter() { }
    
	protected SearchListAdapter(Context ctx,int layoutId, ArrayList<SearchListItem> dataSource) {
        this.ctx = ctx;
        this.dataSource = dataSource;		
        this.layoutId = layoutId;
        this.inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	OnButtonClickListener listener = null;
    public static interface OnButtonClickListener {
    	public void onButtonClick(View v, int position);    	
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) { this.listener = listener; }
    
    View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(listener != null) {
				// The position comes from the button's tag, which getView rewrites on each bind.
				// This keeps it correct after recycling. Nothing happens when no listener is set.
				int position = (Integer)v.getTag();
				listener.onButtonClick(v, position);
			}
		}		
    };
    
	@Override
	public SearchListItem getItem(int position) {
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
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = inflater.inflate(layoutId, parent, false);
		}
        
        ImageButton ib = (ImageButton) convertView.findViewById(R.id.video_button);
        // The button is optional, so layouts without a video_button still work. The position goes
        // on the button, not the row, which leaves the row's tag free for the subclass holders.
        if(ib != null) {
	        ib.setTag(position);
	        ib.setOnClickListener(onClickListener);
        }
        
		return convertView;
	}
			
	public void setSelectedItem(int position) {
		int ii = 0;
		for(SearchListItem vli : dataSource) {
			// Exactly the item at position ends up selected and all others are cleared. An
			// out-of-range position clears them all.
			vli.selected = (position == ii);	
			ii++;
		}
		notifyDataSetChanged();		
	}	
}
