package com.soldenix.android.foxtube;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.soldenix.android.foxtube.backend.YTDownloader;
import com.soldenix.android.foxtube.util.Utils;

import java.io.IOException;

/**
 * The licence check. Only the server's granted answer turns caching on.
 */
public class CheckTask extends AsyncTask<String, Void, GenericJson> {
    private static final String TAG = CheckTask.class.getCanonicalName();
    static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    static final JsonFactory JSON_FACTORY = new JacksonFactory();

    @Override
    protected GenericJson doInBackground(String... params) {
        HttpRequestFactory requestFactory = HTTP_TRANSPORT.createRequestFactory(new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) {
                request.setParser(new JsonObjectParser(JSON_FACTORY));
            }
        });
        GenericUrl url = new GenericUrl(params[0]);
        HttpRequest request;
        try {
            request = requestFactory.buildGetRequest(url);
            return request.execute().parseAs(GenericJson.class);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "exception " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(GenericJson result) {
        super.onPostExecute(result);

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
