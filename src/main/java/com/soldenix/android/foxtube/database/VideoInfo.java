package com.soldenix.android.foxtube.database;

import java.util.HashSet;
import java.util.Set;

/**
 * Playback details for one video, stored as JSON by VideoInfoStorage. usedQuality defaults to
 * "360".
 */
public class VideoInfo {
    public Set<String> qualitySet = new HashSet<String>();
    public String usedQuality = "360";
    public String audioUrl;
    public String url;
    public Boolean isDashStream = false;
}
