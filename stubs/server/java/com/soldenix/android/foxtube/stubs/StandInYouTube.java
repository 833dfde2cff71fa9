/*
 * Stand-in for the outside services the app calls; NOT the real YouTube. Answers the Data API v3
 * and the v2 newsubscriptionvideos feed from StandInData, in the JSON the YouTube client parses.
 */
package com.soldenix.android.foxtube.stubs;

import static com.soldenix.android.foxtube.stubs.StandInServer.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.soldenix.android.foxtube.stubs.StandInData.Account;
import com.soldenix.android.foxtube.stubs.StandInData.Activity;
import com.soldenix.android.foxtube.stubs.StandInData.ApiError;
import com.soldenix.android.foxtube.stubs.StandInData.Channel;
import com.soldenix.android.foxtube.stubs.StandInData.Playlist;
import com.soldenix.android.foxtube.stubs.StandInData.Subscription;
import com.soldenix.android.foxtube.stubs.StandInData.Video;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class StandInYouTube {
    private final StandInServer server;
    private final StandInData data;
    private List<String> parts;
    private Account acct;

    StandInYouTube(StandInServer server, StandInData data) {
        this.server = server;
        this.data = data;
    }

    /** Answers /youtube/v3/<resource>; null means 204 No Content. */
    JsonObject handle(String method, String resource, Map<String, String> p, Account account, JsonObject body) {
        synchronized (data) {
            acct = account;
            parts = Arrays.asList(p.getOrDefault("part", "").replace(" ", "").split(","));
            if (!method.equals("DELETE")) need(p, "part");
            String r = method + " " + resource;
            JsonObject snippet = body != null && body.has("snippet") ? body.getAsJsonObject("snippet") : new JsonObject();
            JsonObject status = body != null && body.has("status") ? body.getAsJsonObject("status") : new JsonObject();
            switch (r) {
                case "GET search": return search(p);
                case "GET videos": return videos(p);
                case "GET channels": return channels(p);
                case "GET playlists": return playlists(p);
                case "GET playlistItems": return playlistItems(p);
                case "GET subscriptions": return subscriptions(p);
                case "GET activities": return activities(p);
                case "POST playlists":
                    return playlist(data.insertPlaylist(need(), str(snippet, "title"), str(snippet, "description"), str(status, "privacyStatus")));
                case "PUT playlists":
                    return playlist(data.updatePlaylist(need(), str(body, "id"), str(snippet, "title"), str(snippet, "description"), str(status, "privacyStatus")));
                case "DELETE playlists":
                    data.deletePlaylist(need(), need(p, "id"));
                    return null;
                case "DELETE subscriptions":
                    data.deleteSubscription(need(), need(p, "id"));
                    return null;
                default:
                    throw new ApiError(404, "notFound", "Not Found: " + r);
            }
        }
    }

    private static String str(JsonObject o, String name) {
        return o != null && o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    private Account need() {
        if (acct == null) throw new ApiError(401, "required", "Login Required");
        return acct;
    }

    private static String need(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.isEmpty()) throw new ApiError(400, "required", "Required parameter: " + name);
        return v;
    }

    private static List<String> ids(String csv) {
        return Arrays.asList(csv.replace(" ", "").split(","));
    }

    /** Adds o[name] = value when the part was asked for. */
    private void part(JsonObject o, String name, JsonElement value) {
        if (parts.contains(name)) o.add(name, value);
    }

    // ---- paging: opaque tokens that encode the offset -------------------------------------------

    static String pageToken(int offset) {
        return "CAA" + Base64.getUrlEncoder().withoutPadding().encodeToString(("stand-in-offset:" + offset).getBytes(StandardCharsets.UTF_8));
    }

    static int pageOffset(String token) {
        try {
            String s = new String(Base64.getUrlDecoder().decode(token.substring(3)), StandardCharsets.UTF_8);
            if (token.startsWith("CAA") && s.startsWith("stand-in-offset:")) return Integer.parseInt(s.substring(16));
        } catch (RuntimeException e) {
            // an invalid token
        }
        throw new ApiError(400, "invalidPageToken", "The request specifies an invalid page token.");
    }

    /** A list response with one page of all (maxResults, pageToken), its tokens and pageInfo. */
    private <T> JsonObject page(String kind, List<T> all, Map<String, String> p, java.util.function.Function<T, JsonObject> render) {
        int max = 5, off = p.containsKey("pageToken") ? pageOffset(p.get("pageToken")) : 0;
        try {
            // a list by id answers every id asked for, as the API does (up to 50)
            max = Integer.parseInt(p.getOrDefault("maxResults", p.containsKey("id") ? "50" : "5"));
        } catch (NumberFormatException e) {
            max = -1;
        }
        if (max < 0 || max > 50) throw new ApiError(400, "invalidParameter", "Invalid maxResults: " + p.get("maxResults"));
        if (off > all.size()) throw new ApiError(400, "invalidPageToken", "The request specifies an invalid page token.");
        int end = Math.min(all.size(), off + max);
        JsonArray items = new JsonArray();
        for (T t : all.subList(off, end)) items.add(render.apply(t));
        return json("kind", "youtube#" + kind, "nextPageToken", end < all.size() && max > 0 ? pageToken(end) : null,
                "prevPageToken", off > 0 ? pageToken(Math.max(0, off - max)) : null,
                "pageInfo", json("totalResults", all.size(), "resultsPerPage", max), "items", items);
    }

    // ---- resources ------------------------------------------------------------------------------

    private JsonObject thumbnails(String name, boolean maxres) {
        return json("default", thumb(name + ".png", 120, 90), "medium", thumb(name + "_mq.png", 320, 180),
                "high", thumb(name + "_hq.png", 480, 360), "maxres", maxres ? thumb(name + "_maxres.png", 1280, 720) : null);
    }

    private JsonObject thumb(String file, int w, int h) {
        return json("url", server.baseUrl() + "/img/" + file, "width", w, "height", h);
    }

    private static JsonObject resourceId(String kind, String field, String id) {
        return json("kind", "youtube#" + kind, field, id);
    }

    private JsonObject snippet(String date, String channelId, String title, String description, String thumbName, boolean maxres) {
        return json("publishedAt", date, "channelId", channelId, "title", title, "description", description,
                "thumbnails", thumbnails(thumbName, maxres), "channelTitle", data.channels.get(channelId).title);
    }

    private JsonObject video(Video v) {
        JsonObject o = json("kind", "youtube#video", "id", v.id);
        JsonArray tags = new JsonArray();
        for (String t : v.tags) tags.add(t);
        JsonObject s = snippet(v.publishedAt, v.channelId, v.title, v.description, v.id, v.hd);
        s.add("tags", tags);
        // Every video gets category 10 here, whereas the real API reports each video's own
        // category.
        s.addProperty("categoryId", "10");
        s.addProperty("liveBroadcastContent", "none");
        part(o, "snippet", s);
        part(o, "contentDetails", json("duration", v.duration, "dimension", "2d", "definition", v.hd ? "hd" : "sd",
                "caption", "false", "licensedContent", true));
        // Favorite count is fixed at zero and the comment count is derived as views divided by
        // 1000, so 25,000 views gives 25, rather than the counts the real API returns.
        part(o, "statistics", json("viewCount", "" + v.views, "likeCount", "" + v.likes, "dislikeCount", "" + v.dislikes,
                "favoriteCount", "0", "commentCount", "" + v.views / 1000));
        return o;
    }

    private JsonObject channel(Channel ch) {
        JsonObject o = json("kind", "youtube#channel", "id", ch.id);
        part(o, "snippet", json("title", ch.title, "description", ch.description, "publishedAt", ch.publishedAt,
                "thumbnails", thumbnails(ch.id, false)));
        Account a = ch.account == null ? null : data.accounts.get(ch.account);
        part(o, "contentDetails", json("relatedPlaylists", json("likes", a == null ? null : a.likes(),
                "favorites", a == null ? null : a.favorites(), "uploads", ch.uploads(),
                "watchHistory", a != null && a == acct ? a.watchHistory() : null, "watchLater", a != null && a == acct ? a.watchLater() : null)));
        long views = 0;
        List<Video> vids = data.channelVideos(ch.id);
        for (Video v : vids) views += v.views;
        part(o, "statistics", json("viewCount", "" + views, "commentCount", "0", "subscriberCount", "" + data.subscriberCount(ch),
                "hiddenSubscriberCount", false, "videoCount", "" + vids.size()));
        return o;
    }

    private JsonObject playlist(Playlist pl) {
        JsonObject o = json("kind", "youtube#playlist", "id", pl.id);
        JsonObject s = snippet(pl.publishedAt, pl.channelId, pl.title, pl.description, pl.videoIds.isEmpty() ? pl.channelId : pl.videoIds.get(0), false);
        s.add("localized", json("title", pl.title, "description", pl.description));
        part(o, "snippet", s);
        part(o, "status", json("privacyStatus", pl.privacy));
        part(o, "contentDetails", json("itemCount", pl.videoIds.size()));
        return o;
    }

    private JsonObject subscription(Subscription sub) {
        Channel ch = data.channels.get(sub.channelId());
        JsonObject o = json("kind", "youtube#subscription", "id", sub.id());
        part(o, "snippet", json("publishedAt", sub.publishedAt(), "title", ch.title, "description", ch.description,
                "resourceId", resourceId("channel", "channelId", ch.id),
                "thumbnails", thumbnails(ch.id, false)));
        part(o, "contentDetails", json("totalItemCount", data.channelVideos(ch.id).size(), "newItemCount", 0, "activityType", "all"));
        return o;
    }

    // ---- lists ----------------------------------------------------------------------------------

    private JsonObject search(Map<String, String> p) {
        List<Object> all = data.search(p.get("q"), p.get("type"), p.get("order"), p.get("safeSearch"), p.get("channelId"), p.get("relatedToVideoId"));
        return page("searchListResponse", all, p, item -> {
            JsonObject o = json("kind", "youtube#searchResult"), s;
            if (item instanceof Video v) {
                o.add("id", resourceId("video", "videoId", v.id));
                s = snippet(v.publishedAt, v.channelId, v.title, v.description, v.id, v.hd);
            } else if (item instanceof Channel ch) {
                o.add("id", resourceId("channel", "channelId", ch.id));
                s = snippet(ch.publishedAt, ch.id, ch.title, ch.description, ch.id, false);
            } else {
                Playlist pl = (Playlist) item;
                o.add("id", resourceId("playlist", "playlistId", pl.id));
                s = snippet(pl.publishedAt, pl.channelId, pl.title, pl.description, pl.videoIds.isEmpty() ? pl.channelId : pl.videoIds.get(0), false);
            }
            s.addProperty("liveBroadcastContent", "none");
            part(o, "snippet", s);
            return o;
        });
    }

    private JsonObject videos(Map<String, String> p) {
        List<Video> all = new ArrayList<>();
        for (String id : ids(need(p, "id"))) {
            if (data.videos.containsKey(id)) all.add(data.videos.get(id));
        }
        return page("videoListResponse", all, p, this::video);
    }

    private JsonObject channels(Map<String, String> p) {
        List<Channel> all = new ArrayList<>();
        if ("true".equals(p.get("mine"))) {
            all.add(data.channels.get(need().channelId));
        } else {
            for (String id : ids(need(p, "id"))) {
                if (data.channels.containsKey(id)) all.add(data.channels.get(id));
            }
        }
        return page("channelListResponse", all, p, this::channel);
    }

    private JsonObject playlists(Map<String, String> p) {
        List<Playlist> all = new ArrayList<>();
        if ("true".equals(p.get("mine"))) {
            for (String id : need().playlists) all.add(data.playlists.get(id));
        } else {
            for (String id : ids(need(p, "id"))) {
                Playlist pl = data.playlists.get(id);
                if (pl != null && data.canSee(pl, acct)) all.add(pl);
            }
        }
        return page("playlistListResponse", all, p, this::playlist);
    }

    private JsonObject playlistItems(Map<String, String> p) {
        Playlist pl = data.playlists.get(need(p, "playlistId"));
        if (pl == null) throw new ApiError(404, "playlistNotFound", "Playlist not found: " + p.get("playlistId"));
        if (!data.canSee(pl, acct)) throw new ApiError(403, "playlistItemsNotAccessible", "The request is not authorized to retrieve the playlist.");
        List<Integer> all = new ArrayList<>();
        for (int i = 0; i < pl.videoIds.size(); i++) all.add(i);
        return page("playlistItemListResponse", all, p, pos -> {
            Video v = data.videos.get(pl.videoIds.get(pos));
            JsonObject o = json("kind", "youtube#playlistItem", "id", "PI" + pl.id + "." + v.id);
            // channelId/channelTitle name the video's channel, so that the app shows its owner.
            JsonObject s = snippet(StandInData.addedAt(pl, pos), v.channelId, v.title, v.description, v.id, v.hd);
            s.addProperty("playlistId", pl.id);
            s.addProperty("position", pos);
            s.add("resourceId", resourceId("video", "videoId", v.id));
            part(o, "snippet", s);
            part(o, "contentDetails", json("videoId", v.id));
            return o;
        });
    }

    private JsonObject subscriptions(Map<String, String> p) {
        // Only mine=true is served here; the real subscriptions list also accepts a channelId or
        // id filter, which this stub rejects with 400.
        if (!"true".equals(p.get("mine"))) throw new ApiError(400, "missingRequiredParameter", "The stand-in lists subscriptions with mine=true");
        List<Subscription> all = new ArrayList<>(need().subscriptions);
        if ("alphabetical".equals(p.get("order"))) {
            all.sort(Comparator.comparing(s -> data.channels.get(s.channelId()).title.toLowerCase()));
        } else if ("unread".equals(p.get("order"))) {
            all.sort(Comparator.comparing(Subscription::publishedAt).reversed());
        }
        return page("subscriptionListResponse", all, p, this::subscription);
    }

    private JsonObject activities(Map<String, String> p) {
        List<Activity> all = "true".equals(p.get("home")) ? data.homeActivities(need())
                : data.channelActivities("true".equals(p.get("mine")) ? need().channelId : need(p, "channelId"));
        return page("activityListResponse", all, p, a -> {
            Video v = data.videos.get(a.videoId());
            JsonObject o = json("kind", "youtube#activity", "id", "AC" + a.type() + "." + a.channelId() + "." + a.videoId());
            JsonObject s = snippet(a.publishedAt(), a.channelId(), v.title, v.description, v.id, v.hd);
            s.addProperty("type", a.type());
            part(o, "snippet", s);
            part(o, "contentDetails", json(a.type(), a.type().equals("upload") ? json("videoId", v.id)
                    : json("resourceId", resourceId("video", "videoId", v.id))));
            return o;
        });
    }

    /** The v2 feed /feeds/api/users/default/newsubscriptionvideos in GData JSON ("$t" values). */
    JsonObject newSubscriptionVideos(Map<String, String> p, Account account) {
        if (account == null) throw new ApiError(401, "required", "Login Required");
        List<Video> all = data.newSubscriptionVideos(account);
        int start = Integer.parseInt(p.getOrDefault("start-index", "1")), max = Integer.parseInt(p.getOrDefault("max-results", "25"));
        if (start < 1 || max < 0 || max > 50) throw new ApiError(400, "invalidParameter", "Invalid start-index or max-results");
        JsonArray entries = new JsonArray();
        for (int i = start - 1; i < Math.min(all.size(), start - 1 + max); i++) {
            entries.add(json("media$group", json("yt$videoid", json("$t", all.get(i).id))));
        }
        return json("version", "1.0", "encoding", "UTF-8", "feed", json("openSearch$totalResults", json("$t", all.size()),
                "openSearch$startIndex", json("$t", start), "openSearch$itemsPerPage", json("$t", max), "entry", entries));
    }
}
