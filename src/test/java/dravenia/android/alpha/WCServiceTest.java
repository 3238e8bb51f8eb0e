/*
 * Runs WCService under Robolectric against a local FeedServer that serves DATA. Before each test
 * the preferences hold a saved location and a recent updateX, and start() waits for the nearby
 * refresh this causes before the test goes on. Tests cover a full refresh and the JSON cache,
 * nearby refreshes, RSS news, the notification bar, pushed items, bound-client callbacks, a
 * changed refresh interval and favourites. The static ItemService.itemsChanged and
 * ItemService.nearby are shared by every service instance, so tests reset them before use.
 * tearDown destroys every started service and stops the server, and await polls for results
 * produced on the service's own threads.
 */
package dravenia.android.alpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.core.model.Category;
import alpha.core.model.Item;

import android.Manifest;
import android.alpha.core.AppUtils;
import android.alpha.core.refresh.ItemService;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import feed.server.FeedServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The background service, started through its manifest action, against the feed-server
 * replacement; the saved location is at the Louvre item of the bundled raw/items.
 */
@RunWith(RobolectricTestRunner.class)
public class WCServiceTest {

	/**
	 * The category served by FeedServer, with unquoted keys. hubs names port 1 on localhost, where
	 * nothing answers, refreshPeriod is one hour and refreshXPeriod 15 minutes (900000 ms). Item
	 * p1 carries 488606|23376, matching the saved location 48.8606, 2.3376 set in setUp.
	 */
	private static final String DATA = "{i:\"wc\",t:\"Toilets\",hubs:[\"http://127.0.0.1:1\"],refreshPeriod:3600000,refreshXPeriod:900000,"
			+ "smartRefreshX:true,items:[{i:\"srv1|488615|23385\",t:\"Server place\"},{i:\"p1|488606|23376\",t:\"Louvre\"},"
			+ "{i:\"near|488607|23378\",t:\"Too close\"},{i:\"far|488620|23460\",t:\"Further\"}]}";

	private Application context;
	private SharedPreferences preferences;
	private FeedServer server;
	/**
	 * Every controller created is kept here so tearDown can destroy its service.
	 */
	private final List<ServiceController<WCService>> controllers = new ArrayList<ServiceController<WCService>>();

	@Before
	public void setUp() throws IOException {
		// the program's clock reads the time of day, as on a device
		ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis()));
		context = RuntimeEnvironment.getApplication();
		preferences = AppUtils.getPreferences(context);
		// Preferences are cleared before seeding, so the only state a test starts from is the
		// saved location and the updateX written below.
		preferences.edit().clear().commit();
		AppUtils.markWhatsNewRead(context);
		// The location is saved with accuracy 10 and the current time, and updateX one second ago,
		// so a start finds both a recent fix and a recent nearby refresh.
		preferences.edit().putFloat("_LOC_LAT", 48.8606f).putFloat("_LOC_LNG", 2.3376f).putFloat("_LOC_ACC", 10f)
				.putLong("_LOC_TIME", System.currentTimeMillis()).putLong("updateX", System.currentTimeMillis() - 1000).commit();
		// The flag is static and outlives service instances, so it is reset before the server and
		// services start.
		ItemService.itemsChanged = false;
		// Port 0 makes the server take a free port; getUrl reports the address the tests point
		// hosts at.
		server = new FeedServer(0, DATA).start();
	}

	@After
	public void tearDown() {
		for (ServiceController<WCService> controller : controllers) {
			controller.destroy();
		}
		server.stop();
	}

	private static Intent action() {
		// An implicit action; AppUtils.toExplicitIntent resolves it to a component through the
		// manifest.
		return new Intent("android.intent.action.SERVICE_WC");
	}

	/**
	 * Starts the service, waiting for the nearby refresh that its saved location asks for at once
	 * (against the bundled hosts, which nothing serves here, unless the test wrote a cache).
	 */
	private WCService start(Intent intent) throws InterruptedException {
		Intent explicit = AppUtils.toExplicitIntent(context, intent);
		// The action must resolve to WCService through the manifest before the service is built
		// with it.
		assertEquals(WCService.class.getName(), explicit.getComponent().getClassName());
		// The flag is reset right before create, so the wait below only sees this start's refresh.
		ItemService.itemsChanged = false;
		ServiceController<WCService> controller = Robolectric.buildService(WCService.class, explicit).create();
		controllers.add(controller);
		WCService service = controller.get();
		// The wait ends only when items have changed and the nearby refresh is no longer running;
		// startCommand then delivers the intent with start id 1.
		await("start-up nearby refresh", () -> ItemService.itemsChanged && !service.isRefreshingX());
		return controller.startCommand(0, 1).get();
	}

	private WCService startOnServer() throws InterruptedException {
		WCService service = start(action());
		// hosts is redirected after the start-up refresh, so only later refreshes reach the local
		// server.
		service.category.hosts = new String[] { server.getUrl() };
		return service;
	}

	/**
	 * Polls up to 200 times with 25 ms between checks, about five seconds, and then fails with the
	 * given message if the condition still does not hold.
	 */
	private static void await(String what, Condition condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.holds(); i++) {
			Thread.sleep(25);
		}
		assertTrue(what, condition.holds());
	}

	private interface Condition {
		boolean holds();
	}

	private static List<String> ids(List<Item> items) {
		List<String> ids = new ArrayList<String>();
		for (Item item : items) {
			ids.add(item.id);
		}
		return ids;
	}

	/**
	 * What the service tells a bound client, in order.
	 */
	private static List<String> listen(ItemService service) {
		// A thread-safe list, because await reads it on the test thread while callbacks are being
		// recorded.
		final List<String> heard = new CopyOnWriteArrayList<String>();
		service.addListener(new ItemService.ItemListener() {
			public void onRefreshed(boolean transparent, boolean offline) { heard.add("refreshed"); }
			public void onError(String error, Throwable exc) { heard.add("error " + error + " " + exc); }
			// Both category callbacks are recorded the same way, as "changed" and the item count,
			// so tests cannot tell them apart.
			public void onCategoryUpdated(Category cat, boolean changed) { heard.add("changed " + cat.items.size()); }
			public void onPaymentChanged(String state) { }
			public void onLoading(boolean loading) { }
			public void onCategoryChanged(Category cat) { heard.add("changed " + cat.items.size()); }
		});
		return heard;
	}

	private ShadowNotificationManager notifications() {
		// The shadow lets the tests look up posted notifications by id, or by tag and id.
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void refreshesFromServerStoresCacheAndRestartsFromIt() throws Exception {
		final WCService service = startOnServer();
		// Before any refresh the category comes from the bundled data: id wc, p1 first, ten items.
		assertEquals("wc", service.category.id);
		assertEquals("p1", service.category.items.get(0).id);
		assertEquals(10, service.category.items.size());

		service.scheduleUpdate(ItemService.ScheduleType.ASAP, false);
		final File cache = new File(context.getCacheDir(), "json_cache/wc.json");
		// The refresh counts as done once the cache file exists and the service no longer reports
		// refreshing.
		await("refreshed", () -> cache.exists() && !service.isRefreshing());

		assertTrue(server.getRequests().get(0), server.getRequests().get(0).matches("GET /api/get/wc/.+ 200"));
		// After the refresh the four served items stand in order of distance from the saved
		// location, p1 first.
		assertEquals("[p1, near, srv1, far]", ids(service.category.items).toString());
		assertTrue(preferences.getLong("update", 0) > 0);

		// The first service is destroyed and removed from the list before the restart, so tearDown
		// does not destroy it a second time.
		controllers.remove(0).destroy();
		WCService restarted = start(action());
		assertEquals("[p1, near, srv1, far]", ids(restarted.category.items).toString());
		// The restarted service reads the items from the cache, and its hosts come from the cached
		// hubs rather than the test's redirect.
		assertEquals("http://127.0.0.1:1", restarted.category.hosts[0]);
	}

	@Test
	public void startWithSavedLocationFetchesNearbyWhenDue() throws Exception {
		// the X refresh is due in a second; the cache, as a refresh leaves it, names the server
		preferences.edit().putLong("updateX", System.currentTimeMillis() - 899000).commit();
		File cache = new File(context.getCacheDir(), "json_cache/wc.json");
		cache.getParentFile().mkdirs();
		// The cache names the local server as hub, so the start-up nearby refresh reaches it
		// without a redirect.
		Files.write(cache.toPath(), DATA.replace("http://127.0.0.1:1", server.getUrl()).getBytes(StandardCharsets.UTF_8));

		start(action());
		// The origin sent is the saved location rounded to two decimals: 48.8606, 2.3376 becomes
		// 48.86,2.34.
		assertTrue(server.getRequests().toString(), server.getRequests().get(0).matches("GET /api/get/wcx/.+\\?origin=48.86,2.34 200"));
	}

	@Test
	public void nearbyItemsAtPickedPlaceMergedNearestFirst() throws Exception {
		// The saved location is moved onto srv1's position before the start.
		preferences.edit().putFloat("_LOC_LAT", 48.8615f).putFloat("_LOC_LNG", 2.3385f).commit();
		final WCService service = startOnServer();
		Location picked = new Location("");
		picked.setLatitude(48.862);
		picked.setLongitude(2.346);

		// The picked place 48.862, 2.346 is sent as origin 48.86,2.35, and its results are merged
		// into the category.
		service.scheduleRefreshX(ItemService.ScheduleType.ASAP, picked, false, null);
		await("nearby fetched", () -> !server.getRequests().isEmpty() && !service.isRefreshingX());

		assertTrue(server.getRequests().toString(), server.getRequests().get(0).matches("GET /api/get/wcx/.+\\?origin=48.86,2.35 200"));
		List<String> ids = ids(service.category.items);
		// srv1 now leads, near is gone, p2 from the server's answer is merged in, and served
		// titles replace the titles the items had before.
		assertEquals("[srv1, p1, far, p2]", ids.subList(0, 4).toString());
		assertFalse(ids.contains("near"));
		assertEquals("Public toilet", new String(service.category.getItem("srv1").title));
		assertEquals("Louvre - Carrousel", new String(service.category.getItem("p1").title));
	}

	@Test
	public void rssOfServedCategoryBecomesTheNews() throws Exception {
		// A separate HTTP server on a free port answers /rss with a fixed feed of one item.
		HttpServer feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		feed.createContext("/rss", exchange -> {
			byte[] rss = "<rss><channel><item><title>Closed for works</title></item></channel></rss>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, rss.length);
			exchange.getResponseBody().write(rss);
			exchange.close();
		});
		feed.start();
		server.stop();
		// The category is served again with an rss field that names that feed, inserted just
		// before refreshPeriod.
		server = new FeedServer(0, DATA.replace("refreshPeriod", "rss:\"http://127.0.0.1:" + feed.getAddress().getPort() + "/rss\",refreshPeriod")).start();
		try {
			final WCService service = startOnServer();
			service.scheduleUpdate(ItemService.ScheduleType.ASAP, false);
			// The stored updateRSS time shows that the news has been loaded.
			await("news loaded", () -> preferences.getLong("updateRSS", 0) > 0);
			assertEquals(1, service.category.newsItems.size());
			assertEquals("Closed for works", new String(service.category.newsItems.get(0).title));
		} finally {
			// The feed server is stopped in finally so a failed assertion does not leave it
			// running.
			feed.stop(0);
		}
	}

	@Test
	public void barRefreshActionRefreshesFromServer() throws Exception {
		// The bar is turned on and the payment state set to paid, so the bar carries its refresh
		// action.
		preferences.edit().putBoolean("bar", true).putString("_PAYMENT", ItemService.PAYMENT_PAID).commit();
		final WCService service = start(action());
		// Only secondaryHosts is redirected here, and the request that arrives is a wcx one.
		service.category.secondaryHosts = new String[] { server.getUrl() };

		// Sending the action's PendingIntent is recorded as a started service; the next line hands
		// that intent to the running service with start id 2.
		notifications().getNotification(10000).actions[0].actionIntent.send();
		controllers.get(0).withIntent(shadowOf(context).getNextStartedService()).startCommand(0, 2);
		await("refreshed", () -> !server.getRequests().isEmpty() && !service.isRefreshingX());
		assertTrue(server.getRequests().toString(), server.getRequests().get(0).matches("GET /api/get/wcx/.+ 200"));
	}

	@Test
	public void barShowsClosestItemsWithRefreshWhenPaidAndGoesWhenOff() throws Exception {
		preferences.edit().putBoolean("bar", true).putString("_PAYMENT", ItemService.PAYMENT_PAID).commit();
		WCService service = start(action());

		// The bar is posted under notification id 10000.
		Notification bar = notifications().getNotification(10000);
		assertNotNull(bar);
		assertEquals("Closest items", String.valueOf(bar.extras.getCharSequence(Notification.EXTRA_TITLE)));
		CharSequence[] lines = bar.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		assertEquals(4, lines.length);
		// The first line starts with the closest item's title, followed by an opening parenthesis.
		assertTrue(String.valueOf(lines[0]), lines[0].toString().startsWith("Louvre - Carrousel ("));
		assertEquals(1, bar.actions.length);
		assertEquals("Refresh", String.valueOf(bar.actions[0].title));

		// The extra turns the bar off: the preference is set to false, the notification is removed
		// and the service leaves the foreground.
		Intent off = action().putExtra("DESACTIVATE_NOTIFICATION_BAR", true);
		controllers.get(0).withIntent(AppUtils.toExplicitIntent(context, off)).startCommand(0, 2);
		assertFalse(preferences.getBoolean("bar", true));
		assertNull(notifications().getNotification(10000));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void pushedItemsMergedAndNotifiedOneEachThenCancelled() throws Exception {
		WCService service = start(action());
		// Pushed items use i for id, t for title, l for latitude and n for longitude; the GCM
		// extra marks the intent as a push.
		String items = "[{\"i\":\"g1\",\"t\":\"New place\",\"l\":48.861,\"n\":2.338},{\"i\":\"g2\",\"t\":\"Other place\",\"l\":48.87,\"n\":2.34}]";
		controllers.get(0).withIntent(AppUtils.toExplicitIntent(context, action().putExtra("GCM", true).putExtra("items", items))).startCommand(0, 2);

		assertEquals("New place", new String(service.category.getItem("g1").title));
		// g1 is merged into the category and takes second place in the list.
		assertEquals("g1", service.category.items.get(1).id);
		for (String id : new String[] { "g1", "g2" }) {
			// Each pushed item gets its own notification, tagged by item id with notification id
			// 1.
			Notification notification = notifications().getNotification(id, 1);
			assertEquals(2, notification.actions.length);
			assertEquals("Ignore", String.valueOf(notification.actions[0].title));
			assertEquals("Share", String.valueOf(notification.actions[1].title));
		}
		assertEquals("New place", String.valueOf(notifications().getNotification("g1", 1).extras.getCharSequence(Notification.EXTRA_TITLE)));
		// Without an address the details are the coordinates, named through the service's translator.
		String details = String.valueOf(notifications().getNotification("g1", 1).extras.getCharSequence(Notification.EXTRA_TEXT));
		assertTrue(details, details.endsWith("Latitude 48.861 | Longitude 2.338"));

		// CANCEL_NOTIFICATION_ID removes only the notification with that tag; g2's stays.
		controllers.get(0).withIntent(AppUtils.toExplicitIntent(context, action().putExtra("CANCEL_NOTIFICATION_ID", "g1"))).startCommand(0, 3);
		assertNull(notifications().getNotification("g1", 1));
		assertNotNull(notifications().getNotification("g2", 1));
	}

	@Test
	public void boundClientHearsRefreshAndLocationUpdates() throws Exception {
		// no saved location, so no nearby refresh at start
		preferences.edit().remove("_LOC_LAT").commit();
		// Fine-location permission is granted so the location fix simulated below reaches the
		// service.
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Intent intent = AppUtils.toExplicitIntent(context, action());
		ServiceController<WCService> controller = Robolectric.buildService(WCService.class, intent).create();
		controllers.add(controller);
		// The service is bound directly, and the ItemService comes from its LocalBinder without a
		// start command.
		ItemService service = ((ItemService.LocalBinder) controller.get().onBind(intent)).getService();
		service.category.hosts = new String[] { server.getUrl() };
		final List<String> heard = listen(service);
		service.addLocationListener((location, nearby) -> heard.add("location " + location.getLatitude() + " " + nearby));
		// Work posted during create runs before the fix is simulated.
		shadowOf(Looper.getMainLooper()).idle();

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.764);
		fix.setLongitude(4.8357);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		// The location listener hears the fix with nearby true, and item l1 moves to the front.
		assertTrue(heard.toString(), heard.contains("location 45.764 true"));
		assertEquals("l1", service.category.items.get(0).id);

		heard.clear();
		service.scheduleUpdate(ItemService.ScheduleType.ASAP, true);
		await("refreshed", () -> heard.contains("refreshed"));
		// The first two callbacks after the update are the category change with 4 items, then
		// refreshed.
		assertEquals("[changed 4, refreshed]", heard.subList(0, 2).toString());
	}

	@Test
	public void changedServerIntervalRefreshesAtTheNewRate() throws Exception {
		// the served category names the server itself, so later refreshes reach it too
		int port;
		// A free port is found and released, so DATA can name the server's own address before the
		// server is started on that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server.stop();
		// refreshPeriod drops to 2000 ms, so the next scheduled refresh falls within await's five
		// seconds.
		server = new FeedServer(port, DATA.replace("127.0.0.1:1", "127.0.0.1:" + port).replace("refreshPeriod:3600000", "refreshPeriod:2000")).start();
		final WCService service = startOnServer();
		service.scheduleUpdate(ItemService.ScheduleType.ASAP, false);
		await("refreshed", () -> preferences.getLong("update", 0) > 0 && !service.isRefreshing());

		service.scheduleUpdate(ItemService.ScheduleType.RESCHEDULE, false);
		// At least two full-category requests prove that the rescheduled refresh used the new
		// two-second interval.
		await("refreshed again after the new interval",
				() -> server.getRequests().stream().filter(r -> r.startsWith("GET /api/get/wc/")).count() >= 2);
	}

	@Test
	public void favoritesStayWhenTheItemsCacheCannotBeWritten() throws Exception {
		WCService service = start(action());
		Item favorite = service.category.items.get(0);
		service.category.addFavorite(favorite);
		File cache = new File(context.getCacheDir(), "json_cache/wc.json");
		// The cache file is replaced by a directory at the same path, so writing the items cache
		// fails.
		cache.delete();
		assertTrue(cache.mkdirs());

		ItemService.itemsChanged = true;
		listen(service); // the first listener stores the items
		// The favourite is still there after the failed write.
		assertEquals(Collections.singletonList(favorite), service.category.favoriteItems);
	}

	@Test
	public void barGoesWhileTheUserIsNotNearby() throws Exception {
		// no location yet, so the user is not nearby
		preferences.edit().remove("_LOC_LAT").putBoolean("bar", true).commit();
		// The static nearby flag is cleared, so the value checked below is one this service set.
		ItemService.nearby = null;
		controllers.add(Robolectric.buildService(WCService.class, AppUtils.toExplicitIntent(context, action())).create());

		// With no saved location the service sets nearby to false and posts no bar.
		assertEquals(Boolean.FALSE, ItemService.nearby);
		assertNull(notifications().getNotification(10000));
	}
}
