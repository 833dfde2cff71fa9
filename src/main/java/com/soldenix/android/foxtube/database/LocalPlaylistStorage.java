/*
 * Keeps each named playlist as one JSON file in a playlist folder under the app's files directory,
 * with LocalPlaylist loading and saving one file's video list through Gson. The singleton caches
 * sorted playlist names and item counts, and updatePlaylistItems rebuilds both from the folder
 * while deleting playlists it finds empty. Each operation creates a fresh LocalPlaylist, which
 * reads its file in its constructor; the operation changes the list, writes it back and then
 * patches the cached names and counts. One static listener is told about additions and deletions.
 */
package com.soldenix.android.foxtube.database;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.soldenix.android.foxtube.MainActivity;
import com.soldenix.android.foxtube.model.VideoListItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public final class LocalPlaylistStorage {
    final public static String TAG = "LocalPlaylistStorage";
    public static final String PlaylistUpdatedBR = "PlaylistUpdatedBR";

    /**
     * Shared by all callers; setOnPlaylistUpdatedListener ignores null, so once set the listener
     * can be replaced but not cleared.
     */
    private static OnPlaylistUpdatedListener listener;
    /**
     * Built when the class initializes, so MainActivity.mainActivity must be set before the class
     * is first used.
     */
    private final static LocalPlaylistStorage INSTANCE = new LocalPlaylistStorage(MainActivity.mainActivity);

    public static LocalPlaylistStorage getInstance() {
        return INSTANCE;
    }

    String storageDirectoryPath;
    /**
     * Mirrors the files in the folder and is sorted ignoring case only by a rescan;
     * createLocalPlaylist and addToLocalPlaylist append at the end until then.
     */
    ArrayList<String> playlistNames = new ArrayList<String>();
    HashMap<String, Integer> playlistItemCountMap = new HashMap<String, Integer>();

    private LocalPlaylistStorage(Context context) {
        storageDirectoryPath = context.getFilesDir().getAbsolutePath() + "/playlist";
        File f = new File(storageDirectoryPath);
        if(!f.exists()) {
            // mkdir creates only the last folder of the path, and a failure is only logged.
            boolean r = f.mkdir();
            if(!r) {
                Log.e(TAG, "재생목록 디렉토리를 만들지 못함.");
            }
        }

        updatePlaylistItems();
    }


    private void updatePlaylistItems() {
        playlistNames.clear();
        playlistItemCountMap.clear();
        File f = new File(storageDirectoryPath);
        String[] playlists = f.list();

        if(playlists != null) {
            for (String pn : playlists) {
                // Each file is fully parsed to count its items; since loadFromDisk turns an
                // unreadable or unparseable file into an empty list, such a file is deleted here
                // along with truly empty ones.
                LocalPlaylist p = new LocalPlaylist(pn);
                int size = p.videos.size();
                if(size > 0) {
                    playlistNames.add(pn);
                    playlistItemCountMap.put(pn, size);
                } else {
                    p.deletePlaylist();
                }
            }

            // Orders names ignoring case, e.g. "apple", "Banana", "cherry".
            Collections.sort(playlistNames, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareToIgnoreCase(rhs);
                }
            });
        }
    }

    /**
     * Returns the cached list itself, so callers see later updates and any change they make alters
     * the cache.
     */
    public ArrayList<String> getPlaylistNames() {
        return playlistNames;
    }


    public boolean isExist(String name) {
        for (String n : playlistNames) {
            if (n == null)
                continue;
            if (n.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The rescan runs even if the rename fails, and it also deletes any playlist that is empty.
     */
    public void renameTo(String from, String to) {
        LocalPlaylist lp = new LocalPlaylist(from);
        lp.rename(to);

        updatePlaylistItems();
    }

    public int getPlaylistCount(String name) {
        if(playlistItemCountMap.containsKey(name)) {
            return playlistItemCountMap.get(name);
        }

        return 0;
    }

    /**
     * Each call reads the file afresh; edits made through the returned object do not update the
     * cached names or counts.
     */
    public LocalPlaylist getPlaylist(String name) {
        return new LocalPlaylist(name);
    }


    /**
     * The constructor loads any existing file and saveToDisk writes that list back, so a new name
     * gets a file holding an empty JSON array, which a later rescan such as renameTo deletes
     * unless an item was added.
     */
    public void createLocalPlaylist(String playlistname) {
        LocalPlaylist lp = new LocalPlaylist(playlistname);
        playlistNames.add(playlistname);

        lp.saveToDisk();

        playlistItemCountMap.put(playlistname, 0);
    }

    /**
     * Returns the video's index in the order-sorted list: its current index if the id is already
     * there, the new last index after a successful add (e.g. 3 for a list of three), or -1 if
     * saving failed; the name is cached even then.
     */
    public int addToLocalPlaylist(String playlistname, VideoListItem item) {
        LocalPlaylist lp = new LocalPlaylist(playlistname);

        int idx = 0;
        for(VideoListItem vli: lp.videos) {
            if(vli.id.equals(item.id)) {
                return idx;
            }
            idx++;
        }

        boolean plExisted = false;
        for (String n : playlistNames) {
            if (n == null) continue;
            if (n.equals(playlistname)) {
                plExisted = true;
                break;
            }
        }

        if(!plExisted) {
            playlistNames.add(playlistname);
        }

        if(lp.addMovie(item)) {
            playlistItemCountMap.put(playlistname, lp.videos.size());
            // Fires after every successful add, not only when the playlist is new.
            if(listener != null) {
                listener.onNewPlaylistInserted();
            }

            return lp.videos.size() - 1;
        }

        return -1;
    }

    public void removeFromLocalPlaylist(String playlistname, VideoListItem item) {
        LocalPlaylist lp = new LocalPlaylist(playlistname);
        // The count changes only when the video was found and the file saved; the name stays
        // cached even at 0 items.
        if(lp.removeMovie(item.id)) {
            playlistItemCountMap.put(playlistname, lp.videos.size());
        }
    }

    public void deleteLocalPlaylist(String playlistname) {
        LocalPlaylist lp = new LocalPlaylist(playlistname);
        lp.deletePlaylist();

        playlistNames.remove(playlistname);
        playlistItemCountMap.remove(playlistname);

        // Notified even when no file existed for the name.
        if(listener != null)
            listener.onPlaylistDeleted();
    }

    static public class OrderCompare implements Comparator<VideoListItem> {

        @Override
        public int compare(VideoListItem lhs, VideoListItem rhs) {
            if (lhs.order < rhs.order) {
                return -1;
            } else if (lhs.order > rhs.order) {
                return 1;
            }
            return 0;
        }

    }

    public class LocalPlaylist {
        public String name;
        public ArrayList<VideoListItem> videos;
        /**
         * The TypeToken keeps the element type that erasure would lose, so Gson builds
         * VideoListItem objects instead of generic maps.
         */
        Type listOfVideoListItem = new TypeToken<ArrayList<VideoListItem>>() {
        }.getType();
        Gson gson = new GsonBuilder().create();

        public LocalPlaylist(String name) {
            this.name = name;
            loadFromDisk();
        }

        public ArrayList<VideoListItem> getVideos() {
            return this.videos;
        }

        public void saveAndRefresh() {
            saveToDisk();
            loadFromDisk();
        }

        /**
         * Every path leaves videos non-null: a missing file, a read error or a parse failure gives
         * an empty list, and a loaded list is sorted by order.
         */
        public void loadFromDisk() {
            try {
                if(new File(getPlaylistFilePath()).exists()) {

                    BufferedReader reader = new BufferedReader(new FileReader(getPlaylistFilePath()));
                    videos = gson.fromJson(reader, listOfVideoListItem);
                    reader.close();

                    Collections.sort(videos, new OrderCompare());

                } else {
                    videos = new ArrayList<VideoListItem>();
                }
            } catch (FileNotFoundException e) {
                videos = new ArrayList<VideoListItem>();

                e.printStackTrace();
            } catch (Exception e) {
                videos = new ArrayList<VideoListItem>();

                e.printStackTrace();
            }
        }

        /**
         * On success the name changes and the list is reloaded from the new path; a missing source
         * file leaves everything unchanged.
         */
        public void rename(String newName) {
            try {
                File f = new File(getPlaylistFilePath());
                File n = new File (storageDirectoryPath + "/" + newName);
                if(f.exists()) {
                    boolean r = f.renameTo(n);
                    if(!r) {
                        Log.e("", "이름 변경 실패: " + name + " > " + newName);
                        return;
                    }
                    name = newName;

                    loadFromDisk();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public String getPlaylistFilePath() {
            return storageDirectoryPath + "/" + name;
        }

        public boolean isExist(String videoid) {
            for (VideoListItem vli: videos) {
                if (vli.id.equals(videoid)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Overwrites the whole file with the current list, in the platform default charset that
         * FileReader also uses, and returns false on an I/O error.
         */
        public boolean saveToDisk() {
            try {
                Writer writer = new OutputStreamWriter(new FileOutputStream(getPlaylistFilePath()));
                gson.toJson(videos, writer);
                writer.close();
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        public void deletePlaylist() {
            File f = new File(getPlaylistFilePath());
            if(f.exists()) {
                f.delete();
            }
        }

        /**
         * Sets order on the caller's own object; the item stays in the in-memory list even when
         * saving fails, and the result is that of saveToDisk.
         */
        public boolean addMovie(VideoListItem videoListItem) {
            // order is one past the last item's, e.g. orders 0, 1, 2, 3 minus the first two give
            // order 4, so the new item sorts last after a reload.
            videoListItem.order = videos.isEmpty() ? 0 : videos.get(videos.size() - 1).order + 1;
            videos.add(videoListItem);
            return saveToDisk();
        }

        public boolean removeMovie(String vid) {
            boolean removed = false;
            int vlistsize = videos.size();
            // Scans from the end and stops at the first match, so when an id appears twice only
            // the later entry is removed; the file is written only if something was removed.
            for(int i = vlistsize - 1; i >= 0; i--) {
                VideoListItem vli = videos.get(i);
                if(vli.id.equals(vid)) {
                    videos.remove(i);
                    removed = true;
                    break;
                }
            }

            if(removed) {
                return saveToDisk();
            }
            return false;
        }

        /**
         * Writes an empty array but leaves the storage's cached count unchanged.
         */
        public void removeAllMovies() {
            videos = new ArrayList<VideoListItem>();
            saveToDisk();
        }
    }

    public interface OnPlaylistUpdatedListener {
        void onNewPlaylistInserted();
        void onPlaylistDeleted();
    }

    public static void setOnPlaylistUpdatedListener(OnPlaylistUpdatedListener listener) {
        if(listener == null) return;
        LocalPlaylistStorage.listener = listener;
    }
}
