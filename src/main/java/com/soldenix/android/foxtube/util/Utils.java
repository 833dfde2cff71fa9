/*
 * Static helpers used across the app: finding the video cache folder, hashing text to hex, reading
 * the device id, app version and theme setting, checking the active network, and formatting ISO
 * 8601 durations and byte counts for display. Several of them read MainActivity.mainActivity, so
 * that static field must be set before they are called. The methods share no state and can be
 * called in any order.
 */
package com.soldenix.android.foxtube.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.soldenix.android.foxtube.MainActivity;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    /**
     * The folder the user chose (Option "cachePath"), else "videocache" in the app's external
     * files folder, or in its internal one when there is no external storage.
     */
    public static String getVideoCachePath() {
        String path = Option.getString("cachePath");
        // An empty setting counts as unset and falls through to the app's default folder.
        if (path.length() > 0) return path;
        File base = MainActivity.mainActivity.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not available, so the internal
        // files folder is used instead.
        if (base == null) base = MainActivity.mainActivity.getFilesDir();
        return base.getAbsolutePath() + "/videocache";
    }

    public static String md5hex(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(text.getBytes("UTF-8"));
            // Signum 1 keeps the 128-bit digest non-negative, and %032x pads with leading zeros so
            // a digest whose first byte is zero still gives 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // MD5 and UTF-8 must exist on every Java platform, so these checked exceptions are
            // rethrown unchecked rather than passed to callers.
            throw new IllegalStateException(e);
        }
    }

    public static String getDeviceId() {
        String id = Settings.Secure.getString(MainActivity.mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID becomes "" so callers never have to handle null.
        return id == null ? "" : id;
    }

    public static String getAppVersion() {
        try {
            return MainActivity.mainActivity.getPackageManager()
                    .getPackageInfo(MainActivity.mainActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unreadable version is reported as "" rather than as an error.
            return "";
        }
    }

    public static boolean isExternalStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }

    public static File getExternalCacheDir(Context context) {
        return context.getExternalCacheDir();
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) MainActivity.mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean onWiFi() {
        NetworkInfo info = activeNetwork();
        // getActiveNetworkInfo returns null when there is no default network, which counts as not
        // on Wi-Fi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean haveInternet() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * ISO 8601 durations as a clock: "PT1H2M3S" gives "1:02:03" and "PT4M5S" gives "4:05".
     */
    public static String convertDurationString(String duration) {
        if (duration == null) return "";
        // Every part is optional, so "P1DT2H3M4S" matches with hours 1*24+2 = 26 and gives
        // "26:03:04", and "P" alone gives "0:00".
        Matcher m = Pattern.compile("P(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?").matcher(duration);
        // Text that does not fit the pattern, such as fractional seconds "PT1.5S", is returned
        // unchanged.
        if (!m.matches()) return duration;
        long hours = part(m.group(1)) * 24 + part(m.group(2));
        long minutes = part(m.group(3));
        long seconds = part(m.group(4));
        if (hours > 0) return String.format("%d:%02d:%02d", hours, minutes, seconds);
        // Without hours the minutes are not padded: "PT45S" gives "0:45".
        return String.format("%d:%02d", minutes, seconds);
    }

    private static long part(String group) {
        // An absent group counts as 0; a digit run too long for a long makes parseLong throw
        // NumberFormatException.
        return group == null ? 0 : Long.parseLong(group);
    }

    public static String readableFileSize(long size) {
        if (size <= 0) return "0 B";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // The unit index is floor(log base 1024 of size): 1536 gives 1.06, so group 1 (KB), and
        // anything under 1024 stays in bytes.
        int group = (int) (Math.log10(size) / Math.log10(1024));
        // One optional decimal with thousands grouping: 1536 bytes shows "1.5 KB" and 1000 bytes
        // shows "1,000 B".
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
    }

    /**
     * The foxtube_theme setting: "light" or "darker".
     */
    public static String getThemeName() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.mainActivity);
        // "light" is the fallback when the setting has never been stored.
        return prefs.getString("foxtube_theme", "light");
    }
}
