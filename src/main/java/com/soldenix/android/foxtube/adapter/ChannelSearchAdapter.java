/*
 * Shows channel search results by reusing the base search row and filling in a title, a
 * description and an optional video count. The base getView inflates or recycles the row and wires
 * its optional button. This class then attaches a holder to the row and fills it from the
 * ChannelListItem at that position. The base adapter's dataSource must hold ChannelListItem
 * objects at every position this adapter renders, or the cast fails.
 */
package com.soldenix.android.foxtube.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldenix.android.foxtube.R;
import com.soldenix.android.foxtube.model.ChannelListItem;
import com.soldenix.android.foxtube.model.SearchListItem;

import java.util.ArrayList;

public class ChannelSearchAdapter extends SearchListAdapter {
	public ChannelSearchAdapter(Context ctx,int layoutId, ArrayList<SearchListItem> dataSource) {
		super(ctx, layoutId, dataSource);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base class inflates a row only when none is recycled, and it tags only the button,
		// never the row itself, so the row's tag stays free for the holder.
		convertView = super.getView(position, convertView, parent);
		   
		ChannelResultViewHolder viewHolder;
		
        // A null tag means a freshly inflated row, so its child views are looked up once and
        // cached; a recycled row reuses its cached holder.
        if (convertView.getTag() == null)
        {
        	viewHolder = new ChannelResultViewHolder(convertView);
        	convertView.setTag(viewHolder);
        } else {
            viewHolder = (ChannelResultViewHolder) convertView.getTag();
        }
        
        ChannelListItem channelListItem = (ChannelListItem)dataSource.get(position);
        viewHolder.composeWithChannelListItem(channelListItem);		

        return convertView;
	}

    public class ChannelResultViewHolder {
        public TextView tv_title;
        public TextView tv_desc;
        public TextView tv_videoCount;
   
        public ChannelResultViewHolder(View view) {
        	tv_title = (TextView)view.findViewById(R.id.channel_title);
        	tv_desc = (TextView)view.findViewById(R.id.channel_desc);
        	tv_videoCount = (TextView)view.findViewById(R.id.channel_videocount);
        }
        
        public void composeWithChannelListItem(ChannelListItem channelListItem) {
        	tv_title.setText(channelListItem.title);
        	tv_desc.setText(channelListItem.desc);
        	
        	// Clearing first matters because rows are recycled: without it a row whose item has no
        	// count would keep the previous item's text. A count of 12 shows "12 videos"; a null
        	// count leaves the field blank.
        	tv_videoCount.setText("");
        	if(channelListItem.videoCount != null) {
        		tv_videoCount.setText(channelListItem.videoCount + " videos");
        	}
        }
	}
}
