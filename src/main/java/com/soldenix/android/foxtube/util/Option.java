package com.soldenix.android.foxtube.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.soldenix.android.foxtube.MainActivity;

/**
 * The app's own persistent options, kept apart from the user's settings. Unset values read as "",
 * 0 and false.
 */
public class Option {
    private static SharedPreferences prefs() {
        return MainActivity.mainActivity.getSharedPreferences("option", Context.MODE_PRIVATE);
    }

    public static String getString(String name) {
        return prefs().getString(name, "");
    }

    public static int getInt(String name) {
        return prefs().getInt(name, 0);
    }

    public static boolean getBool(String name) {
        return prefs().getBoolean(name, false);
    }

    public static void setString(String name, String value) {
        prefs().edit().putString(name, value).commit();
    }

    public static void setInt(String name, int value) {
        prefs().edit().putInt(name, value).commit();
    }

    public static void setBool(String name, boolean value) {
        prefs().edit().putBoolean(name, value).commit();
    }
}
