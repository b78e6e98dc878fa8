/*
 * Holds one video row as plain public fields and converts it to and from a JSONObject that uses
 * the same key names, so that a list of items can be stored as JSON and read back. positionMs and
 * watchedAt carry the playback history state. Being Serializable, an item can also be passed as a
 * serializable extra.
 */
package com.lanrono.tube42.yt;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/** Bir video satırı; geçmişte izlenen konum ve zamanla birlikte saklanır. */
public class VideoItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id = "";
    public String title = "";
    public String author = "";
    public String duration = "";
    public String views = "";
    public String published = "";
    public boolean live;
    public boolean shorts;
    public long positionMs;
    public long watchedAt;

    /**
     * Every field is written, including empty strings and zeros, so fromJson(toJson()) gives back
     * the same values. A null string is the exception: put drops the key, and it comes back as an
     * empty string.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("title", title);
        o.put("author", author);
        o.put("duration", duration);
        o.put("views", views);
        o.put("published", published);
        o.put("live", live);
        o.put("shorts", shorts);
        o.put("positionMs", positionMs);
        o.put("watchedAt", watchedAt);
        return o;
    }

    /** Missing keys read as empty or 0. */
    public static VideoItem fromJson(JSONObject o) {
        VideoItem item = new VideoItem();
        item.id = o.optString("id");
        item.title = o.optString("title");
        item.author = o.optString("author");
        item.duration = o.optString("duration");
        item.views = o.optString("views");
        item.published = o.optString("published");
        item.live = o.optBoolean("live");
        item.shorts = o.optBoolean("shorts");
        item.positionMs = o.optLong("positionMs");
        item.watchedAt = o.optLong("watchedAt");
        return item;
    }
}
