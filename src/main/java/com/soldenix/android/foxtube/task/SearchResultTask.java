/*
 * Runs YouTube Data API requests on an AsyncTask background thread and turns the responses into
 * list items (videos, playlists, channels) kept in the shared results list, reporting to a
 * listener through runOnUiThread. doInBackground builds the YouTube client, either without a
 * credential or with the current account's, then picks one fetch path by TaskType. Most paths
 * publish a batch with onNewResultFetched, run follow-up detail requests that patch items and fire
 * onResultUpdated, then post onCompleted. A DiskCache keyed by each item's cacheKey lets items
 * seen before skip the detail requests, and channel titles are cached under "c_" plus the channel
 * id. Paging state lives in nextPageToken and nextIndex, while the playlist and subscription
 * mutators run on their own threads using the static client built by the latest doInBackground.
 */
package com.soldenix.android.foxtube.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ArrayMap;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Activity;
import com.google.api.services.youtube.model.ActivityListResponse;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.PlaylistListResponse;
import com.google.api.services.youtube.model.PlaylistSnippet;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Subscription;
import com.google.api.services.youtube.model.SubscriptionListResponse;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.soldenix.android.foxtube.Constant;
import com.soldenix.android.foxtube.MainActivity;
import com.soldenix.android.foxtube.cache.DiskCache;
import com.soldenix.android.foxtube.model.ChannelListItem;
import com.soldenix.android.foxtube.model.PlaylistListItem;
import com.soldenix.android.foxtube.model.SearchListItem;
import com.soldenix.android.foxtube.model.VideoListItem;
import com.soldenix.android.foxtube.util.Option;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The String parameters and result are not used: doInBackground returns null on every path, and
 * all output goes through the listener and the results list.
 */
public class SearchResultTask extends AsyncTask<String, Void, String> {
    /**
     * Every callback is posted from the background thread with runOnUiThread, so the calls arrive
     * on the UI thread in posting order. On a normal fetch the order is onFetchStarted,
     * onNewResultFetched, any onResultUpdated calls from the detail requests, then onCompleted.
     */
    public interface OnSearchTaskListener {
		public void onFetchStarted();
		/**
		 * The list passed here is the task's own results object, so items that later receive
		 * onResultUpdated are the same objects the listener already holds.
		 */
		public void onNewResultFetched(TaskType taskType, ArrayList<SearchListItem> result);
		public void onResultUpdated(TaskType taskType, SearchListItem result);
		public void onCompleted(TaskType taskType);
		public void onError(TaskType taskType, String message);
	}
	
	/**
	 * Only the video search uses this: the constant's name is lowercased and sent as the search
	 * order, so DATE is sent as "date" and VIEWCOUNT as "viewcount".
	 */
	public enum ResultOrder {RELEVANCE, DATE, VIEWCOUNT, RATING}
	/**
	 * The numeric ids matter: doInBackground sends every type whose fId is at least FAVORITES' 5
	 * to the account branch, unless an earlier check handles it, as it does for 17 and 18. A new
	 * constant's id has to take that comparison into account.
	 */
	public enum TaskType {
		VIDEO(0), PLAYLIST(1), CHANNEL(2),
		VIDEO_IN_PLAYLIST(3), VIDEO_IN_CHANNEL(4),
		FAVORITES(5), LIKES(6), UPLOADS(7), WATCH_HISTORY(8), WATCH_LATER(9), MY_PLAYLIST(10),
		MY_SUBSCRIPTION(11),
		RENAME_MY_PLAYLIST(12),DELETE_MY_PLAYLIST(13),ADD_MY_PLAYLIST(14),
		SUBSCRIBE(15), UNSUBSCRIBE(16), NEW_SUBSCRIPTION_VIDEOS(17),
		RELATED_VIDEO(18);
		
	    /**
	     * Stable integer form of the type, the value forInt maps back from.
	     */
	    public final int fId;
		
	    TaskType(int value) {
	        fId = value;
	    }
	    /**
	     * Linear search over values(); for example 9 returns WATCH_LATER. An unknown id throws
	     * IllegalArgumentException instead of returning null.
	     */
	    public static TaskType forInt(int val) {
	        for(TaskType v : TaskType.values())
	            if(v.fId == val)
	                return v;
	        throw new IllegalArgumentException("Invalid tasktype id: " + val);
	    }	
	}
	
	/**
	 * Offset paging for the v2 feed path: the number of feed entries already consumed, so the next
	 * request asks for start-index nextIndex + 1. Zero means no further page, which hasMore relies
	 * on.
	 */
	public int nextIndex = 0;
	/**
	 * When true, the generic search is sent without a query string, so searchKeyword is ignored on
	 * that path.
	 */
	boolean isMine = false;
	
    public static final String MY_SUBSCRIPTION_CACHE_KEY = "MY_SUBSCRIPTION_CACHE_KEY";
    public static final String MY_PLAYLIST_CACHE_KEY = "MY_PLAYLIST_CACHE_KEY";
    public static final String SEARCH_CACHE_KEY = "SearchCache";
    public static final String TAG = "SearchTask";
    
    /**
     * Page size for most list requests; the account playlist and subscription listings use 50 per
     * page instead.
     */
    private static final long NUMBER_OF_VIDEOS_RETURNED = 25;
    
    /**
     * This transport and the Jackson factory serve the client built without a credential and the
     * raw v2 feed request; the client built with a credential uses AndroidHttp's transport and
     * Gson instead.
     */
    private static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    private static final JsonFactory JSON_FACTORY = new JacksonFactory();

    /**
     * Static, so it is shared by every instance: each doInBackground overwrites it, and the
     * mutator methods use whatever client was built last, possibly by another task. It stays null
     * until some doInBackground has run.
     */
    private static YouTube youtube;
	/**
	 * Assigned only when doInBackground takes the credential branch.
	 */
	GoogleAccountCredential credential;

    /**
     * Its meaning depends on the task type: query text for VIDEO, PLAYLIST and CHANNEL, a playlist
     * id for VIDEO_IN_PLAYLIST, a channel id for VIDEO_IN_CHANNEL and a video id for
     * RELATED_VIDEO. fetchVideosInChannel and fetchMyChannelInfo overwrite it with the playlist id
     * they resolve.
     */
    private String searchKeyword;
    ResultOrder resultOrder;
    TaskType taskType;
    
    /**
     * Read before a paged request and replaced by the response's token afterwards, which is null
     * after the last page.
     */
    String nextPageToken;
    String prevPageToken;
    
    /**
     * Filled on the background thread and later read and mutated inside UI-thread runnables, and
     * handed to the listener by reference.
     */
    ArrayList<SearchListItem> results;

    DiskCache cache;
    private OnSearchTaskListener listener;
    Context ctx;

    /**
     * Set true at the start of doInBackground and cleared before each return.
     */
    boolean progressing;
    boolean isIncrementalFetch;
    
    /**
     * The order defaults to RELEVANCE until setResultOrder changes it. Each task builds its own
     * DiskCache over the name "VideoInfoCache" with the given ctx.
     */
    public SearchResultTask(Context ctx, String keywords, TaskType taskType) {
        searchKeyword = keywords;
        this.taskType = taskType;
        resultOrder = ResultOrder.RELEVANCE;
        results = new ArrayList<SearchListItem>();
        
        cache = new DiskCache(ctx, "VideoInfoCache", 10*1024);
        this.ctx = ctx;
    }
    
    /**
     * Must be set before execute, because doInBackground reads it while building the search
     * request.
     */
    public void setIsMine(boolean isMine) {
    	this.isMine = isMine;
    }

    public DiskCache getCache() {
        return cache;
    }

    /**
     * The instanceof test is false only for null, so passing null throws IllegalStateException and
     * any non-null listener is accepted. A listener has to be set before execute, since
     * doInBackground calls onFetchStarted on it without a null check.
     */
    public void setOnSearchTaskListener(OnSearchTaskListener listener) {
        if(!(listener instanceof OnSearchTaskListener)) {
            throw new IllegalStateException("I must implement OnSearchTaskListener interface");
        }
        this.listener = listener;
    }

    /**
     * Returns the live list, not a copy; a later fetch in this task clears and refills it.
     */
    public ArrayList<SearchListItem> getResults() {
        return results;
    }


    public void setResultOrder(ResultOrder order) {
        resultOrder = order;
    }

    public ResultOrder getResultOrder() {
        return resultOrder;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    /**
     * An AsyncTask instance executes only once, so to load the following page a new task is given
     * the previous task's token here before it runs.
     */
    public void setNextPageToken(String nextPageToken) {
        this.nextPageToken = nextPageToken;
    }


    public boolean isProgressing() {
        return progressing;
    }
    /**
     * True when either paging scheme still has a continuation: a v3 page token from the last
     * response, or a nonzero nextIndex from the v2 feed.
     */
    public boolean hasMore() {
        return (nextPageToken != null || nextIndex != 0);
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // Posted before any network work, so the UI can show progress even if client setup
            // fails.
            MainActivity.mainActivity.runOnUiThread(new Runnable() { public void run() {
                listener.onFetchStarted();
            }});
            progressing = true;

            // With no account credential, the client sends requests without authorization; each
            // request then identifies itself only through the developer key set with setKey.
            if(MainActivity.getCurrentCredential() == null) {
	            youtube = new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, new HttpRequestInitializer() {
	                public void initialize(HttpRequest request) throws IOException {
	                }
	            }).setApplicationName("FoxTube").setRootUrl(Constant.serviceUrl("https://www.googleapis.com/")).build();
            } else {
            	credential = MainActivity.getCurrentCredential();
                if(credential == null) {
                    Log.e("", "CREDENTIAL is NULL" );
                    return null;
                }
                // An account name stored under "pref.account.name" in the private "SafeAndroid"
                // preferences overrides the credential's selected account; when it is absent the
                // credential is left as it is.
                SharedPreferences settings = ctx.getSharedPreferences("SafeAndroid", Context.MODE_PRIVATE);
                String accountName = settings.getString("pref.account.name", null);
                if (accountName != null) {
                    credential.setSelectedAccountName(accountName);
                }
                YouTube.Builder builder = new YouTube.Builder(
                        AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential);
                builder.setApplicationName("FoxTube");
                builder.setRootUrl(Constant.serviceUrl("https://www.googleapis.com/"));
                youtube = builder.build();
            }
            // Each special type returns right after its own fetch, so it also clears progressing
            // itself, because the reset at the end of the method is skipped.
            if(taskType == TaskType.VIDEO_IN_PLAYLIST) {
                fetchVideosInPlaylist(NUMBER_OF_VIDEOS_RETURNED);
            	progressing = false;
                return null;
            }
            if(taskType == TaskType.RELATED_VIDEO) {
                fetchRelatedVideos(NUMBER_OF_VIDEOS_RETURNED);
            	progressing = false;
            	return null;
            }
            if(taskType == TaskType.VIDEO_IN_CHANNEL) {
                fetchVideosInChannel(NUMBER_OF_VIDEOS_RETURNED);
                progressing = false;
                return null;
            }
            if(taskType == TaskType.NEW_SUBSCRIPTION_VIDEOS) {
                fetchNewSubscriptionVideo(NUMBER_OF_VIDEOS_RETURNED);
                progressing = false;
                return null;
            }
            // Reached by ids 5 through 16, since 17 and 18 were handled above. Playlists and
            // subscriptions are read page by page until the end at 50 per page; every other id
            // here resolves one of the account channel's related playlists.
            if(taskType.fId >= TaskType.FAVORITES.fId) {
                if(taskType.fId == TaskType.MY_PLAYLIST.fId) {
                    fetchMyPlaylistInfo(50L);
            	} else if(taskType.fId == TaskType.MY_SUBSCRIPTION.fId) {
                    fetchMySubscriptionInfo(50L);
            	} else {
                    fetchMyChannelInfo(NUMBER_OF_VIDEOS_RETURNED);
            	}
                progressing = false;
                return null;
            }
            // Only VIDEO, PLAYLIST and CHANNEL get this far; they share one search request, and
            // each type-specific fetch adds its own type, fields and size.
            YouTube.Search.List search = youtube.search().list("id,snippet");
            search.setKey(Constant.getYouTubeDevKey());
            // The "safesearch" flag from the default shared preferences selects "strict" when true
            // and "none" otherwise; the default, false, gives "none".
            boolean safeSearch = PreferenceManager.getDefaultSharedPreferences(MainActivity.mainActivity).getBoolean("safesearch", false);
            if(safeSearch) {
            	search.setSafeSearch("strict");
            } else {
            	search.setSafeSearch("none");
            }

            if(!isMine)
            	search.setQ(searchKeyword);
            // The page token has to be set before the type-specific fetch calls execute, because
            // that fetch does not look at nextPageToken itself.
            if(nextPageToken != null) {
                Log.e("", "NEXT TOKEN: " + nextPageToken);
                search.setPageToken(nextPageToken);
            }

            if(taskType== TaskType.VIDEO) {
            	fetchVideoSearchResult(search, NUMBER_OF_VIDEOS_RETURNED);
            } else if(taskType== TaskType.PLAYLIST) {
            	fetchPlaylistSearchResult(search, NUMBER_OF_VIDEOS_RETURNED);
            } else if(taskType== TaskType.CHANNEL) {
            	fetchChannelSearchResult(search, NUMBER_OF_VIDEOS_RETURNED);
            }
        } catch (GoogleJsonResponseException e) {
            Log.d( TAG,
                    "There was a service error: " + e.getDetails().getCode() + " : "
                            + e.getDetails().getMessage());
            postError(e);
        } catch (IOException e) {
        	Log.d( TAG, "There was an IO error: " + e.getCause() + " : " + e.getMessage());
            postError(e);
        } catch (Throwable t) {
            Log.d(TAG, "STACK:"+t);
			t.printStackTrace();
            postError(t);
		}
        // Final reset for the three search types and for runs that ended in one of the handlers
        // above.
        progressing = false;
        return null;
    }

    /**
     * Posts onError to the UI thread like the other callbacks, for a failure that ended a fetch.
     */
    private void postError(final Throwable t) {
        MainActivity.mainActivity.runOnUiThread(new Runnable() { public void run() {
            // The message handed to the listener is the throwable's toString(), which is its class
            // name followed by its message.
            listener.onError(taskType, t.toString());
        }});
    }

    /**
     * Does nothing beyond the superclass; completion is reported only through the listener
     * callbacks posted from the background work.
     */
    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

    }

    /**
     * Resolves a channel id to its uploads playlist id, stores that in searchKeyword and lists it
     * through fetchVideosInPlaylist. If the item list is empty, get(0) throws, and the catch below
     * reports it through postError.
     */
    private void fetchVideosInChannel(Long maxResults) {
        try {
            YouTube.Channels.List list = youtube.channels().list("contentDetails");
            list.setKey(Constant.getYouTubeDevKey());
            list.setId(searchKeyword);

            ChannelListResponse channelResult = list.execute();
            List<Channel> channelList = channelResult.getItems();

            if (channelList != null) {
                Channel channel = channelList.get(0);
                this.searchKeyword = channel.getContentDetails().getRelatedPlaylists().getUploads();
                fetchVideosInPlaylist(maxResults);
            }
        } catch (UserRecoverableAuthIOException e) {
            MainActivity.mainActivity.requestAuthorization(e);
        } catch (Exception e) {
            Log.e("", e.getMessage() + "," + e.getCause());
            e.printStackTrace();
            postError(e);
        }
    }

    /**
     * Lists one page of the playlist whose id is in searchKeyword. Items are appended to results
     * without clearing them first, so this path adds to whatever the list already holds.
     */
    private void fetchVideosInPlaylist(Long maxResults) {
        try {
            YouTube.PlaylistItems.List list = youtube.playlistItems().list("id, snippet");
            list.setKey(Constant.getYouTubeDevKey());
            list.setPlaylistId(searchKeyword);
            // The field mask limits the response to the page token and the listed snippet fields;
            // anything else read from these items will be absent.
            list.setFields("nextPageToken, items(snippet/resourceId, snippet/title, snippet/thumbnails, snippet/publishedAt, snippet/channelTitle, snippet/channelId)");
            list.setMaxResults(maxResults);

            if(nextPageToken != null) {
                list.setPageToken(nextPageToken);
            }

            PlaylistItemListResponse playlistItemListResponse = list.execute();
            // Replaces the token with the response's token, which is null on the last page, so
            // hasMore then depends only on nextIndex.
            nextPageToken= playlistItemListResponse.getNextPageToken();

            List<PlaylistItem> playlistItemList = playlistItemListResponse.getItems();

            if (playlistItemList != null) {
                for (PlaylistItem item : playlistItemList) {
                    VideoListItem result  = new VideoListItem();
                    result.composeWithYoutubePlaylistItem(item);
                    //checking cache
                    if(cache.containsKey(result.cacheKey())) {
                        result = cache.getObject(result.cacheKey(), VideoListItem.class);
                        result.hasLocalCache = true;
                        result.updateCacheState();
                        // An empty ownerName marks the item for fetchChannelInfo. The title cached
                        // under "c_" plus the channel id fills it now when present; otherwise the
                        // name is looked up later.
                        result.ownerName = "";
                        if(result.channelId != null) {
                            String channelName = cache.getObject("c_"+result.channelId, String.class);
                            if(channelName != null && channelName.length()>0) {
                                result.ownerName = channelName;
                            }
                        }
                    }
                    results.add(result);
                }
            }

            for(SearchListItem item : results) {
                item.updateCacheStatus();
            }

            // The list is published before the detail requests, so the UI can show titles at once;
            // the details arrive later as onResultUpdated.
            MainActivity.mainActivity.runOnUiThread(new Runnable() { public void run() {
                listener.onNewResultFetched(taskType, results);
            }});

            // Video details, then channel titles, then completion. All three are posted from this
            // thread in that order, so the listener sees every update before onCompleted.
            fetchVideoInfo();
            fetchChannelInfo();
            MainActivity.mainActivity.runOnUiThread(new Runnable() { public void run() {
                listener.onCompleted(taskType);
            }});

        } catch (Exception e) {
            Log.e("", e.getMessage() + "," + e.getCause());
            e.printStackTrace();
            postError(e);
        }
    }

    /**
     * A video-only search for videos related to the id in searchKeyword; fetchVideoSearchResult
     * then adds the fields, page size and order.
     */
    private void fetchRelatedVideos(Long maxResults) {
        try {
            YouTube.Search.List list = youtube.search().list("id,snippet");
            list.setKey(Constant.getYouTubeDevKey());
            list.setType("video");
            list.setRelatedToVideoId(searchKeyword);

            if(nextPageToken != null) {
                Log.e("", "NEXT TOKEN: " + nextPageToken);
                list.setPageToken(nextPageToken);
            }

            fetchVideoSearchResult(list, NUMBER_OF_VIDEOS_RETURNED);
        } catch (Exception e) {
            Log.e("", e.getMessage() + "," + e.getCause());
            e.printStackTrace();
            postError(e);
        }
    }

    /**
     * Requests details in one call for every video not loaded from the cache. Every item is cast
     * to VideoListItem, so results must hold only videos here.
     */
    private void fetchVideoInfo() throws IOException {
        StringBuilder id_str = new StringBuilder();
        final HashMap<String, VideoListItem> itemsById = new HashMap<String, VideoListItem>();
        for(SearchListItem item : results) {
            VideoListItem video = (VideoListItem) item;
            if(video.hasLocalCache) {
                continue;
            }
            // Each id is added with a leading comma, and the first comma is removed below. For ids
            // a, b and c with b cached, the builder holds ",a,c", which becomes "a,c".
            id_str.append("," + video.id);
            itemsById.put(video.id, video);
        }
        // When every item came from the cache nothing is requested and no update callbacks follow.
        if(id_str.length() > 0) {
            id_str.deleteCharAt(0);
            YouTube.Videos.List videoList = youtube.videos().list("id, contentDetails, statistics, snippet");
            videoList.setKey(Constant.getYouTubeDevKey());
            // The field mask keeps only the id, duration, definition, view, like and dislike
            // counts and the channel id.
            videoList.setFields("items(id, contentDetails/duration, contentDetails/definition, statistics/viewCount, statistics/likeCount, statistics/dislikeCount, snippet/channelId)");
            videoList.setId(id_str.toString());
            VideoListResponse videoListResponse = videoList.execute();
            final List<Video> fetchedVideoList = videoListResponse.getItems();

            // Items are filled in, saved to the cache and reported on the UI thread, so the
            // changes reach the listener in order with its other callbacks. A video lookup
            // therefore caches each item only after its details are known.
            MainActivity.mainActivity.runOnUiThread(new Runnable() { public void run() {
                if (fetchedVideoList != null) {
                    for (Video video : fetchedVideoList) {
                        VideoListItem result = itemsById.get(video.getId());
                        result.composeWithYoutubeVideo(video);
                        cache.saveObject(result.cacheKey(), result);
                        listener.onResultUpdated(taskType, result);
                    }
                }
            }});
        }
    }

    /**
     * Looks up channel titles for items whose ownerName is empty. ownerName is read without a null
     * check, so every item reaching here needs a non-null ownerName.
     */
    private void fetchChannelInfo() throws IOException {
        StringBuilder id_str = new StringBuilder();
        // A set removes duplicate ids: three videos from one channel produce a single id in the
        // request.
        HashSet<String> channelIds = new HashSet<String>();
        for(SearchListItem item : results) {
            VideoListItem videoItem = (VideoListItem)item;
            if(videoItem.ownerName.length() > 0)
                continue;
            channelIds.add(videoItem.channelId);
        }
        for(String id: channelIds) {
            id_str.append("," + id);
        }
        if(id_str.length() > 0) {
            id_str.deleteCharAt(0);
            YouTube.Channels.List channelList = youtube.channels().list("snippet,statistics");
            channelList.setKey(Constant.getYouTubeDevKey());
            // Only the channel id, its snippet title and its statistics are requested.
            channelList.setFields("items(id,snippet(title),statistics)");
            channelList.setId(id_str.toString());
            ChannelListResponse channelListResponse = channelList.execute();
            List<Channel> foundChannels = channelListResponse.getItems();
            if(foundChannels != null) {
                final HashMap<String, String> channelTitles = new HashMap<String, String>();
                for(Channel channel : foundChannels) {
                    channelTitles.put(channel.getId(), channel.getSnippet().getTitle());
                    // The title is cached under "c_" plus the channel id, the key the list fetches
                    // read to fill ownerName without a request.
                    cache.saveObject("c_"+channel.getId(), channel.getSnippet().getTitle());
                }

                MainActivity.mainActivity.runOnUiThread(new Runnable() { public void run() {
                    for(SearchListItem item : results) {
                        VideoListItem videoItem = (VideoListItem)item;
                        String cname = channelTitles.get(videoItem.channelId);
                        // Only items still unnamed are filled, so names already taken from the
                        // title cache are left untouched and not reported again.
                        if(cname != null && videoItem.ownerName.length() <= 0) {
                            videoItem.ownerName = cname;
                            listener.onResultUpdated(taskType, videoItem);
                        }
                    }
                }});
            }
        }
    }

    /**
     * Runs the prepared search as a video search with the chosen order. If the response has no
     * item list, results keep their previous contents and no callback is sent, not even
     * onCompleted.
     */
    private void fetchVideoSearchResult(YouTube.Search.List search, Long maxResults) {
        try {
            search.setType("video");
            search.setFields("nextPageToken, items(id/kind,id/videoId,snippet/title,snippet/thumbnails, snippet/publishedAt, snippet/channelTitle, snippet/channelId)");
            search.setMaxResults(maxResults);
            search.setOrder(resultOrder.toString().toLowerCase());

            SearchListResponse searchResponse = search.execute();
            nextPageToken= searchResponse.getNextPageToken();

            List<SearchResult> searchResultList = searchResponse.getItems();

            if (searchResultList != null) {
                results.clear();
                for (SearchResult searchResult : searchResultList) {
                    VideoListItem result  = new VideoListItem();
                    result.composeWithYoutubeSearchResult(searchResult);

                    //checking cache
                    if(cache.containsKey(result.cacheKey())) {
                        // The cached copy is kept, but its channelId is taken from the fresh
                        // result and its ownerName is reset to empty, so the channel title is
                        // looked up again below.
                        VideoListItem cached = cache.getObject(result.cacheKey(), VideoListItem.class);
                        cached.hasLocalCache = true;
                        cached.updateCacheState();
                        cached.ownerName = "";
                        cached.channelId = result.channelId;
                        result = cached;
                    }
                    results.add(result);

                    // No title-cache lookup is made for an item with a null owner name or channel
                    // id, or one that is already named. Cached items arrive here with "" and so
                    // are looked up.
                    if(result.ownerName == null || result.channelId == null || result.ownerName.length() > 0)
                        continue;

                    String channelName = cache.getObject("c_"+result.channelId, String.class);
                    if(channelName != null && channelName.length()>0) {
                        result.ownerName = channelName;
                    }
                }

                for(SearchListItem item : results) {
                    item.updateCacheStatus();
                }

                MainActivity.mainActivity.runOnUiThread(new Runnable() { public void run() {
                    listener.onNewResultFetched(taskType, results);
                }});

                fetchVideoInfo();
                fetchChannelInfo();

                MainActivity.mainActivity.runOnUiThread(new Runnable() { public void run() {
                    listener.onCompleted(taskType);
                }});
            }
        } catch(UserRecoverableAuthIOException e) {
            MainActivity.mainActivity.requestAuthorization(e);
        } catch (Exception e) {
            e.printStackTrace();
            postError(e);
        }
    }

    /**
     * Runs the prepared search as a playlist search; resultOrder is not applied on this path.
     * Playlists not found in the cache get their item counts from a second request and are then
     * cached.
     */
    private void fetchPlaylistSearchResult(YouTube.Search.List search, Long maxResults) {
        try{
            search.setType("playlist");
            search.setFields("nextPageToken, items(id/kind,id/playlistId,snippet/title)");
            search.setMaxResults(maxResults);

            SearchListResponse searchResponse = search.execute();
            nextPageToken= searchResponse.getNextPageToken();

            List<SearchResult> searchResultList = searchResponse.getItems();
            if (searchResultList != null) {
                results.clear();
                for (SearchResult searchResult : searchResultList) {
                    PlaylistListItem result  = new PlaylistListItem();
                    result.composeWithYoutubeSearchResult(searchResult);

                    //checking cache
                    if(cache.containsKey(result.cacheKey())) {
                        result = cache.getObject(result.cacheKey(), PlaylistListItem.class);
                        result.hasLocalCache = true;
                        results.add(result);
                    } else {
                        results.add(result);
                    }
                }
                for(SearchListItem item : results) {
                    item.updateCacheStatus();
                }
                MainActivity.mainActivity.runOnUiThread(new Runnable() { public void run() {
                    listener.onNewResultFetched(taskType, results);
                }});

                StringBuilder id_str = new StringBuilder();

                final HashMap<String, PlaylistListItem> itemsById = new HashMap<String, PlaylistListItem>();
                for(SearchListItem item : results) {
                    PlaylistListItem playlistItem = (PlaylistListItem)item;
                    if(playlistItem.hasLocalCache)
                        continue;
                    id_str.append(","+playlistItem.id);
                    itemsById.put(playlistItem.id, playlistItem);
                }
                if(id_str.length() > 0) {
                    id_str.deleteCharAt(0);
                    // One playlists request with comma-joined ids fetches only each playlist's id
                    // and item count.
                    YouTube.Playlists.List playlistList = youtube.playlists().list("id, contentDetails");
                    playlistList.setKey(Constant.getYouTubeDevKey());
                    playlistList.setFields("items(id, contentDetails/itemCount)");
                    playlistList.setId(id_str.toString());

                    PlaylistListResponse playlistListResponse = playlistList.execute();
                    final List<Playlist> playResultList = playlistListResponse.getItems();

                    MainActivity.mainActivity.runOnUiThread(new Runnable() { public void run() {
                        if (playResultList != null) {
                            for (Playlist playlist : playResultList) {
                                PlaylistListItem playlistItem = itemsById.get(playlist.getId());
                                // The item count is stored as text, so a count of 42 becomes "42".
                                playlistItem.trackCount = playlist.getContentDetails().getItemCount().toString();
                                listener.onResultUpdated(taskType, playlistItem);
                                // The playlist is saved only after its count is set, so a later
                                // search loads it complete and skips this request.
                                cache.saveObject(playlistItem.cacheKey(), playlistItem);
                            }
                        }
                    }});
                }

                // Posted after the item-count runnable, so count updates reach the listener before
                // completion.
                MainActivity.mainActivity.runOnUiThread(new Runnable() { public void run() {
                    listener.onCompleted(taskType);
                }});
            }
        } catch(UserRecoverableAuthIOException e) {
            MainActivity.mainActivity.requestAuthorization(e);
        } catch (Exception e) {
            Log.e("SearchTask", "" + e.getMessage());
            postError(e);
        }
    }

    /**
     * Runs the prepared search as a channel search. Channels not found in the cache get their
     * video counts from a second request, which are passed to composeWithYoutubeChannel, and are
     * then cached.
     */
    private void fetchChannelSearchResult(YouTube.Search.List search, Long maxResults) {
        try{
            search.setType("channel");
            search.setFields("nextPageToken, items(id/kind,id/channelId,snippet/title,snippet/channelTitle)");
            search.setMaxResults(maxResults);

            SearchListResponse searchListResponse = search.execute();
            nextPageToken= searchListResponse.getNextPageToken();

            List<SearchResult> searchResultList = searchListResponse.getItems();
            if (searchResultList != null) {
                results.clear();
                for (SearchResult searchResult : searchResultList) {
                    ChannelListItem result  = new ChannelListItem();
                    result.composeWithYoutubeSearchResult(searchResult);

                    //checking cache
                    if(cache.containsKey(result.cacheKey())) {
                        result = cache.getObject(result.cacheKey(), ChannelListItem.class);
                        result.hasLocalCache = true;
                        results.add(result);
                        Log.e("", "Load Channel Cache: " + result.id);
                    } else {
                        results.add(result);
                    }
                }
                for(SearchListItem item : results) {
                    item.updateCacheStatus();
                }
                MainActivity.mainActivity.runOnUiThread(new Runnable() { public void run() {
                    listener.onNewResultFetched(taskType, results);
                }});
                StringBuilder id_str = new StringBuilder();

                final HashMap<String, ChannelListItem> itemsById = new HashMap<String, ChannelListItem>();
                for(SearchListItem item : results) {
                    ChannelListItem channelItem = (ChannelListItem)item;
                    if(channelItem.hasLocalCache)
                        continue;
                    id_str.append("," + channelItem.id);
                    itemsById.put(channelItem.id, channelItem);
                }
                if(id_str.length() > 0) {
                    id_str.deleteCharAt(0);
                    // Only each channel's id and video count are requested.
                    YouTube.Channels.List channelList = youtube.channels().list("statistics");
                    channelList.setKey(Constant.getYouTubeDevKey());
                    channelList.setFields("items(id, statistics/videoCount)");
                    channelList.setId(id_str.toString());
                    ChannelListResponse channelListResponse = channelList.execute();
                    final List<Channel> foundChannels = channelListResponse.getItems();

                    MainActivity.mainActivity.runOnUiThread(new Runnable() { public void run() {

                        if (foundChannels != null) {
                            for (Channel channel : foundChannels) {
                                ChannelListItem channelItem = itemsById.get(channel.getId());

                                channelItem.composeWithYoutubeChannel(channel);
                                listener.onResultUpdated(taskType, channelItem);
                                // The channel is cached after it is composed, so a later search
                                // loads it with its counts and skips this request.
                                cache.saveObject(channelItem.cacheKey(), channelItem);
                            }
                        }
                    }});
                }

                MainActivity.mainActivity.runOnUiThread(new Runnable() { public void run() {
                    listener.onCompleted(taskType);
                }});
            } // if(searchResultList != null)

        } catch(UserRecoverableAuthIOException e) {
            MainActivity.mainActivity.requestAuthorization(e);
        }catch (Exception e) {
            Log.e("SearchTask", "" + e.getMessage());
            postError(e);
        }
    }
    
    /**
     * Lists all of the signed-in account's playlists by following a local page token to the end,
     * so the nextPageToken field and hasMore are left unchanged. setMine needs the authenticated
     * client.
     */
    private void fetchMyPlaylistInfo(Long maxResults) {
    	try {
            results.clear();
    		String nextToken = null;
    		do {
	            YouTube.Playlists.List list = youtube.playlists().list("id, snippet, contentDetails");
                list.setFields("nextPageToken, items(id, snippet/title, contentDetails/itemCount)");
	            list.setMine(true);
	            list.setMaxResults(maxResults);
	            if(nextToken != null)
	                list.setPageToken(nextToken);
	
	            PlaylistListResponse playlistListResponse = list.execute();
	            nextToken = playlistListResponse.getNextPageToken();
	            List<Playlist> playList = playlistListResponse.getItems();
        	
	            if (playList != null) {
	                for (Playlist playlist : playList) {
	                    PlaylistListItem result = new PlaylistListItem();
	                    result.composeWithYoutubePlaylist(playlist);
                        // The track count is taken from contentDetails itemCount as text,
                        // replacing whatever composeWithYoutubePlaylist may have set.
                        result.trackCount = playlist.getContentDetails().getItemCount().toString();
	                    results.add(result);
	                }
	            }
    		} while(nextToken != null);
            // The whole collection is published once, after every page has been read; a failure on
            // any page sends onError and no list.
            MainActivity.mainActivity.runOnUiThread(new Runnable() { public void run() {
                listener.onNewResultFetched(taskType, results);
            }});

	        for(SearchListItem item : results) {
	            item.updateCacheStatus();
	        }
            MainActivity.mainActivity.runOnUiThread(new Runnable() { public void run() {
                listener.onCompleted(taskType);
            }});
    	} catch(UserRecoverableAuthIOException e) {
            Log.d("!!!", "UserRecoverableAuthIOException:"+e);
    		MainActivity.mainActivity.requestAuthorization(e);
		} catch(Exception e) {
	         Log.d("!!!", "exception:" + e);
	         e.printStackTrace();
	         postError(e);
		}
    }

    /**
     * Lists all subscriptions of the signed-in account in alphabetical order, page by page with a
     * local token, and turns each one into a ChannelListItem. No field mask is set, so full id,
     * snippet and contentDetails parts come back.
     */
    private void fetchMySubscriptionInfo(Long maxResults) {
    	try {
            results.clear();
    		String nextToken = null;
    		do {
                YouTube.Subscriptions.List list = youtube.subscriptions().list("id, snippet, contentDetails");
                list.setMine(true);
                list.setMaxResults(maxResults);
                list.setOrder("alphabetical");
                if(nextToken != null)
                    list.setPageToken(nextToken);

                SubscriptionListResponse res = list.execute();
                nextToken = res.getNextPageToken();
                List<Subscription> subList = res.getItems();
                if (subList != null) {
                    for(Subscription sub: subList) {
                        ChannelListItem result = new ChannelListItem();
                        result.composeWithYoutubeSubscription(sub);
                        results.add(result);
                    }
                }
            } while(nextToken != null);

            MainActivity.mainActivity.runOnUiThread(new Runnable() { public void run() {
                listener.onNewResultFetched(taskType, results);
            }});

            for(SearchListItem item : results) {
                item.updateCacheStatus();
            }
            MainActivity.mainActivity.runOnUiThread(new Runnable() { public void run() {
                listener.onCompleted(taskType);
            }});
    	} catch(UserRecoverableAuthIOException e) {
    		MainActivity.mainActivity.requestAuthorization(e);
		} catch(Exception e) {
	         e.printStackTrace();
	         postError(e);
		}
    }
    
    /**
     * Reads the account channel's related playlists and picks the one that matches the task type,
     * then lists it through fetchVideosInPlaylist.
     */
    private void fetchMyChannelInfo(Long maxResults) {
    	try {
	        YouTube.Channels.List list = youtube.channels().list("contentDetails");
	        list.setMine(true);
	        list.setMaxResults(maxResults);

	        ChannelListResponse channelListResponse = list.execute();
	        List<Channel> channelList = channelListResponse.getItems();
	
	        if (channelList != null) {
	            Channel channel = channelList.get(0);
	            if(taskType== TaskType.FAVORITES) {
            		searchKeyword= channel.getContentDetails().getRelatedPlaylists().getFavorites();
            	} else if(taskType== TaskType.LIKES) {
            		searchKeyword= channel.getContentDetails().getRelatedPlaylists().getLikes();
            	} else if(taskType== TaskType.UPLOADS) {
            		searchKeyword= channel.getContentDetails().getRelatedPlaylists().getUploads();
            	} else if(taskType== TaskType.WATCH_LATER) {
            		searchKeyword= channel.getContentDetails().getRelatedPlaylists().getWatchLater();
            	} else if(taskType== TaskType.WATCH_HISTORY) {
            		searchKeyword= channel.getContentDetails().getRelatedPlaylists().getWatchHistory();
            	}
            	// If the chosen related playlist id is null, nothing is fetched and the listener
            	// gets neither a list nor onCompleted. For a type not matched above, searchKeyword
            	// keeps its earlier value.
            	if(searchKeyword != null)
            		fetchVideosInPlaylist(NUMBER_OF_VIDEOS_RETURNED);
	        }
	    } catch(UserRecoverableAuthIOException e) {
	    	MainActivity.mainActivity.requestAuthorization(e);
		} catch (Exception e) {
	        e.printStackTrace();
	        postError(e);
	    }
    }

    /**
     * Renames a playlist on a new thread, independent of the AsyncTask, and uses the static
     * client, so doInBackground must have built it first.
     */
    public void updateMyPlaylistName(final String id, final String newName) {
        Thread t = new Thread(new Runnable() { public void run() {
            PlaylistSnippet playlistSnippet = new PlaylistSnippet();
            playlistSnippet.setTitle(newName);

            Playlist playlist = new Playlist();
            playlist.setId(id);
            playlist.setSnippet(playlistSnippet);

            try {
                YouTube.Playlists.Update updatePlaylistCommand =
                        youtube.playlists().update("snippet", playlist);
                Playlist updatedPlaylist = updatePlaylistCommand.execute();
                // The title check only logs. Completion is posted whether or not the titles match,
                // and other failures are only printed, never sent to onError.
                if (updatedPlaylist.getSnippet().getTitle().equals(newName)) {
                    Log.e("", "PLAYLIST UPDATED");
                }
                if(listener != null) {
                    MainActivity.mainActivity.runOnUiThread(new Runnable() { public void run() {
                        listener.onCompleted(TaskType.RENAME_MY_PLAYLIST);
                    }});
                }
            } catch(UserRecoverableAuthIOException e) {
                MainActivity.mainActivity.requestAuthorization(e);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }});
        t.start();
    }

    /**
     * Creates a playlist on a new thread with only a title in its snippet; completion is reported
     * as ADD_MY_PLAYLIST.
     */
    public void addMyPlaylist(final String newName) {
        Thread t = new Thread(new Runnable() { public void run() {
            PlaylistSnippet playlistSnippet = new PlaylistSnippet();
            playlistSnippet.setTitle(newName);

            Playlist playlist = new Playlist();
            playlist.setSnippet(playlistSnippet);

            try {
                YouTube.Playlists.Insert insertPlaylistCommand =
                        youtube.playlists().insert("snippet", playlist);
                Playlist playlistInserted = insertPlaylistCommand.execute();

                if (playlistInserted.getSnippet().getTitle().equals(newName)) {
                    Log.e("", "PLAYLIST INSERTED");
                }
                if(listener != null) {
                    MainActivity.mainActivity.runOnUiThread(new Runnable() { public void run() {
                        listener.onCompleted(TaskType.ADD_MY_PLAYLIST);
                    }});
                }
            } catch(UserRecoverableAuthIOException e) {
                MainActivity.mainActivity.requestAuthorization(e);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }});
        t.start();
    }
    /**
     * Deletes the playlist with this id on a new thread, reporting DELETE_MY_PLAYLIST when the
     * call returns without an exception.
     */
    public void deleteMyPlaylist(final String id) {
        Thread t = new Thread(new Runnable() { public void run() {
            try {
                YouTube.Playlists.Delete deletePlaylistCommand =
                        youtube.playlists().delete(id);
                deletePlaylistCommand.execute();

                if(listener != null) {
                    MainActivity.mainActivity.runOnUiThread(new Runnable() { public void run() {
                        listener.onCompleted(TaskType.DELETE_MY_PLAYLIST);
                    }});
                }
            } catch(UserRecoverableAuthIOException e) {
                MainActivity.mainActivity.requestAuthorization(e);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }});
        t.start();
    }

    /**
     * Deletes the subscription resource with this id, which is the subscription's id, not the
     * channel's, on a new thread, and reports UNSUBSCRIBE on success.
     */
    public void unsubscribe(final String id) {
        Thread t = new Thread(new Runnable() { public void run() {
            try {
                YouTube.Subscriptions.Delete deleteSubscriptionCommand =
                        youtube.subscriptions().delete(id);
                deleteSubscriptionCommand.execute();

                if(listener != null) {
                    MainActivity.mainActivity.runOnUiThread(new Runnable() { public void run() {
                        listener.onCompleted(TaskType.UNSUBSCRIBE);
                    }});
                }
            } catch(UserRecoverableAuthIOException e) {
                MainActivity.mainActivity.requestAuthorization(e);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }});
        t.start();
    }

    /**
     * Reads a nested object from the parsed v2 feed JSON. A missing key gives null, and a
     * non-object value makes the cast throw ClassCastException.
     */
    private ArrayMap getJsonVal(ArrayMap am, String key) {
        return (ArrayMap)am.get(key);
    }

    /**
     * Lists new subscription videos from the v2 feed with the account's OAuth access token. With
     * no token, either because there is no credential or because getToken failed, it switches to
     * the v3 activities path.
     */
    public void fetchNewSubscriptionVideoUsingV2(final long max_results) {
        GoogleAccountCredential credential = MainActivity.getCurrentCredential();
        String accesstoken = null;
        try {
            accesstoken = credential == null ? null : credential.getToken();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GoogleAuthException e) {
            e.printStackTrace();
        }
        if(accesstoken == null) {
            fetchNewSubscriptionVideoUsingV3(max_results);
            return;
        }

        // The token travels as an access_token query parameter. start-index is 1-based, hence
        // nextIndex + 1; the first page asks for 1.
        String url =Constant.serviceUrl("https://gdata.youtube.com/feeds/api/users/default/newsubscriptionvideos?v=2&alt=json&fields=") +
                "openSearch:totalResults,openSearch:startIndex,entry(media:group(yt:videoid))" +
                "&max-results="+max_results+"&start-index="+(nextIndex+1)+
                "&access_token="+accesstoken;
        // The initializer installs a JSON parser on each request, which parseAs below needs.
        HttpRequestFactory requestFactory = HTTP_TRANSPORT.createRequestFactory(new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest httpRequest) {
                httpRequest.setParser(new JsonObjectParser(SearchResultTask.JSON_FACTORY));
            }
        });
        GenericUrl genericUrl = new GenericUrl(url);

        try {
            HttpRequest request = requestFactory.buildGetRequest(genericUrl);
            HttpResponse httpresponse = request.execute();
            GenericJson json = httpresponse.parseAs(GenericJson.class);
            ArrayMap feed = (ArrayMap)json.get("feed");
            // The code reads these feed names with "$" in place of ":", and each value sits under
            // "$t".
            String start = getJsonVal(feed, "openSearch$startIndex").get("$t").toString();
            String total = getJsonVal(feed, "openSearch$totalResults").get("$t").toString();
            int iStart = Integer.parseInt(start);
            int iTotal = Integer.parseInt(total);
            // Worked example with max_results 25 and a feed total of 30. The first call asks for
            // start-index 1 and sees startIndex 1; 1 - 1 + 25 < 30, so nextIndex becomes 25. The
            // second call asks for start-index 26; 26 - 1 + 25 is not below 30, so nextIndex
            // returns to 0. hasMore() is then false unless a page token is set.
            if(iStart - 1 + max_results < iTotal) {
            	nextIndex += max_results;
            } else {
            	nextIndex = 0; // reset
            }
            
            // A feed without an "entry" array gives null here, and size() then throws a
            // NullPointerException, which the IOException handler below does not catch.
            ArrayList<ArrayMap> entry = (ArrayList<ArrayMap>)feed.get("entry");
            StringBuilder id_str = new StringBuilder();
            int entryCnt = entry.size();
            for(int i=0; i<entryCnt; i++) {
                ArrayMap am = entry.get(i);
                am = getJsonVal(am, "media$group");
                am = getJsonVal(am, "yt$videoid");

                id_str.append("," + am.get("$t").toString());
            }
            if(id_str.length() > 0) {
            	// Results are cleared only when the feed gave at least one id; with none, the old
            	// list stays and only onCompleted is sent.
            	results.clear();
	            if(id_str.length() > 0) {
	                id_str.deleteCharAt(0);
	                YouTube.Videos.List videoList = youtube.videos().list("id, contentDetails, statistics, snippet");
	                videoList.setKey(Constant.getYouTubeDevKey());
	                videoList.setId(id_str.toString());
	                VideoListResponse videoListResponse = videoList.execute();
	
	                List<Video> foundVideos = videoListResponse.getItems();
	
	                if (foundVideos != null) {
	                    for (Video video : foundVideos) {
	                        VideoListItem result = new VideoListItem();
	                        result.composeWithYoutubeVideo(video);
	                        result.ownerName = "";
	                        results.add(result);
	                        // Each video is cached right after it is built, so later playlist or
	                        // search fetches can load it from the cache.
	                        cache.saveObject(result.cacheKey(), result);
	                    }
	                    // Channel titles are looked up before the list is published. Their
	                    // onResultUpdated calls are queued first, so the listener may get updates
	                    // for items it has not yet received in a list.
	                    fetchChannelInfo();
	
	                    MainActivity.mainActivity.runOnUiThread(new Runnable() {
	                        public void run() {
	                            listener.onNewResultFetched(TaskType.NEW_SUBSCRIPTION_VIDEOS, results);
	                        }
	                    });
	                }
	            }
                MainActivity.mainActivity.runOnUiThread(new Runnable() { public void run() {
                    listener.onCompleted(TaskType.NEW_SUBSCRIPTION_VIDEOS);
                }});            	
            }
        } catch (IOException e) {
        	e.printStackTrace();
            Log.d(TAG, "exception " + e);
            postError(e);
        } 
    }
    
    /**
     * Option.getInt("v2nv") equal to 1 selects the v2 feed; any other value uses the v3 activities
     * path.
     */
    public void fetchNewSubscriptionVideo(final long max_results) {
    	if(Option.getInt("v2nv") == 1) {
    		fetchNewSubscriptionVideoUsingV2(max_results);
    	} else {
    		fetchNewSubscriptionVideoUsingV3(max_results);
    	}
    }
    
    /**
     * Pages through the signed-in account's home activities, keeps only uploads, then fetches full
     * details for those videos in one request.
     */
    public void fetchNewSubscriptionVideoUsingV3(final long max_results) {
        try {
            YouTube.Activities.List activities = youtube.activities().list("snippet, contentDetails");
            activities.setHome(true);
            activities.setMaxResults(max_results);
            if(nextPageToken != null) 
            	activities.setPageToken(nextPageToken);

            ActivityListResponse activityResponse = activities.execute();
            nextPageToken = activityResponse.getNextPageToken();
            List<Activity> activityList = activityResponse.getItems();
            if(activityList != null) {
            	// Cleared as soon as the response has an item list, even if no upload is in it. In
            	// that case the listener gets only onCompleted, with an empty results list.
            	results.clear();
	            StringBuilder id_str = new StringBuilder();
	            for(Activity item : activityList) {
	                // Only activities of type "upload" add a video id. For example, 25 activities
	                // containing 10 uploads give 10 ids and at most 10 videos.
	                if(item.getSnippet().getType().equals("upload")) {
	                    id_str.append("," + item.getContentDetails().getUpload().getVideoId());
	                }
	            }
	            if(id_str.length() > 0) {
	                id_str.deleteCharAt(0);
	                YouTube.Videos.List videoList = youtube.videos().list("id, contentDetails, statistics, snippet");
	                videoList.setKey(Constant.getYouTubeDevKey());
	                videoList.setId(id_str.toString());
	                VideoListResponse videoListResponse = videoList.execute();
	
	                List<Video> foundVideos = videoListResponse.getItems();
	
	                if (foundVideos != null) {
	                    for (Video video : foundVideos) {
	                        VideoListItem result = new VideoListItem();
	                        result.composeWithYoutubeVideo(video);
	                        result.ownerName = "";
	                        results.add(result);
	                        cache.saveObject(result.cacheKey(), result);
	                    }
	                    // As in the v2 path, title updates are queued ahead of onNewResultFetched.
	                    fetchChannelInfo();
	                    MainActivity.mainActivity.runOnUiThread(new Runnable() {
	                        public void run() {
	                            listener.onNewResultFetched(TaskType.NEW_SUBSCRIPTION_VIDEOS, results);
	                        }
	                    });
	                }
	            }
	            MainActivity.mainActivity.runOnUiThread(new Runnable() { public void run() {
	                listener.onCompleted(TaskType.NEW_SUBSCRIPTION_VIDEOS);
	            }});
            } // if(activityList != null)
        } catch (Exception e) {
            e.printStackTrace();
            postError(e);
        }
    }
}
