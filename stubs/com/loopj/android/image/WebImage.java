// Stand-in for the fork of loopj's android-smart-image-view WebImage (com.loopj.android.image, served by no
// registry): the app's shared web cache, a WebImageCache in the cache folder "web_image_cache", used through
// static calls.
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

public class WebImage {
    private static WebImageCache cache;

    public static synchronized void init(Context context) {
        if (cache == null) {
            cache = new WebImageCache(context, "web_image_cache", 20L * 1024 * 1024, false);
        }
    }

    public static synchronized void release(Context context) {
        if (cache != null) {
            cache.close();
            cache = null;
        }
    }

    private static synchronized WebImageCache getCache(Context context) {
        init(context);
        return cache;
    }

    /**
     * Whether url is in the cache: on disk and not expired, or also in memory with
     * checkMemory, or also expired with acceptExpired.
     */
    public static boolean isCached(Context context, String url, boolean checkMemory, boolean acceptExpired) {
        if (url == null) {
            return false;
        }
        if (checkMemory && WebImageCache.fromMemory(url) != null) {
            return true;
        }
        return getCache(context).read(url, acceptExpired) != null;
    }

    /**
     * The bytes of url from the disk cache until its expiry, else fetched and kept until
     * expiresAt. A negative expiresAt reads the cache only, expired or not (null when absent).
     */
    public static byte[] getBytes(String url, long expiresAt, Context context) throws IOException {
        WebImageCache webCache = getCache(context);
        WebImageCache.Entry entry = webCache.read(url, expiresAt < 0);
        if (entry != null) {
            return entry.bytes;
        }
        return expiresAt < 0 ? null : webCache.fetch(url, null, expiresAt);
    }

    /**
     * The image at url as getBytes gives it; null when it cannot be had or decoded.
     */
    public static BitmapDrawable getDrawable(String url, long expiresAt, Context context) {
        try {
            byte[] bytes = getBytes(url, expiresAt, context);
            Bitmap bitmap = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
        } catch (IOException e) {
            return null;
        }
    }
}
