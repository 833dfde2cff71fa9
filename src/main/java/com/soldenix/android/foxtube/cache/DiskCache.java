/*
 * Stores any object as JSON text in a DiskLruCache, in a folder chosen by getDiskCacheDir, after
 * replacing each caller key with its Utils.md5hex form. saveObject serializes the object with Gson
 * through writeJSON into entry index 0, getObject reads that entry back through
 * getStringFromInputStream and Gson, and containsKey only checks whether a snapshot exists. If
 * opening the cache fails in the constructor, mDiskCache stays null and those three calls return
 * early.
 */
package com.soldenix.android.foxtube.cache;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jakewharton.disklrucache.DiskLruCache;
import com.soldenix.android.foxtube.MainActivity;
import com.soldenix.android.foxtube.util.Utils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class DiskCache {
    final static private String TAG = DiskCache.class.getCanonicalName();

    private DiskLruCache mDiskCache;
    private static final int APP_VERSION = 1;
    /**
     * Each entry holds one value, at index 0, which writeJSON writes and getObject reads.
     */
    private static final int VALUE_COUNT = 1;
    public DiskCache(Context context, String name, int maxSize) {

        try {
            // maxSize is a byte budget for the whole cache, beyond which least recently used
            // entries are evicted; test passes 1024*1024, one mebibyte.
            mDiskCache = DiskLruCache.open(getDiskCacheDir(context, name), APP_VERSION, VALUE_COUNT, maxSize);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the whole JSON string first, then writes its bytes in the platform default charset,
     * which getStringFromInputStream also uses to read it back; I/O errors propagate so that
     * saveObject can abort the edit.
     */
    private boolean writeJSON(Object obj, DiskLruCache.Editor editor) throws IOException, FileNotFoundException {
        Gson gson = new GsonBuilder().create();
        StringBuilder sb = new StringBuilder();
        gson.toJson(obj, sb);
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(editor.newOutputStream(0), 8192);
            out.write(sb.toString().getBytes());
            return true;
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    // Returns a unique subdirectory of the app cache directory. Uses external storage
    // unless it is not mounted and removable, then falls back on internal storage.
    private File getDiskCacheDir(Context context, String uniqueName) {

        final String cachePath =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                        !Utils.isExternalStorageRemovable() ? Utils.getExternalCacheDir(
                        context).getPath() : context.getCacheDir().getPath();

        return new File(cachePath + File.separator + uniqueName);
    }

    public void saveObject(String key, Object obj) {
        if (mDiskCache == null) return;
        // getObject and containsKey hash the key the same way, so all three find the same entry.
        key = Utils.md5hex(key);
        DiskLruCache.Editor editor = null;
        try {
            editor = mDiskCache.edit(key);
            // edit returns null while another edit of the same entry is open, and the save is then
            // dropped without notice.
            if (editor == null) {
                return;
            }

            if (writeJSON(obj, editor)) {
                mDiskCache.flush();
                editor.commit();
            } else {
                editor.abort();
            }
        } catch (IOException e) {
            // Aborting releases the entry for later edits; the caller gets no sign that the save
            // failed.
            try {
                if(editor != null) {
                    editor.abort();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Joining lines drops line breaks, which does not affect the single-line JSON a default Gson
     * writes; a read error returns null.
     */
    private static String getStringFromInputStream(InputStream inputStream) {
        StringBuilder sb = new StringBuilder();
        //inputStream 읽기
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = r.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if(r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    public <T> T getObject(String key, Class<T> cls) {
        if (mDiskCache == null) return null;
        key = Utils.md5hex(key);
        DiskLruCache.Snapshot snapshot = null;
        T retObj = null;
        try {
            snapshot = mDiskCache.get(key);
            if (snapshot == null) {
                return null;
            }
            Gson gson = new GsonBuilder().create();
            String str = getStringFromInputStream(snapshot.getInputStream(0));
            // A null string from a read error makes Gson return null, so the caller sees the same
            // result as for a missing key.
            retObj = gson.fromJson(str, cls);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }
        return retObj;
    }

    public boolean containsKey(String key) {
        if (mDiskCache == null) return false;
        boolean contained = false;
        DiskLruCache.Snapshot snapshot = null;
        key = Utils.md5hex(key);
        try {
            snapshot = mDiskCache.get(key);
            // Only checks presence; the snapshot is closed at once without reading the value.
            contained = snapshot != null;
            if (snapshot != null) {
                snapshot.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return contained;

    }

    public void clearCache() {
        try {
            // Closes the cache and deletes all of its stored values.
            mDiskCache.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public File getCacheFolder() {
        return mDiskCache.getDirectory();
    }

    // Test
    private static class TestObject {
        public String name;
        public int intValue;
        public String value;
    }

    /**
     * Round-trips a TestObject with only name set, so the log should show "name", 0 and null; it
     * uses MainActivity.mainActivity as the context.
     */
    public static void test() {
        DiskCache dc = new DiskCache(MainActivity.mainActivity, "testCache", 1024*1024);
        TestObject g1 = new TestObject();
        g1.name = "name";
        dc.saveObject("mykey", g1);

        TestObject g2 = dc.getObject("mykey", TestObject.class);
        Log.d(TAG, "g2.name = " + g2.name);
        Log.d(TAG, "g2.intValue = " + g2.intValue);
        Log.d(TAG, "g2.value = " + g2.value);
    }
}
