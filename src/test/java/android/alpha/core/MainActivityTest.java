/*
 * Robolectric tests of the main screen: each test starts WCActivity, drives it through views,
 * menus, intents and dialogs, and checks the list, the map markers, the camera, the started
 * intents and the billing state. setUp builds WCService and registers its binder, so the activity
 * binds to that same instance and service.get() and activity.service share one category. Helpers
 * advance the main looper in fixed steps, pop started intents, open item details and row menus,
 * and refresh from a local FeedServer. Tests that refresh sleep on the real clock while the
 * service works, then drain the looper.
 */
package android.alpha.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.core.model.Item;
import alpha.core.model.ItemBean;

import android.alpha.core.refresh.ItemService;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alrovo.view.MapFragment.MapType;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

import com.google.android.material.navigation.NavigationView;

import dravenia.android.alpha.R;
import dravenia.android.alpha.WCActivity;
import dravenia.android.alpha.WCService;

import feed.server.FeedServer;

import lib.tools.billing.BillingHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The main screen (WCActivity on MainMapActivity/MainActivity) started as the launcher starts it, bound to
 * WCService and its bundled items; the billing stand-in answers unpaid unless a test buys.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Application app;
	private ServiceController<WCService> service;

	/**
	 * Marks the what's-new notice read before any activity starts, then builds WCService from a
	 * bind intent limited to this package.
	 */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppUtils.markWhatsNewRead(app);
		Intent bind = new Intent("android.intent.action.SERVICE_WC").setPackage(app.getPackageName());
		service = Robolectric.buildService(WCService.class, bind).create();
		// bindService for this component returns the binder of the service built here, so the
		// activity sees exactly the instance that tests change through service.get().
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WCService.class),
				service.get().onBind(bind));
	}

	@After
	public void tearDown() {
		// Static values outlive a single test, so the purchase flag and the dialogs are reset here
		// before the next test runs.
		BillingHelper.setPurchased("world", false);
		MainActivity.layersDialog = null;
		MainActivity.categoryDialog = null;
		service.destroy();
	}

	private static WCActivity start(Intent intent) {
		// setup() runs create, start and resume; the idle that follows lets the bind and its
		// posted work finish.
		WCActivity activity = Robolectric.buildActivity(WCActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	private static void idle() {
		// Five one-second steps advance the looper clock by five seconds, enough for delayed tasks
		// such as the search debounce to run.
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		}
	}

	private static void back(WCActivity activity) {
		// Back is sent as a down event and an up event, like a key press; the idle then runs
		// whatever the release posted.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** The chooser's (or plain) intent the activity started last, null if none. */
	private static Intent started(WCActivity activity) {
		// getNextStartedActivity removes the intent it returns, so each call yields the next one;
		// a chooser is unwrapped to the intent it carries.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent != null && Intent.ACTION_CHOOSER.equals(intent.getAction())
				? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
	}

	private static Item openDetail(WCActivity activity, int index) {
		// The row's item is passed to the click listener together with the service's category, as
		// a tap on that row would.
		Item item = activity.listAdapter.getItemAt(index);
		activity.itemClickListener.onItemClick(item, activity.service.getCategory(), 0);
		idle();
		return item;
	}

	/** The service refreshes from the server as its timer does. */
	private void refresh(FeedServer server) throws InterruptedException {
		service.get().getCategory().hosts = new String[] { server.getUrl() };
		// Recording the request count before scheduling lets the loop wait for a new request
		// instead of counting an earlier one.
		int asked = server.getRequests().size();
		service.get().scheduleUpdate(ItemService.ScheduleType.ASAP, false);
		// At most 200 sleeps of 25 ms, five seconds in all, on the real clock, because the refresh
		// runs off the main thread; the loop ends once a new request has arrived and the service
		// is no longer refreshing.
		for (int i = 0; i < 200 && (server.getRequests().size() == asked || service.get().isRefreshing()); i++) {
			Thread.sleep(25);
		}
		idle();
	}

	/** The options menu of the list's first row, opened by its button. */
	private static PopupMenu rowOptions(WCActivity activity) {
		RecyclerView list = activity.listPage.findViewById(R.id.pager_list_list);
		// A RecyclerView creates its rows during layout, so a 480 by 800 pass is needed before the
		// first child and its options button exist.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.getChildAt(0).findViewById(R.id.options).performClick();
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	/**
	 * Collects the marker titles, which serve as failure messages when an expected marker is
	 * missing.
	 */
	private static List<String> markerTitles(WCActivity activity) {
		List<String> titles = new ArrayList<>();
		for (Marker marker : activity.mapView.getMap().getMarkers()) {
			titles.add(marker.getTitle());
		}
		return titles;
	}

	@Test
	public void startsBoundOnTheMapPageWithTheItemsListedAndMarkedAndUnpaid() {
		WCActivity activity = start(new Intent());
		// Page 1 is the map page the screen opens on; page 0 is the list.
		assertEquals(1, activity.viewPager.getCurrentItem());
		assertNotNull(activity.service);
		assertEquals(activity.service.getCategory().getItems().size(), activity.listAdapter.getItemCount());
		assertFalse(activity.mapView.getMap().getMarkers().isEmpty());
		assertFalse(activity.service.isPaid());
		activity.viewPager.setCurrentItem(0);
		assertEquals(0, activity.viewPager.getCurrentItem());
	}

	@Test
	public void tappingAnItemShowsItsDetailOnTheMapPageAndBackClosesItThenLeaves() {
		WCActivity activity = start(new Intent());
		activity.viewPager.setCurrentItem(0);
		Item item = openDetail(activity, 0);
		// Opening a detail from the list page switches back to the map page and centers the camera
		// on the item.
		assertEquals(1, activity.viewPager.getCurrentItem());
		assertFalse(((MainActivity) activity).isSheetHidden());
		assertEquals(item, activity.detail.itemHolder.item);
		assertEquals(new String(item.getTitle()), activity.detail.itemHolder.titleView.getText().toString());
		assertEquals(item.latitude, activity.mapView.getMap().getCameraPosition().target.latitude, 1e-4);
		// The first back only hides the detail sheet; the second leaves the screen.
		back(activity);
		assertTrue(((MainActivity) activity).isSheetHidden());
		assertFalse(activity.isFinishing());
		back(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tappingAMarkerShowsItsItem() {
		WCActivity activity = start(new Intent());
		Item first = openDetail(activity, 0);
		for (Marker marker : activity.mapView.getMap().getMarkers()) {
			Item item = activity.service.getCategory().getItem(marker.getTitle());
			// Titles that are not item ids are skipped, as is the item already shown, so the click
			// must change the detail.
			if (item != null && item != first) {
				activity.mapView.onMarkerClick(marker);
				assertEquals(item, activity.detail.itemHolder.item);
				return;
			}
		}
		// Reached only if no marker fits; the message lists the titles the map held.
		throw new AssertionError(markerTitles(activity).toString());
	}

	@Test
	public void searchFiltersAfterTheDebounceShowsANamedCategoryAndAnEmptyQueryRestores() {
		WCActivity activity = start(new Intent());
		int all = activity.listAdapter.getItemCount();
		((MainActivity) activity).searchView.setQuery("plac", false);
		// Right after typing, the list is unchanged; only the idle, which passes the debounce,
		// filters it to the 3 items matching plac.
		assertEquals(all, activity.listAdapter.getItemCount());
		idle();
		assertEquals(3, activity.listAdapter.getItemCount());
		((MainActivity) activity).searchView.setQuery("", false);
		// An empty query restores every item at once, without waiting.
		assertEquals(all, activity.listAdapter.getItemCount());
		inLyon(activity);
		// The query extra names the category, so the map must then show only that category's
		// items.
		activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "Lyon"));
		assertOnlyLyon(activity);
	}

	/** Test data: the bundled items of Lyon (ids l1..l3) put in its category. */
	private static void inLyon(WCActivity activity) {
		List<Item> lyon = new ArrayList<>();
		for (Item item : activity.service.getCategory().getItems()) {
			if (item.id.startsWith("l")) {
				lyon.add(item);
			}
		}
		// Assigning those items to the lyon sub-category gives a category search something to
		// show.
		activity.service.getCategory().getCategory("lyon").setItems(lyon);
	}

	private static void assertOnlyLyon(WCActivity activity) {
		assertFalse(activity.mapView.getMap().getMarkers().isEmpty());
		for (Marker marker : activity.mapView.getMap().getMarkers()) {
			// Every marker must lie within 0.05 degrees of Lyon's latitude 45.76.
			assertEquals(45.76, marker.getPosition().latitude, 0.05);
		}
	}

	@Test
	public void aSearchIntentNamingACategoryMovesTheCameraToItsItemsAndAnUnknownNameOnlyFilters() throws Exception {
		WCActivity activity = start(new Intent());
		Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName()).putExtra(SearchManager.QUERY, "Lyon");
		// The search intent must resolve to WCActivity, and the activity's searchable metadata
		// must be R.xml.searchable, as the system search requires.
		assertEquals(WCActivity.class.getName(), app.getPackageManager().resolveActivity(search, 0).activityInfo.name);
		assertEquals(R.xml.searchable, app.getPackageManager().getActivityInfo(activity.getComponentName(),
				PackageManager.GET_META_DATA).metaData.getInt("android.app.searchable"));
		activity.onNewIntent(search);
		idle();
		CameraPosition camera = activity.mapView.getMap().getCameraPosition();
		// A known category name moves the camera to its items, around 45.76, 4.83.
		assertEquals(45.76, camera.target.latitude, 0.05);
		assertEquals(4.83, camera.target.longitude, 0.05);
		activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Bellecour"));
		idle();
		// Bellecour names no category, so it only filters the list to one item and leaves the
		// camera where the Lyon search put it.
		assertEquals(1, activity.listAdapter.getItemCount());
		assertEquals(camera, activity.mapView.getMap().getCameraPosition());
	}

	@Test
	public void aSearchIntentThatStartsTheScreenFiltersOnceTheServiceIsBound() {
		// The query arrives before the service is bound, so the filter has to wait for the binding
		// and still apply.
		WCActivity activity = start(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Bellecour"));
		assertEquals(1, activity.listAdapter.getItemCount());
	}

	@Test
	public void anItemIdExtraIsSelectedOnceAndARebuildKeepsTheUsersChoice() {
		Item asked = service.get().getCategory().getItem("p3");
		WCActivity activity = start(new Intent().putExtra("item_id", "p3"));
		assertEquals(asked.latitude, activity.mapView.getMap().getCameraPosition().target.latitude, 1e-4);
		// Picks a row other than p3 (row 1 when p3 is first), so the user's choice differs from
		// the requested item.
		Item chosen = openDetail(activity, activity.listAdapter.getItemAt(0) == asked ? 1 : 0);
		// A configuration change rebuilds the screen, and the camera must stay on the user's item
		// instead of jumping back to the extra's item.
		activity.onConfigurationChanged(app.getResources().getConfiguration());
		idle();
		assertEquals(chosen.latitude, activity.mapView.getMap().getCameraPosition().target.latitude, 1e-4);
		// A new intent carrying the same extra is a fresh request and moves the camera to p3
		// again.
		activity.onNewIntent(new Intent().putExtra("item_id", "p3"));
		idle();
		assertEquals(asked.latitude, activity.mapView.getMap().getCameraPosition().target.latitude, 1e-4);
		openDetail(activity, activity.listAdapter.getItemAt(0) == asked ? 1 : 0);
		activity.onConfigurationChanged(app.getResources().getConfiguration());
		idle();
		assertEquals(chosen.latitude, activity.mapView.getMap().getCameraPosition().target.latitude, 1e-4);
	}

	@Test
	public void detailAndToolbarShareOpenAChooserWithTheShareText() {
		WCActivity activity = start(new Intent());
		Item item = openDetail(activity, 0);
		// The detail's floating button shares through a chooser; started() unwraps it so the test
		// can check that the text names the item.
		activity.detail.fab.performClick();
		String text = started(activity).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains(new String(item.getTitle())));
		// The toolbar share is then triggered with the category's shareItem set to the same item.
		activity.service.getCategory().shareItem = item;
		activity.menu.performIdentifierAction(R.id.share, 0);
		assertNotNull(started(activity).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aChosenLayerAndOverlayApplyToTheMapAndBothStayAfterARestart() {
		WCActivity activity = start(new Intent());
		activity.mapView.getLayersButton().performClick();
		ListView[] pages = layerPages();
		// The layers dialog holds two pages: 4 map types and 3 overlays.
		assertEquals(4, pages[0].getCount());
		assertEquals(3, pages[1].getCount());
		// Position 1 on the first page selects standard_osm, and position 1 on the overlay page
		// turns traffic on.
		pages[0].performItemClick(null, 1, 1);
		assertEquals(MapType.standard_osm, activity.mapView.getMapType());
		activity.mapView.getLayersButton().performClick();
		layerPages()[1].performItemClick(null, 1, 1);
		assertTrue(activity.mapView.getMap().isTrafficEnabled());
		// Clearing the static dialog makes the restarted screen build a fresh one; both choices
		// must still hold in the newly started activity.
		MainActivity.layersDialog = null;
		WCActivity restarted = start(new Intent());
		assertEquals(MapType.standard_osm, restarted.mapView.getMapType());
		assertTrue(restarted.mapView.getMap().isTrafficEnabled());
	}

	@Test
	public void theDayNightOverlayShadesTheNightSideAndNoneRemovesIt() {
		WCActivity activity = start(new Intent());
		activity.mapView.getLayersButton().performClick();
		// Overlay position 2 is the day-night shade, drawn as a single polygon.
		layerPages()[1].performItemClick(null, 2, 2);
		List<Polygon> shades = activity.mapView.getMap().getPolygons();
		assertEquals(1, shades.size());
		// on the equator the sun stands over the longitude of the hour (UTC noon over 0), midnight opposite
		double sun = 180 - 360 * (System.currentTimeMillis() % 86400000L) / 86400000d;
		// The night side must cover the equator opposite the sun and leave the point under the sun
		// uncovered.
		assertTrue(coversEquatorAt(shades.get(0).getPoints(), sun + 180));
		assertFalse(coversEquatorAt(shades.get(0).getPoints(), sun));
		activity.mapView.getLayersButton().performClick();
		// Position 0 means no overlay and removes the polygon.
		layerPages()[1].performItemClick(null, 0, 0);
		assertTrue(activity.mapView.getMap().getPolygons().isEmpty());
	}

	private static boolean coversEquatorAt(List<LatLng> points, double longitude) {
		// Maps any longitude from -540 upward into [-180, 180); for example, 270 gives (810 % 360)
		// - 180 = -90.
		longitude = (longitude + 540) % 360 - 180;
		boolean inside = false;
		// Ray casting along the equator: each edge whose endpoints lie on opposite sides of
		// latitude 0 crosses it once, and the crossing longitude comes from linear interpolation
		// from a toward b.
		for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
			LatLng a = points.get(i), b = points.get(j);
			if ((a.latitude > 0) != (b.latitude > 0)
					&& longitude < a.longitude - (b.longitude - a.longitude) * a.latitude / (b.latitude - a.latitude)) {
				inside = !inside;
			}
		}
		return inside;
	}

	private static ListView[] layerPages() {
		// Both pages are built through the pager's adapter, and each is expected to be a ListView.
		androidx.viewpager.widget.ViewPager pager = MainActivity.layersDialog.findViewById(R.id.pager);
		return new ListView[] {(ListView) pager.getAdapter().instantiateItem(pager, 0),
				(ListView) pager.getAdapter().instantiateItem(pager, 1)};
	}

	private void resolves(String action, String uri) {
		// Registers another app's activity for this action and data, so the screen finds a
		// handler, as a mail app would for mailto.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "other";
		info.activityInfo.name = "Other";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action, Uri.parse(uri)), info);
	}

	@Test
	public void drawerItemsAndTheCategoriesDialogDoWhatTheirHandlersSay() {
		resolves(Intent.ACTION_SENDTO, "mailto:");
		WCActivity activity = start(new Intent());
		android.view.Menu drawer = ((NavigationView) activity.findViewById(R.id.left_drawer)).getMenu();
		drawer.performIdentifierAction(R.id.share, 0);
		// Each drawer action starts one intent, popped in order by started(): share text naming
		// the store page, a market link, a mail intent and the settings action.
		assertTrue(started(activity).getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com"));
		drawer.performIdentifierAction(R.id.vote, 0);
		assertTrue(started(activity).getData().toString().startsWith("market://details"));
		drawer.performIdentifierAction(R.id.feedback, 0);
		assertEquals(Intent.ACTION_SENDTO, started(activity).getAction());
		drawer.performIdentifierAction(R.id.settings, 0);
		assertEquals("android.intent.action.PREFERENCE_WC", started(activity).getAction());
		drawer.performIdentifierAction(R.id.info, 0);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Refresh is triggered without any assertion on its result.
		drawer.performIdentifierAction(R.id.refresh, 0);
		inLyon(activity);
		drawer.performIdentifierAction(R.id.category, 0);
		ListView categories = (ListView) MainActivity.categoryList;
		// After inLyon the categories dialog lists 2 entries; choosing the second closes the
		// dialog and shows Lyon alone.
		assertEquals(2, categories.getCount());
		categories.performItemClick(null, 1, 1);
		assertFalse(MainActivity.categoryDialog.isShowing());
		assertOnlyLyon(activity);
		drawer.performIdentifierAction(R.id.upgrade, 0);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void servedItemsReplaceTheBundledOnesInTheListAfterTheRefreshAndARowOpensItsDetail() throws Exception {
		// Port 0 gives the server a free port; its category holds two items whose ids carry their
		// positions.
		FeedServer server = new FeedServer(0,
				"{i:\"wc\",t:\"Toilets\",items:[{i:\"srv1|488615|23385\",t:\"Served\"},{i:\"srv2|488620|23460\",t:\"Other\"}]}").start();
		try {
			WCActivity activity = start(new Intent());
			activity.service.getCategory().hosts = new String[] { server.getUrl() };
			activity.service.scheduleUpdate(ItemService.ScheduleType.ASAP, true);
			// Waits until the server has seen a request and the refresh has ended, for up to five
			// seconds.
			for (int i = 0; i < 200 && (server.getRequests().isEmpty() || activity.service.isRefreshing()); i++) {
				Thread.sleep(25);
			}
			idle();
			List<Item> items = activity.service.getCategory().getItems();
			// The served items must replace the bundled ones, so the first item now comes from the
			// server.
			assertTrue(items.toString(), items.get(0).id.startsWith("srv"));
			assertEquals(items.size(), activity.listAdapter.getItemCount());
			// Row 1 checks that a row other than the first opens its own item.
			Item row = openDetail(activity, 1);
			assertTrue(items.contains(row));
			assertEquals(row, activity.detail.itemHolder.item);
		} finally {
			server.stop();
		}
	}

	@Test
	public void onTheListPageASwipeFromTheEdgeOpensTheDrawerWhoseSettingsItemOpensTheSettings() {
		WCActivity activity = start(new Intent());
		activity.viewPager.setCurrentItem(0);
		idle();
		androidx.drawerlayout.widget.DrawerLayout drawer = ((MainActivity) activity).drawerLayout;
		long t = android.os.SystemClock.uptimeMillis();
		// Sends seven events from x 2 to 302 at y 200, 50 apart in both pixels and milliseconds: a
		// down at the left edge, then moves, then an up.
		for (int x = 0; x <= 300; x += 50) {
			drawer.dispatchTouchEvent(MotionEvent.obtain(t, t + x, x == 0 ? MotionEvent.ACTION_DOWN
					: x == 300 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x + 2, 200, 0));
		}
		idle();
		drawer.computeScroll(); // the settling step of the next frame, whose drawing this host skips
		idle();
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		((NavigationView) activity.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.settings, 0);
		// The settings intent must resolve to the WCPreferences screen.
		String screen = app.getPackageManager().resolveActivity(started(activity), 0).activityInfo.name;
		assertTrue(screen, screen.endsWith(".WCPreferences"));
	}

	@Test
	public void eachDirectionChoiceStartsItsIntent() {
		WCActivity activity = start(new Intent());
		Item item = openDetail(activity, 0);
		Location here = new Location("test");
		here.setLatitude(48.85);
		here.setLongitude(2.35);
		// A forced location gives the direction intents a start point, here 48.85, 2.35.
		service.get().setForcedLocation(here);
		// Choices 0 to 2 of dialog 1 are expected to give a walking map link, a cycling map link
		// and a navigation link to the item's latitude.
		String[] expected = {"dirflg=w", "dirflg=b", "google.navigation:q=" + item.latitude};
		for (int i = 0; i < 3; i++) {
			activity.showDialog(1);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			dialog.getListView().performItemClick(null, i, i);
			String uri = started(activity).getData().toString();
			assertTrue(uri, uri.contains(expected[i]));
		}
	}

	@Test
	public void itemOptionsCallOpenTheWebMailTheDocumentAndSaveANote() {
		resolves(Intent.ACTION_SENDTO, "mailto:");
		// With telephony reported, the call option is offered.
		shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.telephony", true);
		WCActivity activity = start(new Intent());
		activity.viewPager.setCurrentItem(0);
		Item item = activity.listAdapter.getItemAt(0);
		item.phone = "0123";
		item.url = "http://127.0.0.1/item";
		item.document = "http://127.0.0.1/plan.pdf";
		// The item's category gets an email so the mail option has an address; the mailto intent
		// is matched by the handler registered above.
		activity.service.getCategory().getCategory(item).email = "wc@127.0.0.1";
		PopupMenu popup = rowOptions(activity);
		String[] expected = {"tel:0123", "http://127.0.0.1/item", "mailto:", "http://127.0.0.1/plan.pdf"};
		// Menu ids 1, 2, 5 and 6 start the call, web, mail and document intents, checked in that
		// order against expected.
		int[] options = {1, 2, 5, 6};
		for (int i = 0; i < options.length; i++) {
			shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(options[i]));
			assertEquals(expected[i], started(activity).getData().toString());
		}
		// Cleared first, so the final check proves that saving the note set it.
		ItemService.itemsChanged = false;
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(7));
		AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(note).getView()).setText("Closed on Sundays");
		note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Closed on Sundays", item.note);
		assertTrue(ItemService.itemsChanged);
	}

	@Test
	public void aServedItemOffersCallWebAndDocumentAndZoomsToItsPath() throws Exception {
		shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.telephony", true);
		FeedServer server = new FeedServer(0, "{i:\"wc\",items:[{i:\"s1|488600|23500\",t:\"Served\",phone:\"0123\","
				+ "url:\"http://127.0.0.1/item\",document:\"http://127.0.0.1/plan.pdf\",polyline:\"_gzhH_f`M_pR_af@\"}]}").start();
		try {
			// Refreshing before the screen starts makes the served item the one the list shows
			// first.
			refresh(server);
			WCActivity activity = start(new Intent());
			activity.viewPager.setCurrentItem(0);
			PopupMenu popup = rowOptions(activity);
			// The served item's phone, url and document add the call, web and document options,
			// ids 1, 2 and 6.
			for (int option : new int[] {1, 2, 6}) {
				assertNotNull(popup.getMenu().findItem(option));
			}
			openDetail(activity, 0);
			// The item's own id places it at longitude 2.35, so a camera at 2.4 shows that the
			// detail zooms to the item's polyline rather than to its point.
			assertEquals(2.4, activity.mapView.getMap().getCameraPosition().target.longitude, 1e-6);
		} finally {
			server.stop();
		}
	}

	@Test
	public void unpaidStartShowsAdsAndTheBuyButtonLaunchesAPurchaseThatStaysUnpaid() {
		WCActivity activity = start(new Intent());
		assertFalse(activity.service.isPaid());
		// While unpaid, the ad view is visible and a request was loaded into it.
		com.google.android.gms.ads.AdView ad = activity.findViewById(R.id.ad);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertNotNull(ad.getLoadedRequest());
		((NavigationView) activity.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.upgrade, 0);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String buy = dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString();
		// The buy button shows a price in brackets, in the form Buy (…).
		assertTrue(buy, buy.matches("Buy \\(.+\\)"));
		// The purchase flow runs, but with no purchase recorded the service stays unpaid and the
		// ads stay visible.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(activity.service.isPaid());
		assertEquals(View.VISIBLE, ad.getVisibility());
	}

	@Test
	public void aPurchaseInTheStoreMakesTheNextInventoryLoadPaidWithoutAds() {
		// Because it is recorded before start, the purchase is found when the inventory loads.
		BillingHelper.setPurchased("world", true);
		WCActivity activity = start(new Intent());
		assertTrue(activity.service.isPaid());
		assertEquals(View.GONE, activity.findViewById(R.id.ad).getVisibility());
	}

	@Test
	public void upgradeExtraOpensTheUpgradeDialogOnceTheInventoryLoaded() {
		// The UPGRADE extra shows the dialog only after the inventory has loaded, and the
		// inventory's price fills the buy button.
		start(new Intent().putExtra("UPGRADE", true));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString().startsWith("Buy ("));
	}

	@Test
	public void theAddFormOpensWithoutAPositionBeforeTheFirstFix() {
		WCActivity activity = start(new Intent());
		activity.openMyX();
		Intent form = shadowOf(activity).getNextStartedActivity();
		assertEquals("android.intent.action.ADD_PREFERENCE_WC", form.getAction());
		// lat is present exactly when the service already has a location, so before a fix the form
		// opens without it.
		assertEquals(activity.service.getLocation() != null, form.hasExtra("lat"));
	}

	// The posted item's option comes back from the server and marks it
	@Test
	public void theAddFormResultIsPostedAndTheToastReportsTheServerAnswer() throws Exception {
		// The server answers on the port its data names, so a refresh of the screen's start keeps the posts on it.
		int port;
		// Opening and closing a ServerSocket on port 0 yields a free port number for FeedServer,
		// which needs the port before its data is written.
		try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
			port = free.getLocalPort();
		}
		FeedServer server = new FeedServer(port, new String(java.nio.file.Files.readAllBytes(new File(FeedServer.DEFAULT_DATA).toPath()))
				.replace("127.0.0.1:8765", "127.0.0.1:" + port)).start();
		try {
			WCActivity activity = start(new Intent());
			activity.service.getCategory().hosts = new String[] { server.getUrl() };
			activity.openMyX();
			Intent form = shadowOf(activity).getNextStartedActivity();

			// Option index 5 is bit value 16 (1 << 4) because indices count from 1; the marker
			// must later show option_5.
			ItemBean bean = new ItemBean(48.85, 2.35);
			bean.enableOptByIndex(5);
			// The form's result carries the bean as JSON under data, in the same way the add
			// screen returns it.
			shadowOf(activity).receiveResult(form, Activity.RESULT_OK, new Intent().putExtra("data", bean.toJson()));
			assertEquals(app.getString(R.string.android_core_applied_update_server), awaitToast());
			assertTrue(server.getRequests().toString(), server.getRequests().stream().anyMatch(r -> r.startsWith("POST /api/item/add/wcx/")));

			// A malformed item: the server's message_code names the string shown.
			shadowOf(activity).receiveResult(form, Activity.RESULT_OK, new Intent().putExtra("data", "{}"));
			assertEquals(app.getString(R.string.android_core_item_malformed), awaitToast());

			// Refreshing and restarting loads the server's items, including the posted one, which
			// is found by its id starting with u.
			refresh(server);
			activity = start(new Intent());
			for (Item item : activity.service.getCategory().getItems()) {
				if (item.id.startsWith("u")) {
					activity.selectItem(item);
					idle();
					for (Marker marker : activity.mapView.getMap().getMarkers()) {
						if (item.id.equals(marker.getTitle())) {
							// The option set on the bean chooses the marker icon option_5.
							assertEquals(R.drawable.option_5, marker.getIcon().getResourceId());
							return;
						}
					}
				}
			}
			// Reached only if no item starting with u has a marker.
			throw new AssertionError(markerTitles(activity).toString());
		} finally {
			server.stop();
		}
	}

	private static String awaitToast() throws InterruptedException {
		// Clears earlier toasts first, then waits up to 100 rounds of a 50 ms sleep plus a looper
		// drain (five seconds) for the toast that the server's answer brings.
		ShadowToast.reset();
		for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}
}
