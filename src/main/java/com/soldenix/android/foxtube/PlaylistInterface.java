package com.soldenix.android.foxtube;

/**
 * A playlist FoxPlayer plays through. The type "local" marks the app's own playlists, whose id is
 * the playlist name.
 */
public interface PlaylistInterface {
    String getPlaylistType();

    String getPlaylistId();

    String getPlaylistSubId();

    int getPlayIndex();

    boolean playAtIndex(int index, boolean clicked);

    boolean nextTrack(boolean clickedNextButton);

    boolean prevTrack();

    /**
     * The id that nextTrack would play, or null when it would stop.
     */
    String getNextVideoId();

    void updatePlaylist();
}
