/*
 * Holds the app's mutable static endpoint strings and its favourites cap. Most endpoints are built
 * by appending a path to a root string.
 */
package com.renribex.realtime.app;

public class AppConfig {

    public static String API_ROOT = "https://api.renribex.com/v2/";
    /**
     * Derived values are joined once, when the class loads, so assigning a new root later leaves
     * these unchanged.
     */
    public static String API_TOP = API_ROOT + "youtube/top";

    public static String REALTIME_ROOT = "https://bastet.renribex.com/";
    public static String REALTIME_FETCH_YT = REALTIME_ROOT + "youtube/lookup";
    public static String REALTIME_FETCH_T = REALTIME_ROOT + "twitter/lookup";
    public static String REALTIME_FETCH_TTV = REALTIME_ROOT + "twitch/lookup";
    public static String REALTIME_FETCH_IG = REALTIME_ROOT + "instagram/lookup";

    public static String SITE_ROOT = "https://renribex.com/";
    /**
     * Ends with the query key, so callers append a search term directly.
     */
    public static String SITE_YOUTUBE_SEARCH = SITE_ROOT + "youtube/s/?q=";
    /**
     * SQLiteHandler.favouriteUser refuses an insert once the stored count reaches this value.
     */
    public static Integer MAX_FAVOURITES = 25;





}
