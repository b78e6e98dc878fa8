/*
 * Shows a bitmap for an ImageView: a cached bitmap is set at once, and otherwise a placeholder is
 * shown while Async downloads the bytes with Http.get and decodes them. The view's tag records the
 * latest address asked for that view. A finished download sets the image only if the tag still
 * matches, so a recycled row never shows the picture of an older request.
 */
package com.lanrono.tube42.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import com.lanrono.tube42.R;
import com.lanrono.tube42.net.Http;

/**
 * Küçük resimleri arka planda indirir ve küçük bir bellek önbelleğinde tutar. Satırlar yeniden
 * kullanıldığı için resim yalnızca görünüm hâlâ aynı adresi bekliyorsa yerleştirilir.
 */
public final class ImageLoader {
    private static ImageLoader instance;

    /**
     * Holds at most 80 bitmaps, counted by entry rather than by bytes; the least recently used one
     * goes first.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(80);

    private ImageLoader() {}

    /**
     * The Context is not used; a single loader is shared by the whole process.
     */
    public static synchronized ImageLoader get(Context context) {
        if (instance == null) instance = new ImageLoader();
        return instance;
    }

    public void load(final String url, final ImageView view) {
        view.setTag(url);
        Bitmap cached = cache.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageResource(R.drawable.thumb_placeholder);
        Async.run(new Async.Job<Bitmap>() {
            @Override
            public Bitmap run() throws Exception {
                byte[] data = Http.get(url);
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        }, new Async.Ok<Bitmap>() {
            @Override
            public void onOk(Bitmap bitmap) {
                // decodeByteArray gives null for bytes it cannot decode; in that case nothing is
                // cached and the placeholder stays.
                if (bitmap == null) return;
                // The bitmap is cached even when the view has moved on, so the row that wanted it
                // can get it from the cache on its next load.
                cache.put(url, bitmap);
                if (url.equals(view.getTag())) view.setImageBitmap(bitmap);
            }
        }, new Async.Err() {
            @Override
            public void onError(Exception e) {
                // The placeholder stays.
            }
        });
    }
}
