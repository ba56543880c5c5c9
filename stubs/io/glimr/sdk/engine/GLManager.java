/*
 * Stand-in for Glimr's SDK, an ad tag service that can't be had here: it fetches nothing and hands
 * the callback the tags it holds. mapToArrayList and map2QueryString do their work for real.
 */
package io.glimr.sdk.engine;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GLManager {

    private static final GLManager instance = new GLManager();

    private final HashMap<String, ArrayList<String>> cachedTags = new HashMap<>();
    private GLEvent callback;

    public static GLManager getInstance() {
        return instance;
    }

    public void init(Context context, String appId, boolean useGeo, int updateMinutes) {
    }

    public void setGeoFixDecimals(int decimals) {
    }

    public HashMap<String, ArrayList<String>> getCachedGlimrTags() {
        return cachedTags;
    }

    public void setGlimrTagsCallback(GLEvent callback) {
        this.callback = callback;
    }

    public void getGlimrTags() {
        if (callback != null) {
            callback.glimrTagsUpdated(cachedTags);
        }
    }

    /** Each tag as "key_value". */
    public static ArrayList<String> mapToArrayList(HashMap<String, ArrayList<String>> tags) {
        ArrayList<String> list = new ArrayList<>();
        for (Map.Entry<String, ArrayList<String>> entry : tags.entrySet()) {
            for (String value : entry.getValue()) {
                list.add(entry.getKey() + "_" + value);
            }
        }
        return list;
    }

    /** Each tag as key=value, encoded and joined with '&'. */
    public static String map2QueryString(HashMap<String, ArrayList<String>> tags) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, ArrayList<String>> entry : tags.entrySet()) {
            for (String value : entry.getValue()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(Uri.encode(entry.getKey())).append('=').append(Uri.encode(value));
            }
        }
        return query.toString();
    }
}
