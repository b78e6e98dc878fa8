/*
 * Stores playback settings and a watch history in the app's default shared preferences. Quality is
 * kept as a string and turned into a target video height by targetHeight, while audio mode is
 * narrowed to "48k", "hq" or "auto" on both read and write. The history is one JSON array under a
 * single key, newest first and capped at 60 entries. touch and savePosition load the whole list
 * through history, change it, and rewrite the full array through save; position only searches it.
 */
package com.lanrono.tube42.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanrono.tube42.yt.VideoItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Preferencias ligeras: calidad, modo de audio, historial y posicion de reanudacion. */
public final class Prefs {
    private Prefs() {}

    private static SharedPreferences sp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Maps the stored quality to a pixel height: "18" gives 360 and "22" gives 720. Other strings
     * are parsed as a height, so "1080" gives 1080, while "0", "-5" or "abc" fall back to 720.
     */
    public static int targetHeight(Context context) {
        String value = quality(context);
        if ("18".equals(value)) return 360;
        if ("22".equals(value)) return 720;
        try {
            int parsed = Integer.parseInt(value);
            return parsed > 0 ? parsed : 720;
        } catch (Throwable ignored) {
            return 720;
        }
    }

    public static String quality(Context context) {
        return sp(context).getString(KEY_QUALITY, "720");
    }

    public static void setQuality(Context context, String value) {
        sp(context).edit().putString(KEY_QUALITY, value).apply();
    }

    public static String audioMode(Context context) {
        String value = sp(context).getString(KEY_AUDIO, "auto");
        // Any stored value other than "48k" or "hq" reads back as "auto".
        return "48k".equals(value) || "hq".equals(value) ? value : "auto";
    }

    public static void setAudioMode(Context context, String value) {
        if (!"48k".equals(value) && !"hq".equals(value)) value = "auto";
        sp(context).edit().putString(KEY_AUDIO, value).apply();
    }

    public static boolean audioDump(Context context) {
        return sp(context).getBoolean(KEY_AUDIO_DUMP, false);
    }

    public static void setAudioDump(Context context, boolean enabled) {
        sp(context).edit().putBoolean(KEY_AUDIO_DUMP, enabled).apply();
    }

    public static synchronized void touch(Context context, VideoItem input) {
        // Only ids of exactly 11 characters are recorded; other input is ignored.
        if (input == null || input.id == null || input.id.length() != 11) return;
        List<VideoItem> history = history(context);
        long savedPosition = 0L;
        String savedTitle = "";
        // Takes out the existing entry for the same id, keeping its position and title, so the
        // item is re-added at the front rather than duplicated.
        for (int i = 0; i < history.size(); i++) {
            VideoItem old = history.get(i);
            if (input.id.equals(old.id)) {
                savedPosition = old.positionMs;
                savedTitle = old.title;
                history.remove(i);
                break;
            }
        }
        // An item touched with no position inherits the saved one, so a stored 42000 ms survives a
        // touch with 0.
        if (input.positionMs <= 0L) input.positionMs = savedPosition;
        if ((input.title == null || input.title.length() == 0) && savedTitle.length() > 0)
            input.title = savedTitle;
        input.watchedAt = System.currentTimeMillis();
        history.add(0, input);
        while (history.size() > MAX_HISTORY) history.remove(history.size() - 1);
        save(context, history);
    }

    /**
     * Only updates an entry already in history; an unknown id is not added. Negative positions are
     * stored as 0.
     */
    public static synchronized void savePosition(Context context, String id, long positionMs) {
        if (id == null) return;
        List<VideoItem> history = history(context);
        for (int i = 0; i < history.size(); i++) {
            VideoItem item = history.get(i);
            if (id.equals(item.id)) {
                item.positionMs = Math.max(0L, positionMs);
                save(context, history);
                return;
            }
        }
    }

    public static long position(Context context, String id) {
        if (id == null) return 0L;
        List<VideoItem> history = history(context);
        for (int i = 0; i < history.size(); i++) {
            VideoItem item = history.get(i);
            if (id.equals(item.id)) return item.positionMs;
        }
        return 0L;
    }

    public static synchronized List<VideoItem> history(Context context) {
        ArrayList<VideoItem> list = new ArrayList<>();
        String json = sp(context).getString(KEY_HISTORY, "");
        if (json == null || json.length() == 0) return list;
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object != null) list.add(VideoItem.fromJson(object));
            }
        } catch (Throwable ignored) {}
        return list;
    }

    public static synchronized void clearHistory(Context context) {
        sp(context).edit().remove(KEY_HISTORY).apply();
    }

    /**
     * Serialization errors are swallowed, leaving the previously stored history unchanged.
     */
    private static void save(Context context, List<VideoItem> list) {
        try {
            JSONArray array = new JSONArray();
            for (VideoItem item : list) array.put(item.toJson());
            sp(context).edit().putString(KEY_HISTORY, array.toString()).apply();
        } catch (Throwable ignored) {}
    }

    private static final String KEY_QUALITY = "quality";
    private static final String KEY_AUDIO = "audio_mode";
    private static final String KEY_AUDIO_DUMP = "audio_dump";
    private static final String KEY_HISTORY = "history";
    private static final int MAX_HISTORY = 60;
}
