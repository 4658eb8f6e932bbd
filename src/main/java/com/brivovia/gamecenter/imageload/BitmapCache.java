package com.brivovia.gamecenter.imageload;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * The memory cache of decoded images, shared by Volley's ImageLoader and AppIconLoader. Its size is
 * counted in bytes, and the least recently used bitmaps are dropped first.
 */
public class BitmapCache extends LruCache<String, Bitmap> implements ImageCache {

    public BitmapCache(int maxBytes) {
        super(maxBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
