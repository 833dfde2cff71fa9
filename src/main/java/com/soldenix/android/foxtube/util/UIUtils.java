package com.soldenix.android.foxtube.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.soldenix.android.foxtube.MainActivity;
import com.soldenix.android.foxtube.PlaylistFragment;
import com.soldenix.android.foxtube.R;
import com.soldenix.android.foxtube.VideoListFragment;
import com.soldenix.android.foxtube.backend.YTDownloader;
import com.soldenix.android.foxtube.database.LocalPlaylistStorage;
import com.soldenix.android.foxtube.model.VideoListItem;
import com.soldenix.android.foxtube.task.SearchResultTask.TaskType;

/**
 * Dialogs and context menus shared by the screens. The menus are offered by the fragment that
 * opened them (MainActivity.contextMenuOwnerFragment), so their ids only need to differ here.
 */
public class UIUtils {
    public static final int CONTEXT_MENU_ADD_TO_TARGET = 3000;
    public static final int CONTEXT_MENU_ADD_TO_PLAYLIST = 3001;
    public static final int CONTEXT_MENU_REMOVE_FROM_PLAYLIST = 3002;
    public static final int CONTEXT_MENU_RELATED_VIDEOS = 3003;
    public static final int CONTEXT_MENU_CHANNEL_VIDEOS = 3004;
    public static final int CONTEXT_MENU_CACHE = 3005;
    public static final int CONTEXT_MENU_STOP_CACHING = 3006;
    public static final int CONTEXT_MENU_DELETE_CACHE = 3007;
    public static final int CONTEXT_MENU_RETRY = 3008;
    public static final int CONTEXT_MENU_SAVE_VIDEO = 3009;
    public static final int CONTEXT_MENU_RENAME_PLAYLIST = 3010;
    public static final int CONTEXT_MENU_DELETE_PLAYLIST = 3011;

    public static void simpleAlert(String message) {
        new AlertDialog.Builder(MainActivity.mainActivity)
                .setTitle("FoxTube")
                .setMessage(message)
                .setPositiveButton(MainActivity.mainActivity.getString(R.string.ok), null)
                .show();
    }

    /**
     * playlistName is the local playlist the video is shown in, or null on the other screens.
     */
    public static void createVideoContextMenu(ContextMenu menu, VideoListItem item, String playlistName) {
        Context ctx = MainActivity.mainActivity;
        menu.setHeaderTitle(item.title);

        if (playlistName == null) {
            menu.add(Menu.NONE, CONTEXT_MENU_ADD_TO_TARGET, Menu.NONE, ctx.getString(R.string.add_to_target_playlist));
        }
        menu.add(Menu.NONE, CONTEXT_MENU_ADD_TO_PLAYLIST, Menu.NONE, ctx.getString(R.string.add_to_playlist));
        if (playlistName != null) {
            menu.add(Menu.NONE, CONTEXT_MENU_REMOVE_FROM_PLAYLIST, Menu.NONE, ctx.getString(R.string.remove_from_playlist));
        }
        menu.add(Menu.NONE, CONTEXT_MENU_RELATED_VIDEOS, Menu.NONE, ctx.getString(R.string.related_videos));
        menu.add(Menu.NONE, CONTEXT_MENU_CHANNEL_VIDEOS, Menu.NONE, ctx.getString(R.string.channel_videos));

        if (YTDownloader.cacheEnabled()) {
            if (YTDownloader.isDownloadError(item.id)) {
                menu.add(Menu.NONE, CONTEXT_MENU_RETRY, Menu.NONE, ctx.getString(R.string.retry_caching));
            } else if (YTDownloader.isDownloaded(item.id)) {
                menu.add(Menu.NONE, CONTEXT_MENU_DELETE_CACHE, Menu.NONE, ctx.getString(R.string.delete_cached_video));
                // "ssv" is set by SearchFragment's option code
                if (Option.getBool("ssv")) {
                    menu.add(Menu.NONE, CONTEXT_MENU_SAVE_VIDEO, Menu.NONE, ctx.getString(R.string.save_to_downloads));
                }
            } else {
                YTDownloader downloader = YTDownloader.getDownloader(item.id);
                if (downloader != null && downloader.isDownloading) {
                    menu.add(Menu.NONE, CONTEXT_MENU_STOP_CACHING, Menu.NONE, ctx.getString(R.string.stop_caching));
                } else {
                    menu.add(Menu.NONE, CONTEXT_MENU_CACHE, Menu.NONE, ctx.getString(R.string.cache_video));
                }
            }
        }
    }

    /**
     * targetPlaylist is the screen's target playlist; without one, "add to target playlist" asks
     * for a playlist.
     */
    public static boolean handleVideoContextMenuSelected(MenuItem menuItem, VideoListItem item, String playlistName, String targetPlaylist) {
        switch (menuItem.getItemId()) {
            case CONTEXT_MENU_ADD_TO_TARGET:
                if (targetPlaylist != null) {
                    addToPlaylist(targetPlaylist, item);
                } else {
                    showAddToPlaylistDialog(item);
                }
                return true;
            case CONTEXT_MENU_ADD_TO_PLAYLIST:
                showAddToPlaylistDialog(item);
                return true;
            case CONTEXT_MENU_REMOVE_FROM_PLAYLIST:
                LocalPlaylistStorage.getInstance().removeFromLocalPlaylist(playlistName, item);
                Broadcast.broadcastPlaylistUpdated();
                PlaylistFragment.getInstance(playlistName).updatePlaylist();
                return true;
            case CONTEXT_MENU_RELATED_VIDEOS:
                MainActivity.mainActivity.pushFragment(VideoListFragment.newInstance(item.id, TaskType.RELATED_VIDEO, item.title));
                return true;
            case CONTEXT_MENU_CHANNEL_VIDEOS:
                MainActivity.mainActivity.pushFragment(VideoListFragment.newInstance(item.channelId, TaskType.VIDEO_IN_CHANNEL, item.ownerName));
                return true;
            case CONTEXT_MENU_CACHE:
                YTDownloader.cacheVideo(item.id, null);
                return true;
            case CONTEXT_MENU_STOP_CACHING:
                YTDownloader.uncacheVideo(item.id);
                YTDownloader.pauseDownload(item.id);
                return true;
            case CONTEXT_MENU_DELETE_CACHE:
                YTDownloader.removeCacheVideo(item.id);
                Broadcast.broadcastRefresh(item.id);
                return true;
            case CONTEXT_MENU_RETRY:
                YTDownloader.resetDownloadError(item.id);
                return true;
            case CONTEXT_MENU_SAVE_VIDEO:
                YTDownloader.saveVideo(item.title, item.id);
                return true;
        }
        return false;
    }

    private static void addToPlaylist(String playlistName, VideoListItem item) {
        LocalPlaylistStorage.getInstance().addToLocalPlaylist(playlistName, item);
        Broadcast.broadcastPlaylistUpdated();
        PlaylistFragment.getInstance(playlistName).updatePlaylist();
    }

    private static void showAddToPlaylistDialog(final VideoListItem item) {
        final String[] names = LocalPlaylistStorage.getInstance().getPlaylistNames().toArray(new String[0]);
        new AlertDialog.Builder(MainActivity.mainActivity)
                .setTitle(MainActivity.mainActivity.getString(R.string.add_to_playlist))
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addToPlaylist(names[which], item);
                    }
                })
                .setNegativeButton(MainActivity.mainActivity.getString(R.string.cancel), null)
                .show();
    }

    public static void createPlaylistContextMenu(ContextMenu menu, String name) {
        Context ctx = MainActivity.mainActivity;
        menu.setHeaderTitle(name);
        menu.add(Menu.NONE, CONTEXT_MENU_RENAME_PLAYLIST, Menu.NONE, ctx.getString(R.string.rename_playlist));
        menu.add(Menu.NONE, CONTEXT_MENU_DELETE_PLAYLIST, Menu.NONE, ctx.getString(R.string.delete_playlist));
    }

    public static boolean handlePlaylistContextMenuSelected(MenuItem menuItem, final String name) {
        final Context ctx = MainActivity.mainActivity;
        final LocalPlaylistStorage storage = LocalPlaylistStorage.getInstance();

        if (menuItem.getItemId() == CONTEXT_MENU_RENAME_PLAYLIST) {
            final View dialogView = View.inflate(ctx, R.layout.dialog_rename, null);
            ((EditText) dialogView.findViewById(R.id.dialog_newPlaylistName)).setText(name);
            new AlertDialog.Builder(ctx)
                    .setTitle(ctx.getString(R.string.rename_playlist))
                    .setView(dialogView)
                    .setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String newName = ((EditText) dialogView.findViewById(R.id.dialog_newPlaylistName)).getText().toString();
                            // an empty or unchanged name does nothing
                            if (newName.length() == 0 || newName.equals(name)) return;
                            if (storage.isExist(newName)) {
                                Toast toast = Toast.makeText(ctx, "Playlist already exists", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.TOP, 0, 100);
                                toast.show();
                                return;
                            }
                            storage.renameTo(name, newName);
                            // the playlist's screen and what plays from it follow the file
                            if (storage.isExist(newName)) PlaylistFragment.playlistRenamed(name, newName);
                            Broadcast.broadcastPlaylistUpdated();
                        }
                    })
                    .setNegativeButton(ctx.getString(R.string.cancel), null)
                    .show();
            return true;
        } else if (menuItem.getItemId() == CONTEXT_MENU_DELETE_PLAYLIST) {
            new AlertDialog.Builder(ctx)
                    .setIcon(R.drawable.dialog_alert)
                    .setTitle("FoxTube")
                    .setMessage(String.format(ctx.getString(R.string.delete_playlist_q), name))
                    .setPositiveButton(ctx.getString(R.string.delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            storage.deleteLocalPlaylist(name);
                            Broadcast.broadcastPlaylistUpdated();
                        }
                    })
                    .setNegativeButton(ctx.getString(R.string.cancel), null)
                    .show();
            return true;
        }
        return false;
    }
}
