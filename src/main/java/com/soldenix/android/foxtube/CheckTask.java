/*
 * Runs the licence check and applies its answer. run builds the request from an MD5 of the device
 * id and MainActivity's signature and APK hashes, passes it through Constant.serviceUrl and
 * executes it. onPostExecute then records the outcome with LogTask.setResult, stores the returned
 * code on FoxPlayer and enables caching on success, and shows a toast either way.
 */
package com.soldenix.android.foxtube;

import android.widget.Toast;

import com.google.api.client.json.GenericJson;
import com.soldenix.android.foxtube.backend.YTDownloader;
import com.soldenix.android.foxtube.util.Utils;

/**
 * The licence check, a GET of the server's JSON answer as LogTask makes it. Only the granted
 * answer turns caching on.
 */
public class CheckTask extends LogTask {
    @Override
    protected void onPostExecute(GenericJson result) {
        super.onPostExecute(result);

        // A null result, a result other than "granted", or a missing code all count as not
        // granted, so caching stays as it was.
        boolean granted = result != null && "granted".equals(result.get("result")) && result.get("code") != null;
        LogTask.setResult(granted);
        if (granted) {
            FoxPlayer.foxPlayer.licenseCheckCode = (String) result.get("code");
            YTDownloader.setCacheEnabled(true);
        }
        Toast.makeText(MainActivity.mainActivity, granted ? "License confirmed." : "License not confirmed.", Toast.LENGTH_SHORT).show();
    }

    public static void run() {
        String url = Constant.serviceUrl("https://foxtube-server.example/foxtube-android/check.php?d=" + Utils.md5hex(Utils.getDeviceId())
                + "&s=" + MainActivity.mainActivity.signatureHash + "&a=" + MainActivity.mainActivity.apkHash);
        new CheckTask().execute(url);
    }
}
