/*
 * Robolectric tests of AppUtils, covering two things: resolving the service intent by its action,
 * and the server sync that drops this device's item once alerts are off. The sync test writes the
 * item to external storage and to the _GCM preference and runs AsyncTask work inline. After each
 * syncServer call it drains the main looper, so the result is applied before the checks.
 */
package android.alpha.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    /** The service is addressed by its action and resolves only when exactly one service has it. */
    @Test
    public void serviceIntentResolvesToTheOneServiceWithTheAction() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = AppUtils.createServiceIntent(context);
        assertEquals(new ComponentName(context, "dravenia.android.alpha.WCService"), intent.getComponent());
        assertEquals("android.intent.action.SERVICE_WC", intent.getAction());

        // A second service registered with the same action makes the match ambiguous, and
        // createServiceIntent then returns null.
        ComponentName other = new ComponentName(context, "dravenia.android.alpha.OtherService");
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(other);
        shadowOf(context.getPackageManager()).addIntentFilterForService(other, new IntentFilter("android.intent.action.SERVICE_WC"));
        assertNull(AppUtils.createServiceIntent(context));
    }

    /** Alerts off while the server still has this device's item: the sync disables it once, and retries a failure. */
    @Test
    public void aDisableSyncIsRetriedAfterAFailureAndNotRepeatedAfterSuccess() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        String mine = "[{i:\"m1|488600|23500\",t:\"Mine\"}]";
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        // The same one-item array goes into the .myxs_wc.json file and into the _GCM preference;
        // getGcmItems later reads one item back.
        Files.write(new File(dir, ".myxs_wc.json").toPath(), mine.getBytes());
        AppUtils.getPreferences(context).edit().putBoolean("startup", false).putBoolean("alertfirsttime", false)
                .putString("_GCM", mine).commit();
        // AsyncTask background work runs on the calling thread, so only what it posts back to the
        // main looper is left for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // Port 1 on the loopback address normally has no listener, so this post fails and the item
        // must stay for a retry.
        AppUtils.syncServer(context, "WC", 0, 0, 100, false, "http://127.0.0.1:1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AppUtils.getGcmItems(context).size());

        AtomicInteger posts = new AtomicInteger();
        // Port 0 lets the system pick a free port; the handler counts each request and answers 200
        // with the two-byte body ok.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posts.incrementAndGet();
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            AppUtils.syncServer(context, "WC", 0, 0, 100, false, url);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, posts.get());
            assertTrue(AppUtils.getGcmItems(context).isEmpty());
            // A third sync after the success must send nothing, leaving the count at 1.
            AppUtils.syncServer(context, "WC", 0, 0, 100, false, url);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, posts.get());
        } finally {
            // A delay of 0 stops the server at once, even when an assertion has failed.
            server.stop(0);
        }
    }
}
