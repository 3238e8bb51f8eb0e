// Stand-in for the fork of loopj's android-smart-image-view WebImageCache (com.loopj.android.image, served by no
// registry): a disk cache of HTTP answers in its own folder, each kept until the expiry given when it was fetched,
// with a small shared memory cache in front.
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

public class WebImageCache {
    /** Recent answers by URL, shared by every cache; 4 MB in all. */
    private static final LruCache<String, byte[]> memory = new LruCache<String, byte[]>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, byte[] value) {
            return value.length;
        }
    };

    private final File directory;
    private final long maxBytes;

    /**
     * The folder is dirName under the app's cache folder, or under the external cache folder
     * when external is set and one is mounted. Past maxBytes the oldest entries are dropped.
     */
    public WebImageCache(Context context, String dirName, long maxBytes, boolean external) {
        File root = external && context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        this.directory = new File(root, dirName);
        this.maxBytes = maxBytes;
        directory.mkdirs();
    }

    public static void clearMemory() {
        memory.evictAll();
    }

    /**
     * Trims the folder to its size; entries stay on disk for the next cache on this folder.
     */
    public void close() {
        trim();
    }

    /**
     * The bytes of url: from this cache while its entry has not expired, else fetched (url,
     * then fallbackUrl when url fails) and kept until expiresAt. opacity 1..99 (percent) redraws
     * the image with that alpha before it is stored. clientInfo goes as the User-Agent.
     *
     * @return { bytes or null, the URL they came from, Boolean from cache, Long time fetched in ms }
     */
    public Object[] get(String fallbackUrl, String url, String clientInfo, long expiresAt, int opacity, Context context) throws IOException {
        Entry entry = read(url, false);
        if (entry != null) {
            return new Object[] { entry.bytes, url, Boolean.TRUE, Long.valueOf(entry.fetchedAt) };
        }
        String source = url;
        byte[] bytes;
        try {
            bytes = download(url, clientInfo);
        } catch (IOException e) {
            if (fallbackUrl == null) {
                throw e;
            }
            source = fallbackUrl;
            bytes = download(fallbackUrl, clientInfo);
        }
        if (opacity > 0 && opacity < 100) {
            bytes = applyOpacity(bytes, opacity);
        }
        long now = System.currentTimeMillis();
        write(url, bytes, expiresAt, now);
        return new Object[] { bytes, source, Boolean.FALSE, Long.valueOf(now) };
    }

    /**
     * Fetches url and keeps the answer until expiresAt.
     */
    byte[] fetch(String url, String clientInfo, long expiresAt) throws IOException {
        byte[] bytes = download(url, clientInfo);
        write(url, bytes, expiresAt, System.currentTimeMillis());
        return bytes;
    }

    /**
     * The cached entry of url, or null; an expired one only with acceptExpired.
     */
    Entry read(String url, boolean acceptExpired) {
        File file = fileFor(url);
        if (!file.isFile()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            long expiresAt = in.readLong();
            long fetchedAt = in.readLong();
            if (!acceptExpired && expiresAt <= System.currentTimeMillis()) {
                return null;
            }
            byte[] bytes = new byte[(int) (file.length() - 16)];
            in.readFully(bytes);
            memory.put(url, bytes);
            return new Entry(bytes, fetchedAt);
        } catch (IOException e) {
            Log.w("WebImageCache", "unreadable " + file, e);
            return null;
        }
    }

    static byte[] fromMemory(String url) {
        return memory.get(url);
    }

    private void write(String url, byte[] bytes, long expiresAt, long fetchedAt) throws IOException {
        directory.mkdirs();
        File file = fileFor(url);
        File temp = new File(directory, file.getName() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(temp))) {
            out.writeLong(expiresAt);
            out.writeLong(fetchedAt);
            out.write(bytes);
        }
        if (!temp.renameTo(file)) {
            throw new IOException("cannot store " + file);
        }
        memory.put(url, bytes);
        trim();
    }

    private void trim() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length && total > maxBytes; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    private File fileFor(String url) {
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"))) {
                name.append(String.format("%02x", b));
            }
            return new File(directory, name.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One GET; redirects followed, 200 only.
     */
    static byte[] download(String url, String clientInfo) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(10000);
            connection.setInstanceFollowRedirects(true);
            if (clientInfo != null) {
                connection.setRequestProperty("User-Agent", clientInfo);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Redraws the image at opacity percent as PNG; bytes that are no image are kept as they are.
     */
    private static byte[] applyOpacity(byte[] bytes, int opacity) {
        Bitmap source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (source == null) {
            return bytes;
        }
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAlpha(opacity * 255 / 100);
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        result.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static final class Entry {
        final byte[] bytes;
        final long fetchedAt;

        Entry(byte[] bytes, long fetchedAt) {
            this.bytes = bytes;
            this.fetchedAt = fetchedAt;
        }
    }
}
