/*
 * Playlist entry filled from a search result or a YouTube Playlist, or restored from a cache map
 * keyed "i", "t" and "trackCount".
 */
package com.soldenix.android.foxtube.model;

import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.SearchResult;

import java.util.LinkedHashMap;

public class PlaylistListItem extends SearchListItem {
    public String trackCount;

    public PlaylistListItem() {
        type = Type.PLAYLIST;
    }

    public PlaylistListItem(LinkedHashMap<String, String> map) {
        this();
        restoreFromCache(map);
    }

    @Override
    public void composeWithYoutubeSearchResult(SearchResult searchResult) {
        super.composeWithYoutubeSearchResult(searchResult);
        // Replaces the video id with the playlist id. The title is re-read without the HTML
        // unescaping the superclass applied.
        id = searchResult.getId().getPlaylistId();
        title = searchResult.getSnippet().getTitle();
    }

    public void restoreFromCache(LinkedHashMap<String, String> map) {
        if (map.containsKey("i")) {
            id = map.get("i");
        }
        if (map.containsKey("t")) {
            title = map.get("t");
        }
        if (map.containsKey("trackCount")) {
            trackCount = map.get("trackCount");
        }
    }

    @Override
    public void composeWithYoutubePlaylist(Playlist playlist) {
        super.composeWithYoutubePlaylist(playlist);
    }
}
