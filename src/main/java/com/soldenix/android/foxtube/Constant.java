package com.soldenix.android.foxtube;

/**
 * App-wide constants. The outside services' addresses go through serviceUrl, so the system
 * property "foxtube.services" (e.g. "http://127.0.0.1:8080") can point them all at one host.
 */
public class Constant {
    public static final int miniPlayerWidth = 160;
    public static final int miniPlayerHeight = 90;
    public static final int miniPlayerMargin = 8;

    /**
     * No real key ships with the source: put the project's API key here for a release build.
     */
    private static final String YOUTUBE_DEV_KEY = "YOUTUBE_DEV_KEY";

    public static String getYouTubeDevKey() {
        return YOUTUBE_DEV_KEY;
    }

    /**
     * Replaces the scheme and host of url with the "foxtube.services" setting when it is set.
     */
    public static String serviceUrl(String url) {
        String host = System.getProperty("foxtube.services");
        if (host == null || host.length() == 0) return url;
        int pathStart = url.indexOf('/', url.indexOf("://") + 3);
        return host + (pathStart < 0 ? "/" : url.substring(pathStart));
    }
}
