/*
 * Stand-in for the outside services the app calls: this part answers the YouTube Data API v3
 * (/youtube/v3/...) and the old v2 newsubscriptionvideos feed from StandInData. It is NOT the real
 * YouTube service; it answers only the calls the app makes, in the JSON the Java client parses.
 */
package com.soldenix.android.foxtube.stubs;

import com.google.gson.JsonArray;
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
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class StandInYouTube {
    private final StandInServer server;
    private final StandInData data;

    StandInYouTube(StandInServer server, StandInData data) {
        this.server = server;
        this.data = data;
    }

    /** Answers /youtube/v3/<resource>; null means 204 No Content. */
    JsonObject handle(String method, String resource, Map<String, String> p, Account acct, JsonObject body) {
        synchronized (data) {
            if (method.equals("GET")) {
                if (resource.equals("search")) return search(p);
                if (resource.equals("videos")) return videos(p);
                if (resource.equals("channels")) return channels(p, acct);
                if (resource.equals("playlists")) return playlists(p, acct);
                if (resource.equals("playlistItems")) return playlistItems(p, acct);
                if (resource.equals("subscriptions")) return subscriptions(p, acct);
                if (resource.equals("activities")) return activities(p, acct);
            } else if (resource.equals("playlists")) {
                if (method.equals("DELETE")) {
                    data.deletePlaylist(need(acct), need(p, "id"));
                    return null;
                }
                JsonObject snippet = body == null ? null : body.getAsJsonObject("snippet");
                JsonObject status = body == null ? null : body.getAsJsonObject("status");
                if (snippet == null) throw new ApiError(400, "required", "Required: snippet");
                String privacy = status != null && status.has("privacyStatus") ? status.get("privacyStatus").getAsString() : null;
                String title = str(snippet, "title"), desc = str(snippet, "description");
                if (method.equals("POST")) {
                    return playlist(data.insertPlaylist(need(acct), title, desc, privacy), parts(p));
                } else if (method.equals("PUT")) {
                    return playlist(data.updatePlaylist(need(acct), str(body, "id"), title, desc, privacy), parts(p));
                }
            } else if (resource.equals("subscriptions")) {
                if (method.equals("DELETE")) {
                    data.deleteSubscription(need(acct), need(p, "id"));
                    return null;
                }
                if (method.equals("POST") && body != null && body.has("snippet")) {
                    JsonObject rid = body.getAsJsonObject("snippet").getAsJsonObject("resourceId");
                    return subscription(data.insertSubscription(need(acct), rid == null ? null : str(rid, "channelId")), parts(p));
                }
            }
            throw new ApiError(404, "notFound", "Not Found");
        }
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    private static Account need(Account acct) {
        if (acct == null) throw new ApiError(401, "required", "Login Required");
        return acct;
    }

    private static String need(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.isEmpty()) throw new ApiError(400, "required", "Required parameter: " + name);
        return v;
    }

    private static Set<String> parts(Map<String, String> p) {
        Set<String> res = new HashSet<>();
        for (String s : need(p, "part").split(",")) res.add(s.trim());
        return res;
    }

    private static List<String> ids(String csv) {
        List<String> res = new ArrayList<>();
        for (String s : csv.split(",")) {
            if (!s.trim().isEmpty()) res.add(s.trim());
        }
        return res;
    }

    // ---- paging ---------------------------------------------------------------------------------

    static String pageToken(int offset) {
        return "CAA" + Base64.getUrlEncoder().withoutPadding().encodeToString(("stand-in-offset:" + offset).getBytes(StandardCharsets.UTF_8));
    }

    static int pageOffset(String token) {
        if (token == null || token.isEmpty()) return 0;
        try {
            String s = new String(Base64.getUrlDecoder().decode(token.substring(3)), StandardCharsets.UTF_8);
            if (token.startsWith("CAA") && s.startsWith("stand-in-offset:")) {
                return Integer.parseInt(s.substring(16));
            }
        } catch (RuntimeException e) {
            // falls through to the error
        }
        throw new ApiError(400, "invalidPageToken", "The request specifies an invalid page token.");
    }

    private static JsonObject list(String kind) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "youtube#" + kind);
        return o;
    }

    /** Cuts one page out of all by maxResults and pageToken and writes the tokens and pageInfo. */
    private static <T> List<T> page(List<T> all, Map<String, String> p, JsonObject out) {
        int max = 5;
        if (p.containsKey("maxResults")) {
            try {
                max = Integer.parseInt(p.get("maxResults"));
            } catch (NumberFormatException e) {
                max = -1;
            }
            if (max < 0 || max > 50) throw new ApiError(400, "invalidParameter", "Invalid value for maxResults: " + p.get("maxResults"));
        }
        int off = pageOffset(p.get("pageToken"));
        if (off > all.size()) throw new ApiError(400, "invalidPageToken", "The request specifies an invalid page token.");
        int end = Math.min(all.size(), off + max);
        if (end < all.size() && max > 0) out.addProperty("nextPageToken", pageToken(end));
        if (off > 0) out.addProperty("prevPageToken", pageToken(Math.max(0, off - max)));
        JsonObject info = new JsonObject();
        info.addProperty("totalResults", all.size());
        info.addProperty("resultsPerPage", max);
        out.add("pageInfo", info);
        return all.subList(off, end);
    }

    // ---- resources ------------------------------------------------------------------------------

    private JsonObject thumbnails(String name, boolean maxres) {
        JsonObject o = new JsonObject();
        o.add("default", thumb(name + ".png", 120, 90));
        o.add("medium", thumb(name + "_mq.png", 320, 180));
        o.add("high", thumb(name + "_hq.png", 480, 360));
        if (maxres) o.add("maxres", thumb(name + "_maxres.png", 1280, 720));
        return o;
    }

    private JsonObject thumb(String file, int w, int h) {
        JsonObject t = new JsonObject();
        t.addProperty("url", server.baseUrl() + "/img/" + file);
        t.addProperty("width", w);
        t.addProperty("height", h);
        return t;
    }

    private static JsonObject resourceId(String kind, String field, String id) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "youtube#" + kind);
        o.addProperty(field, id);
        return o;
    }

    private JsonObject snippet(String date, String channelId, String title, String description, String thumbName, boolean maxres) {
        JsonObject s = new JsonObject();
        s.addProperty("publishedAt", date);
        s.addProperty("channelId", channelId);
        s.addProperty("title", title);
        s.addProperty("description", description);
        s.add("thumbnails", thumbnails(thumbName, maxres));
        s.addProperty("channelTitle", data.channels.get(channelId).title);
        return s;
    }

    private JsonObject video(Video v, Set<String> parts) {
        JsonObject o = list("video");
        o.addProperty("id", v.id);
        if (parts.contains("snippet")) {
            JsonObject s = snippet(v.publishedAt, v.channelId, v.title, v.description, v.id, v.hd);
            JsonArray tags = new JsonArray();
            for (String t : v.tags) tags.add(t);
            s.add("tags", tags);
            s.addProperty("categoryId", "10");
            s.addProperty("liveBroadcastContent", "none");
            o.add("snippet", s);
        }
        if (parts.contains("contentDetails")) {
            JsonObject c = new JsonObject();
            c.addProperty("duration", v.duration);
            c.addProperty("dimension", "2d");
            c.addProperty("definition", v.hd ? "hd" : "sd");
            c.addProperty("caption", "false");
            c.addProperty("licensedContent", true);
            o.add("contentDetails", c);
        }
        if (parts.contains("statistics")) {
            JsonObject st = new JsonObject();
            st.addProperty("viewCount", String.valueOf(v.views));
            st.addProperty("likeCount", String.valueOf(v.likes));
            st.addProperty("dislikeCount", String.valueOf(v.dislikes));
            st.addProperty("favoriteCount", "0");
            st.addProperty("commentCount", String.valueOf(v.views / 1000));
            o.add("statistics", st);
        }
        if (parts.contains("status")) {
            JsonObject st = new JsonObject();
            st.addProperty("uploadStatus", "processed");
            st.addProperty("privacyStatus", "public");
            st.addProperty("embeddable", true);
            o.add("status", st);
        }
        return o;
    }

    private JsonObject channel(Channel ch, Set<String> parts, Account viewer) {
        JsonObject o = list("channel");
        o.addProperty("id", ch.id);
        if (parts.contains("snippet")) {
            JsonObject s = new JsonObject();
            s.addProperty("title", ch.title);
            s.addProperty("description", ch.description);
            s.addProperty("publishedAt", ch.publishedAt);
            s.add("thumbnails", thumbnails(ch.id, false));
            o.add("snippet", s);
        }
        if (parts.contains("contentDetails")) {
            JsonObject rel = new JsonObject();
            if (ch.account != null) {
                Account a = data.accounts.get(ch.account);
                rel.addProperty("likes", a.likes());
                rel.addProperty("favorites", a.favorites());
                rel.addProperty("uploads", ch.uploads());
                if (viewer == a) {
                    rel.addProperty("watchHistory", a.watchHistory());
                    rel.addProperty("watchLater", a.watchLater());
                }
            } else {
                rel.addProperty("uploads", ch.uploads());
            }
            JsonObject c = new JsonObject();
            c.add("relatedPlaylists", rel);
            o.add("contentDetails", c);
        }
        if (parts.contains("statistics")) {
            long views = 0;
            List<Video> vids = data.channelVideos(ch.id);
            for (Video v : vids) views += v.views;
            JsonObject st = new JsonObject();
            st.addProperty("viewCount", String.valueOf(views));
            st.addProperty("commentCount", "0");
            st.addProperty("subscriberCount", String.valueOf(data.subscriberCount(ch)));
            st.addProperty("hiddenSubscriberCount", false);
            st.addProperty("videoCount", String.valueOf(vids.size()));
            o.add("statistics", st);
        }
        return o;
    }

    private JsonObject playlist(Playlist pl, Set<String> parts) {
        JsonObject o = list("playlist");
        o.addProperty("id", pl.id);
        if (parts.contains("snippet")) {
            String thumb = pl.videoIds.isEmpty() ? pl.channelId : pl.videoIds.get(0);
            JsonObject s = snippet(pl.publishedAt, pl.channelId, pl.title, pl.description, thumb, false);
            JsonObject loc = new JsonObject();
            loc.addProperty("title", pl.title);
            loc.addProperty("description", pl.description);
            s.add("localized", loc);
            o.add("snippet", s);
        }
        if (parts.contains("status")) {
            JsonObject st = new JsonObject();
            st.addProperty("privacyStatus", pl.privacy);
            o.add("status", st);
        }
        if (parts.contains("contentDetails")) {
            JsonObject c = new JsonObject();
            c.addProperty("itemCount", pl.videoIds.size());
            o.add("contentDetails", c);
        }
        return o;
    }

    private JsonObject subscription(Subscription sub, Set<String> parts) {
        Channel ch = data.channels.get(sub.channelId);
        JsonObject o = list("subscription");
        o.addProperty("id", sub.id);
        if (parts.contains("snippet")) {
            JsonObject s = new JsonObject();
            s.addProperty("publishedAt", sub.publishedAt);
            s.addProperty("title", ch.title);
            s.addProperty("description", ch.description);
            s.add("resourceId", resourceId("channel", "channelId", ch.id));
            s.add("thumbnails", thumbnails(ch.id, false));
            o.add("snippet", s);
        }
        if (parts.contains("contentDetails")) {
            JsonObject c = new JsonObject();
            c.addProperty("totalItemCount", data.channelVideos(ch.id).size());
            c.addProperty("newItemCount", 0);
            c.addProperty("activityType", "all");
            o.add("contentDetails", c);
        }
        return o;
    }

    // ---- lists ----------------------------------------------------------------------------------

    private JsonObject search(Map<String, String> p) {
        Set<String> parts = parts(p);
        List<Object> all = data.search(p.get("q"), p.get("type"), p.get("order"), p.get("safeSearch"),
                p.get("channelId"), p.get("relatedToVideoId"));
        JsonObject out = list("searchListResponse");
        JsonArray items = new JsonArray();
        for (Object item : page(all, p, out)) {
            JsonObject o = list("searchResult");
            JsonObject s;
            if (item instanceof Video) {
                Video v = (Video) item;
                o.add("id", resourceId("video", "videoId", v.id));
                s = snippet(v.publishedAt, v.channelId, v.title, v.description, v.id, v.hd);
            } else if (item instanceof Channel) {
                Channel ch = (Channel) item;
                o.add("id", resourceId("channel", "channelId", ch.id));
                s = snippet(ch.publishedAt, ch.id, ch.title, ch.description, ch.id, false);
            } else {
                Playlist pl = (Playlist) item;
                o.add("id", resourceId("playlist", "playlistId", pl.id));
                s = snippet(pl.publishedAt, pl.channelId, pl.title, pl.description,
                        pl.videoIds.isEmpty() ? pl.channelId : pl.videoIds.get(0), false);
            }
            s.addProperty("liveBroadcastContent", "none");
            if (parts.contains("snippet")) o.add("snippet", s);
            items.add(o);
        }
        out.add("items", items);
        return out;
    }

    private JsonObject videos(Map<String, String> p) {
        Set<String> parts = parts(p);
        List<Video> all = new ArrayList<>();
        for (String id : ids(need(p, "id"))) {
            if (data.videos.containsKey(id)) all.add(data.videos.get(id));
        }
        return items("videoListResponse", all, p, parts, null);
    }

    private JsonObject channels(Map<String, String> p, Account acct) {
        List<Channel> all = new ArrayList<>();
        if ("true".equals(p.get("mine"))) {
            all.add(data.channels.get(need(acct).channelId));
        } else if (p.containsKey("id")) {
            for (String id : ids(p.get("id"))) {
                if (data.channels.containsKey(id)) all.add(data.channels.get(id));
            }
        } else {
            throw new ApiError(400, "missingRequiredParameter", "No filter selected. Expected one of: id, mine");
        }
        return items("channelListResponse", all, p, parts(p), acct);
    }

    private JsonObject playlists(Map<String, String> p, Account acct) {
        List<Playlist> all = new ArrayList<>();
        if ("true".equals(p.get("mine"))) {
            for (String id : need(acct).playlists) all.add(data.playlists.get(id));
        } else if (p.containsKey("id")) {
            for (String id : ids(p.get("id"))) {
                Playlist pl = data.playlists.get(id);
                if (pl != null && data.canSee(pl, acct)) all.add(pl);
            }
        } else if (p.containsKey("channelId")) {
            for (Playlist pl : data.playlists.values()) {
                if (!pl.special && pl.channelId.equals(p.get("channelId")) && data.canSee(pl, acct)) all.add(pl);
            }
        } else {
            throw new ApiError(400, "missingRequiredParameter", "No filter selected. Expected one of: id, mine, channelId");
        }
        return items("playlistListResponse", all, p, parts(p), acct);
    }

    private JsonObject items(String kind, List<?> all, Map<String, String> p, Set<String> parts, Account acct) {
        JsonObject out = list(kind);
        JsonArray items = new JsonArray();
        for (Object item : page(all, p, out)) {
            if (item instanceof Video) items.add(video((Video) item, parts));
            else if (item instanceof Channel) items.add(channel((Channel) item, parts, acct));
            else if (item instanceof Playlist) items.add(playlist((Playlist) item, parts));
            else items.add(subscription((Subscription) item, parts));
        }
        out.add("items", items);
        return out;
    }

    private JsonObject playlistItems(Map<String, String> p, Account acct) {
        Set<String> parts = parts(p);
        Playlist pl = data.playlists.get(need(p, "playlistId"));
        if (pl == null) {
            throw new ApiError(404, "playlistNotFound", "The playlist identified with the request's playlistId parameter cannot be found.");
        }
        if (!data.canSee(pl, acct)) {
            throw new ApiError(403, "playlistItemsNotAccessible", "The request is not properly authorized to retrieve the specified playlist.");
        }
        List<Integer> all = new ArrayList<>();
        for (int i = 0; i < pl.videoIds.size(); i++) all.add(i);
        JsonObject out = list("playlistItemListResponse");
        JsonArray items = new JsonArray();
        for (int pos : page(all, p, out)) {
            Video v = data.videos.get(pl.videoIds.get(pos));
            JsonObject o = list("playlistItem");
            o.addProperty("id", "PI" + pl.id + "." + v.id);
            if (parts.contains("snippet")) {
                // channelId/channelTitle name the video's channel, so the app shows its owner.
                JsonObject s = snippet(StandInData.addedAt(pl, pos), v.channelId, v.title, v.description, v.id, v.hd);
                s.addProperty("playlistId", pl.id);
                s.addProperty("position", pos);
                s.add("resourceId", resourceId("video", "videoId", v.id));
                o.add("snippet", s);
            }
            if (parts.contains("contentDetails")) {
                JsonObject c = new JsonObject();
                c.addProperty("videoId", v.id);
                o.add("contentDetails", c);
            }
            items.add(o);
        }
        out.add("items", items);
        return out;
    }

    private JsonObject subscriptions(Map<String, String> p, Account acct) {
        List<Subscription> all = new ArrayList<>();
        if ("true".equals(p.get("mine"))) {
            all.addAll(need(acct).subscriptions);
        } else if (p.containsKey("id")) {
            List<String> wanted = ids(p.get("id"));
            for (Account a : data.accounts.values()) {
                for (Subscription s : a.subscriptions) {
                    if (wanted.contains(s.id)) all.add(s);
                }
            }
        } else {
            throw new ApiError(400, "missingRequiredParameter", "No filter selected. Expected one of: id, mine");
        }
        String order = p.get("order");
        if ("alphabetical".equals(order)) {
            all.sort(new Comparator<Subscription>() {
                public int compare(Subscription x, Subscription y) {
                    return data.channels.get(x.channelId).title.compareToIgnoreCase(data.channels.get(y.channelId).title);
                }
            });
        } else if ("unread".equals(order)) {
            all.sort(new Comparator<Subscription>() {
                public int compare(Subscription x, Subscription y) {
                    return y.publishedAt.compareTo(x.publishedAt);
                }
            });
        }
        return items("subscriptionListResponse", all, p, parts(p), acct);
    }

    private JsonObject activities(Map<String, String> p, Account acct) {
        Set<String> parts = parts(p);
        List<Activity> all;
        if ("true".equals(p.get("home"))) {
            all = data.homeActivities(need(acct));
        } else if ("true".equals(p.get("mine"))) {
            all = data.channelActivities(need(acct).channelId);
        } else if (p.containsKey("channelId")) {
            all = data.channelActivities(p.get("channelId"));
        } else {
            throw new ApiError(400, "missingRequiredParameter", "No filter selected. Expected one of: home, mine, channelId");
        }
        JsonObject out = list("activityListResponse");
        JsonArray items = new JsonArray();
        for (Activity a : page(all, p, out)) {
            Video v = data.videos.get(a.videoId);
            JsonObject o = list("activity");
            o.addProperty("id", "AC" + a.type + "." + a.channelId + "." + a.videoId);
            if (parts.contains("snippet")) {
                JsonObject s = snippet(a.publishedAt, a.channelId, v.title, v.description, v.id, v.hd);
                s.addProperty("type", a.type);
                o.add("snippet", s);
            }
            if (parts.contains("contentDetails")) {
                JsonObject c = new JsonObject();
                JsonObject d = new JsonObject();
                if (a.type.equals("upload")) d.addProperty("videoId", v.id);
                else d.add("resourceId", resourceId("video", "videoId", v.id));
                c.add(a.type, d);
                o.add("contentDetails", c);
            }
            items.add(o);
        }
        out.add("items", items);
        return out;
    }

    /** The v2 feed /feeds/api/users/default/newsubscriptionvideos in GData JSON ("$t" values). */
    JsonObject newSubscriptionVideos(Map<String, String> p, Account acct) {
        synchronized (data) {
            List<Video> all = data.newSubscriptionVideos(need(acct));
            int start = p.containsKey("start-index") ? Integer.parseInt(p.get("start-index")) : 1;
            int max = p.containsKey("max-results") ? Integer.parseInt(p.get("max-results")) : 25;
            if (start < 1 || max < 0 || max > 50) throw new ApiError(400, "invalidParameter", "Invalid start-index or max-results");
            JsonObject feed = new JsonObject();
            feed.add("openSearch$totalResults", gdata(all.size()));
            feed.add("openSearch$startIndex", gdata(start));
            feed.add("openSearch$itemsPerPage", gdata(max));
            JsonArray entries = new JsonArray();
            for (int i = start - 1; i < Math.min(all.size(), start - 1 + max); i++) {
                JsonObject group = new JsonObject();
                JsonObject vid = new JsonObject();
                vid.addProperty("$t", all.get(i).id);
                group.add("yt$videoid", vid);
                JsonObject entry = new JsonObject();
                entry.add("media$group", group);
                entries.add(entry);
            }
            feed.add("entry", entries);
            JsonObject out = new JsonObject();
            out.addProperty("version", "1.0");
            out.addProperty("encoding", "UTF-8");
            out.add("feed", feed);
            return out;
        }
    }

    private static JsonObject gdata(int n) {
        JsonObject o = new JsonObject();
        o.addProperty("$t", n);
        return o;
    }
}
