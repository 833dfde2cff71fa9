/*
 * Stores one VideoInfo per video as a JSON file named after the video id, inside a "videoInfo"
 * directory under the app's files directory. The eager singleton creates that directory when the
 * class is first used. saveVideoInfo writes the file and records the quality in an in-memory map.
 * getVideoQuality checks that map first, then the file, then falls back to "360". The map is never
 * filled from disk, so it holds only qualities saved since the process started.
 */
package com.soldenix.android.foxtube.database;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.soldenix.android.foxtube.MainActivity;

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
import java.util.HashMap;
import java.util.Map;

public class VideoInfoStorage {
    public static final String TAG = "VideoInfoStorage";
    String path;

    String storageDirectoryPath;
    Type type = new TypeToken<ArrayList<String>>() {
    }.getType();
    Gson g = new GsonBuilder()
            .create();
    private final static VideoInfoStorage INSTANCE = new VideoInfoStorage(MainActivity.mainActivity);
    private Map<String, String> videoQualityMap = new HashMap<String, String>();

    public static VideoInfoStorage getInstance() {
        return INSTANCE;
    }

    private VideoInfoStorage(Context context) {
        storageDirectoryPath = context.getFilesDir().getAbsolutePath() + "/videoInfo";
        File dir = new File(storageDirectoryPath);
        if (!dir.exists()) {
            // A failure here is only logged, so later saves fail with FileNotFoundException, which
            // saveVideoInfo prints and ignores.
            boolean bRet = dir.mkdir();
            if (!bRet)
                Log.e(TAG, "재생목록 디렉토리를 만들지 못함.");
        }
    }

    /**
     * The video id is used directly as the file name.
     */
    public String getInfoPath(String videoId) {
        return storageDirectoryPath + "/" + videoId;
    }

    public void saveVideoInfo(String videoId, VideoInfo info) {
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(getInfoPath(videoId)));
            g.toJson(info, writer);
            writer.close();
            // The map is updated only after the write and close succeed, so a failed save leaves
            // the cached quality as it was.
            videoQualityMap.put(videoId, info.usedQuality);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no file exists or reading throws IOException.
     */
    public VideoInfo getVideoInfo(String videoId) {
        BufferedReader br;
        try {
            String infoPath =  getInfoPath(videoId);
            boolean fileExist = new File(infoPath).exists();
            if (fileExist) {
                br = new BufferedReader(new FileReader(infoPath));
                VideoInfo info = g.fromJson(br, VideoInfo.class);
                br.close();
                return info;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lookup order is the memory map, then the stored file's usedQuality, then "360" when neither
     * has a value.
     */
    public String getVideoQuality(String id) {
        String quality = videoQualityMap.get(id);
        if (quality != null) {
            return quality;
        }

        VideoInfo videoInfo = getVideoInfo(id);
        if (videoInfo != null) {
            quality = videoInfo.usedQuality;
            if (quality != null) {
                return quality;
            }
        }

        return "360";
    }
}
