/*
 * Stand-in for the outside services the app calls (YouTube and the app's own server); NOT the real
 * services. Its own data set (channels, videos, playlists, two accounts), its state, and search.
 */
package com.soldenix.android.foxtube.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StandInData {
    /** An API error, answered as a Google JSON error body. */
    public static class ApiError extends RuntimeException {
        public final int code;
        public final String reason;

        public ApiError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    public static class Channel {
        public String id, key, title, description, publishedAt, account;
        public long baseSubscribers;

        public String uploads() { return "UU" + key; }
    }

    public static class Video {
        public String id, channelId, title, description, duration, publishedAt;
        public List<String> tags;
        public boolean hd, adult;
        public long views, likes, dislikes;

        public double rating() { return likes + dislikes == 0 ? 0 : (double) likes / (likes + dislikes); }
    }

    public static class Playlist {
        public String id, channelId, account, publishedAt, title, description, privacy;
        /** Uploads, favorites, likes, watch later, history: not in mine=true lists or search. */
        public boolean special;
        public final List<String> videoIds = new ArrayList<>();

        Playlist(String id, String channelId, String account, String title, String privacy, String date, boolean special, String... videos) {
            this.id = id;
            this.channelId = channelId;
            this.account = account;
            this.title = title;
            this.description = special ? "" : "Stand-in playlist: " + title;
            this.privacy = privacy;
            this.publishedAt = date.length() == 10 ? date + "T12:00:00.000Z" : date;
            this.special = special;
            videoIds.addAll(Arrays.asList(videos));
        }
    }

    public record Subscription(String id, String channelId, String publishedAt) {
    }

    public static class Account {
        public String email, name, userId, key, channelId;
        public final List<String> playlists = new ArrayList<>();
        public final List<Subscription> subscriptions = new ArrayList<>();

        public String favorites() { return "FL" + key; }
        public String likes() { return "LL" + key; }
        public String watchLater() { return "WL" + key; }
        public String watchHistory() { return "HL" + key; }
    }

    /** What a channel did: "upload" or "like" (derived from the data). */
    public record Activity(String type, String channelId, String videoId, String publishedAt) {
    }

    public final Map<String, Channel> channels = new LinkedHashMap<>();
    public final Map<String, Video> videos = new LinkedHashMap<>();
    public final Map<String, Playlist> playlists = new LinkedHashMap<>();
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    private int serial;

    public StandInData() {
        build();
    }

    /** Restores the initial data set. */
    public synchronized void reset() {
        channels.clear();
        videos.clear();
        playlists.clear();
        accounts.clear();
        build();
    }

    private void build() {
        serial = 100;
        channel("kpopstar01", "KPOPSTAR", "K-Pop Star audition show: auditions, ballads, judges and final stages.", "2011-05-02", null, 1250000);
        channel("sbsnow01", "SBSNOW", "SBS entertainment, news, drama and music show clips.", "2010-03-15", null, 3400000);
        channel("foxmusiclab", "Fox Music Lab", "Piano, guitar and drum covers, lessons and long mixes to study or relax.", "2012-08-20", null, 210000);
        channel("trailcam01", "Trail Cam Diaries", "Wildlife caught on trail cameras and hiking guides.", "2013-01-11", null, 87000);
        channel("kitchensci", "Kitchen Science", "Cooking with science: bread, kimchi, pizza and coffee explained.", "2012-11-05", null, 156000);
        channel("alice0001", "Alice Example", "Alice's vlogs and travel diaries.", "2014-02-01", "alice@example.com", 12);
        channel("bob0000001", "Bob Example", "Bob builds things and plays games.", "2014-04-09", "bob@example.com", 7);

        String k = "UCkpopstar01", s = "UCsbsnow01", f = "UCfoxmusiclab", t = "UCtrailcam01", c = "UCkitchensci";
        boolean HD = true, SD = false, SAFE = false, ADULT = true;
        video("dIKqmpJCpHQ", k, "2013-12-22", "PT3M42S", HD, SAFE, 4812330, 21000, 800, "\uad8c\uc9c4\uc544, \ubc15\uc9c4\uc601\uc5d0 \"\ub09c \uc5ec\uc790\uac00 \uc788\ub294\ub370\" \uadf9\ucc2c@K\ud31d\uc2a4\ud0c0 \uc2dc\uc98c3 131222", "kpop kpopstar audition ballad season3 jyp");
        video("kPs3Audit01", k, "2013-11-24", "PT12M5S", HD, SAFE, 1530200, 9100, 310, "K-Pop Star Season 3 Top 10 Audition Highlights", "kpop kpopstar audition highlights season3");
        video("kPs3Final02", k, "2014-04-06", "PT25M40S", HD, SAFE, 2204500, 15800, 420, "K-Pop Star Season 3 Final Stage Full Performance", "kpop kpopstar final stage performance season3");
        video("kPsBalad003", k, "2013-02-10", "PT8M16S", SD, SAFE, 880400, 4100, 95, "Best Ballad Performances of K-Pop Star", "kpop kpopstar ballad best");
        video("kPsJudge004", k, "2014-01-19", "PT4M55S", SD, SAFE, 412900, 2300, 410, "Judges React: Surprise Duet on K-Pop Star", "kpop kpopstar judges duet");
        video("kPsDance005", k, "2014-02-23", "PT6M10S", HD, SAFE, 655000, 3900, 150, "Dance Battle Round Behind the Scenes", "kpop kpopstar dance battle");
        video("aO4klwTL3r4", s, "2013-12-15", "PT2M31S", HD, SAFE, 3120450, 14200, 1250, "SBS [K\ud31d\uc2a4\ud0c03] - 2\ubd84\uc548\uc5d0 \ubaa8\ub4e0\uac83\uc744 \ubcf4\uc5ec\uc904 \ud22c\ubbf8\ub2db(\uc870\uc724\uacbd,\uc7a5\ud55c\ub098,\uae40\uc218\ud604)", "kpop kpopstar audition season3 sbs");
        video("sbsNews0001", s, "2015-01-08", "PT2M", SD, SAFE, 95300, 210, 40, "SBS Evening News Weather Report", "sbs news weather");
        video("sbsDrama002", s, "2014-10-02", "PT1M30S", HD, SAFE, 1750000, 12000, 900, "SBS Drama Teaser: Star From Another Star", "sbs drama teaser star");
        video("sbsMusic003", s, "2014-06-29", "PT4M2S", HD, SAFE, 2980000, 30100, 1100, "SBS Inkigayo Live Stage Dance Performance", "sbs kpop inkigayo live stage dance");
        video("sbsRunMan04", s, "2014-08-17", "PT15M20S", SD, SAFE, 5100000, 41000, 2100, "Running Man Funny Moments Compilation", "sbs runningman funny variety");
        video("sbsHorror05", s, "2014-10-31", "PT9M9S", SD, ADULT, 730000, 5200, 1900, "SBS Midnight Horror Story Uncut Scene", "sbs horror uncut scene drama");
        video("fmlPiano001", f, "2014-03-03", "PT1H2M3S", HD, SAFE, 8700000, 98000, 1500, "Relaxing Piano Music for Study and Sleep", "piano music study sleep relax");
        video("fmlPsyGS002", f, "2012-10-14", "PT3M51S", HD, SAFE, 2400000, 27000, 2600, "PSY - Gangnam Style Piano Cover", "psy gangnam piano cover kpop music");
        video("fmlGuitar03", f, "2013-06-21", "PT18M44S", SD, SAFE, 640000, 11000, 120, "Acoustic Guitar Lesson for Beginners", "guitar lesson music beginners");
        video("fmlDrums004", f, "2014-09-12", "PT7M7S", HD, SAFE, 310000, 4700, 90, "Drum Solo Live in Seoul", "drums solo live seoul music");
        video("fmlLofi0005", f, "2015-02-14", "PT45M", HD, SAFE, 3900000, 61000, 700, "Lofi Hip Hop Beats to Relax", "lofi hiphop beats music relax study");
        video("fmlRemix006", f, "2014-12-31", "PT32M10S", SD, ADULT, 1200000, 8000, 3100, "Explicit Club Remix Night Mix", "club remix music explicit night");
        video("tcdFox00001", t, "2014-05-18", "PT5M12S", HD, SAFE, 1020000, 19500, 140, "Red Fox Family Caught on Trail Camera", "fox wildlife trail camera nature");
        video("tcdBear0002", t, "2013-09-07", "PT3M3S", SD, SAFE, 2750000, 23000, 600, "Black Bear Visits the Trail Camera at Night", "bear wildlife trail camera night nature");
        video("tcdHike0003", t, "2014-07-26", "PT22M18S", HD, SAFE, 188000, 2600, 35, "Hiking the Alps: Mountain Trail Guide", "hiking alps mountain trail guide nature");
        video("tcdOwl00004", t, "2015-01-25", "PT2M47S", HD, SAFE, 455000, 8800, 60, "Snowy Owl Hunting in Winter", "owl wildlife winter hunting nature");
        video("tcdHunt0005", t, "2014-11-09", "PT6M36S", SD, ADULT, 390000, 2100, 900, "Wolf Pack Hunt Graphic Footage", "wolf wildlife hunting graphic nature");
        video("ksBread0001", c, "2014-01-12", "PT14M2S", HD, SAFE, 720000, 15000, 210, "How to Bake Sourdough Bread at Home", "bread sourdough baking recipe cooking");
        video("ksKimchi002", c, "2014-11-23", "PT9M55S", HD, SAFE, 990000, 17400, 330, "Easy Kimchi Recipe: Korean Fermented Cabbage", "kimchi korean recipe cooking fermented");
        video("ksPizza0003", c, "2013-08-30", "PT11M11S", SD, SAFE, 530000, 7600, 260, "Neapolitan Pizza Dough Science", "pizza dough science cooking");
        video("ksCoffee004", c, "2015-02-01", "PT8M8S", HD, SAFE, 270000, 5100, 45, "The Chemistry of Coffee Brewing", "coffee chemistry science brewing");
        video("alVlog00001", "UCalice0001", "2014-06-01", "PT6M30S", SD, SAFE, 320, 14, 1, "Alice Vlog: My First Piano Recital", "alice vlog piano recital");
        video("alTrip00002", "UCalice0001", "2015-01-04", "PT10M45S", HD, SAFE, 880, 41, 2, "Alice Travel Diary: Seoul Food Tour", "alice travel seoul food korean");
        video("bobBuild001", "UCbob0000001", "2014-08-09", "PT4M20S", HD, SAFE, 1500, 60, 5, "Bob Builds a Treehouse Timelapse", "bob build treehouse timelapse");
        video("bobGames002", "UCbob0000001", "2015-02-20", "PT2H5M", SD, SAFE, 430, 12, 3, "Bob Plays Retro Games Marathon", "bob games retro marathon");

        for (Channel ch : channels.values()) {
            Playlist p = add(new Playlist(ch.uploads(), ch.id, ch.account, "Uploads from " + ch.title, "public", ch.publishedAt, true));
            for (Video v : videos.values()) {
                if (v.channelId.equals(ch.id)) p.videoIds.add(v.id);
            }
            p.videoIds.sort((x, y) -> videos.get(y).publishedAt.compareTo(videos.get(x).publishedAt));
        }
        add(new Playlist("PLkpopBest01", k, null, "K-Pop Star Best Stages", "public", "2014-04-10", false,
                "dIKqmpJCpHQ", "kPs3Final02", "kPsBalad003", "aO4klwTL3r4", "kPs3Audit01"));
        add(new Playlist("PLstudyMusic", f, null, "Music for Study", "public", "2015-02-15", false, "fmlPiano001", "fmlLofi0005", "fmlGuitar03"));
        add(new Playlist("PLwildlife01", t, null, "Wildlife Trail Camera Highlights", "public", "2015-01-26", false, "tcdFox00001", "tcdBear0002", "tcdOwl00004"));
        add(new Playlist("PLkoreanFood", c, null, "Korean Food and Kitchen Science", "public", "2015-01-10", false, "ksKimchi002", "alTrip00002", "ksBread0001"));
        Playlist mix = add(new Playlist("PLmegaMix001", s, null, "Stand-in Mega Mix", "public", "2015-02-21", false));
        for (Video v : videos.values()) {
            if (!v.adult) mix.videoIds.add(v.id);
        }

        Account a = account("alice@example.com", "Alice Example", "110000000000000000001", "alice0001");
        own(a, "PLalice00001", "Alice Favourites Mix", "public", "dIKqmpJCpHQ", "fmlPiano001", "tcdFox00001");
        own(a, "PLalice00002", "Road Trip Songs", "public", "fmlLofi0005", "sbsMusic003", "fmlDrums004", "fmlPsyGS002");
        own(a, "PLalice00003", "Cooking To Try", "private", "ksBread0001", "ksKimchi002");
        special(a, a.favorites(), "Favorites", "public", "aO4klwTL3r4", "fmlGuitar03");
        special(a, a.likes(), "Liked videos", "public", "dIKqmpJCpHQ", "kPs3Final02", "ksCoffee004", "bobBuild001");
        special(a, a.watchLater(), "Watch later", "private", "tcdHike0003", "ksPizza0003", "sbsDrama002");
        special(a, a.watchHistory(), "History", "private", "aO4klwTL3r4", "dIKqmpJCpHQ", "fmlPiano001", "kPsJudge004", "ksKimchi002");
        subscribe(a, k, f, c, "UCbob0000001");

        Account b = account("bob@example.com", "Bob Example", "110000000000000000002", "bob0000001");
        own(b, "PLbob0000001", "Workout Beats", "public", "fmlRemix006", "sbsMusic003", "fmlDrums004");
        own(b, "PLbob0000002", "Nature Docs", "private", "tcdBear0002", "tcdOwl00004", "tcdHunt0005");
        special(b, b.favorites(), "Favorites", "public", "sbsRunMan04");
        special(b, b.likes(), "Liked videos", "public", "tcdFox00001", "alTrip00002");
        special(b, b.watchLater(), "Watch later", "private", "fmlPiano001");
        special(b, b.watchHistory(), "History", "private", "sbsRunMan04", "tcdBear0002");
        subscribe(b, s, t, "UCalice0001");
    }

    private void channel(String key, String title, String desc, String date, String account, long subs) {
        Channel ch = new Channel();
        ch.id = "UC" + key;
        ch.key = key;
        ch.title = title;
        ch.description = desc;
        ch.publishedAt = date + "T09:00:00.000Z";
        ch.account = account;
        ch.baseSubscribers = subs;
        channels.put(ch.id, ch);
    }

    private void video(String id, String channelId, String date, String duration, boolean hd, boolean adult,
            long views, long likes, long dislikes, String title, String tags) {
        Video v = new Video();
        v.id = id;
        v.channelId = channelId;
        v.publishedAt = date + "T10:00:00.000Z";
        v.duration = duration;
        v.hd = hd;
        v.adult = adult;
        v.views = views;
        v.likes = likes;
        v.dislikes = dislikes;
        v.title = title;
        v.tags = Arrays.asList(tags.split(" "));
        v.description = "Stand-in clip from " + channels.get(channelId).title + ". Topics: " + tags.replace(" ", ", ") + ".";
        videos.put(id, v);
    }

    private Playlist add(Playlist p) {
        playlists.put(p.id, p);
        return p;
    }

    private Account account(String email, String name, String userId, String key) {
        Account a = new Account();
        a.email = email;
        a.name = name;
        a.userId = userId;
        a.key = key;
        a.channelId = "UC" + key;
        accounts.put(email, a);
        return a;
    }

    private void own(Account a, String id, String title, String privacy, String... videoIds) {
        int n = a.playlists.size();
        add(new Playlist(id, a.channelId, a.email, title, privacy, "2014-0" + (n + 3) + "-1" + n, false, videoIds));
        a.playlists.add(id);
    }

    private void special(Account a, String id, String title, String privacy, String... videoIds) {
        add(new Playlist(id, a.channelId, a.email, title, privacy, "2014-02-02", true, videoIds));
    }

    private void subscribe(Account a, String... channelIds) {
        for (String id : channelIds) {
            a.subscriptions.add(new Subscription("SB" + a.key + "_" + id.substring(2), id, "2014-03-" + (10 + a.subscriptions.size()) + "T08:00:00.000Z"));
        }
    }

    // ---- look-ups -------------------------------------------------------------------------------

    /** The account of a "stub-token.<account>" token, or null. */
    public synchronized Account accountForToken(String token) {
        return token != null && token.startsWith("stub-token.") ? accounts.get(token.substring(11)) : null;
    }

    /** A channel's uploads, newest first. */
    public synchronized List<Video> channelVideos(String channelId) {
        List<Video> res = new ArrayList<>();
        Channel ch = channels.get(channelId);
        if (ch != null) {
            for (String id : playlists.get(ch.uploads()).videoIds) res.add(videos.get(id));
        }
        return res;
    }

    public synchronized long subscriberCount(Channel ch) {
        long n = ch.baseSubscribers;
        for (Account a : accounts.values()) {
            for (Subscription s : a.subscriptions) {
                if (s.channelId().equals(ch.id)) n++;
            }
        }
        return n;
    }

    /** When a video was put in a playlist: the playlist's date plus an hour per position. */
    public static String addedAt(Playlist p, int position) {
        // Added times are made up from the position, with position modulo 24 as the hour and
        // position divided by 24 as the minute, so position 25 gives 01:01 on the playlist's date.
        // YouTube instead reports when the item was really added.
        return p.publishedAt.substring(0, 11) + String.format(Locale.ROOT, "%02d:%02d:00.000Z", position % 24, position / 24);
    }

    public boolean canSee(Playlist p, Account viewer) {
        // Only "public" is open to everyone here. Any other privacy, "unlisted" included, hides
        // the playlist from all but its owner, whereas YouTube lets anyone who has the id fetch an
        // unlisted playlist.
        return "public".equals(p.privacy) || (viewer != null && viewer.email.equals(p.account));
    }

    private static final Comparator<Activity> NEWEST = (x, y) -> {
        int c = y.publishedAt().compareTo(x.publishedAt());
        return c != 0 ? c : x.videoId().compareTo(y.videoId());
    };

    /** A channel's uploads, plus the likes when it is an account's channel, newest first. */
    public synchronized List<Activity> channelActivities(String channelId) {
        List<Activity> res = new ArrayList<>();
        for (Video v : channelVideos(channelId)) res.add(new Activity("upload", channelId, v.id, v.publishedAt));
        Channel ch = channels.get(channelId);
        if (ch != null && ch.account != null) {
            Playlist likes = playlists.get(accounts.get(ch.account).likes());
            for (int i = 0; i < likes.videoIds.size(); i++) res.add(new Activity("like", channelId, likes.videoIds.get(i), addedAt(likes, i)));
        }
        res.sort(NEWEST);
        return res;
    }

    /** The home feed: what the account's subscribed channels did, newest first. */
    public synchronized List<Activity> homeActivities(Account a) {
        List<Activity> res = new ArrayList<>();
        for (Subscription s : a.subscriptions) res.addAll(channelActivities(s.channelId()));
        res.sort(NEWEST);
        return res;
    }

    /** Uploads of the account's subscriptions, newest first (the v2 newsubscriptionvideos feed). */
    public synchronized List<Video> newSubscriptionVideos(Account a) {
        List<Video> res = new ArrayList<>();
        for (Subscription s : a.subscriptions) res.addAll(channelVideos(s.channelId()));
        res.sort((x, y) -> y.publishedAt.compareTo(x.publishedAt));
        return res;
    }

    // ---- search ---------------------------------------------------------------------------------

    static List<String> words(String q) {
        List<String> res = new ArrayList<>();
        for (String w : (q == null ? "" : q).toLowerCase(Locale.ROOT).split("[\\s,.:;!?()\\[\\]\"'|/+-]+")) {
            if (w.length() > 0) res.add(w);
        }
        return res;
    }

    /** Match score: 0 when a query word is in none of title, description, channel title. */
    static int score(List<String> words, String title, String description, String channelTitle) {
        int total = 0;
        String t = title.toLowerCase(Locale.ROOT), d = description.toLowerCase(Locale.ROOT), c = channelTitle.toLowerCase(Locale.ROOT);
        for (String w : words) {
            // Ranking here uses a fixed word score, not YouTube's own relevance ranking. Each word
            // found in the title adds 3, in the channel title 2 and in the description 1, for
            // example "piano" against "Relaxing Piano Music for Study and Sleep" scores 3 for the
            // title plus 1 for the description. Any word found nowhere sinks the whole item.
            int s = (t.contains(w) ? 3 : 0) + (c.contains(w) ? 2 : 0) + (d.contains(w) ? 1 : 0);
            if (s == 0) return 0;
            total += s;
        }
        return Math.max(total, 1);
    }

    private record Hit(Object item, int score, String date, long views, double rating, String title) {
    }

    /**
     * search.list: Video, Channel and Playlist items matching all query words, of the types asked
     * (comma-separated; null = all), after safeSearch=strict, channelId and relatedToVideoId,
     * ordered by relevance (score), date, viewCount or rating (likes ratio).
     */
    public synchronized List<Object> search(String q, String type, String order, String safeSearch, String channelId, String relatedTo) {
        List<String> types = Arrays.asList((type == null || type.trim().isEmpty() ? "video,channel,playlist" : type).replace(" ", "").split(","));
        for (String ty : types) {
            if (!Arrays.asList("video", "channel", "playlist").contains(ty)) throw new ApiError(400, "invalidSearchFilter", "Invalid type: " + ty);
        }
        String ord = order == null ? "relevance" : order.toLowerCase(Locale.ROOT);
        if (!Arrays.asList("relevance", "date", "viewcount", "rating").contains(ord)) {
            throw new ApiError(400, "invalidParameter", "Invalid order: " + order);
        }
        List<String> words = words(q);
        Video related = null;
        if (relatedTo != null) {
            if (!types.equals(Arrays.asList("video"))) throw new ApiError(400, "invalidSearchFilter", "relatedToVideoId needs type=video");
            related = videos.get(relatedTo);
            if (related == null) return new ArrayList<>();
        }
        List<Hit> hits = new ArrayList<>();
        for (Video v : types.contains("video") ? videos.values() : new ArrayList<Video>()) {
            // Only "strict" drops adult videos here, so "moderate" and a missing value keep them
            // all. In YouTube, moderate, the default, already filters some content.
            if ((v.adult && "strict".equalsIgnoreCase(safeSearch)) || (channelId != null && !channelId.equals(v.channelId))) continue;
            int sc = score(words, v.title, v.description, channels.get(v.channelId).title);
            if (sc > 0 && related != null) {
                int r = v == related ? 0 : v.channelId.equals(related.channelId) ? 3 : 0;
                for (String tag : v.tags) r += v != related && related.tags.contains(tag) ? 2 : 0;
                sc = r == 0 ? 0 : r + (words.isEmpty() ? 0 : sc);
            }
            if (sc > 0) hits.add(new Hit(v, sc, v.publishedAt, v.views, v.rating(), v.title));
        }
        for (Channel ch : types.contains("channel") ? channels.values() : new ArrayList<Channel>()) {
            int sc = channelId != null && !channelId.equals(ch.id) ? 0 : score(words, ch.title, ch.description, ch.title);
            long views = 0;
            for (Video v : channelVideos(ch.id)) views += v.views;
            if (sc > 0) hits.add(new Hit(ch, sc, ch.publishedAt, views, 0, ch.title));
        }
        for (Playlist p : types.contains("playlist") ? playlists.values() : new ArrayList<Playlist>()) {
            if (p.special || !"public".equals(p.privacy) || (channelId != null && !channelId.equals(p.channelId))) continue;
            int sc = score(words, p.title, p.description, channels.get(p.channelId).title);
            long views = 0;
            for (String id : p.videoIds) views += videos.get(id).views;
            if (sc > 0) hits.add(new Hit(p, sc, p.publishedAt, views, 0, p.title));
        }
        hits.sort((x, y) -> {
            int c = ord.equals("date") ? y.date().compareTo(x.date()) : ord.equals("viewcount") ? Long.compare(y.views(), x.views())
                    : ord.equals("rating") ? Double.compare(y.rating(), x.rating())
                    : Integer.compare(y.score(), x.score());
            c = c != 0 ? c : Long.compare(y.views(), x.views());
            return c != 0 ? c : x.title().compareTo(y.title());
        });
        List<Object> res = new ArrayList<>();
        for (Hit h : hits) res.add(h.item());
        return res;
    }

    /** Suggestions: titles and tags (lower case) that start with the keyword, then that contain it; at most 10. */
    public synchronized List<String> suggestions(String keyword) {
        List<String> res = new ArrayList<>();
        String kw = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        if (kw.isEmpty()) return res;
        Map<String, Long> weight = new HashMap<>();
        for (Video v : videos.values()) {
            weight.merge(v.title.toLowerCase(Locale.ROOT), v.views, Math::max);
            for (String tag : v.tags) weight.merge(tag, v.views, Math::max);
        }
        for (Channel ch : channels.values()) weight.merge(ch.title.toLowerCase(Locale.ROOT), ch.baseSubscribers, Math::max);
        for (Playlist p : playlists.values()) {
            if (!p.special && "public".equals(p.privacy)) weight.merge(p.title.toLowerCase(Locale.ROOT), 1000L, Math::max);
        }
        List<String> all = new ArrayList<>(weight.keySet());
        all.sort((x, y) -> weight.get(x).equals(weight.get(y)) ? x.compareTo(y) : Long.compare(weight.get(y), weight.get(x)));
        for (int pass = 0; pass < 2; pass++) {
            for (String s : all) {
                if (res.size() < 10 && !res.contains(s) && (pass == 0 ? s.startsWith(kw) : s.contains(kw))) res.add(s);
            }
        }
        return res;
    }

    // ---- changes --------------------------------------------------------------------------------

    public synchronized Playlist insertPlaylist(Account a, String title, String description, String privacy) {
        if (title == null || title.trim().isEmpty()) throw new ApiError(400, "playlistTitleRequired", "The request must specify a playlist title.");
        Playlist p = add(new Playlist("PL" + a.key + "x" + serial++, a.channelId, a.email, title, privacy == null ? "public" : privacy,
                "2015-03-01", false));
        if (description != null) p.description = description;
        a.playlists.add(0, p.id);
        return p;
    }

    private Playlist ownPlaylist(Account a, String id) {
        Playlist p = id == null ? null : playlists.get(id);
        if (p == null || p.special || !canSee(p, a)) throw new ApiError(404, "playlistNotFound", "Playlist not found: " + id);
        if (!a.email.equals(p.account)) throw new ApiError(403, "playlistForbidden", "The playlist cannot be changed by this account.");
        return p;
    }

    public synchronized Playlist updatePlaylist(Account a, String id, String title, String description, String privacy) {
        Playlist p = ownPlaylist(a, id);
        if (title == null || title.trim().isEmpty()) throw new ApiError(400, "playlistTitleRequired", "The request must specify a playlist title.");
        p.title = title;
        p.description = description == null ? "" : description;
        if (privacy != null) p.privacy = privacy;
        return p;
    }

    public synchronized void deletePlaylist(Account a, String id) {
        playlists.remove(ownPlaylist(a, id).id);
        a.playlists.remove(id);
    }

    public synchronized void deleteSubscription(Account a, String id) {
        if (!a.subscriptions.removeIf(s -> s.id().equals(id))) throw new ApiError(404, "subscriptionNotFound", "Subscription not found: " + id);
    }
}
