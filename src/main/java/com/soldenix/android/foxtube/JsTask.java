/*
 * Downloads a text resource from a service URL in the background and, if the body is non-empty,
 * stores it under the option "ytjs" together with the version string the caller passed under
 * "yjv". run is the entry point; execute receives the URL first and the version second.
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
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.soldenix.android.foxtube.util.Option;

import java.io.IOException;

public class JsTask extends AsyncTask<String, Void, String> {
    private static final String TAG = JsTask.class.getCanonicalName();
    static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    static final JsonFactory JSON_FACTORY = new JacksonFactory();
    private String jsver;

    public JsTask() {
        jsver = "";
    }

    @Override
    protected String doInBackground(String... params) {
        HttpRequestFactory requestFactory = HTTP_TRANSPORT.createRequestFactory(new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) {
            }
        });
        GenericUrl url = new GenericUrl(params[0]);
        // The version is captured here and read in onPostExecute, which runs on the UI thread
        // after this method returns.
        jsver = params[1];
        HttpRequest request;
        try {
            request = requestFactory.buildGetRequest(url);
            String res = request.execute().parseAsString();
            return res;
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "exception " + e);
            // On failure null is returned, so onPostExecute leaves the stored values untouched.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if (result == null) return;
        // An empty body also leaves the previous script and version in place.
        if (result.length() > 0) {
            Option.setString("ytjs", result);
            Option.setString("yjv", jsver);
        }
    }

    public static void run(String yjv) {
        new JsTask().execute(Constant.serviceUrl("https://foxtube-server.example/foxtube-android/e.txt"), yjv);
    }
}
