/*
 * Keeps a most-recent-first list of search keywords, stored as a JSON array of strings in a
 * "search_history" file under the app's files directory. One instance is created eagerly, and its
 * constructor loads the file. getKeywordList and isEmpty reload from disk on every call.
 * addSearchHistory edits the in-memory list and then rewrites the whole file, while clear deletes
 * the file and empties the list.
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

public class SearchHistoryStorage {
    public static final String TAG = "SearchHistoryStorage";
    ArrayList<String> keywordList;
    String path;
    Type type = new TypeToken<ArrayList<String>>() {
    }.getType();
    Gson g = new GsonBuilder()
            .create();
    /**
     * Built during class initialization, so MainActivity.mainActivity must already hold a Context
     * the first time this class is touched.
     */
    private final static SearchHistoryStorage INSTANCE = new SearchHistoryStorage(MainActivity.mainActivity);

    public static SearchHistoryStorage getInstance() {
        return INSTANCE;
    }

    private SearchHistoryStorage(Context context) {
        path = context.getFilesDir().getAbsolutePath() + "/search_history";
        updateHistory();
    }

    /**
     * The old list object is cleared before being replaced, so a list a caller got from an earlier
     * getKeywordList call becomes empty on the next reload. A missing file, or one that fails to
     * parse, yields a new empty list.
     */
    private void updateHistory() {
        if (keywordList != null)
            keywordList.clear();
        boolean fileExist = new File(path).exists();
        if (fileExist) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(path));
                keywordList = g.fromJson(br, type);
                br.close();
            } catch (Exception e) {
                Log.e("", "ERROR: " + e.getCause());

                keywordList = new ArrayList<String>();
                e.printStackTrace();
            }
        } else {
            keywordList = new ArrayList<String>();
        }
    }

    public void addSearchHistory(String keyword) {
        // Removing first moves a repeated keyword to the front instead of storing it twice. A
        // keyword starting with "##" is only removed and never re-added, but the file is still
        // rewritten.
        keywordList.remove(keyword);

        if (keyword.startsWith("##")) {
            saveToDisk();
            return;
        }

        keywordList.add(0, keyword);
        // Caps the history at 50 entries by dropping from the end. For example, adding to a full
        // list gives 51 entries, and the oldest one is removed.
        while (keywordList.size() > 50) {
            keywordList.remove(keywordList.size() - 1);
        }
        saveToDisk();
    }

    public void clear() {
        File f = new File(path);
        if (f.exists()) {
            f.delete();
        }
        keywordList.clear();
    }

    /**
     * Returns the live field, freshly read from disk.
     */
    public ArrayList<String> getKeywordList() {
        updateHistory();

        return keywordList;
    }

    public boolean isEmpty() {
        updateHistory();

        return keywordList.size() <= 0;
    }

    private void saveToDisk() {
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(path));
            g.toJson(keywordList, writer);
            writer.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
