/*
 * Backs a list view of video rows from an internal list. Callers replace or extend that list
 * through setItems, addItems and clear, and each of these notifies the view. getView reuses rows
 * through a holder and fills in the title, a meta line joined from non-empty parts, and a badge.
 * It also asks the image loader for the item's thumbnail. Changing history mode redraws the rows
 * so the resume position is shown or hidden.
 */
package com.lanrono.tube42.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrono.tube42.R;
import com.lanrono.tube42.util.Fmt;
import com.lanrono.tube42.util.ImageLoader;
import com.lanrono.tube42.yt.VideoItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Video satırlarını gösterir: küçük resim, başlık, kanal/meta bilgisi ve süre
 * rozeti; canlı yayınlar ve shorts için ayrı rozet. Geçmiş modunda kalınan
 * konum meta satırına eklenir.
 */
public class VideoAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private final ImageLoader images;
    /**
     * Owned by the adapter: incoming lists are copied in and getItems returns a copy, so outside
     * changes to either list do not affect the other.
     */
    private final List<VideoItem> items = new ArrayList<VideoItem>();
    private boolean historyMode;

    public VideoAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.images = ImageLoader.get(context);
    }

    public void setItems(List<VideoItem> list) {
        items.clear();
        // A null list empties the adapter rather than failing.
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    public void addItems(List<VideoItem> list) {
        // A null list is ignored and no change is signalled.
        if (list == null) return;
        items.addAll(list);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public List<VideoItem> getItems() {
        return new ArrayList<VideoItem>(items);
    }

    public void setHistoryMode(boolean history) {
        this.historyMode = history;
        notifyDataSetChanged();
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // Ids are positions, so they change when items are replaced and are not stable.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Holder h;
        // A row is inflated only when no recycled view is offered. The holder kept in the tag
        // avoids repeating the view lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_video, parent, false);
            h = new Holder();
            h.thumb = convertView.findViewById(R.id.thumb);
            h.duration = convertView.findViewById(R.id.duration);
            h.title = convertView.findViewById(R.id.title);
            h.meta = convertView.findViewById(R.id.meta);
            convertView.setTag(h);
        } else {
            h = (Holder) convertView.getTag();
        }

        VideoItem it = items.get(position);
        // An empty title falls back to the video id.
        h.title.setText(it.title.length() > 0 ? it.title : it.id);

        StringBuilder meta = new StringBuilder();
        if (historyMode && it.positionMs > 0) {
            // Geçmişte kalınan konum meta satırının başına eklenir.
            meta.append(context.getString(R.string.watched_at,
                    Fmt.position(it.positionMs)));
        }
        // E.g. author "A", empty views and published "2 days" give "A • 2 days". With history mode
        // on and a saved position, the watched text comes before them.
        append(meta, it.author);
        append(meta, it.views);
        append(meta, it.published);
        h.meta.setText(meta.toString());
        // Hidden when every part was empty, so the row does not show a blank line.
        h.meta.setVisibility(meta.length() == 0 ? View.GONE : View.VISIBLE);

        // Badge priority is live, then shorts, then duration. Each branch sets text, background
        // and visibility because a recycled row may still show another item's badge.
        if (it.live) {
            h.duration.setText(R.string.live);
            h.duration.setBackgroundResource(R.drawable.badge_live);
            h.duration.setVisibility(View.VISIBLE);
        } else if (it.shorts) {
            h.duration.setText(R.string.nav_shorts);
            h.duration.setBackgroundResource(R.drawable.badge_duration);
            h.duration.setVisibility(View.VISIBLE);
        } else if (it.duration != null && it.duration.length() > 0) {
            h.duration.setText(it.duration);
            h.duration.setBackgroundResource(R.drawable.badge_duration);
            h.duration.setVisibility(View.VISIBLE);
        } else {
            // Without the live or shorts flag and without duration text, the badge is hidden.
            h.duration.setVisibility(View.GONE);
        }

        h.thumb.setContentDescription(it.title);
        // The thumbnail URL is built from the id alone with a fixed medium-size image name.
        images.load("https://i.ytimg.com/vi/" + it.id + "/mqdefault.jpg", h.thumb);
        return convertView;
    }

    /**
     * Joins parts with a bullet separator and skips null or empty ones, so no leading or doubled
     * separator appears.
     */
    private static void append(StringBuilder b, String part) {
        if (part == null || part.length() == 0) return;
        if (b.length() > 0) b.append(" • ");
        b.append(part);
    }

    private static class Holder {
        ImageView thumb;
        TextView duration;
        TextView title;
        TextView meta;
    }
}
