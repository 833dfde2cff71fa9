/*
 * Holds what the player shows for one video, filled either from separate id, title and uploader
 * strings or from a VideoListItem. Only the second constructor copies thumbnail URLs, and neither
 * sets playlistId or playlistName.
 */
package com.soldenix.android.foxtube.cache;

import com.soldenix.android.foxtube.model.VideoListItem;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Title and uploader are HTML-unescaped on construction, e.g. "Tom &amp; Jerry" becomes "Tom &
 * Jerry".
 */
public class PlayerVideoInfo {
    public String videoid;
    public String videoTitle;
    public String videoUploader;
    public String thumbnailUrl;
    public String highresThumbnailUrl;
    public String playlistId;
    public String playlistName;

    public PlayerVideoInfo(String videoid, String title, String uploader) {
        this.videoid = videoid;
        this.videoTitle = StringEscapeUtils.unescapeHtml4(title);
        this.videoUploader = StringEscapeUtils.unescapeHtml4(uploader);
    }

    public PlayerVideoInfo(VideoListItem item) {
        this.videoid = item.id;
        this.videoTitle = StringEscapeUtils.unescapeHtml4(item.title);
        this.videoUploader = StringEscapeUtils.unescapeHtml4(item.ownerName);
        this.thumbnailUrl = item.thumbnailUrl;
        this.highresThumbnailUrl = item.highresThumbnailUrl;
    }

    /**
     * Prefers the high-resolution URL and falls back on thumbnailUrl, which is null for objects
     * built by the three-string constructor.
     */
    public String getThumbUrl() {
        if(highresThumbnailUrl != null)
            return highresThumbnailUrl;
        else
            return thumbnailUrl;
    }
}
