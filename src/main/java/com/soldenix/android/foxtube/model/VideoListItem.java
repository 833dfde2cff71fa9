/*
 * Video entry for lists, filled from search results, playlist items and full Video resources. Gson
 * writes its public non-transient fields under short names. The transient fields track download
 * state: updateCacheState asks YTDownloader whether the video is downloaded, failed or in
 * progress, and copies byte counts from an active downloader. composeWithYoutubeVideo fills most
 * fields only when they are missing, but it always overwrites duration, resolution, channel, view
 * count and rating.
 */
package com.soldenix.android.foxtube.model;

import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.Video;
import com.google.gson.annotations.SerializedName;
import com.soldenix.android.foxtube.backend.YTDownloader;
import com.soldenix.android.foxtube.database.DBAccess;
import com.soldenix.android.foxtube.util.Utils;

import java.text.NumberFormat;

public class VideoListItem extends SearchListItem {
    @SerializedName("th")
    public String thumbnailUrl;
    @SerializedName("hth")
    public String highresThumbnailUrl; // higher = maxres or high

    @SerializedName("du")
    public String durationString;
    @SerializedName("v")
    public String viewCount;
    @SerializedName("r")
    public String rate;
    @SerializedName("d")
    public String dateString;
    @SerializedName("o")
    public String ownerName;
    @SerializedName("cid")
    public String channelId;
    @SerializedName("hd")
    public String resolution;

    @SerializedName("or")
    public int order;

    public transient CacheState cacheState = CacheState.Unknown;
    public transient String videoQuality;
    public transient String lastPlayedDateString;
    public transient int playedState = -1;

    public transient long cachedBytes = 0;
    public transient long totalBytes = 0;

    public transient int progressPercent;

    public enum CacheState {
        Unknown, // initial state
        NotCached,
        Cacheing,
        Paused,
        Cached,
        Error,
    }

    public VideoListItem() {
        type = Type.VIDEO;
        cachedBytes = 0;
    }

    /**
     * This is an overload, not an override, because the parameter type differs. It runs only when
     * the argument's static type is VideoListItem. Of the transient state, only
     * lastPlayedDateString is copied beyond what the superclass copies.
     */
    public void updateWithItem(VideoListItem item) {
        super.updateWithItem(item);
        thumbnailUrl = item.thumbnailUrl;
        highresThumbnailUrl = item.highresThumbnailUrl;
        durationString = item.durationString;
        viewCount = item.viewCount;
        rate = item.rate;
        dateString = item.dateString;
        ownerName = item.ownerName;
        channelId = item.channelId;
        resolution = item.resolution;
        lastPlayedDateString = item.lastPlayedDateString;
    }

    /**
     * Returns null when the thumbnail is absent or getUrl throws, which lets callers fall back
     * from maxres to high.
     */
    private String getThumbnailUrl(Thumbnail thumbnail) {
        if (thumbnail == null) {
            return null;
        }
        try {
            return thumbnail.getUrl();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void composeWithYoutubeSearchResult(SearchResult searchResult) {
        super.composeWithYoutubeSearchResult(searchResult);

        if (searchResult.getSnippet().getThumbnails() != null) {
            thumbnailUrl = searchResult.getSnippet().getThumbnails().getDefault().getUrl();

            highresThumbnailUrl = getThumbnailUrl(searchResult.getSnippet().getThumbnails().getMaxres());
            if (highresThumbnailUrl == null) {
                highresThumbnailUrl = getThumbnailUrl(searchResult.getSnippet().getThumbnails().getHigh());
            }
        }

        // Keeps the first 10 characters of the RFC 3339 timestamp, which is the yyyy-MM-dd date
        // part.
        dateString = searchResult.getSnippet().getPublishedAt().toString().substring(0, 10);
        channelId = searchResult.getSnippet().getChannelId();
        // Owner name is blanked rather than taken from the snippet.
        ownerName = "";
    }

    @Override
    public void composeWithYoutubePlaylistItem(PlaylistItem playlistItem) {
        super.composeWithYoutubePlaylistItem(playlistItem);

        if (playlistItem.getSnippet().getThumbnails() != null) {
            thumbnailUrl = playlistItem.getSnippet().getThumbnails().getDefault().getUrl();

            highresThumbnailUrl = getThumbnailUrl(playlistItem.getSnippet().getThumbnails().getMaxres());
            if (highresThumbnailUrl == null) {
                highresThumbnailUrl = getThumbnailUrl(playlistItem.getSnippet().getThumbnails().getHigh());
            }
        }

        dateString = playlistItem.getSnippet().getPublishedAt().toString().substring(0, 10);
        channelId = playlistItem.getSnippet().getChannelId();
        ownerName = "";
    }

    /**
     * The checks run in priority order: downloaded beats error, and error beats having a
     * downloader. With no downloader at all, the state is NotCached.
     */
    public void updateCacheState() {
        if (YTDownloader.isDownloaded(this.id)) {
            cacheState = CacheState.Cached;
            return;
        }

        if (YTDownloader.isDownloadError(this.id)) {
            cacheState = CacheState.Error;
            return;
        }

        YTDownloader downloader = YTDownloader.getDownloader(this.id);
        if (downloader == null) {
            cacheState = CacheState.NotCached;
            return;
        }

        DBAccess.getDB();
        // Byte counts are refreshed only when a downloader exists. In the other states they keep
        // their previous values.
        totalBytes = downloader.fileSize;
        cachedBytes = downloader.cachedBytes;
        if (downloader.isDownloading) {
            cacheState = CacheState.Cacheing;
        } else {
            cacheState = CacheState.Paused;
        }
    }

    /**
     * Each optional read sits in its own try block, so one missing part of the response does not
     * stop the later fields from being filled.
     */
    public void composeWithYoutubeVideo(Video video) {
        if (id == null) {
            id = video.getId();
        }
        if (title == null) {
            title = video.getSnippet().getTitle();
        }

        try {
            if (thumbnailUrl == null)
                thumbnailUrl = video.getSnippet().getThumbnails().getDefault().getUrl();
        } catch (Exception e) {
        }

        try {
            if (highresThumbnailUrl == null)
                highresThumbnailUrl = getThumbnailUrl(video.getSnippet().getThumbnails().getMaxres());
        } catch (Exception e) {
        }

        try {
            if (highresThumbnailUrl == null)
                highresThumbnailUrl = getThumbnailUrl(video.getSnippet().getThumbnails().getHigh());
        } catch (Exception e) {
        }

        try {
            if (dateString == null)
                dateString = video.getSnippet().getPublishedAt().toString().substring(0, 10);
        } catch (Exception e) {
        }

        if (channelId == null)
            channelId = video.getSnippet().getChannelId();

        durationString = video.getContentDetails().getDuration();
        resolution = video.getContentDetails().getDefinition();

        durationString = Utils.convertDurationString(durationString);
        // Overwrites channelId unconditionally, even if the null check above kept an earlier
        // value.
        channelId = video.getSnippet().getChannelId();
        // Uses the default locale's grouping, so 1234567 becomes "1,234,567" in an English locale.
        viewCount = NumberFormat.getIntegerInstance().format(video.getStatistics().getViewCount());
        try {
            // The rating is on a 0 to 5 scale. For example, 90 likes and 10 dislikes give 5 × 90 /
            // 100 = 4.5, shown as "4.5" with the default locale's decimal mark. Any exception,
            // such as a missing count or a value outside the int range, yields "0.0".
            int likes = Integer.parseInt(video.getStatistics().getLikeCount().toString());
            int dislikes = Integer.parseInt(video.getStatistics().getDislikeCount().toString());
            if (likes + dislikes > 0) {
                rate = String.format("%.1f", (5.0f * likes / (likes + dislikes)));
            } else {
                rate = "0.0";
            }
        } catch (Exception e) {
            rate = "0.0";
        }
    }


}
