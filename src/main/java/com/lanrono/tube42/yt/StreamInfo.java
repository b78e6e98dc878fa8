package com.lanrono.tube42.yt;

/** resolve() tarafından seçilen akış. */
public class StreamInfo {
    /**
     * The direct media URL, or the manifest when hls or dash is set; itag, height and mime then
     * stay 0 or empty.
     */
    public String url = "";
    /** Separate audio stream merged with url; empty for muxed, HLS and DASH streams. */
    public String audioUrl = "";
    public String mime = "";
    public String title = "";
    public String author = "";
    public String qualityLabel = "";
    public long durationMs;
    public int itag;
    public int height;
    public boolean hls;
    public boolean dash;
}
