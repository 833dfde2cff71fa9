/*
 * Channel entry for lists, filled from a YouTube search result, channel statistics or a
 * subscription, or rebuilt from a cached string map. The cache keys "i" and "t" match the
 * serialized names of id and title in SearchListItem, while videoCount and subscriptionChannelId
 * use their plain field names.
 */
package com.soldenix.android.foxtube.model;

import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Subscription;

import java.util.LinkedHashMap;

public class ChannelListItem extends SearchListItem {
    public String desc;
    public String videoCount;
    public String subscriptionChannelId;

    public ChannelListItem() {
        type = Type.CHANNEL;
    }

    public ChannelListItem(LinkedHashMap<String, String> map) {
        this();
        restoreFromCache(map);
    }

    @Override
    public void composeWithYoutubeSearchResult(SearchResult searchResult) {
        super.composeWithYoutubeSearchResult(searchResult);

        // Replaces the video id set by the superclass with the channel id, and desc takes the
        // channel title.
        id = searchResult.getId().getChannelId();
        title = searchResult.getSnippet().getTitle();
        desc = searchResult.getSnippet().getChannelTitle();
    }

    public void composeWithYoutubeChannel(Channel channel) {
        videoCount = channel.getStatistics().getVideoCount().toString();
    }

    @Override
    public void composeWithYoutubeSubscription(Subscription subscription) {
        super.composeWithYoutubeSubscription(subscription);
        // The superclass sets id to the subscription's own id, so the subscribed channel's id is
        // kept separately here.
        subscriptionChannelId = subscription.getSnippet().getResourceId().getChannelId();
        videoCount = subscription.getContentDetails().getTotalItemCount().toString();
    }

    /**
     * Only keys that are present overwrite a field, and missing keys leave current values
     * untouched. desc is never restored.
     */
    public void restoreFromCache(LinkedHashMap<String, String> map) {
        if (map.containsKey("i")) {
            id = map.get("i");
        }
        if (map.containsKey("t")) {
            title = map.get("t");
        }
        if (map.containsKey("videoCount")) {
            videoCount = map.get("videoCount");
        }
        if (map.containsKey("subscriptionChannelId")) {
            subscriptionChannelId = map.get("subscriptionChannelId");
        }
    }
}
