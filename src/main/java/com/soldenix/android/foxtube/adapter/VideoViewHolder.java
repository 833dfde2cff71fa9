/*
 * Binds one VideoListItem to the views of a list row and redraws parts of that row as playback or
 * caching changes. The constructor finds the child views once. composeWithVideoListItem fills the
 * text, colours and status icons. Values it loads lazily (played state, cache state, quality and
 * file size) are written back onto the item, so later binds reuse them. updateProgress and
 * updatePlayedState store the new state on the item first and then redraw only the affected views.
 */
package com.soldenix.android.foxtube.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldenix.android.foxtube.MainActivity;
import com.soldenix.android.foxtube.R;
import com.soldenix.android.foxtube.backend.YTDownloader;
import com.soldenix.android.foxtube.database.DBAccess;
import com.soldenix.android.foxtube.database.VideoInfoStorage;
import com.soldenix.android.foxtube.model.VideoListItem;
import com.soldenix.android.foxtube.model.VideoListItem.CacheState;
import com.soldenix.android.foxtube.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.Set;

public class VideoViewHolder {
	public ImageView iv_thumbnail;
	public TextView tv_title, tv_date, tv_ownername, tv_duration, tv_viewcount, tv_rate, tv_filesize, tv_cacheprogress;
	public ImageView iv_playedstate, iv_cachestatus, iv_videoviewicon, iv_videorateicon, iv_videoquality, iv_reorder;
    public ImageButton btn_add;    // add to playlist
	public View container;
	public VideoViewHolder(View container) {
		this.container = container;
		
        iv_thumbnail = (ImageView) container.findViewById(R.id.video_thumbnail);
        tv_title = (TextView) container.findViewById(R.id.video_title);
        tv_date = (TextView) container.findViewById(R.id.video_date);
        tv_ownername = (TextView) container.findViewById(R.id.video_owner);
        tv_duration = (TextView) container.findViewById(R.id.video_duration);
        tv_viewcount = (TextView) container.findViewById(R.id.video_viewcount);
        tv_filesize = (TextView) container.findViewById(R.id.video_filesize);
        tv_rate = (TextView) container.findViewById(R.id.video_rate);
        
        iv_cachestatus = (ImageView) container.findViewById(R.id.video_cachestatus);
        iv_playedstate = (ImageView) container.findViewById(R.id.video_viewstatus);       
        tv_cacheprogress = (TextView) container.findViewById(R.id.video_cacheprogress);
        iv_reorder = (ImageView) container.findViewById(R.id.video_reorder);
        iv_videoquality = (ImageView) container.findViewById(R.id.video_quality);

        iv_videoviewicon = (ImageView) container.findViewById(R.id.video_viewicon);
        iv_videorateicon = (ImageView) container.findViewById(R.id.video_rateicon);
        
        btn_add = (ImageButton) container.findViewById(R.id.video_button);
	}
	
	// derives the cache state from the downloader's current status
	private void _updateCacheState(VideoListItem videoListItem) {
		// Checks run in a fixed priority: a finished download wins over a recorded error, and
		// either wins over a live downloader. A downloader that exists but is not downloading
		// counts as Paused, and no downloader at all counts as NotCached.
		if(YTDownloader.isDownloaded(videoListItem.id)) {
			videoListItem.cacheState = CacheState.Cached;
		} else if(YTDownloader.isDownloadError(videoListItem.id)) {
			videoListItem.cacheState = CacheState.Error;
		} else {
			YTDownloader downloader = YTDownloader.getDownloader(videoListItem.id);
			if(downloader != null) {
				if(downloader.isDownloading) {
					videoListItem.cacheState = CacheState.Cacheing;
				} else {
					videoListItem.cacheState = CacheState.Paused;
				}
			} else {
				videoListItem.cacheState = CacheState.NotCached;
			}
		}
	}
	
	/**
	 * The quality badge shows only when the cache state is not NotCached and caching is enabled;
	 * otherwise it is removed with GONE. The quality string is fetched from VideoInfoStorage only
	 * while the item holds null, and is then kept on the item. Only 240, 360, 720 and 1080 map to
	 * a badge; any other string leaves the current image as it is.
	 */
	public void refreshVideoQuality(VideoListItem videoListItem) {
		if(videoListItem.videoQuality == null && 
				videoListItem.cacheState != CacheState.NotCached) {
			videoListItem.videoQuality = VideoInfoStorage.getInstance().getVideoQuality(videoListItem.id);
		}
		
		if(videoListItem.cacheState != CacheState.NotCached &&
				YTDownloader.cacheEnabled()) {
			iv_videoquality.setVisibility(View.VISIBLE);
			if(videoListItem.videoQuality.equals("360")) {
				iv_videoquality.setImageResource(R.drawable.vq_360);
			} else if(videoListItem.videoQuality.equals("240")) {
				iv_videoquality.setImageResource(R.drawable.vq_240);
			} else if(videoListItem.videoQuality.equals("720")) {
				iv_videoquality.setImageResource(R.drawable.vq_720);
			} else if(videoListItem.videoQuality.equals("1080")) {
				iv_videoquality.setImageResource(R.drawable.vq_1080);
			}
		} else {
			iv_videoquality.setVisibility(View.GONE);
		}
	}
	
	private int getColor(int id) {
		return container.getResources().getColor(id);
	}
	
	/**
	 * The background goes to the container, one colour to the title, one shared by date, owner,
	 * view count and rate, and one to the file size; the duration label is not recoloured.
	 */
	private void updateColors(int bgColorId, int titleColorId, int subTitleColorId, int fileSizeColorId) {
		container.setBackgroundColor(getColor(bgColorId));
		
		int titleColor = getColor(titleColorId);              // dark / light
		int subTitleColor = getColor(subTitleColorId);  // dark / light
		int fileSizeColor = getColor(fileSizeColorId);  // dark / light
		
		tv_title.setTextColor(titleColor);
        tv_date.setTextColor(subTitleColor);
        tv_ownername.setTextColor(subTitleColor);
        tv_viewcount.setTextColor(subTitleColor);
        tv_rate.setTextColor(subTitleColor);
        tv_filesize.setTextColor(fileSizeColor);
	}
	
	/**
	 * Full bind of a row from the item. The cache state is settled by refreshCacheState before
	 * quality, file size and progress are drawn, because all three branch on it.
	 */
	public void composeWithVideoListItem(VideoListItem videoListItem) {
		// The label is hidden up front, so it only shows when refreshProgress finds a percent
		// strictly between 0 and 100.
		tv_cacheprogress.setVisibility(View.INVISIBLE);
		Picasso.with(MainActivity.mainActivity).load(videoListItem.thumbnailUrl).into(iv_thumbnail);
        tv_title.setText(videoListItem.title);
        tv_date.setText(videoListItem.dateString);
        tv_ownername.setText(videoListItem.ownerName);
        tv_duration.setText(videoListItem.durationString);
        tv_viewcount.setText(videoListItem.viewCount);
        tv_rate.setText(videoListItem.rate);
        
        // update color theme
        if(videoListItem.selected) {
			updateColors( R.color.list_background_playing,
					R.color.list_title_light,
					R.color.list_subtitle_light,
					R.color.list_filesize_light);
		} else {
			if(Utils.getThemeName().equals("darker")) {
				updateColors( R.color.list_background_dark,
						R.color.list_title_dark,
						R.color.list_subtitle_dark,
						R.color.list_filesize_dark);
			} else {
				updateColors( R.color.list_background_light,
						R.color.list_title_light,
						R.color.list_subtitle_light,
						R.color.list_filesize_light);
			}
		}

        
        // -1 marks a played state not yet loaded. The value read from DBAccess is stored on the
        // item, so later binds skip the query.
        if(videoListItem.playedState == -1) {
        	videoListItem.playedState = DBAccess.getDB().getPlayedState(videoListItem.id); 
        }
        
        refreshCacheState(videoListItem);
        refreshVideoQuality(videoListItem);
        refreshFileSize(videoListItem);
        
        // Any state except NotCached and Paused, such as Cacheing, Cached or Error, goes on to the
        // progress check, so a paused download shows its icon without a percent.
        if (videoListItem.cacheState != CacheState.NotCached && 
        		videoListItem.cacheState != CacheState.Paused) {
        	refreshProgress(videoListItem);            
        }        
        refreshPlayedState(videoListItem);
        
	}
	
	
	/**
	 * The button shows the remove image when the item's id is in target and the add image
	 * otherwise; target must not be null.
	 */
	public void composeWithVideoListItemAndTarget(VideoListItem videoListItem, Set<String> target) {
		composeWithVideoListItem(videoListItem);
		if(target.contains(videoListItem.id)) {
			btn_add.setImageResource(R.drawable.removefromplaylist_button);
		} else {
			btn_add.setImageResource(R.drawable.addtoplaylist_button);
		}
	}

	/**
	 * Unlike composeWithVideoListItem alone, which redraws whatever cache state is already stored,
	 * this calls the item's updateCacheState first.
	 */
	public void refreshAll(VideoListItem videoListItem) {
		videoListItem.updateCacheState();
		composeWithVideoListItem(videoListItem);
	}

	/**
	 * Any value other than the three DBAccess constants, including the -1 not-loaded marker,
	 * leaves the icon unchanged.
	 */
	private void refreshPlayedState(VideoListItem videoListItem) {
		switch(videoListItem.playedState) {
        case DBAccess.PLAYED_NO:
        	iv_playedstate.setImageResource(R.drawable.bluecircle_full);
        	break;
        case DBAccess.PLAYED_HALF:
        	iv_playedstate.setImageResource(R.drawable.bluecircle_half);
        	break;
        case DBAccess.PLAYED_YES:
        	iv_playedstate.setImageResource(R.drawable.whitecircle_full);
        	break;
        default:
        	break;
		}
	}
	
	/**
	 * Either the size label or the view count and rate with their icons is visible, never both.
	 * NotCached items, or a disabled cache, show the counts; every other state shows the size.
	 */
	public void refreshFileSize(VideoListItem videoListItem) {
		if(videoListItem.cacheState == CacheState.NotCached || !YTDownloader.cacheEnabled()) {
			tv_filesize.setVisibility(View.GONE);
			tv_viewcount.setVisibility(View.VISIBLE);
			tv_rate.setVisibility(View.VISIBLE);
			iv_videoviewicon.setVisibility(View.VISIBLE);
			iv_videorateicon.setVisibility(View.VISIBLE);
		} else {
			// 0 means the size is not loaded yet, so it is read from DBAccess and kept on the
			// item; a stored size of 0 is queried again on each bind.
			if(videoListItem.totalBytes == 0) {
				videoListItem.totalBytes = DBAccess.getDB().getVideoFileSize(videoListItem.id);
			}
			
			// A finished download shows only the total. Any other state shows cached and total
			// bytes as two readable sizes joined by " / ".
			if(videoListItem.cacheState == CacheState.Cached) {
				tv_filesize.setText(Utils.readableFileSize(videoListItem.totalBytes));
			} else {
				tv_filesize.setText(Utils.readableFileSize(videoListItem.cachedBytes)+" / "+Utils.readableFileSize(videoListItem.totalBytes));
			}
			
			tv_filesize.setVisibility(View.VISIBLE);
			tv_viewcount.setVisibility(View.GONE);
			tv_rate.setVisibility(View.GONE);
			iv_videoviewicon.setVisibility(View.GONE);
			iv_videorateicon.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only an Unknown state is derived from YTDownloader; any other stored state is kept as is and
	 * just drawn. With caching disabled, the icon is hidden whatever the state.
	 */
	public void refreshCacheState(VideoListItem videoListItem) {
		if(videoListItem.cacheState == CacheState.Unknown) {
			_updateCacheState(videoListItem);
		}
		
		if(YTDownloader.cacheEnabled() == false) {
			iv_cachestatus.setVisibility(View.GONE);
			iv_cachestatus.setImageResource(R.drawable.whitecircle_full);
		} else {
			switch(videoListItem.cacheState) {  
	        case NotCached:
	        	iv_cachestatus.setVisibility(View.GONE); // hide
	        	iv_cachestatus.setImageResource(R.drawable.whitecircle_full);
	        	break;
	        case Cacheing: 
	        	iv_cachestatus.setVisibility(View.VISIBLE);
	        	iv_cachestatus.setImageResource(R.drawable.greencircle_half);
	        	break;
	        case Cached:
	        	iv_cachestatus.setVisibility(View.VISIBLE);
	        	iv_cachestatus.setImageResource(R.drawable.greencircle_full);
	        	break;
	        case Error:
	        	iv_cachestatus.setVisibility(View.VISIBLE);
	        	iv_cachestatus.setImageResource(R.drawable.redcircle_full);
	        	break;
	        case Paused:
	        	iv_cachestatus.setVisibility(View.VISIBLE);
	        	iv_cachestatus.setImageResource(R.drawable.orangecircle_full);
	        	break;
	        default:
	        	break;
			}
		}
		
	}
	
	/**
	 * Example: a progressPercent of 42 shows "caching 42%" with the half green circle. Exactly 100
	 * shows the full circle, hides the label and marks the item Cached. A value of 0, a negative
	 * value or one above 100 changes nothing.
	 */
	public void refreshProgress(VideoListItem videoListItem) {
		if(0 < videoListItem.progressPercent && videoListItem.progressPercent < 100) {
			tv_cacheprogress.setVisibility(View.VISIBLE);
			tv_cacheprogress.setText("caching " + videoListItem.progressPercent + "%");
			iv_cachestatus.setImageResource(R.drawable.greencircle_half);
		} else if (videoListItem.progressPercent == 100) {
			iv_cachestatus.setImageResource(R.drawable.greencircle_full);
			tv_cacheprogress.setVisibility(View.INVISIBLE);
			videoListItem.cacheState = CacheState.Cached;
		}
	}
	
	/**
	 * Maps a fresh progressPercent to a cache state. 0 counts as a download just started, so the
	 * quality is fetched again and the badge redrawn. Values below 100, negatives included, mean
	 * Cacheing, and 100 or more means Cached.
	 */
	public void updateProgress(VideoListItem videoListItem) {
		if(videoListItem.progressPercent == 0) {
			// just started.
			videoListItem.videoQuality = VideoInfoStorage.getInstance().getVideoQuality(videoListItem.id);
			videoListItem.cacheState = CacheState.Cacheing;
			refreshVideoQuality(videoListItem);
		} else if (videoListItem.progressPercent < 100) {
			videoListItem.cacheState = CacheState.Cacheing;
		} else {
			videoListItem.cacheState = CacheState.Cached;
		}
		
		// The state is set above before these redraws because each one reads cacheState.
		// refreshCacheState does not derive it again, since it is no longer Unknown.
		refreshProgress(videoListItem);
		refreshFileSize(videoListItem);
		refreshCacheState(videoListItem); 
	}
	
	public void updatePlayedState(VideoListItem videoListItem, int playedState) {
		videoListItem.playedState = playedState;
		refreshPlayedState(videoListItem);
	}

}
