/*
 * Sends a GET request to a logging endpoint with a type and a message in the query string and
 * parses the reply as JSON, which onPostExecute does not use. The static checkSuccess flag is set
 * through setResult and is not read anywhere in this class.
 */
package com.soldenix.android.foxtube;

import android.os.AsyncTask;
import android.util.Log;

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
import com.soldenix.android.foxtube.util.Option;
import com.soldenix.android.foxtube.util.Utils;

import java.io.IOException;

public class LogTask extends AsyncTask<String, Void, GenericJson> {
    private static final String TAG = LogTask.class.getCanonicalName();
    static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    static final JsonFactory JSON_FACTORY = new JacksonFactory();

    public static boolean checkSuccess = false;

    @Override
    protected GenericJson doInBackground(String... params) {
        HttpRequestFactory requestFactory = HTTP_TRANSPORT.createRequestFactory(new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) {
                // The JSON parser is attached to each request so that parseAs can map the response
                // body into a GenericJson.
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
            // On network or read failure null is returned; the result is ignored either way.
            return null;
        }
    }

    @Override
    protected void onPostExecute(GenericJson result) {
        super.onPostExecute(result);
    }

    public static void run(String type, String msg) {
        String androidId = Utils.md5hex(Utils.getDeviceId());

        String signatureHash = MainActivity.mainActivity.signatureHash;
        String apkHash = MainActivity.mainActivity.apkHash;

        // type and msg are concatenated as given, along with the stored hashmapversion integer and
        // the fixed c=a; the whole URL then goes through Constant.serviceUrl.
        String url = Constant.serviceUrl("https://foxtube-server.example/foxtube/log.php?s=" + type + "&hv=" + Option.getInt("hashmapversion") + "&u=" + msg + "&c=a");

        new LogTask().execute(url);
    }

    /**
     * Stores the flag in a static field, so it is shared by every LogTask and persists across
     * requests.
     */
    public static void setResult(boolean checkSuccess) {
        LogTask.checkSuccess = checkSuccess;
    }
}
