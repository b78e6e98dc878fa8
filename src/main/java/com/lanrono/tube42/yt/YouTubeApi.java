/*
 * Builds InnerTube request bodies that describe an Android client, posts them through
 * Http.postJsonBasic and turns the answers into app objects. home() and search() send either a
 * first-page request or a continuation token. page() walks the whole answer tree and collects
 * videoRenderer items and the first continuation token into a SearchPage. resolve() asks the
 * player endpoint and picks one playable stream into a StreamInfo. extractVideoId() only parses
 * text and makes no request.
 */
package com.lanrono.tube42.yt;

import com.lanrono.tube42.net.Http;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * YouTube'un InnerTube JSON API'si: ana sayfa (browse), arama (search), devam sayfaları ve
 * oynatıcı (player) yanıtından doğrudan akış adresleri.
 */
public final class YouTubeApi {
    private static final String BASE = "https://www.youtube.com/youtubei/v1/";
    private static final String CLIENT_NAME = "ANDROID";
    private static final String CLIENT_VERSION = "19.09.37";
    private static final String USER_AGENT =
            "com.google.android.youtube/" + CLIENT_VERSION + " (Linux; U; Android 11) gzip";
    /**
     * The link prefix is optional, so a bare 11-character id also matches, and any query, fragment
     * or path may follow the id. For example, youtube.com/watch?t=5&v=T42vid00002 gives
     * T42vid00002, because (?:.*&)? consumes "t=5&".
     */
    private static final Pattern VIDEO_ID = Pattern.compile(
            "^(?:https?://)?(?:(?:www\\.|m\\.)?youtube\\.com/(?:watch\\?(?:.*&)?v=|shorts/|embed/|live/)"
                    + "|youtu\\.be/)?([A-Za-z0-9_-]{11})(?:[?&#/].*)?$");

    private YouTubeApi() {}

    public static YouTubeApi create() {
        return new YouTubeApi();
    }

    public SearchPage home(String token) throws Exception {
        JSONObject body = request();
        // A continuation token replaces browseId, so the next page is requested by its token
        // alone.
        if (token != null) body.put("continuation", token);
        else body.put("browseId", "FEwhat_to_watch");
        return page(post("browse", body));
    }

    public SearchPage search(String query, String token) throws Exception {
        return search(query, token, null);
    }

    /**
     * params is sent only with a first-page query; a continuation request carries just the token,
     * so query and params are ignored then.
     */
    public SearchPage search(String query, String token, String params) throws Exception {
        JSONObject body = request();
        if (token != null) {
            body.put("continuation", token);
        } else {
            body.put("query", query);
            if (params != null) body.put("params", params);
        }
        return page(post("search", body));
    }

    /**
     * Live: the HLS manifest. Otherwise the muxed format with the greatest height not above the
     * wanted one (the lowest when all are above); an adaptive video stream nearer the wanted
     * height wins, merged with the best audio-only stream. DASH only when no format has a URL.
     */
    public StreamInfo resolve(String videoId, int height) throws Exception {
        JSONObject body = request();
        body.put("videoId", videoId);
        JSONObject answer = post("player", body);
        // A missing playabilityStatus counts as not OK. The server's reason becomes the error
        // message when given; otherwise the status string is appended to a fixed text.
        JSONObject status = answer.optJSONObject("playabilityStatus");
        String state = status == null ? "" : status.optString("status");
        if (!"OK".equals(state)) {
            String reason = status == null ? "" : status.optString("reason");
            throw new IOException(reason.length() > 0 ? reason : "Video oynatılamıyor: " + state);
        }
        JSONObject details = answer.optJSONObject("videoDetails");
        // Missing sections become empty objects, so every later opt call reads empty or 0 instead
        // of failing.
        if (details == null) details = new JSONObject();
        JSONObject streaming = answer.optJSONObject("streamingData");
        if (streaming == null) streaming = new JSONObject();

        StreamInfo info = new StreamInfo();
        info.title = details.optString("title");
        info.author = details.optString("author");
        // optLong also accepts a numeric string: "245" gives 245000 ms, and a missing value gives
        // 0.
        info.durationMs = details.optLong("lengthSeconds") * 1000L;

        String hls = streaming.optString("hlsManifestUrl");
        // Only a live video with an HLS address stops here; a live video without one falls through
        // to the format lists like any other.
        if (details.optBoolean("isLive") && hls.length() > 0) {
            info.url = hls;
            info.hls = true;
            return info;
        }

        JSONObject muxed = null;
        JSONArray formats = streaming.optJSONArray("formats");
        for (int i = 0; formats != null && i < formats.length(); i++) {
            JSONObject f = formats.optJSONObject(i);
            if (f == null || f.optString("url").length() == 0) continue;
            int h = f.optInt("height");
            int best = muxed == null ? 0 : muxed.optInt("height");
            boolean fits = h <= height;
            boolean bestFits = best <= height;
            // The first usable format is taken first. A later one replaces it when it fits and the
            // current one does not, when both fit and it is taller, or when neither fits and it is
            // lower. Wanting 480 with heights 360 and 720, 360 stays because 720 does not fit.
            // With only 720 and 1080, 720 is kept as the lowest.
            if (muxed == null || (fits && (!bestFits || h > best))
                    || (!fits && !bestFits && h < best)) {
                muxed = f;
            }
        }

        JSONObject video = null;
        JSONObject audio = null;
        // The muxed choice's distance from the wanted height is the bar an adaptive video must
        // beat; with no muxed format, any adaptive video beats Integer.MAX_VALUE.
        int muxedDistance = muxed == null ? Integer.MAX_VALUE
                : Math.abs(muxed.optInt("height") - height);
        JSONArray adaptive = streaming.optJSONArray("adaptiveFormats");
        for (int i = 0; adaptive != null && i < adaptive.length(); i++) {
            JSONObject f = adaptive.optJSONObject(i);
            if (f == null || f.optString("url").length() == 0) continue;
            String mime = f.optString("mimeType");
            if (mime.startsWith("audio/")) {
                // The audio-only stream with the highest bitrate wins; on a tie the earlier one
                // stays.
                if (audio == null || f.optLong("bitrate") > audio.optLong("bitrate")) audio = f;
            } else if (mime.startsWith("video/")) {
                int distance = Math.abs(f.optInt("height") - height);
                // Only a strictly nearer stream wins, and muxedDistance then tracks the best
                // distance so far. Distance counts both ways, so unlike the muxed pick an adaptive
                // video above the wanted height can win. Wanting 480 with a muxed 360 (distance
                // 120), an adaptive 540 (distance 60) is chosen.
                if (distance < muxedDistance) {
                    video = f;
                    muxedDistance = distance;
                }
            }
        }

        // The adaptive video is used only when there is an audio stream to pair it with; otherwise
        // the muxed choice stands even if an adaptive video was nearer.
        JSONObject chosen = video != null && audio != null ? video : muxed;
        // The DASH manifest is taken only when there is neither a muxed format nor an adaptive
        // video-and-audio pair with a url.
        if (chosen == null) {
            String dash = streaming.optString("dashManifestUrl");
            if (dash.length() == 0) throw new IOException("Oynatılabilir akış bulunamadı");
            info.url = dash;
            info.dash = true;
            return info;
        }
        // audioUrl stays empty for a muxed choice; video is chosen only together with audio, so
        // audio is not null here.
        if (chosen == video) info.audioUrl = audio.optString("url");
        info.url = chosen.optString("url");
        info.itag = chosen.optInt("itag");
        info.height = chosen.optInt("height");
        // Without a qualityLabel the height is used instead, for example "360p".
        info.qualityLabel = chosen.optString("qualityLabel", info.height + "p");
        String mime = chosen.optString("mimeType");
        // Only the media type before any parameters is kept, so "video/mp4; codecs=..." becomes
        // "video/mp4".
        info.mime = mime.indexOf(';') >= 0 ? mime.substring(0, mime.indexOf(';')).trim() : mime;
        return info;
    }

    /** The 11-character id of a watch, youtu.be, shorts, embed or live link, or a bare id. */
    public static String extractVideoId(String text) {
        // Null in gives null out. Surrounding whitespace is ignored, and any text the pattern does
        // not match in full gives null.
        if (text == null) return null;
        Matcher m = VIDEO_ID.matcher(text.trim());
        return m.matches() ? m.group(1) : null;
    }

    /**
     * Each call builds a fresh body, so a caller can add its own keys without affecting other
     * requests.
     */
    private static JSONObject request() throws Exception {
        JSONObject client = new JSONObject();
        client.put("clientName", CLIENT_NAME);
        client.put("clientVersion", CLIENT_VERSION);
        client.put("androidSdkVersion", 30);
        client.put("hl", "tr");
        client.put("gl", "TR");
        JSONObject context = new JSONObject();
        context.put("client", client);
        JSONObject body = new JSONObject();
        body.put("context", context);
        return body;
    }

    private static JSONObject post(String endpoint, JSONObject body) throws Exception {
        // Every endpoint gets prettyPrint=false. A non-2xx answer arrives as Http.HttpException,
        // and a body that is not JSON as JSONException.
        return new JSONObject(Http.postJsonBasic(BASE + endpoint + "?prettyPrint=false",
                body.toString(), USER_AGENT));
    }

    private static SearchPage page(JSONObject answer) {
        SearchPage page = new SearchPage();
        walk(answer, page);
        return page;
    }

    /** Every videoRenderer, in order, and the first continuation token, wherever they stand. */
    private static void walk(Object node, SearchPage page) {
        // The traversal is depth-first over arrays and objects alike, so items keep the order in
        // which they appear in the answer.
        if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) walk(array.opt(i), page);
        } else if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            JSONObject renderer = object.optJSONObject("videoRenderer");
            if (renderer != null) {
                VideoItem item = item(renderer);
                // Renderers without a videoId add no item.
                if (item.id.length() > 0) page.items.add(item);
            }
            JSONObject command = object.optJSONObject("continuationCommand");
            // Only the first non-empty token is kept; tokens found later in the tree do not
            // override it.
            if (command != null && page.nextToken == null && command.optString("token").length() > 0) {
                page.nextToken = command.optString("token");
            }
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // The renderer's own subtree is skipped, since it has already become an item, so
                // nothing inside it is collected a second time.
                if (!"videoRenderer".equals(key)) walk(object.opt(key), page);
            }
        }
    }

    private static VideoItem item(JSONObject r) {
        VideoItem item = new VideoItem();
        item.id = r.optString("videoId");
        item.title = text(r.optJSONObject("title"));
        item.author = text(r.optJSONObject("ownerText"));
        // ownerText is preferred; longBylineText fills in when it is missing or yields empty text.
        if (item.author.length() == 0) item.author = text(r.optJSONObject("longBylineText"));
        item.duration = text(r.optJSONObject("lengthText"));
        item.views = text(r.optJSONObject("viewCountText"));
        item.published = text(r.optJSONObject("publishedTimeText"));
        JSONArray badges = r.optJSONArray("badges");
        for (int i = 0; badges != null && i < badges.length(); i++) {
            JSONObject badge = badges.optJSONObject(i);
            JSONObject meta = badge == null ? null : badge.optJSONObject("metadataBadgeRenderer");
            // Any one badge with the live style marks the item live; other badges are ignored.
            if (meta != null && "BADGE_STYLE_TYPE_LIVE_NOW".equals(meta.optString("style"))) {
                item.live = true;
            }
        }
        JSONObject endpoint = r.optJSONObject("navigationEndpoint");
        JSONObject command = endpoint == null ? null : endpoint.optJSONObject("commandMetadata");
        JSONObject web = command == null ? null : command.optJSONObject("webCommandMetadata");
        // An item is a short when its navigation URL starts with /shorts/; any missing level of
        // the path gives false.
        item.shorts = web != null && web.optString("url").startsWith("/shorts/");
        return item;
    }

    /** simpleText, or the runs joined. */
    private static String text(JSONObject o) {
        if (o == null) return "";
        // simpleText wins whenever its key is present, even if runs is there too; a run without
        // text adds nothing.
        if (o.has("simpleText")) return o.optString("simpleText");
        StringBuilder b = new StringBuilder();
        JSONArray runs = o.optJSONArray("runs");
        for (int i = 0; runs != null && i < runs.length(); i++) {
            JSONObject run = runs.optJSONObject(i);
            if (run != null) b.append(run.optString("text"));
        }
        return b.toString();
    }
}
