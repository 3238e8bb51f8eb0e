package com.loopj.android.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebImageTest {
    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();
    private String url;

    @Before
    public void startServer() throws Exception {
        WebImage.release(RuntimeEnvironment.getApplication());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/get/wcx/device", exchange -> {
            byte[] body = ("answer " + hits.incrementAndGet()).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/get/wcx/device?origin=1.0,2.0";
    }

    @After
    public void stopServer() {
        server.stop(0);
        WebImageCache.clearMemory();
    }

    /** As the nearby fetch does: "updated" when not cached, then the bytes through the cache. */
    @Test
    public void fetchesOnceThenAnswersFromDiskUntilTheExpiry() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long expiresAt = System.currentTimeMillis() + 1500;

        assertFalse(WebImage.isCached(context, url, false, false));
        assertArrayEquals("answer 1".getBytes("UTF-8"), WebImage.getBytes(url, expiresAt, context));
        assertTrue(WebImage.isCached(context, url, false, false));

        // A fresh cache object (as after clearing memory and a restart) still reads the disk.
        WebImage.release(context);
        WebImageCache.clearMemory();
        assertArrayEquals("answer 1".getBytes("UTF-8"), WebImage.getBytes(url, expiresAt + 60000, context));
        assertEquals(1, hits.get());

        while (System.currentTimeMillis() <= expiresAt) {
            Thread.sleep(50);
        }
        assertFalse(WebImage.isCached(context, url, false, false));
        assertTrue(WebImage.isCached(context, url, false, true));
        // A negative expiry reads the cache only, expired or not.
        assertArrayEquals("answer 1".getBytes("UTF-8"), WebImage.getBytes(url, -1, context));
        assertEquals(1, hits.get());

        assertArrayEquals("answer 2".getBytes("UTF-8"), WebImage.getBytes(url, System.currentTimeMillis() + 60000, context));
        assertEquals(2, hits.get());
        assertNull(WebImage.getBytes(url + "&other", -1, context));
    }
}
