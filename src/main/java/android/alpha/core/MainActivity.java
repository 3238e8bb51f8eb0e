/*
 * Runs the app's main screen. It is a tabbed pager whose pages hold a searchable item list, a map
 * with a bottom-sheet detail panel, favorites and news, plus a navigation drawer, a street-view
 * panorama and a compass that turns arrows toward items. onCreate builds the pages, drawer, map
 * buttons, list adapters and detail holder in that order, then binds the data service. Until
 * onServiceConnected stores the RefreshService, searches, upgrade requests and requested item ids
 * are parked in fields and replayed there. The service then pushes data back through the
 * ItemListener and LocationUpdateListener callbacks, which move to the UI thread to rebuild
 * markers, the forecast item and the three lists. Selecting an item moves the map, and the move's
 * callback fills the detail sheet from the item and the service's formatter; onPause unregisters
 * the sensors, and both onPause and onStop unbind the service.
 */
package android.alpha.core;

import alpha.core.model.Category;
import alpha.core.model.Item;
import alpha.core.model.io.CategoryReader;
import alpha.view.ItemClickListener;
import app.item.format.ItemFormatter;
import app.item.format.ItemFormatter.Destination;

import android.alpha.core.map.ClusterListener;
import android.alpha.core.map.StreetViewListener;
import android.alpha.core.map.icon.MarkerIcon;
import android.alpha.core.n.e.ClusterIconRenderer;
import android.alpha.core.n.e.DefaultClusterRenderer;
import android.alpha.core.refresh.ItemService;
import android.alpha.core.refresh.RefreshService;
import android.alpha.core.service.ServiceConfig;
import android.alpha.core.widget.SwipeDismissListener;
import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.slider.DescriptionSlide;
import android.slider.PlainSlide;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderAdapter;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.loopj.android.image.SmartImageTextView;
import com.loopj.android.image.SmartImageView;
import com.loopj.android.image.WebImage;
import com.loopj.android.image.WebImageCache;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.alrovo.view.MapFragment;
import com.alrovo.view.MapFragment.MapType;
import com.alrovo.view.WeatherTileProvider.LayerType;
import com.alrovo.view.NestedScrollView;
import com.alrovo.view.RecyclerViewEmptySupport;
import com.alrovo.view.SheetListener;

import it.gcacace.android.socialbuttons.FacebookSharesButton;
import it.gcacace.android.socialbuttons.TwitterSharesButton;

import app.feed.FeedUtils;
import app.services.maps.polyline.PolylineDecoder;
import app.util.Analytics;

import dravenia.android.alpha.R;

import im.delight.apprater.AppRater;

import lib.tools.billing.BillingHelper;

import search.util.ArrayUtils;
import search.util.StringUtils;

import uk.me.lewisdeane.ldialogs.CustomDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own service connection, sensor listener, slider click listener and sheet listener,
 * so the service, the sensor manager and the detail slider all call straight back into this
 * instance.
 */
public class MainActivity extends androidx.appcompat.app.AppCompatActivity implements ItemService.ItemListener,
		ItemService.LocationUpdateListener, ServiceConnection, SensorEventListener, BaseSliderView.OnSliderClickListener,
		SheetListener {

	/**
	 * Built once by showLayersDialog and reused on later taps; onDestroy drops it so the next
	 * instance builds a new one with its own context.
	 */
	public static AlertDialog layersDialog;
	/**
	 * Built lazily by showCategoryDialog with the category count in its title; onStop and
	 * onDestroy null it so the next opening rebuilds it with a fresh count.
	 */
	public static CustomDialog categoryDialog;
	/**
	 * Created on the first showMyXDialog call and kept; onKeyDown checks whether it is showing to
	 * stop the refresh that its cancel listener would otherwise stop.
	 */
	protected static Dialog myXDialog;
	protected static ListView myXList;
	/**
	 * Replaced on every showMyXDialog call; onActivityResult notifies it after an edited entry has
	 * been stored.
	 */
	protected static MyXAdapter myXAdapter;
	static ListView categoryList;
	/**
	 * Row last picked in the category dialog, used to scroll back to it when the cached dialog is
	 * shown again.
	 */
	static int categoryPosition;
	/**
	 * Fetched lazily by centerOnMyLocation the first time the location button is used, together
	 * with wifiManager below.
	 */
	static LocationManager locationManager;
	static WifiManager wifiManager;
	/**
	 * Latest search text from onSearchTextChanged; searchRunnable filters with it when it runs,
	 * and onSearchExpand puts it back into the search view.
	 */
	static String searchQuery;
	/**
	 * Set in onCreate from whether the layout contains a tablet container, which also picks the
	 * container used for overlays and the panorama.
	 */
	protected static boolean tablet;
	/**
	 * Raised when an upgrade request arrives before the service is bound; onServiceConnected shows
	 * the upgrade dialog and lowers it.
	 */
	public static boolean upgradePending;
	private static Map<Object, Bitmap> bitmapCache = new HashMap<>();
	static Map<Integer, ClusterIconRenderer.ClusterIconDrawable> markerIcons = new HashMap<>();
	/**
	 * Overlay currently attached to the container, or null; closeOverlays and hideOverlayView
	 * detach it and reset this field.
	 */
	private static View overlayView = null;
	private static String[] hourLabels = {"0h", "1h", "2h", "3h", "4h", "5h", "6h", "7h", "8h", "9h", "10h", "11h",
			"12h", "13h", "14h", "15h", "16h", "17h", "18h", "19h", "20h", "21h", "22h", "23h"};
	private static String[] monthNames = new DateFormatSymbols().getMonths();
	/**
	 * True from onPause until the very end of onResume.
	 */
	protected boolean paused;
	protected Menu menu;
	protected MenuItem shareMenuItem;
	/**
	 * Null until onCreateOptionsMenu runs; updateForecast writes to it and so needs the menu to
	 * exist first.
	 */
	protected MenuItem forecastMenuItem;
	/**
	 * When true, updateForecast hides the forecast item even for paid users.
	 */
	boolean forecastHidden;
	protected ItemListAdapter listAdapter;
	/**
	 * Time of the last bindService call; onServiceConnected subtracts it to log slow binds.
	 */
	private long bindStartTime;
	/**
	 * Taken from the service in onServiceConnected and applied again when the options menu is
	 * created after binding.
	 */
	LayerType selectedOverlay;
	MapType selectedLayer;
	SearchView searchView;
	RippleDrawable rippleDrawable;
	private RecyclerViewEmptySupport listRecycler;
	private RecyclerViewEmptySupport favoriteRecycler;
	private RecyclerViewEmptySupport newsRecycler;
	private Toolbar toolbar;
	private AppBarLayout appBarLayout;
	private View filler;
	NestedScrollView bottomSheet;
	private BottomSheetBehavior bottomSheetBehavior;
	/**
	 * Last peek height set by onSheetState(0): 132 dp plus the ad and toolbar height.
	 */
	int peekHeight;
	ActionBarDrawerToggle drawerToggle;
	private NavigationView navigationView;
	DrawerLayout drawerLayout;
	ProgressWheel progressWheel;
	private boolean compactMode;
	protected ItemListAdapter favoriteAdapter;
	private boolean sensorsRegistered;
	/**
	 * Screen rotation refreshed by updateCompass and subtracted in getBearing.
	 */
	private int displayRotation;
	protected ItemListAdapter newsAdapter;
	protected Item currentItem;
	/**
	 * Null until onServiceConnected; most methods below read it without a check and so assume the
	 * service is bound.
	 */
	public RefreshService service;
	protected MapFragment mapView;
	/**
	 * Item id requested by the launching intent; buildMarkers or onNewIntent select it once the
	 * category contains it and then set this back to null.
	 */
	protected String itemId;
	/**
	 * Search intent received before binding, replayed and cleared in onServiceConnected.
	 */
	private Intent pendingSearch;
	public BillingHelper billingHelper;
	protected ViewGroup container;
	/**
	 * One-shot request to center on the user's location; centerIfRequested consumes it once the
	 * service and map are ready.
	 */
	public boolean centerOnLocation;
	protected TwitterSharesButton twitterButton;
	protected FacebookSharesButton facebookButton;
	protected DetailHolder detail;
	protected ViewGroup mapPage;
	protected ViewGroup listPage;
	protected ViewGroup favoritePage;
	protected ViewGroup newsPage;
	protected SmartTabLayout tabLayout;
	protected ViewPager viewPager;
	protected WebView webView;
	/**
	 * True once onServiceConnected has run, false after unbindDataService; bindDataService binds
	 * only while it is false.
	 */
	protected boolean bound;
	/**
	 * Guards dismissDialog(0) in onLoadFinished so the progress dialog is dismissed only if it was
	 * shown.
	 */
	protected boolean progressShown;
	/**
	 * Set when the user declines the location settings dialog, so centerOnMyLocation does not
	 * offer it again in this instance.
	 */
	boolean locationDialogShown = false;
	/**
	 * Four numbers from the "location" extra: latitude, longitude, then the heading and pitch used
	 * for the panorama camera and street-view image URLs.
	 */
	private double[] streetViewLocation = null;
	/**
	 * Set from the "paid" extra; onServiceConnected then enables the service's payment override.
	 */
	protected boolean paidExtra = false;
	/**
	 * Request code passed to requestPermissions and checked in onRequestPermissionsResult; both
	 * sides read this one field so they stay equal.
	 */
	private final int permissionRequestCode;
	protected Handler handler;
	private Destination currentPage;
	/**
	 * Null unless the launching intent has an "ad" extra; when set it wins over the eligibility
	 * checks in updateAd, both ways.
	 */
	private Boolean adOverride;
	private Runnable searchRunnable;
	/**
	 * When true, expanding the search clears the old query instead of switching the recorded page
	 * to the list.
	 */
	private boolean keepSearch;
	boolean searchExpanded;
	@SuppressLint("NewApi")
	private Runnable webBackRunnable;
	int selectedIndex;
	protected ItemClickListener itemClickListener;
	Item pendingItem;
	/**
	 * Posted by displayDetail when a delay is given; it only refreshes the compass arrows.
	 */
	private Runnable delayedRunnable;
	/**
	 * Item the detail sheet last showed; bindSlides compares against it to skip rebuilding slides
	 * and options for the same item.
	 */
	protected Item lastShownItem;
	protected Html.ImageGetter imageGetter;
	List<BaseSliderView> slides;
	/**
	 * Option numbers 0 to 7 used as menu item ids and as the cases of runOption, describeOption
	 * and getOptionIcon.
	 */
	private final int optionCancel;
	private final int optionPhone;
	private final int optionWeb;
	private final int optionCategoryPhone;
	private final int optionCategoryWeb;
	private final int optionEmail;
	private final int optionDoc;
	private final int optionNote;
	private Runnable detailRunnable;
	private Runnable directionRunnable;
	/**
	 * Hides the bottom sheet through onSheetState(-1); used by the back key.
	 */
	Runnable closeRunnable;
	/**
	 * Re-centers on the current location at getMyLocationZoom; needs both the map and the service.
	 */
	Runnable myLocationRunnable;
	private StreetViewListener streetViewListener;
	private ClusterListener clusterListener;
	private GoogleMap.OnMarkerClickListener markerClickListener;
	Boolean lastState;
	/**
	 * Last accepted compass heading in degrees from 0 up to 360, or -1 when none has been accepted
	 * since the last reset.
	 */
	private double azimuth;
	/**
	 * Latest accelerometer and magnetometer values; onSensorChanged computes a heading only after
	 * both have arrived at least once.
	 */
	private float[] gravity;
	private float[] geomagnetic;
	private StreetViewPanoramaView panoramaView;
	/**
	 * True while the street-view panorama is attached to the container; the back key closes it
	 * first.
	 */
	private boolean panoramaShown;
	private FloatingActionButton zoomOutButton;

	/**
	 * Sets up the final option numbers and the runnables and listeners; they capture this
	 * instance, so they can be created before any view exists and run only after onCreate has
	 * built the views they touch.
	 */
	public MainActivity() {
		permissionRequestCode = 79;
		handler = new Handler();
		currentPage = Destination.list;
		adOverride = null;
		// Runs on the handler 500 ms after the last change to a query of three or more characters,
		// filtering the list with whatever searchQuery holds at that moment.
		searchRunnable = new Runnable() {
			@Override
			public void run() {
				listAdapter.searchMode = true;
				listAdapter.filter(searchQuery);
			}
		};
		keepSearch = false;
		searchExpanded = false;
		webBackRunnable = new Runnable() {
			@Override
			public void run() {
				if (webView.canGoBack()) {
					webView.goBack();
				}
			}
		};
		selectedIndex = -1;
		// Ignores the category and click type and treats every list click as a plain selection
		// that moves the map to the item.
		itemClickListener = new ItemClickListener() {
			@Override
			public void onItemClick(Item item, Category category, int type) {
				selectItem(item);
			}
		};
		pendingItem = null;
		delayedRunnable = new Runnable() {
			@Override
			public void run() {
				updateCompass();
			}
		};
		lastShownItem = null;
		// Resolves image sources in the detail HTML to drawables by resource name; the bounds are
		// set to the intrinsic size because Html draws each image inside its bounds, which start
		// empty.
		imageGetter = new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				Drawable drawable = getResources().getDrawable(Analytics.getDrawableId(MainActivity.this, source));
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				return drawable;
			}
		};
		slides = new ArrayList<>();
		optionCancel = 0;
		optionPhone = 1;
		optionWeb = 2;
		optionCategoryPhone = 3;
		optionCategoryWeb = 4;
		optionEmail = 5;
		optionDoc = 6;
		optionNote = 7;
		detailRunnable = new Runnable() {
			@Override
			public void run() {
				refreshDetail();
			}
		};
		// showDialog(1) goes through onCreateDialog to createDialog, which builds the travel-mode
		// chooser.
		directionRunnable = new Runnable() {
			@Override
			public void run() {
				showDialog(1);
			}
		};
		closeRunnable = new Runnable() {
			@Override
			public void run() {
				onSheetState(-1);
			}
		};
		myLocationRunnable = new Runnable() {
			@Override
			public void run() {
				// Passing true asks the map to start following the location again at the
				// my-location zoom.
				mapView.updateLocationTracking(service.getLocation(), true, getMyLocationZoom());
			}
		};
		streetViewListener = new StreetViewListener() {
			@Override
			public void onClick(Category category, boolean available) {
				showPanorama();
			}
		};
		clusterListener = new ClusterListener() {
			@Override
			public boolean onClick(Item item) {
				selectItem(item);
				return true;
			}
		};
		// The marker title holds the item id, which is how the item is found again. Returning
		// false leaves the map's default marker handling in place after the detail refresh.
		markerClickListener = new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				detail.itemHolder.item = service.getCategory().getItem(marker.getTitle());
				refreshDetail();
				return false;
			}
		};
		lastState = null;
		azimuth = -1.0;
		gravity = null;
		geomagnetic = null;
		panoramaView = null;
		panoramaShown = false;
	}

	protected SharedPreferences getAppPreferences() {
		return Analytics.getPreferences(this);
	}

	protected float getMarkerScale() {
		return 1.25F;
	}

	protected float getMarkerAnchor() {
		return 0.5F;
	}

	/**
	 * Returns true only when Play services report SUCCESS. A user-recoverable problem shows the
	 * library's error dialog under request code 9000; any other problem finishes the activity.
	 * Both callers ignore the result.
	 */
	private boolean checkPlayServices() {
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		boolean available;
		if (status != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
				GooglePlayServicesUtil.getErrorDialog(status, this, 9000).show();
			} else {
				finish();
			}
			available = false;
		} else {
			available = true;
		}
		return available;
	}

	/**
	 * Reuses the list_empty text view inside the page as the empty view. An icon of 0 means text
	 * only; any other resource is drawn above the text at 48 by 48.
	 */
	private View createEmptyView(ViewGroup parent, int icon, int description) {
		TextView empty = (TextView) parent.findViewById(R.id.list_empty);
		empty.setText(description);
		if (icon > 0) {
			empty.setCompoundDrawables(null, Analytics.getScaledDrawable(this, icon, 48, 48), null, null);
		}
		return empty;
	}

	/**
	 * Builds the list, favorite and news pages from one shared layout and the map page with its
	 * bottom sheet, then wires the pager. It must run before onCreate sets the sheet callback and
	 * before setupDetail, which read bottomSheetBehavior and mapPage.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setupPages() {
		listPage = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.pager_list, null);
		listRecycler = (RecyclerViewEmptySupport) listPage.findViewById(R.id.pager_list_list);
		listRecycler.setEmptyView(createEmptyView(listPage, 0, R.string.android_core_list_empty));

		favoritePage = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.pager_list, null);
		favoriteRecycler = (RecyclerViewEmptySupport) favoritePage.findViewById(R.id.pager_list_list);
		favoriteRecycler.setEmptyView(createEmptyView(favoritePage, R.drawable.star_off,
				R.string.android_core_favorite_empty));

		newsPage = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.pager_list, null);
		newsRecycler = (RecyclerViewEmptySupport) newsPage.findViewById(R.id.pager_list_list);
		newsRecycler.setEmptyView(createEmptyView(newsPage, 0, R.string.android_core_news_empty));

		mapPage = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.pager_map, null);
		bottomSheet = (NestedScrollView) mapPage.findViewById(R.id.bottomsheet);

		bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
		// The sheet must be hideable for the hidden state set next to be allowed.
		bottomSheetBehavior.setHideable(true);
		bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

		filler = mapPage.findViewById(R.id.filler);

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());

		tabLayout = (SmartTabLayout) findViewById(R.id.main_view_pager_tabs);
		viewPager = (ViewPager) findViewById(R.id.main_view_pager);
		// With a limit of 3 on each side, all four pages stay attached while the user swipes, so
		// the map and lists are not torn down.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setAdapter(createPagerAdapter());
		tabLayout.setViewPager(viewPager);
		tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// A page change forces the list containers to lay out again.
				relayoutLists(true);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		viewPager.addOnPageChangeListener(new DrawerLockPageListener(this));

		// Starts on index 1, the page that onKeyDown and zoomToItem treat as the map page.
		viewPager.setCurrentItem(1);
	}

	/**
	 * Looks up the map fragment and hands it the renderers and marker listener. It runs from
	 * setupMapButtons, onResume and onServiceConnected, so a map fragment is set up again each
	 * time; the panorama view is created only once, and only when street view can be used.
	 */
	private void setupMap() {
		mapView = (MapFragment) getFragmentManager().findFragmentById(R.id.map);

		if (canUseStreetView() && panoramaView == null) {
			panoramaView = new StreetViewPanoramaView(this);
		}
		if (mapView != null) {
			ClusterIconRenderer statusIcon = getStatusIcon();
			DefaultClusterRenderer groupIcon = getGroupIcon();
			MarkerIcon markerIcon = getMarkerIcon();

			// Subclass hooks may return null, in which case these built-in drawables are used.
			if (statusIcon == null) {
				statusIcon = new ClusterIconRenderer(R.drawable.logo_vector);
			}
			if (groupIcon == null) {
				groupIcon = new DefaultClusterRenderer(R.drawable.group_green, R.drawable.group_green);
			}
			if (markerIcon == null) {
				markerIcon = new MarkerIcon(R.drawable.star_s_on);
			}
			mapView.setTopInset(getMapTopPadding());
			mapView.setRenderers(statusIcon, groupIcon);
			mapView.setMarkerClickListener(markerClickListener);
			mapView.attachToMap(this);
		}
	}

	/**
	 * Re-centers on the user after the location button is pressed. A stale or missing fix with
	 * both Wi-Fi and GPS off offers the location settings once; the map is updated and zoomed
	 * either way, because the dialog does not block.
	 */
	protected void centerOnMyLocation() {
		checkPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		}
		if (wifiManager == null) {
			wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		}
		final Location location = service.getLocation();
		// A location older than 20 minutes is considered outdated
		boolean outdated = location == null || System.currentTimeMillis() - location.getTime() >= 1200000L;
		boolean wifiEnabled = wifiManager.isWifiEnabled();
		boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// All four conditions are needed, so a fresh fix or either provider being on skips the
		// dialog.
		if (outdated && !wifiEnabled && !gpsEnabled && !locationDialogShown) {
			StringBuilder message = new StringBuilder();
			// gpsEnabled is always false inside this block, so the message starts with the no-GPS
			// text followed by a line with the GPS hint.
			if (!gpsEnabled) {
				message.append(getResources().getString(R.string.android_core_location_accuracy_nogps));
			} else if (!wifiEnabled) {
				message.append(getResources().getString(R.string.android_core_location_accuracy_nowifi));
			}
			message.append("\n").append(getResources().getString(R.string.android_core_location_accuracy_gps));
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message.toString())
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							locationDialogShown = true;
							mapView.updateLocation(location, true);
						}
					});
			builder.show();
		}
		mapView.updateLocation(location, true);
		float zoom = mapView.getCurrentZoom();
		// fixedZoom always uses the my-location zoom; otherwise the current zoom is kept but
		// raised to at least 10, so 7 becomes 10 and 14 stays 14. The negated test also sends a
		// NaN zoom to 10.
		if (ServiceConfig.fixedZoom) {
			zoom = getMyLocationZoom();
		} else if (!(zoom > 10.0F)) {
			zoom = 10.0F;
		}
		mapView.getMap().animateCamera(CameraUpdateFactory.zoomTo(zoom));
	}

	/**
	 * Slides the floating map buttons to sit above the toolbar and ad. With a 1920 px container, a
	 * 200 px bottom offset, a 72 px status bar and 36 dp at density 3 (108 px), y is 1540. Zoom
	 * in, zoom out and my location share that y with delays 30, 60 and 90 ms. The header button
	 * goes 75 dp (225 px) higher to 1315 and layers another 75 dp to 1090. Their delays are 120
	 * and 150 ms, or 90 and 120 when my location is hidden.
	 */
	protected void animateButtons() {
		int y = container.getHeight() - getBottomOffset() - Analytics.getStatusBarHeight(this) - Analytics.dpToPx(36, this);
		OvershootInterpolator interpolator = new OvershootInterpolator();
		FloatingActionButton zoomIn = mapView.getZoomButton();
		Analytics.moveViewTo(this, zoomIn, new Point((int) zoomIn.getX(), y), interpolator, 30);
		FloatingActionButton zoomOut = zoomOutButton;
		int delay = 60;
		Analytics.moveViewTo(this, zoomOut, new Point((int) zoomOut.getX(), y), interpolator, 60);
		FloatingActionButton myLocation = mapView.getLocationButton();
		if (myLocation.getVisibility() != View.GONE) {
			delay = 90;
			Analytics.moveViewTo(this, myLocation, new Point((int) myLocation.getX(), y), interpolator, 90);
		}
		FloatingActionButton myX = mapView.getHeaderButton();
		if (myX.getVisibility() != View.GONE) {
			y -= Analytics.dpToPx(75, this);
			delay += 30;
			Analytics.moveViewTo(this, myX, new Point((int) myX.getX(), y), interpolator, delay);
		}
		FloatingActionButton layers = mapView.getLayersButton();
		if (layers.getVisibility() != View.GONE) {
			int layersY = y - Analytics.dpToPx(75, this);
			delay += 30;
			Analytics.moveViewTo(this, layers, new Point((int) layers.getX(), layersY), interpolator, delay);
		}
	}

	/**
	 * Wires each optional map button found in the map page and registers it with the map fragment,
	 * where animateButtons and onResume read it back. setupMap runs first so mapView is set before
	 * any button is registered.
	 */
	@SuppressLint("WrongViewCast")
	private void setupMapButtons() {
		setupMap();
		if (mapView != null) {
			FloatingActionButton myLocation = (FloatingActionButton) mapPage.findViewById(R.id.mylocation);
			if (myLocation != null) {
				mapView.setLocationButton(myLocation);
				myLocation.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						centerOnMyLocation();
					}
				});
			}

			FloatingActionButton zoomInButton = (FloatingActionButton) mapPage.findViewById(R.id.zoom_in);
			if (zoomInButton != null) {
				mapView.setZoomButton(zoomInButton);
				zoomInButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mapView.getMap().animateCamera(CameraUpdateFactory.zoomTo(mapView.getCurrentZoom() + 1));
					}
				});
			}

			FloatingActionButton zoomOutButton = (FloatingActionButton) mapPage.findViewById(R.id.zoom_out);
			if (zoomOutButton != null) {
				this.zoomOutButton = zoomOutButton;
				zoomOutButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mapView.getMap().animateCamera(CameraUpdateFactory.zoomTo(mapView.getCurrentZoom() - 1));
					}
				});
			}

			mapView.setTextView((TextView) mapPage.findViewById(R.id.legend));
			mapView.setAdView((AdView) findViewById(R.id.ad));

			FloatingActionButton myXButton = (FloatingActionButton) mapPage.findViewById(R.id.myX);
			if (myXButton != null) {
				mapView.setHeaderButton(myXButton);
				myXButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openMyX();
					}
				});
			}

			FloatingActionButton layersButton = (FloatingActionButton) mapPage.findViewById(R.id.layers);
			if (layersButton != null) {
				// The layers button shows only when at least one overlay or base layer is on
				// offer; the default hooks return non-empty arrays, so it is visible unless a
				// subclass returns empty ones or null.
				LayerType[] overlays = getOverlays(true);
				MapType[] mapLayers = getMapLayers(true);
				mapView.setLayersButton(layersButton);
				layersButton.setVisibility(
						(overlays != null && overlays.length > 0) || (mapLayers != null && mapLayers.length > 0)
								? View.VISIBLE : View.GONE);
				layersButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showLayersDialog();
					}
				});
			}
			mapView.clearSelection();
		}
	}

	/**
	 * Sets up the drawer, which starts locked closed, with its header share buttons and toggle.
	 * toolbar must already be assigned, which onCreate does just before calling this.
	 */
	private void setupDrawer() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		navigationView = (NavigationView) findViewById(R.id.left_drawer);
		navigationView.setNavigationItemSelectedListener(new NavigationMenuListener(this));

		// Share buttons of the drawer header are shown only when an account id is configured
		twitterButton = (TwitterSharesButton) navigationView.getHeaderView(0).findViewById(R.id.twitter);
		AppUtils.setVisible(twitterButton, StringUtils.isNotEmpty(getResources().getString(R.string.twitter_id)));

		facebookButton = (FacebookSharesButton) navigationView.getHeaderView(0).findViewById(R.id.facebook);
		AppUtils.setVisible(facebookButton, StringUtils.isNotEmpty(getResources().getString(R.string.facebook_id)));

		// Both description strings use the same resource for the open and close announcements.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.android_core_1item,
				R.string.android_core_1item);
		drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		drawerLayout.addDrawerListener(drawerToggle);
		// Set after the toggle is created, so this listener is the one the toolbar's navigation
		// icon uses: it collapses an expanded search, or otherwise hides the bottom sheet.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!collapseSearch()) {
					bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
				}
			}
		});
	}

	/**
	 * Binds the detail holder's views from the map page, so it needs setupPages to have run first.
	 */
	@SuppressLint({"ClickableViewAccessibility", "NewApi"})
	private void setupDetail() {
		detail = new DetailHolder(this, mapPage);
		detail.seekBar = (SeekBar) mapPage.findViewById(R.id.seek);
		detail.seekBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Stops the scrolling sheet from taking over horizontal drags on the seek bar;
				// returning false still lets the seek bar handle the touch itself.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		final int sdk = Build.VERSION.SDK_INT;
		// On API levels 16 to 20 only, the thumb is darkened by multiplying it with
		// half-transparent black.
		if (sdk >= Build.VERSION_CODES.JELLY_BEAN && sdk < Build.VERSION_CODES.LOLLIPOP) {
			detail.seekBar.getThumb().setColorFilter(0x88000000, PorterDuff.Mode.MULTIPLY);
		}
		detail.optionsPanel = mapPage.findViewById(R.id.bar_options_panel);

		detail.positionView = (TextView) mapPage.findViewById(R.id.position);
		detail.itemHolder.descriptionView = (com.alrovo.view.TextView) mapPage.findViewById(R.id.description);
		detail.slider = (SliderLayout) mapPage.findViewById(R.id.slider_image);
		detail.sliderIndicator = mapPage.findViewById(R.id.slider_image_indicator);
		detail.slider.setCustomIndicator((PagerIndicator) detail.sliderIndicator);

		detail.option1 = (TextView) mapPage.findViewById(R.id.options_1);
		detail.option2 = (TextView) mapPage.findViewById(R.id.options_2);
		detail.option3 = (TextView) mapPage.findViewById(R.id.options_3);
		detail.option4 = (TextView) mapPage.findViewById(R.id.options_4);
		detail.option5 = (TextView) mapPage.findViewById(R.id.options_5);
		detail.option6 = (TextView) mapPage.findViewById(R.id.options_6);
		detail.option7 = (TextView) mapPage.findViewById(R.id.options_7);
		detail.option8 = (TextView) mapPage.findViewById(R.id.options_8);
		detail.fab = (FloatingActionButton) mapPage.findViewById(R.id.fab);

		if (detail.fab != null) {
			detail.fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onFabClick(detail.itemHolder.item);
				}
			});
		}
	}

	/**
	 * A null icon hides the sheet's floating button in bindHeader; the default always shows the
	 * share icon.
	 */
	protected Integer getFabIcon(Item item) {
		return R.drawable.share;
	}

	/*
	 * What to do when the users click on the sheet FAB
	 */
	protected void onFabClick(Item item) {
		shareItem(item);
	}

	/**
	 * Builds the screen in a fixed order: theme, layout, pages, sheet callback, intent extras,
	 * toolbar, drawer, map, adapters, detail, then the pending intents, rater, permissions and
	 * service binding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the inflated layout
		// uses it.
		Analytics.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_v2);
		tablet = findViewById(R.id.tablet_container) != null;
		container = (ViewGroup) findViewById(tablet ? R.id.tablet_container : R.id.main_container);
		setupPages();
		// Hiding the sheet by any means, including a swipe, clears the selection and rebuilds the
		// markers.
		bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onStateChanged(View view, int newState) {
				if (newState == BottomSheetBehavior.STATE_HIDDEN) {
					clearSelection();
				}
			}

			@Override
			public void onSlide(View view, float slideOffset) {
			}
		});

		if (getIntent().hasExtra("location")) {
			// The extra must hold four comma-separated numbers, for example "48.85,2.35,90,10"
			// gives latitude 48.85, longitude 2.35, heading 90 and pitch 10; fewer parts or a
			// non-number throws here.
			String[] parts = getIntent().getExtras().getString("location").split(",");
			streetViewLocation = new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
					Double.parseDouble(parts[2]), Double.parseDouble(parts[3])};
		}
		if (getIntent().hasExtra("paid")) {
			paidExtra = getIntent().getExtras().getBoolean("paid") == Boolean.TRUE.booleanValue();
		}
		if (getIntent().hasExtra("ad")) {
			adOverride = getIntent().getExtras().getBoolean("ad");
		}

		WebImage.init(this);
		clearTitle();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
		setupDrawer();
		checkPlayServices();
		setupMapButtons();
		// Any failure from the panorama view's onCreate is swallowed, leaving the rest of the
		// screen usable.
		try {
			if (panoramaView != null) {
				panoramaView.onCreate(savedInstanceState);
			}
		} catch (Throwable t) {
		}
		if (mapView != null) {
			mapView.onCreate(savedInstanceState);
		}

		progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);

		// Each of the three recycler views gets its own adapter from the overridable
		// createAdapter, keyed by the page it belongs to.
		if (listAdapter == null) {
			listAdapter = createAdapter(Destination.list);
			listRecycler.setAdapter(listAdapter);
			listRecycler.setLayoutManager(new LinearLayoutManager(this));
		}
		if (favoriteAdapter == null) {
			favoriteAdapter = createAdapter(Destination.fav);
			favoriteRecycler.setAdapter(favoriteAdapter);
			favoriteRecycler.setLayoutManager(new LinearLayoutManager(this));
		}
		if (newsAdapter == null) {
			newsAdapter = createAdapter(Destination.news);
			newsRecycler.setAdapter(newsAdapter);
			newsRecycler.setLayoutManager(new LinearLayoutManager(this));
		}
		setupDetail();
		// Kept until the service has data; buildMarkers selects the item and clears this field
		// once the category contains it.
		itemId = (String) getIntent().getSerializableExtra("item_id");
		handleSearchIntent(getIntent());
		handleUpgradeIntent(getIntent());
		toolbar.setVisibility(View.VISIBLE);
		setupAppRater();
		// When every permission is already granted, this call binds the service itself through
		// askPermissions.
		requestDefaultPermissions();
		// Passing true makes the map center on the user once the service is connected and the map
		// is ready.
		bindDataService(true);
	}

	private void requestDefaultPermissions() {
		askPermissions(false, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private void checkPermissions(String... permissions) {
		askPermissions(false, permissions);
	}

	/**
	 * Requests the missing permissions; when an explanation exists and was not yet confirmed it is shown first.
	 */
	private void askPermissions(boolean confirmed, final String... permissions) {
		List<String> missing = new ArrayList<>();
		List<String> explanations = new ArrayList<>();

		for (String permission : permissions) {
			if (!AppUtils.hasPermission(this, permission)) {
				if (!confirmed && ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
					int resId = getResources().getIdentifier("android.core.permission.explain." + permission,
							"string", getPackageName());
					if (resId != 0) {
						explanations.add(getResources().getString(resId));
					} else {
						missing.add(permission);
					}
				} else {
					missing.add(permission);
				}
			}
		}

		if (explanations.size() > 0) {
			new AlertDialog.Builder(this)
					.setMessage(FeedUtils.joinArray(explanations.toArray(), "\n\n"))
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							askPermissions(true, permissions);
						}
					}).create().show();
		} else if (missing.size() > 0) {
			ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), permissionRequestCode);
		} else {
			// Reached only when nothing is missing, so checkPermissions calls from
			// centerOnMyLocation and toggleFavorite can also start binding.
			bindDataService(true);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == permissionRequestCode) {
			for (int i = 0; i < permissions.length; i++) {
				if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])
						&& grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					Intent serviceIntent = new Intent("android.intent.action.SERVICE_"
							+ getResources().getString(R.string.category_id_app));
					serviceIntent.putExtra("FIRST_LOCATION", true);
					startService(AppUtils.toExplicitIntent(this, serviceIntent));
				}
			}
		}
	}

	final void closeDrawer() {
		if (drawerLayout != null) {
			drawerLayout.closeDrawer(navigationView);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawerToggle.syncState();
	}

	/**
	 * Handles the UPGRADE extra: shown at once when bound, otherwise deferred through
	 * upgradePending to onServiceConnected.
	 */
	private void handleUpgradeIntent(Intent intent) {
		if (intent.getBooleanExtra("UPGRADE", false)) {
			if (bound) {
				showUpgradeDialog();
			} else {
				upgradePending = true;
				bindDataService(false);
			}
		}
	}

	/**
	 * False whenever the service is not bound yet.
	 */
	protected boolean isPaid() {
		return service != null && service.isPaid();
	}

	/**
	 * Handles a search intent with a query. A query that FeedUtils.findChildCategory resolves to a
	 * category opens that category with zoom; any other query filters the list. It goes through
	 * the adapter directly when the menu's search view does not exist yet, or through the search
	 * view with submit otherwise, which also routes to onSearchSubmit. The query and the first
	 * subcategory's id and title are then logged.
	 */
	private void handleSearchIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			if (query != null) {
				// A search before the service is bound waits for onServiceConnected
				if (service == null) {
					pendingSearch = intent;
					return;
				}
				Category itemParent = FeedUtils.findChildCategory(service.getCategory(), query);
				if (itemParent == null) {
					listAdapter.searchMode = true;
					if (searchView == null) {
						listAdapter.filter(query);
					} else {
						searchView.setQuery(query, true);
					}
					// Posts a reset of the search view 10 ms later, after the filter above has
					// been applied.
					clearSearch();
				} else {
					collapseSearch();
					showCategory(itemParent, true);
				}
				List<Category> data = service == null ? null : service.getCategory().subCategories;
				Analytics.logSelectContentDetailed(this, "search_vocal", query + " "
						+ (data == null || data.size() == 0 ? ""
						: " " + data.get(0).id + " " + new String(data.get(0).title)), 1L);
			}
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleSearchIntent(intent);
		handleUpgradeIntent(intent);
		itemId = (String) intent.getSerializableExtra("item_id");
		if (itemId != null) {
			if (bound && service != null) {
				selectItemById(itemId);
				if (service.getCategory().getItem(itemId) != null) {
					itemId = null;
				}
			} else {
				bindDataService(false);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (service != null && service.apiClient == null) {
			Analytics.logEvent(this, "client", "no_fused");
		}
		categoryDialog = null;
		mapView.onStop();
		unbindDataService();
		try {
			WebImage.release(this);
			clearImageCache();
		} catch (Throwable t) {
			Analytics.logException(this, t, false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.paused = true;
		try {
			mapView.onPause();
		} catch (Throwable t) {
			Analytics.logException(this, t, false);
		}
		if (panoramaView != null) {
			panoramaView.onPause();
		}
		unregisterSensors();
		unbindDataService();
		hideOverlay();
		// The zoom is written with commit, so it is on disk before onPause returns.
		Analytics.getPreferences(this).edit().putFloat("_MAP_ZOOM", mapView.getCurrentZoom()).commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setupMap();
		if (mapView != null) {
			mapView.onResume();
		}
		boolean zoomControl = Analytics.getPreferences(getApplicationContext()).getBoolean("zoom_control", false);
		AppUtils.setVisible(mapView.getZoomButton(), zoomControl);
		AppUtils.setVisible(zoomOutButton, zoomControl);

		if (panoramaView != null) {
			panoramaView.onResume();
		}
		bindDataService(false);
		startCompass();
		centerIfRequested();
		refreshDetail();
		checkPlayServices();
		paused = false;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
		if (panoramaView != null) {
			panoramaView.onLowMemory();
		}
		WebImageCache.clearMemory();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		mapView.onSaveInstanceState(savedInstanceState);
		if (panoramaView != null) {
			panoramaView.onSaveInstanceState(savedInstanceState);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		if (panoramaView != null) {
			panoramaView.onDestroy();
		}
		unbindDataService();
		categoryDialog = null;
		layersDialog = null;
		myXDialog = null;
		if (billingHelper != null) {
			billingHelper.dispose();
			billingHelper = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 1502 && intent != null) {
			try {
				int pos = intent.getIntExtra("MYX_POS", -1);
				AppUtils.replaceMyX(pos, CategoryReader.readItemsText(intent.getStringExtra("MYX"), true).get(pos));
				AppUtils.storeMyXs(this);
				if (myXAdapter != null) {
					myXAdapter.notifyDataSetChanged();
				}
			} catch (IOException exception) {
				Log.e("onActivityResult", "onActivityResult", exception);
			}
		} else if (requestCode == 17000) {
			super.onActivityResult(requestCode, resultCode, intent);
			if (intent != null) {
				intent.setAction(Intent.ACTION_SEARCH);
				handleSearchIntent(intent);
			}
		} else if (billingHelper == null || !billingHelper.handleActivityResult(requestCode, resultCode, intent)) {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * Hook letting subclasses supply their own adapter for each page.
	 */
	protected ItemListAdapter createAdapter(Destination page) {
		return new ItemListAdapter(this, page);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (service != null) {
			buildMarkers(false, service.category.zoomToItems, skipClustering(), false,
					service.getCategory(), new Item[0]);
		}
		updateCompass();
		drawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * More than 4000 items counts as large: 4000 gives false and 4001 gives true.
	 */
	protected boolean isLargeCategory(Category category) {
		return category != null && category.items != null && category.items.size() > 4000;
	}

	/**
	 * Puts the category's items on the map and, when zoom is set, fits the camera to the
	 * category's bounds. The cluster distance is converted from dp to pixels: 50 dp at density
	 * 2.75 gives 137, since the cast drops the fraction of 137.5.
	 */
	private List<Category> buildMarkers(boolean reverseSort, boolean zoomToItems, boolean skipClustering,
			boolean zoom, Category category, Item... itemsToSelect) {
		List<Category> result = null;
		Item item;
		Item[] selection;
		// An item requested before the service was running is the only one to select
		if (itemId != null && (item = service.getCategory().getItem(itemId)) != null) {
			selection = new Item[]{item};
		} else {
			selection = itemsToSelect;
		}
		if (mapView != null && service != null && category != null && category.items != null) {
			mapView.showItems(category, category.items,
					(int) (getClusterDistance() * mapView.getResources().getDisplayMetrics().density));
		}
		if (zoom && mapView != null && category != null) {
			mapView.moveToBoundsWithPadding(category.minLat, category.maxLat, category.minLng, category.maxLng, null);
		}
		// The requested item is selected once it exists; later rebuilds keep the user's navigation
		if (itemId != null && service.getCategory().getItem(itemId) != null) {
			Log.i("build", "select item id: " + itemId);
			selectItemById(itemId);
			itemId = null;
		}
		return result;
	}

	/**
	 * Distance in dp; buildMarkers multiplies it by the display density.
	 */
	protected int getClusterDistance() {
		return 50;
	}

	protected ClusterIconRenderer getStatusIcon() {
		return null;
	}

	protected MarkerStyle getMarkerStyle() {
		return MarkerStyle.PIN;
	}

	/**
	 * 15.5 while the map follows the user, otherwise 16; showItem calls disableTracking just
	 * before it asks for this value.
	 */
	protected float getItemZoom(Item item) {
		return mapView.isTracking() ? 15.5F : 16.0F;
	}

	/*
	 * Zoom used when the users clicks the mylocation button
	 */
	protected float getMyLocationZoom() {
		return mapView.isTracking() ? 15.5F : 16.0F;
	}

	/**
	 * Default zoom hook for clusters, 15.5.
	 */
	protected float getClusterZoom() {
		return 15.5F;
	}

	protected float getMinClusterRadius() {
		return 0.0F;
	}

	/*
	 * Icon for the marker of cluster
	 */
	protected DefaultClusterRenderer getGroupIcon() {
		return new DefaultClusterRenderer(R.drawable.group_green, R.drawable.group_green) {
		};
	}

	protected MarkerIcon getMarkerIcon() {
		return null;
	}

	/**
	 * The reason is not used; any request schedules an immediate update when the service is bound.
	 */
	public void onRefreshRequested(String reason) {
		if (service != null) {
			service.scheduleUpdate(ItemService.ScheduleType.ASAP, true);
		}
	}

	@Override
	public void onCategoryChanged(Category category) {
		showCategory(category, true);
	}

	public void showCategory(Category category, boolean zoom) {
		postCategory(category, zoom);
	}

	@Override
	public void onCategoryUpdated(Category category, boolean zoom) {
		postCategory(category, false);
	}

	/**
	 * Service callbacks may arrive off the main thread, so this moves to the UI thread;
	 * runOnUiThread runs at once when already on it. It rebuilds the markers, updates the forecast
	 * item and reloads all three lists.
	 */
	private void postCategory(final Category category, final boolean zoom) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				buildMarkers(false, service.category.zoomToItems, skipClustering(), zoom, category);
				updateForecast(category);
				listAdapter.reloadData();
				favoriteAdapter.reloadData();
				newsAdapter.reloadData();
			}
		});
	}

	@Override
	public void onLoading(boolean loading) {
		setLoading(loading);
	}

	@Override
	public void onRefreshed(final boolean dismiss, final boolean success) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onLoadFinished(dismiss, success);
			}
		});
	}

	@Override
	public void onLocationUpdated(Location location, Boolean accurate) {
		if (mapView != null) {
			mapView.updateLocation(location, true);
		}
		clearTitle();
	}

	@Override
	public void onError(String message, Throwable error) {
		if (message != null) {
			showError(message);
		}
		if (error != null) {
			Analytics.logException(this, error, false);
		}
	}

	@Override
	public void onPaymentChanged(String paymentState) {
	}

	/**
	 * Applies the base map from the "layers" preference, falling back to standard_google when the
	 * stored name is not a MapType. Only bicycle_google, bicycle_osm, standard_osm and terrain_osm
	 * add a tile layer of the same name: "terrain_osm" gives layers {terrain_osm, overlay}, while
	 * "satellite" gives {none, overlay}. Those four names must also exist as LayerType constants,
	 * or valueOf throws here.
	 */
	void applyMapLayers(LayerType overlay) {
		if (mapView != null) {
			MapType layer = MapType.standard_google;
			try {
				layer = MapType.valueOf(Analytics.getPreferences(getApplicationContext())
						.getString("layers", MapType.standard_google.name()));
			} catch (Throwable t) {
			}
			mapView.setMapType(layer);
			mapView.setLayers(new LayerType[]{layer != MapType.bicycle_google
					&& layer != MapType.bicycle_osm
					&& layer != MapType.standard_osm
					&& layer != MapType.terrain_osm ? LayerType.none
					: LayerType.valueOf(layer.name()), overlay});
		}
	}

	@Override
	public void onServiceConnected(ComponentName componentName, IBinder binder) {
		try {
			service = (RefreshService) ((ItemService.LocalBinder) binder).getService();
			listAdapter.reloadData();
			favoriteAdapter.reloadData();
			postCategory(service.getCategory(), false);
			bound = true;
			if (streetViewLocation != null) {
				// Only the latitude and longitude of the launch location are forced on the
				// service; heading and pitch are used by the panorama.
				Location location = new Location("locale");
				location.setLatitude(streetViewLocation[0]);
				location.setLongitude(streetViewLocation[1]);
				try {
					service.setForcedLocation(location);
				} catch (Throwable t) {
					// Retried once after 1.5 s without blocking the main thread
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								service.setForcedLocation(location);
							} catch (Throwable t) {
								Analytics.logException(MainActivity.this, t, true);
							}
						}
					}, 1500L);
				}
			}
			if (paidExtra == Boolean.TRUE.booleanValue()) {
				service.enablePaymentOverride();
			}
			// Slow binds are logged in one bucket each: 6200 ms is logged as over 5000, and
			// anything under 1500 ms is not logged.
			if (bindStartTime != 0L) {
				long bindTime = System.currentTimeMillis() - bindStartTime;
				if (bindTime >= 10000L) {
					Analytics.logSelectContentDetailed(this, "client", "bind_time_over_10000", bindTime);
				} else if (bindTime >= 5000L) {
					Analytics.logSelectContentDetailed(this, "client", "bind_time_over_5000", bindTime);
				} else if (bindTime >= 1500L) {
					Analytics.logSelectContentDetailed(this, "client", "bind_time_over_1500", bindTime);
				}
			}
			setPage(currentPage);
			setupMap();
			service.addLocationListener(this);
			service.addListener(this);
			onPaymentChanged(service.isPaid() ? ItemService.PAYMENT_PAID : ItemService.PAYMENT_NONE);
			applyMapLayers(selectedOverlay = service.getMapOverlay());
			showWhatsNew();
			service.scheduleUpdate(ItemService.ScheduleType.ASAP, true);
			if (upgradePending) {
				showUpgradeDialog();
				upgradePending = false;
			}
			if (pendingSearch != null) {
				handleSearchIntent(pendingSearch);
				pendingSearch = null;
			}
			updateNavigationMenu();
			// If the map has no GoogleMap yet when this runs, the centering flag stays raised and
			// onResume tries again.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					centerIfRequested();
				}
			}, 350L);
		} catch (Throwable t) {
			Analytics.logException(this, t, true);
		}
		animateButtons();
	}

	/**
	 * Centers on the user only when the service, a ready map and the one-shot flag are all
	 * present, then lowers the flag and reports true.
	 */
	final boolean centerIfRequested() {
		boolean centered = false;
		if (service != null && mapView != null && mapView.hasMap() && centerOnLocation) {
			mapView.updateLocationTracking(service.getLocation(), false, getMyLocationZoom());
			centerOnLocation = false;
			centered = true;
		}
		return centered;
	}

	/**
	 * The page is recorded only after binding, so calls made before the service exists leave the
	 * previous page in place.
	 */
	private void setPage(Destination page) {
		if (service != null) {
			this.currentPage = page;
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {
		service.removeLocationListener(this);
		service.removeListener(this);
	}

	/**
	 * Safe to call from service threads, since the visibility change is posted to the UI thread.
	 */
	public void setLoading(final boolean loading) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppUtils.setVisible(progressWheel, loading);
			}
		});
	}

	/**
	 * The progress dialog with id 0 is dismissed only when it was shown; the detail is refreshed
	 * so it reflects the reloaded data, and the spinner always stops.
	 */
	public void onLoadFinished(boolean dismiss, boolean success) {
		if (dismiss) {
			if (progressShown) {
				dismissDialog(0);
			}
			progressShown = false;
		}
		refreshDetail();
		AppUtils.setVisible(progressWheel, false);
		progressWheel.stopSpinning();
	}

	public void showToast(String message) {
		showMessage(message, false);
	}

	/**
	 * Posted to the UI thread, so any thread may call it; the snackbar is anchored to the app bar.
	 */
	public void showMessage(final String message, final boolean longDuration) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Snackbar.make(appBarLayout, message, longDuration ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
			}
		});
	}

	public void showError(String message) {
		showToast(message);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return createDialog(id);
	}

	/**
	 * Moves the map to the item and then shows its detail through the map's callback. Explicit
	 * bounds come first, then the first and last points of a decoded polyline, then the plain
	 * coordinates. An item at (0, 0) gets its detail at once without moving. If the map did not
	 * move and markers are not kept, the markers are rebuilt with the item selected. The search is
	 * always cleared and the pager moved to the map page, even for a null item.
	 */
	private void zoomToItem(final Item item, float zoom, boolean keepMarkers, final boolean withDetail) {
		Runnable callback = new Runnable() {
			@Override
			public void run() {
				if (withDetail) {
					showDetail(item);
				} else {
					// the map calls back once it has moved: the item becomes the detail's item and the detail refreshes
					detail.itemHolder.item = item;
					detailRunnable.run();
				}
			}
		};
		if (item != null) {
			// The bound array is read as {lat1, lng2, lat2, lng1}, so its second and fourth
			// entries are the longitudes in that crossed order.
			double[] bound = item.getBound();
			boolean moved;
			if (bound == null) {
				List<LatLng> path;
				try {
					path = item.polyline != null ? PolylineDecoder.decodePolyline(item.polyline) : null;
				} catch (Throwable t) {
					Analytics.logException(this, t, false);
					path = null;
				}
				if (item.polyline != null && path != null && path.size() != 0) {
					Category area = new Category();
					LatLng first = path.get(0);
					LatLng last = path.get(path.size() - 1);
					area.lat1 = first.latitude;
					area.lng1 = first.longitude;
					area.lat2 = last.latitude;
					area.lng2 = last.longitude;
					moved = mapView.moveToBoundsWithPadding(area.lat1, area.lat2, area.lng1, area.lng2, callback);
				} else if (item.latitude == 0.0 && item.longitude == 0.0) {
					showDetail(item);
					moved = false;
				} else {
					moved = mapView.moveToLatLng(new LatLng(item.latitude, item.longitude), zoom, true, true, false, true,
							callback, 0);
				}
			} else {
				Category area = new Category();
				area.lat1 = bound[0];
				area.lng2 = bound[1];
				area.lat2 = bound[2];
				area.lng1 = bound[3];
				moved = mapView.moveToBoundsWithPadding(area.lat1, area.lat2, area.lng1, area.lng2, callback);
			}
			// moveTo calls report whether the camera moved; when it did, the callback above does
			// the work instead of this rebuild.
			if (!moved && !keepMarkers) {
				buildMarkers(false, service.category.zoomToItems, skipClustering(), false, service.getCategory(), item);
			}
		}
		clearSearch();
		viewPager.setCurrentItem(1, true);
	}

	/**
	 * An unknown id yields null, which showItem ignores.
	 */
	public void selectItemById(String id) {
		selectItem(service.getCategory().getItem(id));
	}

	public void selectItem(Item item) {
		showItem(item, false);
	}

	/**
	 * Tracking is turned off first so the map does not jump back to the user; the item is also
	 * recorded as recent and the search collapsed.
	 */
	public void showItem(Item item, boolean withDetail) {
		if (item != null) {
			mapView.disableTracking();
			zoomToItem(item, getItemZoom(item), false, withDetail);
			ActivityHelper.addRecent(this, item.id);
			collapseSearch();
		}
	}

	public void clearTitle() {
		showTitle(null, null);
	}

	public void updateTitle(Category category) {
		showTitle(category, null);
	}

	/**
	 * The weather string is "kelvin/icon". For "293.15/01d", 293.15 K gives 20.0 °C, shown as
	 * "20°", or 68 °F when the temperature preference is not "C". The icon code picks the image
	 * shown next to it. The item is visible only for paid users, when not hidden, and for a
	 * non-zero temperature. forecastMenuItem must already exist, so the options menu has to be
	 * created first.
	 */
	private void updateForecast(Category category) {
		if (category != null && category.weather != null) {
			String[] weatherData = category.weather.split("/");
			float temperature = Float.parseFloat(weatherData[0]);
			boolean visible;
			if (isPaid() && !forecastHidden && temperature != 0.0F) {
				visible = true;
			} else {
				visible = false;
			}
			String label = new StringBuilder()
					.append(Math.round("C".equals(Analytics.getPreferences(getApplicationContext())
							.getString("temperature", "C"))
							? FeedUtils.kelvinToCelsius(temperature)
							: FeedUtils.kelvinToFahrenheit(temperature)))
					.append("\u00b0").toString();
			forecastMenuItem.setVisible(visible);
			AppUtils.showImage(this, (SmartImageTextView) forecastMenuItem.getActionView(), label,
					"http://openweathermap.org/img/w/" + weatherData[1] + ".png", visible);
		}
	}

	/**
	 * Both arguments are ignored; the title is always left empty.
	 */
	public void showTitle(Category category, Item item) {
		setTitle("");
	}

	/**
	 * Appends a count to the categories label: the number of items in master mode, otherwise the
	 * number of subcategories, so 12 subcategories give "label (12)"; without subcategories the
	 * count is left out. It needs a bound service.
	 */
	private String getCategoriesTitle() {
		Category category = service.getCategory();
		return getString(R.string.android_core_categories)
				+ (category == null || category.subCategories == null ? ""
				: " (" + (Analytics.isMaster ? category.items.size() : category.subCategories.size()) + ")");
	}

	/**
	 * The navigation menu is rebuilt only when the mode actually changes.
	 */
	protected void setCompactMode(boolean compactMode) {
		if (this.compactMode != compactMode) {
			this.compactMode = compactMode;
			updateNavigationMenu();
		}
	}

	/**
	 * Shows the ad only when the caller says the user is eligible and the "_AD_ELLIGIBLE"
	 * preference is set, unless the "ad" extra overrides it. The filler is resized to the new
	 * bottom offset after the visibility change, so the map content clears the ad and toolbar, and
	 * the buttons are moved again.
	 */
	protected void updateAd(boolean eligible) {
		boolean showAd = false;
		if (eligible && Analytics.getPreferences(getApplicationContext()).getBoolean("_AD_ELLIGIBLE", false)) {
			showAd = true;
		}
		if (adOverride != null) {
			showAd = adOverride;
		}
		AppUtils.setVisible(mapView.getAdView(), showAd);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) filler.getLayoutParams();
		layoutParams.height = getBottomOffset();
		filler.setLayoutParams(layoutParams);
		if (showAd) {
			mapView.getAdView().loadAd(new AdRequest.Builder().setLocation(service.getCurrentLocation()).build());
		}
		animateButtons();
	}

	/**
	 * Refreshes drawer titles, icons and visibility. It reads the service's category, so it runs
	 * only after binding, from onServiceConnected or setCompactMode.
	 */
	protected void updateNavigationMenu() {
		MenuItem shareItem = navigationView.getMenu().findItem(R.id.share);
		shareItem.setTitle(getResources().getString(R.string.android_core_shareapp,
				getResources().getString(R.string.app_name)));
		shareItem.setIcon(Analytics.getScaledDrawable(this, R.drawable.share, 48, 48));
		navigationView.getMenu().findItem(R.id.vote).setTitle(getResources().getString(R.string.android_core_vote,
				getResources().getString(R.string.app_name)));
		navigationView.getMenu().findItem(R.id.info).setVisible(hasLicenses());
		navigationView.getMenu().findItem(R.id.refresh).setVisible(isRefreshVisible());
		MenuItem categoryItem = navigationView.getMenu().findItem(R.id.category);
		categoryItem.setVisible(isCategoryMenuVisible());
		categoryItem.setTitle(getCategoriesTitle());
	}

	/**
	 * Case 3 only swaps the title and then falls through to case 1, so both show the same three
	 * travel modes, tagged walking, bicycling and car, and handled by DirectionChoiceListener.
	 */
	private Dialog createDialog(int id) {
		String title = getResources().getString(R.string.android_core_launch_direction_title);
		AlertDialog dialog;
		switch (id) {
			case 0: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getResources().getString(R.string.android_core_please_wait) + " ...");
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				break;
			}
			case 3:
				title = getResources().getString(R.string.android_core_closest_items);
			case 1: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				List<DirectionOption> options = new ArrayList<>();
				options.add(new DirectionOption(getResources().getString(R.string.android_core_launch_direction_walking),
						R.drawable.walking, "walking"));
				options.add(new DirectionOption(getResources().getString(R.string.android_core_launch_direction_biking),
						R.drawable.bicycling, "bicycling"));
				options.add(new DirectionOption(
						getResources().getString(R.string.android_core_launch_direction_navigation),
						R.drawable.car, "car"));
				builder.setTitle(title).setAdapter(
						new DirectionAdapter(this, options.toArray(new DirectionOption[options.size()])),
						new DirectionChoiceListener(this));
				dialog = builder.create();
				break;
			}
			default:
				dialog = null;
				break;
		}
		return dialog;
	}

	/**
	 * Default base layers on offer; the homeTab argument is not read.
	 */
	protected MapType[] getMapLayers(boolean homeTab) {
		return new MapType[]{MapType.standard_google, MapType.satellite, MapType.terrain_google};
	}

	/**
	 * Builds one labeled choice per layer. A provider suffix is added only when both providers of
	 * a family are listed: {standard_google, standard_osm, satellite} gives a standardCount of 2,
	 * so the first two get " (google)" and " (openstreetmap)". satellite looks up
	 * "android.core.map.satellite" and falls back to its raw name. For unpaid users, every layer
	 * not in premiumLayers gets the upgrade label appended.
	 */
	protected Item[] getLayerItems(MapType[] layers, MapType[] premiumLayers) {
		final boolean paid = isPaid();
		Item[] layerOptions = new Item[layers.length];
		Item itemTemp;

		String name;
		String nameLayerType;
		int terrainCount = 0;
		int standardCount = 0;
		int bicycleCount = 0;
		for (int i = 0; i < layers.length; i++) {
			name = layers[i].name();
			if (name.indexOf("bicycle") >= 0) {
				bicycleCount++;
			}
			if (name.indexOf("standard") >= 0) {
				standardCount++;
			}
			if (name.indexOf("terrain") >= 0) {
				terrainCount++;
			}
		}
		int resId;
		for (int i = 0; i < layers.length; i++) {
			name = layers[i].name();

			if (layers[i] == MapType.bicycle_google || layers[i] == MapType.bicycle_osm) {
				resId = getResources().getIdentifier("android.core.launch_direction_biking", "string",
						getPackageName());
			} else if (layers[i] == MapType.standard_google || layers[i] == MapType.standard_osm) {
				resId = getResources().getIdentifier("android.core.map.standard", "string", getPackageName());
			} else if (layers[i] == MapType.terrain_google || layers[i] == MapType.terrain_osm) {
				resId = getResources().getIdentifier("android.core.map.terrain", "string", getPackageName());
			} else {
				resId = getResources().getIdentifier("android.core.map." + name, "string", getPackageName());
			}
			if (resId > 0) {
				nameLayerType = getResources().getString(resId);
			} else {
				nameLayerType = name;
			}
			if (layers[i] == MapType.bicycle_google && bicycleCount > 1) {
				nameLayerType = nameLayerType + " (google)";
			}
			if (layers[i] == MapType.standard_google && standardCount > 1) {
				nameLayerType = nameLayerType + " (google)";
			}
			if (layers[i] == MapType.terrain_google && terrainCount > 1) {
				nameLayerType = nameLayerType + " (google)";
			}
			if (layers[i] == MapType.bicycle_osm && bicycleCount > 1) {
				nameLayerType = nameLayerType + " (openstreetmap)";
			}
			if (layers[i] == MapType.standard_osm && standardCount > 1) {
				nameLayerType = nameLayerType + " (openstreetmap)";
			}
			if (layers[i] == MapType.terrain_osm && terrainCount > 1) {
				nameLayerType = nameLayerType + " (openstreetmap)";
			}
			if (!paid && !ArrayUtils.contains(premiumLayers, layers[i])) {
				nameLayerType = nameLayerType + " (" + getResources().getString(R.string.android_core_upgrade) + ")";
			}
			itemTemp = new Item();
			itemTemp.name = nameLayerType;
			// Each choice's preview image is the drawable named after the layer plus "_preview".
			itemTemp.previewRes = Analytics.getDrawableId(this, name + "_preview");

			layerOptions[i] = itemTemp;
		}
		return layerOptions;
	}

	/**
	 * Default overlays: none and traffic; the argument is not read.
	 */
	protected LayerType[] getOverlays(boolean available) {
		return new LayerType[]{LayerType.none, LayerType.traffic};
	}

	/**
	 * Built once with its tabbed pager and then reshown; the cached dialog keeps the views it was
	 * first built with.
	 */
	public Dialog showLayersDialog() {
		if (layersDialog == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.dialog_layers, null);
			SmartTabLayout tabs = (SmartTabLayout) view.findViewById(R.id.tabs);
			ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
			pager.setAdapter(new LayersPagerAdapter(this));
			tabs.setViewPager(pager);
			pager.setCurrentItem(0);
			layersDialog = new AlertDialog.Builder(this).setView(view).setCancelable(true).create();
		}
		layersDialog.show();
		return layersDialog;
	}

	/**
	 * The first call builds the dialog and list, with the category count fixed in its title. Later
	 * calls scroll back to the last picked row and focus it if that child is laid out. Cancelling
	 * also closes the drawer; picking a row remembers its position and opens that category with
	 * zoom.
	 */
	public CustomDialog showCategoryDialog() {
		if (categoryDialog == null) {
			categoryDialog = new CustomDialog.Builder(this, getResources().getString(R.string.android_core_categories) + " ("
					+ service.getCategory().getCategories().size() + ")").build();
			categoryList = (ListView) getLayoutInflater().inflate(R.layout.category_dialog, null);
			categoryDialog.setCustomView(categoryList);
			categoryDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					closeDrawer();
				}
			});
			categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					categoryPosition = position;
					categoryDialog.dismiss();
					showCategory((Category) parent.getItemAtPosition(position), true);
				}
			});
			categoryList.setAdapter(createCategoryAdapter());
		} else {
			categoryList.setSelection(categoryPosition);
			View child = categoryList.getChildAt(categoryPosition);
			if (child != null) {
				child.requestFocus();
			}
		}
		categoryDialog.show();
		return categoryDialog;
	}

	/**
	 * The notes are marked read even when the notes string is empty, so they are offered at most
	 * once.
	 */
	private void showWhatsNew() {
		if (!AppUtils.isWhatsNewRead(this)) {
			if (!StringUtils.isEmpty(getResources().getString(R.string.app_name_whatsnew))) {
				AppUtils.showWhatsNewDialog(this);
			}
			AppUtils.markWhatsNewRead(this);
		}
	}

	protected AlertDialog showUpgradeDialog() {
		return showUpgradeDialogWithButton(null, null);
	}

	/**
	 * Adds one slide per string resource "app_name_description_upgrade_" plus i, counting from 0
	 * and stopping at the first missing one. With _0, _1 and _2 present the loop exits at i = 3
	 * with three slides, and with no _0 the slider is empty. Each slide's image is the raw
	 * resource "upgrade_" plus i. The custom button is added only when both its text and its
	 * listener are given.
	 */
	protected CustomDialog showUpgradeDialogWithButton(CharSequence buttonText,
			DialogInterface.OnClickListener listener) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this, getResources().getString(R.string.android_core_upgrade));
		View view = LayoutInflater.from(this).inflate(R.layout.upgrade, null);
		SliderLayout slider = (SliderLayout) view.findViewById(R.id.slider_image);
		slider.setCustomIndicator((PagerIndicator) view.findViewById(R.id.slider_image_indicator));
		int i = 0;
		// One slide for each "app_name_description_upgrade_<i>" string resource
		while (true) {
			int identifier = getResources().getIdentifier("app_name_description_upgrade_" + i, "string",
					getPackageName());
			if (identifier == 0) {
				// Cycling starts after 7 seconds and then advances every 9 seconds.
				slider.startAutoCycle(7000L, 9000L, true);
				CustomDialog dialog = builder.build();
				dialog.setCustomView(view);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						dialogInterface.dismiss();
					}
				});
				if (buttonText != null && listener != null) {
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonText, listener);
				}
				dialog.show();
				Analytics.logEvent(this, "client", "show_upgrade");
				return dialog;
			}
			BaseSliderView slide = new DescriptionSlide(this)
					.description(getResources().getString(identifier));
			slide.image("android.resource://" + getPackageName() + "/"
					+ getResources().getIdentifier("upgrade_" + i, "raw", getPackageName()));
			slide.setScaleType(BaseSliderView.ScaleType.CenterCrop);
			slide.setOnSliderClickListener(this);
			slider.addSlider(slide);
			i++;
		}
	}

	/**
	 * If the rater had been told never to show, the flag is cleared and a new threshold of 60
	 * launches (2 in master mode) is stored with a fresh start time, so the prompt can come back
	 * later. Without a stored threshold it prompts after 3 launches (1 in master mode) and 7 days.
	 */
	private void setupAppRater() {
		SharedPreferences sharedPreferences = getSharedPreferences("app_rater", MODE_PRIVATE);
		if (sharedPreferences.getBoolean("flag_dont_show", false)) {
			sharedPreferences.edit().putInt("nb_before_show", Analytics.isMaster ? 2 : 60)
					.putBoolean("flag_dont_show", false)
					.putLong("first_launch_time", System.currentTimeMillis())
					.apply();
		}
		AppRater rater = new AppRater(this);
		rater.setLaunchesBeforePrompt(sharedPreferences.getInt("nb_before_show", Analytics.isMaster ? 1 : 3));
		rater.setDaysBeforePrompt(7);
		rater.setPhrases(getResources().getString(R.string.android_core_vote, getResources().getString(R.string.app_name)),
				getResources().getString(R.string.android_core_help_to_share),
				getResources().getString(R.string.android_core_now),
				getResources().getString(R.string.android_core_later),
				getResources().getString(R.string.android_core_never));
		rater.show();
	}

	/**
	 * Currently always yields 0 padding, whatever the toolbar's visibility.
	 */
	private int getMapTopPadding() {
		return getTopPadding(toolbar.getVisibility() != View.GONE);
	}

	private int getTopPadding(boolean toolbarVisible) {
		isPanoramaFullScreen();
		return 0;
	}

	/**
	 * Asks the list containers to lay out again after a page change; the animate argument is not
	 * read.
	 */
	private void relayoutLists(boolean animate) {
		listRecycler.getParent().requestLayout();
		if (favoriteRecycler != null) {
			favoriteRecycler.getParent().requestLayout();
		}
	}

	/**
	 * The action is "android.intent.action.SERVICE_" plus the service id; AppUtils turns it into
	 * an explicit intent, since newer platform versions reject implicit service intents.
	 */
	protected Intent getServiceIntent() {
		return AppUtils.toExplicitIntent(this, new Intent("android.intent.action.SERVICE_"
				+ getServiceId()));
	}

	/**
	 * Binds to the data service.
	 * @param centerOnLocation true to center the map on the location once the service is ready
	 */
	private void bindDataService(boolean centerOnLocation) {
		// Does nothing while bound. The centering flag is only raised here, never lowered, and
		// BIND_AUTO_CREATE starts the service if it is not running.
		if (!bound) {
			bindStartTime = System.currentTimeMillis();
			if (centerOnLocation) {
				this.centerOnLocation = centerOnLocation;
			}
			bindService(getServiceIntent(), this, BIND_AUTO_CREATE);
		}
	}

	/**
	 * Listeners are removed before unbinding so the service stops calling back; an unbindService
	 * complaint about an unknown connection is ignored, and bound false makes repeat calls do
	 * nothing.
	 */
	private void unbindDataService() {
		if (bound) {
			if (service != null) {
				service.removeLocationListener(this);
				service.removeListener(this);
			}
			try {
				unbindService(this);
			} catch (IllegalArgumentException e) {
			}
			bound = false;
		}
	}

	protected String getServiceId() {
		return getResources().getString(R.string.category_id_app);
	}

	/**
	 * Overridable hook; the adapter reads the bound service.
	 */
	protected CategoryAdapter createCategoryAdapter() {
		return new CategoryAdapter(this, this, service);
	}

	protected PagerAdapter createPagerAdapter() {
		return new MainPagerAdapter(this);
	}

	private void clearImageCache() {
		SmartImageView.cancelAllTasks();
		SmartImageTextView.cancelAllTasks();
	}

	/**
	 * Runs when the sheet becomes hidden. The selection is nulled first, so the marker rebuild
	 * below is passed a null item and draws no selection.
	 */
	final void clearSelection() {
		detail.itemHolder.item = null;
		mapView.clearSelection();
		buildMarkers(false, service.category.zoomToItems, skipClustering(), false, service.getCategory(),
				detail.itemHolder.item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.item, menu);
		this.menu = menu;
		shareMenuItem = menu.findItem(R.id.share);
		forecastMenuItem = menu.findItem(R.id.forecast);
		SmartImageTextView forecastView = new SmartImageTextView(this);
		forecastView.setGravity(Gravity.CENTER);
		forecastMenuItem.setActionView(forecastView);
		MenuItem searchItem = menu.findItem(R.id.search);
		searchView = (SearchView) searchItem.getActionView();
		searchView.setIconifiedByDefault(false);
		searchView.setSubmitButtonEnabled(false);

		SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return onSearchExpand(item);
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				return onSearchCollapse(item);
			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return onSearchSubmit(query);
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return onSearchTextChanged(newText);
			}
		});

		if (service != null) {
			applyMapLayers(selectedOverlay);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Shares through the service's share intent in a chooser; any failure, for example a null
	 * service, is logged instead of thrown.
	 */
	void shareItem(Item item) {
		try {
			startActivity(Intent.createChooser(service.createShareIntent(item,
					getResources().getString(R.string.android_core_shareevent_title)),
					getResources().getString(R.string.android_core_share)));
			Analytics.logEvent(this, "client", "share_fav");
		} catch (Exception e) {
			Analytics.logException(this, e, false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item == shareMenuItem) {
			try {
				startActivity(Intent.createChooser(service.createShareIntent(service.getCategory().shareItem,
						getResources().getString(R.string.android_core_shareevent_title)),
						getResources().getString(R.string.android_core_share)));
				Analytics.logEvent(this, "client", "share_fav");
			} catch (Exception e) {
				Analytics.logException(this, e, false);
			}
		}
		if (drawerToggle.onOptionsItemSelected(item)) {
			listAdapter.refresh();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (myXDialog != null && myXDialog.isShowing()) {
				service.scheduleRefreshXDefault(ItemService.ScheduleType.STOP, true);
			}
			if (drawerLayout.isDrawerOpen(navigationView)) {
				closeDrawer();
				return false;
			}
			if (closeOverlays()) {
				return false;
			}
			if (viewPager.getCurrentItem() == 1 && !isSheetHidden()) {
				closeRunnable.run();
				if (streetViewLocation == null) {
					myLocationRunnable.run();
				}
				return false;
			}
			if (collapseSearch()) {
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The licenses entry appears only when its description string is not empty.
	 */
	private boolean hasLicenses() {
		return !StringUtils.isEmpty(getResources().getString(R.string.android_core_licenses_description));
	}

	private boolean isRefreshVisible() {
		Category category = service.getCategory();
		return category != null && category.isRefreshVisible();
	}

	/**
	 * Categories are offered only when there are at least two subcategories and the category is
	 * not single-level.
	 */
	protected boolean isCategoryMenuVisible() {
		Category current = service.category;
		return current != null && current.subCategories != null && current.subCategories.size() > 1
				&& !current.singleLevel;
	}

	public boolean skipClustering() {
		return false;
	}

	/**
	 * An exact eight-character code toggles master mode, stores it and closes the search.
	 * Otherwise the query is stored and highlighted. Empty text refreshes the list, one or two
	 * characters do nothing more, and three or more restart the 500 ms wait. Typing "caf" then
	 * "cafe" within 500 ms filters once, with "cafe".
	 */
	public boolean onSearchTextChanged(String query) {
		if (query != null && query.length() == 8) {
			char[] chars = query.toCharArray();
			if (chars[0] == 'b' && chars[1] == 'a' && chars[2] == 'l' && chars[3] == 'i'
					&& chars[4] == '2' && chars[5] == '0' && chars[6] == '1' && chars[7] == '4') {
				// Hidden code that toggles the master mode
				Analytics.isMaster = !Analytics.isMaster;
				getAppPreferences().edit().putBoolean("is_master", Analytics.isMaster).apply();
				collapseSearch();
				return false;
			}
		}
		MainActivity.searchQuery = query;
		AppUtils.setHighlightWords(query);
		if (StringUtils.isEmpty(query)) {
			listAdapter.refresh();
			if (listAdapter != null) {
				listAdapter.refresh();
			}
		} else if (query.length() >= 3) {
			// Removing the pending run first means only the last change in a burst of typing
			// filters the list.
			handler.removeCallbacks(searchRunnable);
			handler.postDelayed(searchRunnable, 500L);
		}
		return true;
	}

	/**
	 * Submitting just switches to page 0; returning true tells the SearchView the submit was
	 * handled, so it does not launch a search activity.
	 */
	public boolean onSearchSubmit(String query) {
		if (viewPager.getCurrentItem() != 0) {
			viewPager.setCurrentItem(0);
		}
		return true;
	}

	/**
	 * Returning true lets the search item collapse; both lists are refreshed to drop the filter.
	 */
	public boolean onSearchCollapse(MenuItem item) {
		keepSearch = false;
		searchExpanded = false;
		listAdapter.refresh();
		favoriteAdapter.refresh();
		clearSearch();
		return true;
	}

	/**
	 * Collapses the search item if it is expanded and reports whether it was, so the back key and
	 * toolbar icon know whether they used the press.
	 */
	boolean collapseSearch() {
		boolean expanded = false;
		if (menu != null) {
			MenuItem searchMenuItem = menu.findItem(R.id.search);
			if (searchMenuItem != null) {
				expanded = searchMenuItem.isActionViewExpanded();
				if (expanded) {
					searchMenuItem.collapseActionView();
				}
			}
		}
		return expanded;
	}

	/**
	 * The old query is restored 250 ms after expanding without submitting it, so it only shows the
	 * text again.
	 */
	public boolean onSearchExpand(MenuItem item) {
		closeDrawer();
		if (keepSearch) {
			clearSearch();
		} else {
			setPage(Destination.list);
		}
		if (!StringUtils.isEmpty(searchQuery)) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					searchView.setQuery(searchQuery, false);
				}
			}, 250L);
		}
		searchExpanded = true;
		return true;
	}

	/**
	 * The reset is posted 10 ms later and only while the search view is visible. The empty text
	 * reaches onSearchTextChanged, which refreshes the list.
	 */
	final void clearSearch() {
		if (searchView != null && searchView.getVisibility() == View.VISIBLE) {
			searchView.postDelayed(new Runnable() {
				@Override
				public void run() {
					searchView.setQuery("", true);
					searchView.onActionViewCollapsed();
				}
			}, 10L);
		}
	}

	/**
	 * Adds the item to or removes it from the favorites and returns true when it is now a
	 * favorite. A removal made from a page after index 1 offers an undo snackbar showing the
	 * title, or the address when there is no title. Afterwards the change flag is set, the markers
	 * and both lists are rebuilt, and the detail is refreshed if the selected marker shows this
	 * same item.
	 */
	private boolean toggleFavorite(final Category category, Item item) {
		checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		boolean wasFavorite = getFavorite(item) != null;
		if (wasFavorite) {
			int position = favoriteAdapter.indexOf(item);
			if (position >= 0 && viewPager.getCurrentItem() > 1) {
				final Item favorite = favoriteAdapter.getItemAt(position);
				char[] title = favorite.getTitle();
				char[] address = favorite.getAddress();
				if (title != null || address != null) {
					String text = new String(title != null ? favorite.getTitle() : address);
					View.OnClickListener undo = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							category.addFavorite(favorite);
							favoriteAdapter.reloadData();
						}
					};
					Snackbar.make(appBarLayout, text, Snackbar.LENGTH_LONG).setAction(android.R.string.cancel, undo).show();
				}
			}
			category.removeFavorite(item);
		} else {
			category.addFavorite(item);
			service.updateItems(Destination.fav);
			Analytics.logEvent(this, "client", item.isMySearch() ? "add_fav_my" : "add_fav");
		}
		ItemService.favoritesChanged = true;
		refreshMarkers(category, item);
		listAdapter.reloadData();
		favoriteAdapter.reloadData();
		Marker marker = mapView.getSelectedMarker();
		if (detail != null && detail.itemHolder.item != null && detail.itemHolder.item.id != null && marker != null
				&& detail.itemHolder.item.id.equals(marker.getTitle())) {
			refreshDetail();
		}
		return !wasFavorite;
	}

	private void refreshMarkers(Category category, Item item) {
		buildMarkers(false, service.category.zoomToItems, skipClustering(), false, category, item);
	}

	/**
	 * Hides the option view when the option is disabled or has neither icon nor label. The icon is
	 * drawn at its minimum size above the text. The label is set only when it differs from the
	 * current one.
	 */
	public void setOption(TextView view, CharSequence label, Integer icon, boolean enabled) {
		if (view != null) {
			boolean visible;
			if (enabled && (icon != null || label != null)) {
				visible = true;
			} else {
				visible = false;
			}
			AppUtils.setVisibleOrGone(view, visible);
			if (visible) {
				if (icon != null) {
					Drawable drawable = getResources().getDrawable(icon.intValue());
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					view.setCompoundDrawables(null, drawable, null, null);
				}
				if (label != null && !label.equals(view.getText())) {
					view.setText(label);
				}
			}
		}
	}

	/**
	 * MyX is a paid feature: unpaid users get the upgrade dialog instead.
	 */
	public void openMyX() {
		if (isPaid()) {
			showMyXDialog();
		} else {
			showUpgradeDialog();
		}
	}

	@TargetApi(16)
	public Dialog showMyXDialog() {
		if (myXDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			myXList = (ListView) getLayoutInflater().inflate(R.layout.myx_dialog, null);
			AppUtils.enableLayoutTransition(myXList);
			SwipeDismissListener touchListener = new SwipeDismissListener(myXList,
					new SwipeDismissListener.Callback() {
						@Override
						public boolean canDismiss(int position) {
							return true;
						}

						@Override
						public void onDismiss(ListView listView, int[] positions) {
							myXAdapter.notifyDataSetChanged();
						}
					});
			myXList.setOnTouchListener(touchListener);
			myXList.setOnScrollListener(touchListener.makeScrollListener());
			View titleView = getLayoutInflater().inflate(R.layout.myx_title, null);
			((ImageView) titleView.findViewById(R.id.x_list_plus)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					myXDialog.dismiss();
				}
			});
			builder.setCustomTitle(titleView);
			builder.setView(myXList);
			myXDialog = builder.create();
			myXDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					service.scheduleRefreshXDefault(ItemService.ScheduleType.STOP, true);
				}
			});
			myXList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					myXDialog.dismiss();
					selectItem((Item) parent.getItemAtPosition(position));
				}
			});
		}
		try {
			List<Item> items = AppUtils.getMyXs(this);
			if (items != null) {
				if (items.size() == 0) {
					items.add(createMyXItem(items));
					items.add(createMyXItem(items));
				}
				myXAdapter = new MyXAdapter(this, this, items);
				myXList.setAdapter(myXAdapter);
			}
		} catch (Throwable t) {
			Log.e("getAlarmsDialog", "getAlarmsDialog", t);
		}
		myXDialog.show();
		return myXDialog;
	}

	protected int getMaxMyXCount() {
		return Integer.MAX_VALUE;
	}

	/**
	 * New entries take the current time in milliseconds as their id.
	 */
	protected Item createMyXItem(List<Item> items) {
		Item out = new Item();
		if (out.id == null) {
			out.id = "" + System.currentTimeMillis();
		}
		return out;
	}

	protected boolean hasExtraListOption() {
		return false;
	}

	protected boolean hasExtraDetailOption() {
		return false;
	}

	protected void appendDescription(Item item, StringBuilder content) {
	}

	/**
	 * Single-level categories take the color from the status renderer; otherwise the icon of the
	 * item's first option is used, and items without options get null.
	 */
	protected final Integer getItemIcon(Category category, Item item, Destination page) {
		Integer icon = null;
		if (service.category.singleLevel) {
			icon = getStatusIcon().getSmallColor(item);
		} else if (item.options != null && item.options.length > 0) {
			icon = service.getOptionIcon(item, item.getFirstOption(), page);
		}
		return icon;
	}

	/**
	 * Favorites are highlighted on every page, and every item is highlighted on the news page.
	 */
	protected boolean isHighlighted(Item item, Destination page) {
		return item != null && (service.getCategory().getFavorite(item.id) != null || page == Destination.news);
	}

	protected void onBindHolder(ItemHolder holder) {
	}

	protected boolean isCompassEnabled() {
		return true;
	}

	protected Item getFavorite(Item item) {
		return item == null ? null : service.getCategory().getFavorite(item.id);
	}

	protected Item resolveItem(Item item) {
		return item;
	}

	protected boolean trackWebVisits() {
		return false;
	}

	/**
	 * Both coordinates must be non-zero, so an item at (45.0, 0.0) counts as having no location.
	 */
	protected boolean hasLocation(Item item) {
		return item.latitude != 0.0 && item.longitude != 0.0;
	}

	/**
	 * Menu item ids are the option numbers, which lets onOptionSelected pass getItemId straight to
	 * runOption.
	 */
	protected void fillOptionsMenu(PopupMenu popupMenu, Category category, Category subCategory, Item item,
			boolean active) {
		for (Integer option : getOptions(category, item)) {
			MenuItem menuItem = popupMenu.getMenu().add(0, option.intValue(), 0, getOptionTitle(option));
			menuItem.setVisible(true);
			menuItem.setIcon(getOptionIcon(option, item));
		}
	}

	protected boolean onOptionSelected(MenuItem menuItem, Item item) {
		return runOption(menuItem.getItemId(), menuItem.getActionView(), service.getCategory(), item);
	}

	protected boolean isStreetViewEnabled() {
		return true;
	}

	/**
	 * Street view also needs API level 16 or later.
	 */
	protected boolean canUseStreetView() {
		return isStreetViewEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * Looks the selected item up again by id in the current category so the detail shows fresh
	 * data. If the category no longer has it, the stored favorite copy is shown instead, and with
	 * no selection nothing happens.
	 */
	public void refreshDetail() {
		Item selected = detail.itemHolder.item;
		Category category = service == null ? null : service.getCategory();
		if (selected != null) {
			Item item = category.getItem(detail.itemHolder.item.id);
			showDetail(item == null ? getFavorite(detail.itemHolder.item) : item);
		}
	}

	protected void showDetail(Item item) {
		displayDetail(item, 0L, false);
	}

	/**
	 * Fills the detail sheet for the item. A preview leaves the selected item unchanged. A hidden
	 * sheet is opened in the state getSheetStateFor picks. lastShownItem is updated last, so
	 * bindSlides still compares against the previously shown item.
	 */
	protected void displayDetail(Item item, long delay, boolean preview) {
		if (item != null) {
			handler.removeCallbacks(delayedRunnable);
			if (delay > 0L) {
				handler.postDelayed(delayedRunnable, delay);
			}
			boolean isLandscape = getResources().getConfiguration().orientation
					== Configuration.ORIENTATION_LANDSCAPE;
			boolean online = Analytics.isNetworkAvailable(this);
			Category parent = service.getCategory();
			Category itemCategory = parent.getCategory(item);
			try {
				bindHeader(parent, itemCategory, item, isLandscape, online, preview);
			} catch (IOException e) {
				Analytics.logException(this, e, false);
			}
			bindProgress(parent, itemCategory, item, isLandscape, online, preview);
			bindSlides(parent, itemCategory, item, isLandscape, online);

			if (service.isRefreshing()) {
				AppUtils.setTextOrHide(detail.itemHolder.statusView,
						getResources().getString(R.string.android_core_loading) + " ...");
			}
			if (!preview) {
				detail.itemHolder.item = item;
			}
			updateCompass();
			if (isSheetHidden()) {
				onSheetState(getSheetStateFor(item));
			}
			lastShownItem = item;
		}
	}

	/**
	 * 0 opens the sheet collapsed at its peek height; onSheetState maps -1 to hidden and any other
	 * value to expanded.
	 */
	protected int getSheetStateFor(Item item) {
		return 0;
	}

	protected void bindHeader(Category category, Category subCategory, Item item, boolean isLandscape,
			boolean online, boolean preview) throws IOException {
		// Clearing the header tag before binding drops whatever the previous item left there.
		detail.itemHolder.headerView.setTag(null);
		detail.itemHolder.bind(item);
		if (detail.fab != null) {
			Integer fabIcon = getFabIcon(item);
			AppUtils.setVisible(detail.fab, fabIcon != null);
			if (fabIcon != null) {
				detail.fab.setImageResource(fabIcon);
			}
		}
	}

	/**
	 * The seek bar shows only when getProgress returns a value, and any error while setting it
	 * hides it and logs the failure.
	 */
	protected void bindProgress(Category category, Category subCategory, Item item, boolean isLandscape,
			boolean online, boolean preview) {
		AppUtils.setTextOrHide(detail.subtitleView, item.subtitle);
		try {
			Integer progress = getProgress(item);
			detail.seekBar.setVisibility(progress == null ? View.GONE : View.VISIBLE);
			if (progress != null) {
				detail.seekBar.setProgress(progress.intValue());
			}
		} catch (Throwable t) {
			detail.seekBar.setVisibility(View.GONE);
			Analytics.logException(this, t, false);
		}
	}

	protected Integer getProgress(Item item) {
		return null;
	}

	@Override
	public void onSliderClick(BaseSliderView slide) {
		if ("streetview".equalsIgnoreCase(slide.getDescription())) {
			showPanorama();
		} else {
			Category category = service.getCategory();
			if (service.getFormatter().getItemUrl(category, detail.itemHolder.item) != null) {
				runOption(optionWeb, slide.getView(), category, detail.itemHolder.item);
			}
		}
	}

	/**
	 * Reads a field declared on the object's own runtime class, not on its superclasses; a null
	 * object or any reflection failure gives null.
	 */
	private Object readField(Object object, String name) {
		Object value = null;
		if (object != null) {
			try {
				Field declaredField = object.getClass().getDeclaredField(name);
				if (declaredField != null) {
					declaredField.setAccessible(true);
					value = declaredField.get(object);
				}
			} catch (Throwable t) {
			}
		}
		return value;
	}

	/**
	 * Adds the slides directly to the slider adapter when its internals are reachable, one by one otherwise.
	 */
	private void addSlides(List<BaseSliderView> slideList) {
		// When both internals are found, all slides go into the adapter's list with one
		// notifyDataSetChanged instead of one per slide; otherwise addSlider is called for each
		// slide.
		SliderAdapter adapter = (SliderAdapter) readField(detail.slider,
				"mSliderAdapter");
		ArrayList imageContents = (ArrayList) readField(adapter, "mImageContents");
		if (adapter != null && imageContents != null) {
			for (BaseSliderView slide : slideList) {
				slide.setOnImageLoadListener(adapter);
				imageContents.add(slide);
			}
			adapter.notifyDataSetChanged();
		} else {
			for (BaseSliderView slide : slideList) {
				detail.slider.addSlider(slide);
			}
		}
	}

	/**
	 * Slides, description and options are rebuilt only when the item differs from the last shown
	 * one. Slides need at least one image link and a screen taller than 300 dp.
	 */
	protected void bindSlides(Category category, Category subCategory, Item item, boolean isLandscape,
			boolean online) {
		if (item != null) {
			if (!FeedUtils.equalsNullSafe(lastShownItem, item)) {
				Point size = new Point();
				((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
				List<ItemFormatter.Link> images = service.getFormatter().buildLinks(category, item, Destination.detail,
						new ResourceTranslator(this), canUseStreetView());
				boolean showSlides;
				if (images != null && images.size() > 0 && Analytics.pxToDp(size.y, this) > 300) {
					showSlides = true;
				} else {
					showSlides = false;
				}
				if (showSlides) {
					detail.slider.removeAllSliders();
					slides.clear();
					for (ItemFormatter.Link image : images) {
						if (streetViewLocation != null && image.url != null) {
							// For a street-view launch, "location=1,2&heading=0" becomes
							// "location=48.8,2.3&pitch=10.0&heading=90.0" when the launch values
							// are {48.8, 2.3, 90, 10}, with the rest of the URL kept.
							image.url = image.url.replaceAll("(.*)location=([^&]*)&heading=0(.*)",
									"$1location=" + streetViewLocation[0] + "," + streetViewLocation[1]
											+ "&pitch=" + streetViewLocation[3]
											+ "&heading=" + streetViewLocation[2] + "$3");
						}
						// Offline, only images already in the cache get a slide.
						if (!WebImage.isCached(this, image.url, true, true) && !online) {
							continue;
						}
						BaseSliderView slide;
						if (!StringUtils.isEmpty(image.label)) {
							slide = new DescriptionSlide(this).tag(item.id).description(image.label);
						} else {
							slide = new PlainSlide(this).tag(item.id);
						}
						slide.image(image.url).setScaleType(BaseSliderView.ScaleType.Fit).setOnSliderClickListener(this);
						slide.getBundle().putString("extra", image.label);
						slides.add(slide);
					}
					addSlides(slides);
					// Auto-cycling every 8 seconds runs only with two or more slides and not for a
					// street-view launch.
					if (showSlides && streetViewLocation == null && slides.size() > 1) {
						detail.slider.startAutoCycle(8000L, 8000L, true);
					}
					detail.slider.setIndicatorVisibility(slides.size() == 1
							? PagerIndicator.IndicatorVisibility.Invisible
							: PagerIndicator.IndicatorVisibility.Visible);
					// If every image was skipped, the slider is hidden even though it had links.
					showSlides = showSlides && slides.size() > 0;
				}
				AppUtils.setVisible(detail.slider, showSlides);
				AppUtils.setVisible(detail.sliderIndicator, showSlides && slides.size() > 1);
				CharSequence description = null;
				try {
					description = service.getFormatter().buildHtml(Destination.detail, category, item,
							new ResourceTranslator(this), canUseStreetView());
				} catch (IOException e) {
					Analytics.logException(this, e, false);
				}
				AppUtils.setSpannedText(detail.itemHolder.descriptionView, description == null ? null
						: Html.fromHtml(description.toString(), imageGetter, AppUtils.spanCache));
				// Each of the eight option views maps to one bit of the item's option mask, from 1
				// up to 128, and the panel shows when any bit is set.
				boolean option1 = item.hasOption((short) 1);
				boolean option2 = item.hasOption((short) 2);
				boolean option3 = item.hasOption((short) 4);
				boolean option4 = item.hasOption((short) 8);
				boolean option5 = item.hasOption((short) 16);
				boolean option6 = item.hasOption((short) 32);
				boolean option7 = item.hasOption((short) 64);
				boolean option8 = item.hasOption((short) 128);
				setOption(detail.option1, service.getPlainOptionText(item, (short) 1),
						service.getOptionIcon(item, (short) 1, Destination.detail), option1);
				setOption(detail.option2, service.getPlainOptionText(item, (short) 2),
						service.getOptionIcon(item, (short) 2, Destination.detail), option2);
				setOption(detail.option3, service.getPlainOptionText(item, (short) 4),
						service.getOptionIcon(item, (short) 4, Destination.detail), option3);
				setOption(detail.option4, service.getPlainOptionText(item, (short) 8),
						service.getOptionIcon(item, (short) 8, Destination.detail), option4);
				setOption(detail.option5, service.getPlainOptionText(item, (short) 16),
						service.getOptionIcon(item, (short) 16, Destination.detail), option5);
				setOption(detail.option6, service.getPlainOptionText(item, (short) 32),
						service.getOptionIcon(item, (short) 32, Destination.detail), option6);
				setOption(detail.option7, service.getPlainOptionText(item, (short) 64),
						service.getOptionIcon(item, (short) 64, Destination.detail), option7);
				setOption(detail.option8, service.getPlainOptionText(item, (short) 128),
						service.getOptionIcon(item, (short) 128, Destination.detail), option8);
				AppUtils.setVisible(detail.optionsPanel, option1 || option2 || option3 || option4
						|| option5 || option6 || option7 || option8);
			}
			// Cycling stops whenever the sheet is hidden, even when the slides were not rebuilt.
			if (isSheetHidden()) {
				detail.slider.stopAutoCycle();
			}
		}
	}

	/**
	 * Runs option numbers 1 to 7 and returns false only for other numbers. Web visits are marked
	 * on the item and the change flags set only when trackWebVisits is on. The category cases do
	 * nothing but still return true when the category is null. The note dialog saves its text only
	 * on Ok.
	 */
	private boolean runOption(Integer option, View view, Category category, final Item item) {
		switch (option) {
			case 1:
				AppUtils.dialNumber(this, item.phone);
				return true;
			case 2:
				AppUtils.openUrl(this, service.getFormatter().getItemUrl(category, item));
				if (trackWebVisits() && !item.webVisited) {
					item.webVisited = true;
					ItemService.itemsChanged = true;
					ItemService.favoritesChanged = true;
					return true;
				}
				break;
			case 3:
				if (category != null) {
					AppUtils.dialNumber(this, category.getCategory(item).phone);
					return true;
				}
				break;
			case 4:
				if (category != null) {
					AppUtils.openUrl(this, category.getCategory(item).web);
					return true;
				}
				break;
			case 5:
				if (category != null) {
					AppUtils.sendEmail(this, "", null, category.getCategory(item).email);
					return true;
				}
				break;
			case 6:
				AppUtils.openUrl(this, item.document);
				return true;
			case 7: {
				final EditText note = new EditText(this);
				note.setLines(3);
				note.setGravity(Gravity.TOP);
				note.setText(item.note == null ? "" : item.note);
				CustomDialog noteDialog = new CustomDialog.Builder(this, getResources().getString(R.string.android_core_note),
						"Ok").build();
				noteDialog.setCustomView(note);
				noteDialog.setClickListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						item.note = note.getText().toString();
						ItemService.itemsChanged = ItemService.favoritesChanged = true;
					}
				});
				noteDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				note.selectAll();
				noteDialog.show();
				return true;
			}
			default:
				return false;
		}
		return true;
	}

	private String getOptionTitle(Integer option) {
		return describeOption(option, null, null);
	}

	/**
	 * Builds the menu title, with detail on a second line when an item or category is given. The
	 * web case shows only the URL's host, or the raw text when it does not parse. The document
	 * case shows the part after the last slash, so "files/menu.pdf" gives "menu.pdf".
	 */
	private String describeOption(Integer option, Category category, Item item) {
		String title = "";
		switch (option) {
			case 0:
				title = "Annuler";
				break;
			case 1:
				title = getResources().getString(R.string.android_core_phone) + (item == null ? "" : "\n" + item.phone);
				break;
			case 2: {
				String url = item == null ? "" : item.web;
				try {
					url = new URL(url).getHost();
				} catch (MalformedURLException e) {
				}
				title = getResources().getString(R.string.android_core_web) + (item == null ? "" : "\n" + url);
				break;
			}
			case 3:
				title = getResources().getString(R.string.android_core_phone)
						+ (category == null ? "" : "\n" + category.getCategory(item).phone);
				break;
			case 4:
				title = getResources().getString(R.string.android_core_web)
						+ (category == null ? "" : "\n" + category.getCategory(item).web);
				break;
			case 5:
				title = getResources().getString(R.string.android_core_email)
						+ (category == null ? "" : "\n" + category.getCategory(item).email);
				break;
			case 6: {
				String url = item == null ? "" : item.document;
				int i = url.lastIndexOf('/');
				if (i >= 0) {
					url = url.substring(i + 1);
				}
				title = getResources().getString(R.string.android_core_doc)
						+ (item != null && url != null ? "\n" + url : "");
				break;
			}
			case 7:
				title = getResources().getString(R.string.android_core_note);
				break;
			default:
				break;
		}
		return title;
	}

	/**
	 * Document icons follow the file ending: .pdf, .png, or the info icon for anything else.
	 */
	private int getOptionIcon(Integer option, Item item) {
		int icon = 0;
		switch (option) {
			case 0:
				icon = R.drawable.feedback;
				break;
			case 1:
			case 3:
				icon = R.drawable.call;
				break;
			case 2:
			case 4:
				icon = R.drawable.web;
				break;
			case 5:
				icon = R.drawable.email;
				break;
			case 6:
				icon = item != null && item.document != null && item.document.endsWith(".pdf") ? R.drawable.pdf
						: item != null && item.document != null && item.document.endsWith(".png") ? R.drawable.png
						: R.drawable.info;
				break;
			case 7:
				icon = R.drawable.note;
				break;
			default:
				break;
		}
		return icon;
	}

	/**
	 * Options come in a fixed order: email, phone, note (always), web, document. An item phone
	 * wins over the category phone, and only devices with telephony get either; an item URL wins
	 * over the category web. An item with a phone and a document in a category with an email, on a
	 * phone without any URL, gives {5, 1, 7, 6}.
	 */
	private Integer[] getOptions(Category category, Item item) {
		List<Integer> out = new ArrayList<>();
		Category itemCategory = category == null ? null : category.getCategory(item);
		if (itemCategory != null && itemCategory.email != null) {
			out.add(optionEmail);
		}
		if (item != null && item.phone != null && Analytics.hasTelephony(this)) {
			out.add(optionPhone);
		} else if (itemCategory != null && itemCategory.phone != null && Analytics.hasTelephony(this)) {
			out.add(optionCategoryPhone);
		}
		out.add(optionNote);
		if (service.getFormatter().getItemUrl(category, item) != null) {
			out.add(optionWeb);
		} else if (itemCategory != null && itemCategory.web != null) {
			out.add(optionCategoryWeb);
		}
		if (item != null && item.document != null) {
			out.add(optionDoc);
		}
		return out.toArray(new Integer[out.size()]);
	}

	private boolean isPanoramaFullScreen() {
		return false;
	}

	/**
	 * Rotates the image about its center through an image matrix and makes sure the arrow is
	 * visible.
	 */
	public void rotateCompass(ImageView compassIcon, double angle) {
		if (compassIcon != null) {
			Matrix matrix = new Matrix();
			compassIcon.setScaleType(ImageView.ScaleType.MATRIX);
			matrix.postRotate((float) angle, compassIcon.getWidth() / 2, compassIcon.getHeight() / 2);
			compassIcon.setImageMatrix(matrix);
			if (compassIcon.getVisibility() != View.VISIBLE) {
				compassIcon.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Angle for the arrow: 360 minus the device heading plus the bearing to the item, minus the
	 * screen rotation. Heading 90 and bearing 45 give 315, or 225 with the screen turned 90
	 * degrees. The result is not wrapped into 0 to 360. With no location or an item at a zero
	 * coordinate, the input angle is returned unchanged.
	 */
	public double getBearing(Location location, Item item, double currentAngleToRotate) {
		if (location != null && item.latitude != 0.0 && item.longitude != 0.0) {
			Location itemLocation = new Location("");
			itemLocation.setLatitude(item.latitude);
			itemLocation.setLongitude(item.longitude);
			currentAngleToRotate = 360.0 - currentAngleToRotate + location.bearingTo(itemLocation);

			// Compensate the screen rotation
			switch (displayRotation) {
				case Surface.ROTATION_90:
					currentAngleToRotate -= 90.0;
					break;
				case Surface.ROTATION_180:
					currentAngleToRotate -= 180.0;
					break;
				case Surface.ROTATION_270:
					currentAngleToRotate -= 270.0;
					break;
				default:
					break;
			}
		}
		return currentAngleToRotate;
	}

	/**
	 * Pushes the last heading to the detail and the visible list, then resets it to -1 so the next
	 * sensor reading is accepted without the jump filter, and reads the current screen rotation
	 * for getBearing.
	 */
	public void updateCompass() {
		if (detail != null) {
			detail.itemHolder.rotate(azimuth);
		}
		if (listRecycler != null && listAdapter != null && listRecycler.getVisibility() == View.VISIBLE) {
			rotateListCompasses(listRecycler, azimuth);
		}
		azimuth = -1.0;
		displayRotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
	}

	/**
	 * Walks the visible rows through their holder tags. A row's arrow is hidden when its item has
	 * neither coordinate set and is rotated toward the item otherwise.
	 */
	public void rotateListCompasses(RecyclerView list, double currentAngleToRotate) {
		if (isCompassEnabled()) {
			int childCount = list.getChildCount();
			for (int i = 0; i <= childCount; i++) {
				View child = list.getChildAt(i);
				if (child != null) {
					ItemHolder tag = (ItemHolder) child.getTag();
					boolean hasPosition = tag.item.latitude != 0.0 || tag.item.longitude != 0.0;
					if (hasPosition) {
						rotateCompass(tag.compassView, getBearing(service.getCurrentLocation(), tag.item,
								currentAngleToRotate));
					}
					AppUtils.setVisible(tag.compassView, hasPosition);
				}
			}
		}
	}

	final boolean isSheetHidden() {
		return bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN;
	}

	@Override
	public boolean isSheetLocked() {
		return false;
	}

	/**
	 * Height taken by the visible ad plus the toolbar: a 150 px ad and a 168 px toolbar give 318.
	 */
	private int getBottomOffset() {
		View adView = mapView.getAdView();
		return (adView != null && adView.getVisibility() == View.VISIBLE ? adView.getHeight() : 0)
				+ toolbar.getHeight();
	}

	@Override
	public void onSheetState(int state) {
		if (state == -1) {
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
		} else if (state == 0) {
			peekHeight = Analytics.dpToPx(132, this) + getBottomOffset();
			bottomSheetBehavior.setPeekHeight(peekHeight);
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
		} else {
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		}
	}

	public void startCompass() {
		if (isCompassEnabled()) {
			registerSensors();
		}
	}

	/**
	 * The accelerometer runs at the normal rate and the magnetometer at the faster game rate; the
	 * heading is reset so the first new reading is accepted.
	 */
	private void registerSensors() {
		azimuth = -1.0;
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_GAME);
		sensorsRegistered = true;
	}

	private void unregisterSensors() {
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
		sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
		sensorsRegistered = false;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event != null) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				gravity = event.values;
			}
			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				geomagnetic = event.values;
			}
			if (gravity != null && geomagnetic != null) {
				float[] rotation = new float[9];
				if (SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
					float[] orientation = new float[3];
					SensorManager.getOrientation(rotation, orientation);
					// The orientation angle is in radians from -pi to pi; converting and adding
					// 360 modulo 360 turns -30 degrees into 330.
					double newAzimuth = (Math.toDegrees(orientation[0]) + 360.0) % 360.0;
					float pitch = orientation[1];

					// Ignore tiny changes and jumps
					if (pitch < 1.0F && pitch > -1.0F
							&& (azimuth == -1.0 || (Math.abs(newAzimuth - azimuth) > 3.0
							&& Math.abs(newAzimuth - azimuth) < 30.0))) {
						// Reached only with the pitch inside about ±57 degrees (1 radian), and for
						// the first reading or a change of more than 3 and less than 30 degrees.
						// From 100, 102 and 150 are ignored while 110 is accepted. The difference
						// is not wrapped, so 358 to 2 counts as 356 and is ignored.
						azimuth = newAzimuth;
						if (!isSheetHidden() && detail.itemHolder.compassView.getVisibility() == View.VISIBLE) {
							detail.itemHolder.rotate(azimuth);
						}
						if (listAdapter != null && listRecycler.getVisibility() == View.VISIBLE) {
							rotateListCompasses(listRecycler, azimuth);
						}
						if (favoriteAdapter != null && favoriteRecycler.getVisibility() == View.VISIBLE) {
							rotateListCompasses(favoriteRecycler, azimuth);
						}
					}
				}
			}
		}
	}

	/**
	 * Closes the overlay and the panorama, either or both, and reports whether anything was
	 * closed.
	 */
	private boolean closeOverlays() {
		boolean closed = false;
		if (overlayView != null) {
			hideOverlayView(true);
			closed = true;
		}
		if (panoramaShown) {
			hidePanorama(true);
			closed = true;
		}
		return closed;
	}

	public void hideOverlay() {
		hideOverlayView(false);
	}

	/**
	 * overlayView is static, so it is cleared here to drop the view once it is detached.
	 */
	public void hideOverlayView(boolean animate) {
		AppUtils.detachView(animate, container, overlayView);
		overlayView = null;
	}

	public void hidePanorama(boolean animate) {
		AppUtils.detachView(animate, container, panoramaView);
		panoramaShown = false;
	}

	public void showPanorama() {
		openPanorama(detail.itemHolder.item);
	}

	/**
	 * Does nothing when no panorama view exists, which is the case when street view cannot be
	 * used. A street-view launch uses its heading and pitch and position. Otherwise the current
	 * zoom and tilt are kept, the camera faces north, and the position is the item's coordinates.
	 */
	public void openPanorama(Item item) {
		if (panoramaView != null) {
			StreetViewPanorama panorama = panoramaView.getStreetViewPanorama();
			AppUtils.addViewTop(isPanoramaFullScreen(), true, container, panoramaView);
			StreetViewPanoramaCamera camera = panorama.getPanoramaCamera();
			if (streetViewLocation != null) {
				panorama.animateTo(new StreetViewPanoramaCamera.Builder().bearing((float) streetViewLocation[2])
						.tilt((float) streetViewLocation[3]).build(), 500L);
				panorama.setPosition(new LatLng(streetViewLocation[0], streetViewLocation[1]));
			} else {
				panorama.animateTo(new StreetViewPanoramaCamera.Builder().zoom(camera.zoom).tilt(camera.tilt).bearing(0.0F)
						.build(), 500L);
				panorama.setPosition(new LatLng(item.latitude, item.longitude));
			}
			Analytics.logEvent(this, "client", "panorama");
			panoramaShown = true;
		}
	}
}
