/*
 * Keeps one static, lazily built map from decimal number strings to operation strings, parsed from
 * the value stored under kEncryptedHashMap after it passes through PingTask.d. getYoutubeOp,
 * getYoutubeSigMap and setYoutubeOp each build the shared sigMap on first use, and reset drops it
 * so that the next such call rebuilds it.
 */
package com.soldenix.android.foxtube.backend;

import com.soldenix.android.foxtube.PingTask;
import com.soldenix.android.foxtube.util.Option;

import java.util.HashMap;

public class YoutubeSigMap {
    public static final String kHashMapVersion = "hashmapversion";
    public static final String kEncryptedHashMap = "ehashmap";
    static HashMap<String, String> sigMap = null;

    // Decodes the stored map and parses its "key:value" lines.
    public static HashMap<String, String> parseYoutubeSigMap(String ehashEncoded) {
        HashMap<String, String> res = new HashMap<>();


        // An empty stored value yields an empty map without calling PingTask.d.
        if(ehashEncoded.length() > 0) {
            String hash = PingTask.d(ehashEncoded);
            String[] kvpairs = hash.split("\n");
            for(String kv: kvpairs) {
                String[] kvpair = kv.split(":");
                // Only lines that split into exactly two parts are kept: "3:ab" maps "3" to "ab",
                // while "3:a:b" and "3:" are skipped, and a repeated key keeps its last value.
                if(kvpair.length == 2) {
                    res.put(kvpair[0], kvpair[1]);
                }
            }
        }
        return res;
    }

    public static String getYoutubeOp(int n) {
        // Parsed once and cached; PingTask clears the cache (reset) when it stores a new map.
        if(sigMap == null) {
            sigMap = parseYoutubeSigMap(Option.getString(kEncryptedHashMap));
        }
        // The number is looked up as its decimal string, e.g. 5 as "5", and an empty value gives
        // null just as a missing key does.
        if(sigMap.containsKey(n + "")) {
            String op = sigMap.get(n + "");
            if(op.length() > 0) {
                return op;
            }
        }
        return null;
    }

    public static void reset() {
        sigMap = null;
    }

    public static HashMap<String,String> getYoutubeSigMap() {
        if(sigMap == null) {
            sigMap = parseYoutubeSigMap(Option.getString(kEncryptedHashMap));
        }
        return sigMap;
    }

    /**
     * Changes only the in-memory map, not the stored option, so reset discards the entry.
     */
    void setYoutubeOp(String n, String op) {
        if(sigMap == null) {
            sigMap = parseYoutubeSigMap(Option.getString(kEncryptedHashMap));
        }
        sigMap.put(n, op);
    }
}
