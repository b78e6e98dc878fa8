package com.lanrono.tube42.yt;

import java.util.ArrayList;
import java.util.List;

/** Bir sonuç sayfası; nextToken yoksa başka sayfa yoktur. */
public class SearchPage {
    /**
     * In the order walk() meets them; empty when the answer holds no video with an id.
     */
    public final List<VideoItem> items = new ArrayList<VideoItem>();
    public String nextToken;
}
