package com.soldenix.android.foxtube;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.soldenix.android.foxtube.adapter.LocalPlaylistAdapter;
import com.soldenix.android.foxtube.adapter.VideoViewHolder;
import com.soldenix.android.foxtube.cache.PlayerVideoInfo;
import com.soldenix.android.foxtube.database.LocalPlaylistStorage;
import com.soldenix.android.foxtube.model.VideoListItem;
import com.soldenix.android.foxtube.util.Option;
import com.soldenix.android.foxtube.util.UIUtils;
import com.soldenix.android.widget.DragSortListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * A local playlist: its screen, and the playlist FoxPlayer plays through. There is one instance per
 * playlist name, and it plays on while it is not on screen (then it has no view).
 */
public class PlaylistFragment extends FoxFragment implements PlaylistInterface {
    public static final int OPTION_MENU_EDIT = 1000;

    private static HashMap<String, PlaylistFragment> instances = new HashMap<String, PlaylistFragment>();

    String playlistName;
    int playIndex = 0;
    boolean editMode = false;
    ArrayList<VideoListItem> videos = new ArrayList<VideoListItem>();
    /**
     * Under shuffle, the order the indexes play in (the playing index first); null until needed.
     */
    ArrayList<Integer> shuffleOrder;

    LocalPlaylistAdapter adapter;
    DragSortListView listView;

    public static PlaylistFragment getInstance(String playlistName) {
        PlaylistFragment f = instances.get(playlistName);
        if (f == null) {
            f = new PlaylistFragment();
            f.playlistName = playlistName;
            // kept in the arguments for a screen the system restores
            Bundle args = new Bundle();
            args.putString("name", playlistName);
            f.setArguments(args);
            f.updatePlaylist();
            instances.put(playlistName, f);
        }
        return f;
    }

    /**
     * Follows a rename of the playlist's file, so the instance (and what plays from it) goes on
     * under the new name.
     */
    public static void playlistRenamed(String from, String to) {
        PlaylistFragment f = instances.remove(from);
        if (f == null) return;
        f.playlistName = to;
        instances.put(to, f);
        if (FoxPlayer.currentPlaylist == f) {
            FoxPlayer.foxPlayer.saveCurrentPlaylist();
            if (FoxPlayer.foxPlayer.nowPlaying != null && from.equals(FoxPlayer.foxPlayer.nowPlaying.playlistId)) {
                FoxPlayer.foxPlayer.nowPlaying.playlistId = to;
                FoxPlayer.foxPlayer.nowPlaying.playlistName = to;
                FoxPlayer.foxPlayer.saveNowPlaying();
            }
        }
        if (f.isResumed()) f.getActivity().setTitle(to);
    }

    public PlaylistFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * The view holder of the row at index while that row is on screen, else null.
     */
    private VideoViewHolder visibleHolder(int index) {
        if (index < 0 || listView == null) return null;
        int pos = index - (listView.getFirstVisiblePosition() - listView.getHeaderViewsCount());
        if (pos < 0 || pos >= listView.getChildCount()) return null;
        View v = listView.getChildAt(pos);
        if (v == null || v.getTag() == null) return null;
        return (VideoViewHolder) v.getTag();
    }

    private int indexOf(String videoid) {
        for (int i = 0; i < videos.size(); i++) {
            if (videos.get(i).id.equals(videoid)) return i;
        }
        return -1;
    }

    /**
     * Keeps the rows on screen in step with the download-progress, played-state and refresh
     * broadcasts.
     */
    BroadcastReceiver rowBR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int index = indexOf(intent.getStringExtra("videoid"));
            VideoViewHolder holder = visibleHolder(index);
            if (holder == null) return;

            VideoListItem videoListItem = videos.get(index);
            if ("YTDownloadProgressBR".equals(intent.getAction())) {
                videoListItem.totalBytes = intent.getLongExtra("totalBytes", 0);
                videoListItem.cachedBytes = intent.getLongExtra("cachedBytes", 0);
                videoListItem.progressPercent = intent.getIntExtra("percent", 0);
                holder.updateProgress(videoListItem);
            } else if ("YTPlayedStateBR".equals(intent.getAction())) {
                holder.updatePlayedState(videoListItem, intent.getIntExtra("playedState", 0));
            } else {
                holder.refreshAll(videoListItem);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (playlistName == null) playlistName = getArguments().getString("name");

        IntentFilter filter = new IntentFilter("YTDownloadProgressBR");
        filter.addAction("YTPlayedStateBR");
        filter.addAction("RefreshAllBR");
        getActivity().registerReceiver(rowBR, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(rowBR);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_playlist, container, false);

        adapter = new LocalPlaylistAdapter(getActivity(), R.layout.video_list_item, videos);
        adapter.setEditMode(editMode);
        listView = (DragSortListView) rootView.findViewById(R.id.videoListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playAtIndex(position, true);
            }
        });
        listView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                String playingId = playIndex < videos.size() ? videos.get(playIndex).id : null;
                adapter.drop(from, to);
                if (playingId != null) setPlayIndex(indexOf(playingId));

                // the new order is the playlist's from now on
                LocalPlaylistStorage.LocalPlaylist playlist = LocalPlaylistStorage.getInstance().getPlaylist(playlistName);
                playlist.videos = new ArrayList<VideoListItem>(videos);
                playlist.saveToDisk();
                shuffleOrder = null;
            }
        });
        registerForContextMenu(listView);

        // the list may have changed while this screen was away
        updatePlaylist();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity.mainActivity.getSupportActionBar().setDisplayOptions(0
                | ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_SHOW_TITLE
                | ActionBar.DISPLAY_HOME_AS_UP
        );
        getActivity().invalidateOptionsMenu();
        getActivity().setTitle(playlistName);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(Menu.NONE, OPTION_MENU_EDIT, Menu.NONE, getString(editMode ? R.string.done : R.string.edit));

        menu.findItem(R.id.action_searchhistory).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == OPTION_MENU_EDIT) {
            editMode = !editMode;
            adapter.setEditMode(editMode);
            getActivity().supportInvalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MainActivity.mainActivity.contextMenuOwnerFragment = this;

        int pos = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        UIUtils.createVideoContextMenu(menu, videos.get(pos), playlistName);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (MainActivity.mainActivity.contextMenuOwnerFragment != this) return false;

        int pos = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        UIUtils.handleVideoContextMenuSelected(item, videos.get(pos), playlistName, null);
        return super.onContextItemSelected(item);
    }

    // ---- PlaylistInterface

    public String getPlaylistType() {
        return "local";
    }

    public String getPlaylistId() {
        return playlistName;
    }

    public String getPlaylistSubId() {
        return "";
    }

    public int getPlayIndex() {
        return playIndex;
    }

    /**
     * Sets the playing row without playing it, e.g. when the saved index is restored or the row
     * moved.
     */
    public void setPlayIndex(int index) {
        playIndex = index;
        boolean playing = FoxPlayer.currentPlaylist == this;
        if (playing) Option.setInt("playIndex", index);
        if (adapter != null) adapter.setSelectedItem(playing ? index : -1);
    }

    /**
     * A row chosen by the user (or by play on a fresh start): under shuffle the order starts anew
     * from it.
     */
    public boolean playAtIndex(int index, boolean clicked) {
        shuffleOrder = null;
        return play(index, clicked);
    }

    private boolean play(int index, boolean clicked) {
        if (index < 0 || index >= videos.size()) return false;

        int previousIndex = playIndex;
        playIndex = index;
        PlayerVideoInfo info = new PlayerVideoInfo(videos.get(index));
        info.playlistId = playlistName;
        info.playlistName = playlistName;
        if (!FoxPlayer.foxPlayer.playVideo(info, this, clicked)) {
            playIndex = previousIndex;
            return false;
        }
        setPlayIndex(index);

        // the drawer marks the playlist that plays
        Intent intent = new Intent("PlaylistPlayedBR");
        intent.putExtra("name", playlistName);
        MainActivity.mainActivity.sendBroadcast(intent);
        return true;
    }

    /**
     * Position n of the play order: the list's order, or the shuffled one.
     */
    private int indexAt(int n) {
        if (!FoxPlayer.shuffleOn) {
            shuffleOrder = null;
            return n;
        }
        if (shuffleOrder == null || shuffleOrder.size() != videos.size()) {
            shuffleOrder = new ArrayList<Integer>();
            for (int i = 0; i < videos.size(); i++) {
                if (i != playIndex) shuffleOrder.add(i);
            }
            Collections.shuffle(shuffleOrder);
            if (playIndex >= 0 && playIndex < videos.size()) shuffleOrder.add(0, playIndex);
        }
        return shuffleOrder.get(n);
    }

    private int positionOfPlayIndex() {
        for (int n = 0; n < videos.size(); n++) {
            if (indexAt(n) == playIndex) return n;
        }
        return -1;
    }

    /**
     * The index nextTrack would play, or -1 when it stops: at the end of a video, repeat track plays
     * it again and play-only-one-track stops; otherwise the next in play order, where only repeat
     * all goes on from the end to the start.
     */
    private int nextIndex(boolean clickedNextButton) {
        int count = videos.size();
        if (count == 0) return -1;
        if (!clickedNextButton) {
            if (FoxPlayer.repeatMode == FoxPlayer.RepeatMode.REPEAT_MODE_TRACK) return playIndex < count ? playIndex : -1;
            if (FoxPlayer.repeatMode == FoxPlayer.RepeatMode.REPEAT_MODE_PLAY_ONLY_ONE_TRACK) return -1;
        }
        int n = positionOfPlayIndex() + 1;
        if (n >= count) {
            if (FoxPlayer.repeatMode != FoxPlayer.RepeatMode.REPEAT_MODE_ALL) return -1;
            n = 0;
        }
        return indexAt(n);
    }

    public boolean nextTrack(boolean clickedNextButton) {
        updatePlaylist();
        return play(nextIndex(clickedNextButton), clickedNextButton);
    }

    /**
     * The previous in play order; before the first only repeat all goes on, from the end.
     */
    public boolean prevTrack() {
        updatePlaylist();
        int count = videos.size();
        if (count == 0) return false;
        int n = positionOfPlayIndex() - 1;
        if (n < 0) {
            if (FoxPlayer.repeatMode != FoxPlayer.RepeatMode.REPEAT_MODE_ALL) return false;
            n = count - 1;
        }
        return play(indexAt(n), true);
    }

    public String getNextVideoId() {
        updatePlaylist();
        int index = nextIndex(false);
        return index < 0 ? null : videos.get(index).id;
    }

    /**
     * Reloads the videos from LocalPlaylistStorage; the playing video keeps its mark where it
     * moved.
     */
    public void updatePlaylist() {
        String playingId = playIndex >= 0 && playIndex < videos.size() ? videos.get(playIndex).id : null;
        videos.clear();
        videos.addAll(LocalPlaylistStorage.getInstance().getPlaylist(playlistName).getVideos());
        int moved = playingId == null ? -1 : indexOf(playingId);
        if (moved >= 0) playIndex = moved;
        setPlayIndex(playIndex);
    }
}
