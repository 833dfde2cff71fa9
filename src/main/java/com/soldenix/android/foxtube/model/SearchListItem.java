/*
 * Base list item holding an id, a title and a kind, with methods that fill them from YouTube API
 * objects. Gson serializes only id and title, under the short names "i" and "t". The transient
 * fields live in memory only. Subclasses set type in their constructors and extend the compose
 * methods.
 */
package com.soldenix.android.foxtube.model;

import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Subscription;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.text.StringEscapeUtils;

public class SearchListItem {
    @SerializedName("i")
    public String id;

    @SerializedName("t")
    public String title;

    public transient Type type;
    public transient boolean hasLocalCache;
    public transient boolean selected;

    public enum Type {
        VIDEO, PLAYLIST, CHANNEL,
    }

    /**
     * type must be set, as the subclass constructors do. For example, a VIDEO item with id "abc"
     * gives "VIDEO_abc".
     */
    public String cacheKey() {
        return type.toString() + "_" + id;
    }

    public void composeWithYoutubeSearchResult(SearchResult searchResult) {
        id = searchResult.getId().getVideoId();
        title = StringEscapeUtils.unescapeHtml4(searchResult.getSnippet().getTitle());
    }

    public void composeWithYoutubePlaylistItem(PlaylistItem playlistItem) {
        id = playlistItem.getSnippet().getResourceId().getVideoId();
        title = StringEscapeUtils.unescapeHtml4(playlistItem.getSnippet().getTitle());
    }

    /**
     * Copies every field except id, and HTML-unescapes the title on the way.
     */
    public void updateWithItem(SearchListItem item) {
        title = StringEscapeUtils.unescapeHtml4(item.title);
        type = item.type;
        hasLocalCache = item.hasLocalCache;
        selected = item.selected;
    }

    public void updateCacheStatus() {

    }

    public void composeWithYoutubePlaylist(Playlist playlist) {
        id = playlist.getId();
        title = StringEscapeUtils.unescapeHtml4(playlist.getSnippet().getTitle());
    }

    public void composeWithYoutubeSubscription(Subscription subscription) {
        id = subscription.getId();
        title = StringEscapeUtils.unescapeHtml4(subscription.getSnippet().getTitle());
    }
}
