/*
 * Renders the navigation drawer rows from DrawerMenuItem objects. Each item chooses one of two
 * title styles by its indent flag, plus its icons, count, expand arrow and an optional
 * new-playlist button. Because convertView is recycled, each branch sets every view's visibility
 * both ways, so a row never keeps state from the item it last showed. The new-playlist button
 * opens a name dialog that creates a playlist in LocalPlaylistStorage and then broadcasts the
 * update.
 */
package com.soldenix.android.foxtube.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.soldenix.android.foxtube.MainActivity;
import com.soldenix.android.foxtube.NavigationDrawerFragment;
import com.soldenix.android.foxtube.R;
import com.soldenix.android.foxtube.database.LocalPlaylistStorage;
import com.soldenix.android.foxtube.model.DrawerMenuItem;
import com.soldenix.android.foxtube.util.Broadcast;

import java.util.ArrayList;

public class DrawerMenuAdapter extends BaseAdapter {
	LayoutInflater inflater;
    Context ctx;
	ArrayList<DrawerMenuItem> dataSource;
    int layoutId;
    
    public DrawerMenuAdapter(Context ctx, int layoutId, ArrayList<DrawerMenuItem> dataSource) {
        this.ctx = ctx;
        this.dataSource = dataSource;
        this.layoutId = layoutId;
        this.inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
	public DrawerMenuItem getItem(int position) {
		return dataSource.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as its id, so ids change whenever the list is reordered.
		return position;
	}

	@Override
	public int getCount() {
		return dataSource.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating with the parent but without attaching lets the layout's own params apply while
        // the ListView keeps control of adding the row.
        if(convertView == null) {
        	convertView = inflater.inflate(layoutId, parent, false);
        }
        
        DrawerMenuItem dmi = getItem(position);
        
		TextView tv_main_title = (TextView)convertView.findViewById(R.id.drawer_menu_main_title);
		TextView tv_title = (TextView)convertView.findViewById(R.id.drawer_menu_title);
		
		// Indented items, the children under a header, use the plain title view, and top-level
		// items use the main title view. Only one of the two is ever visible.
		if(dmi.shouldIndent) {
			tv_title.setText(dmi.displayName);			
			tv_title.setVisibility(View.VISIBLE);
			tv_main_title.setVisibility(View.GONE);
		}
		else {
			tv_main_title.setText(dmi.displayName);				
			tv_title.setVisibility(View.GONE);
			tv_main_title.setVisibility(View.VISIBLE);
		}
		
		ImageView iv_playing = (ImageView) convertView.findViewById(R.id.drawer_menu_playing);
		ImageView iv_nonindent_icon = (ImageView) convertView.findViewById(R.id.drawer_menu_icon);
		Space indentSpace = (Space) convertView.findViewById(R.id.drawer_menu_indent_space);
		indentSpace.setVisibility(dmi.shouldIndent && !dmi.isPlaying? View.VISIBLE:View.GONE);

		TextView tv_count = (TextView)convertView.findViewById(R.id.drawer_menu_count);
		// A negative count hides the number with INVISIBLE rather than GONE, so the row keeps its
		// width. For example -1 is hidden while 0 shows "0". The text is set either way.
		tv_count.setVisibility(dmi.count >= 0? View.VISIBLE : View.INVISIBLE);
		tv_count.setText(String.valueOf(dmi.count));
		
		ImageView iv_arrow = (ImageView) convertView.findViewById(R.id.tree_arrow);
		
		if(dmi.shouldIndent) {
			iv_playing.setVisibility(dmi.isPlaying ? View.VISIBLE : View.GONE);
			iv_nonindent_icon.setVisibility(View.GONE);
		}
		else {
			iv_playing.setVisibility(View.GONE);
			
	        // Top-level items get an icon only when their id matches one of the known drawer
	        // sections. Any other id hides the icon, so a recycled row never shows a stale image.
	        if(dmi.id == NavigationDrawerFragment.DRAWER_MENU_SEARCH_ID) {
	        	iv_nonindent_icon.setImageResource(R.drawable.leftmenu_search);
	        	iv_nonindent_icon.setVisibility(View.VISIBLE);    
	        }
	        else if(dmi.id == NavigationDrawerFragment.DRAWER_MENU_TUTORIAL_ID) {
	        	iv_nonindent_icon.setImageResource(R.drawable.leftmenu_tutorial);
	        	iv_nonindent_icon.setVisibility(View.VISIBLE);    	
	        }
	        else if(dmi.id == NavigationDrawerFragment.DRAWER_MENU_CURRENT_PLAYLIST_ID) {
	        	iv_nonindent_icon.setImageResource(R.drawable.leftmenu_currentplaylist);
	        	iv_nonindent_icon.setVisibility(View.VISIBLE);
	        }
	        else if(dmi.id == NavigationDrawerFragment.DRAWER_MENU_SETTINGS_ID) {
	        	iv_nonindent_icon.setImageResource(R.drawable.leftmenu_settings);
	        	iv_nonindent_icon.setVisibility(View.VISIBLE);    	
	        }
	        else if(dmi.id == NavigationDrawerFragment.DRAWER_MENU_MY_ACCOUNT_ID) {
	        	iv_nonindent_icon.setImageResource(R.drawable.leftmenu_myaccount);
	        	iv_nonindent_icon.setVisibility(View.VISIBLE);
	        }
	        else if(dmi.id == NavigationDrawerFragment.DRAWER_MENU_PLAYLIST_ID) {
	        	iv_nonindent_icon.setImageResource(R.drawable.leftmenu_playlist);
	        	iv_nonindent_icon.setVisibility(View.VISIBLE);
	        }
	        else {
	        	iv_nonindent_icon.setVisibility(View.GONE);
	        }				
		}
		
		// Only collapsable items show the arrow, and its image reflects the current collapsed
		// flag. The caller must update isCollapsed and refresh the adapter to flip the arrow.
		if(dmi.isCollapsable) {
			if(dmi.isCollapsed) {
				iv_arrow.setImageResource(R.drawable.tree_arrow_collapsed);
			}
			else {
				iv_arrow.setImageResource(R.drawable.tree_arrow_expanded);
			}
			iv_arrow.setVisibility(View.VISIBLE);
		}
		else {
			iv_arrow.setVisibility(View.GONE);
		}
		
		ImageButton new_playlist_button = (ImageButton) convertView.findViewById(R.id.new_playlist_button);
		// Only the playlist header row gets the add button. The same shared listener instance is
		// reattached on each bind.
		if(dmi.id == NavigationDrawerFragment.DRAWER_MENU_PLAYLIST_ID) {
			new_playlist_button.setVisibility(View.VISIBLE);
			new_playlist_button.setOnClickListener(onNewPlaylistClickListener);
		}
		else {
			new_playlist_button.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	/**
	 * Shared by every playlist header row. It builds its dialog from the static
	 * MainActivity.mainActivity rather than from the adapter's ctx.
	 */
	android.view.View.OnClickListener onNewPlaylistClickListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {						
			// The layout is inflated before the builder so that the OK handler can read the
			// EditText from the same instance the dialog shows.
			final LinearLayout dialogLayout = (LinearLayout)View.inflate(MainActivity.mainActivity, R.layout.dialog_rename, null);
			new AlertDialog.Builder(MainActivity.mainActivity)
			.setTitle(MainActivity.mainActivity.getString(R.string.newplaylist))
			.setView(dialogLayout)
			.setPositiveButton( MainActivity.mainActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
			public void onClick(DialogInterface dialog, int which) {
					EditText et = (EditText)dialogLayout.findViewById(R.id.dialog_newPlaylistName); 			
					String newPlaylistName = et.getText().toString();
					// An empty name closes the dialog without doing anything. There is no
					// trimming, so a name made only of spaces passes this check.
					if(newPlaylistName.length() > 0) {					
						LocalPlaylistStorage lps = LocalPlaylistStorage.getInstance();
						// Duplicate names are refused with a toast near the top of the screen.
						// Otherwise the playlist is created and a broadcast tells listeners to
						// reload their playlist lists.
						if(lps.isExist(newPlaylistName) == false) {
							lps.createLocalPlaylist(newPlaylistName);
							Broadcast.broadcastPlaylistUpdated();
						}
						else {
							Toast toast = Toast.makeText(MainActivity.mainActivity, "Playlist already exists", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.TOP, 0, 100);
							toast.show();	
						}
					}
				}
			})
			.setNegativeButton( MainActivity.mainActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			})
			.show();
		}
	};
}
