/*
 * Round-trips one instance through Gson and logs each step: name "name" and intValue 10 become a
 * JSON object string logged between separator lines, then are parsed into a second instance whose
 * fields are logged.
 */
package com.soldenix.android.foxtube.database;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonTest {
    public static final String TAG = GsonTest.class.getCanonicalName();
    public String name;
    public int intValue;

    public static void test() {
        GsonTest gsonTest = new GsonTest();
        gsonTest.name = "name";
        gsonTest.intValue = 10;

        Gson gson = new GsonBuilder().create();
        StringBuilder sb = new StringBuilder();
        gson.toJson(gsonTest, sb);


        Log.d(TAG, "----------------------------------" );
        Log.d(TAG, sb.toString());
        Log.d(TAG, "----------------------------------" );


        GsonTest gsonTest2 = gson.fromJson(sb.toString(), GsonTest.class);
        Log.d(TAG, "g2.name = " + gsonTest2.name);
        Log.d(TAG, "g2.intValue = " + gsonTest2.intValue);
    }
}
