package com.soldenix.android.foxtube;

import android.util.Base64;

import com.google.api.client.json.GenericJson;
import com.soldenix.android.foxtube.backend.YoutubeSigMap;
import com.soldenix.android.foxtube.util.Option;
import com.soldenix.android.foxtube.util.Utils;

import java.nio.charset.StandardCharsets;

/**
 * Asks the app's own server for the app's options at start (a GET of its JSON answer, as LogTask
 * makes it) and stores them in Option.
 */
public class PingTask extends LogTask {
    @Override
    protected void onPostExecute(GenericJson result) {
        super.onPostExecute(result);

        if (result == null) return;
        Option.setInt(YoutubeSigMap.kHashMapVersion, intValue(result.get("hashmapversion")));
        Option.setString(YoutubeSigMap.kEncryptedHashMap, (String) result.get("ehashmap"));
        YoutubeSigMap.reset();
        Option.setBool("showbgp", intValue(result.get("showbgp")) == 1);
        Option.setBool("releaseTexture", intValue(result.get("releaseTexture")) == 1);
        Option.setInt("v2nv", intValue(result.get("v2nv")));

        // JsTask stores yjv once e.txt has arrived.
        String yjv = (String) result.get("yjv");
        if (yjv != null && !yjv.equals(Option.getString("yjv"))) {
            JsTask.run(yjv);
        }
    }

    private static int intValue(Object value) {
        return value == null ? 0 : ((Number) value).intValue();
    }

    /**
     * The stored map is Base64 of UTF-8 text.
     */
    public static String d(String encoded) {
        return new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    public static void run() {
        String url = Constant.serviceUrl("https://foxtube-server.example/foxtube-android/ping.php?v=" + Utils.getAppVersion() + "&d=" + Utils.md5hex(Utils.getDeviceId()));
        new PingTask().execute(url);
    }
}
