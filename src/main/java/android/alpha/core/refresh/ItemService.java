/*
 * Holds one Category of items and keeps bound screens, the notification bar and home-screen
 * widgets in step with it and with the device location. onCreate fills the category from the JSON
 * cache, then from the bundled raw resource, and finally from an empty category, and then restores
 * the last saved location. Each location reading goes through onLocationChanged into
 * onLocationUpdate, which re-sorts lists once the device has moved far enough, notifies listeners
 * and asks for a server sync. The first ItemListener added starts scheduling, and removing the
 * last one writes items and favorites to disk. Intents sent to onStartCommand drive refreshes,
 * timer toggles, notification cancel and share actions, and pushed items, while subclasses supply
 * scheduling, the formatter and the notification hooks.
 */
package android.alpha.core.refresh;

import alpha.core.model.Category;
import alpha.core.model.Item;

import alpha.core.model.io.CategoryReader;
import alpha.core.model.io.CategoryWriter;

import android.Manifest;
import android.alpha.core.AppUtils;
import android.alpha.core.Widget;
import android.alpha.core.util.AlertTypesPreference;
import android.alpha.core.util.DistanceFormatter;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import app.feed.FeedUtils;
import app.item.format.ItemFormatter;
import app.item.format.TextUtil;

import com.alrovo.view.MapFragment;
import com.alrovo.view.WeatherTileProvider;

import app.util.Analytics;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import dravenia.android.alpha.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Background service that loads the items, tracks the location and keeps
 * the notification bar and the widgets up to date.
 */
public abstract class ItemService extends Service implements LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Values kept in the "_PAYMENT" preference. isPaid and updateNotificationBar treat any value
     * other than PAYMENT_NONE as paid.
     */
    public static String PAYMENT_NONE = "NO_PAID";
    public static String PAYMENT_PAID = "PAID";
    /**
     * Static three-state flag shared by every instance. It stays null until onLocationUpdate or
     * onCreate sets it. TRUE means the last location was inside a nearby category, or that no
     * nearby categories are known. Only TRUE allows the bar, the connectivity reschedule and the
     * 25 m list re-sort.
     */
    public static Boolean nearby = null;
    public long timestamp;

    /**
     * The working data set. After onCreate it is non-null, and most methods below dereference it
     * without a null check.
     */
    public Category category;
    /**
     * Read from the "_CHANGES.json" cache file in onCreate and written back beside the main cache
     * by storeItems whenever it is non-null.
     */
    public Category changes;

    /**
     * Static dirty flags. storeItems and storeFavorites return at once unless their flag is set,
     * and clear it after they run.
     */
    public static boolean itemsChanged;
    public static boolean favoritesChanged;
    private LocalBinder binder;

    /**
     * Last accepted location. The other four fields are anchors that onLocationUpdate measures new
     * readings against.
     */
    protected Location currentLocation;
    /**
     * categoryLocation and listLocation record where the nearby categories and the item list were
     * last sorted. refreshLocation and alertLocation record where the last sync requests were
     * sent.
     */
    protected Location categoryLocation;
    protected Location listLocation;
    protected Location refreshLocation;
    protected Location alertLocation;
    /**
     * Receives each accepted location from notifyLocationListeners, together with the nearby flag
     * as computed at that moment.
     */
    public interface LocationUpdateListener {
        public void onLocationUpdated(Location location, Boolean nearby);
    }

    /**
     * Replaced in onCreate by the stored "_PAYMENT" value and changed afterwards only through
     * setPaymentState.
     */
    protected String paymentState = PAYMENT_NONE;

    /**
     * Set in onConnected. connectApiClient declares a local variable with the same name and does
     * not read this field.
     */
    public boolean connected = false;

    /**
     * Passed to the subclass's scheduleUpdate. RESCHEDULE is used when the first listener joins or
     * when connectivity returns while nearby, BACKGROUND_ONCE on a REFRESH intent, and STOP when
     * the last listener leaves.
     */
    public enum ScheduleType { RESCHEDULE, ASAP, BACKGROUND_ONCE, STOP };

    /**
     * Returned from onBind so that clients in the same process can call getService and use the
     * service object directly.
     */
    public class LocalBinder extends Binder {
        private ItemService service;
        public LocalBinder(ItemService service) {
            this.service = service;
        }

        public ItemService getService() {
            return this.service;
        }
    }

    /**
     * Callbacks delivered by the notify methods to every registered listener, in HashSet order.
     */
    public static interface ItemListener {
        public void onRefreshed(boolean transparent, boolean offline);
        public void onError(String error, Throwable exc);
        public void onCategoryUpdated(Category cat, boolean changed);
        public void onPaymentChanged(String paymentState);
        public void onLoading(boolean loading);
        public void onCategoryChanged(Category cat);
    }

    /**
     * Destination used by getItems and getCategory(). It is fixed at list, so getItems returns
     * category.items.
     */
    private ItemFormatter.Destination type = ItemFormatter.Destination.list;

    /**
     * Adapts ItemFormatter to Android resources and the current location. Both distance methods
     * return an empty string when getLocation has nothing.
     */
    protected ItemFormatter.Translator formatter = new ItemFormatter.Translator() {
        @Override
        public String getLocationName(Item item) {
            Location location = getLocation();
            if (location == null) return "";

            // The "distance" preference picks the unit: "M" gives imperial output. When the
            // preference is unset, the default follows DistanceFormatter.isImperialLocale, which
            // matches the default that storePreferences writes.
            return DistanceFormatter.formatDistance(getResources(),
                    (float) item.getDistance(location.getLatitude(), location.getLongitude()),
                    "M".equals(getPreferences().getString("distance",
                            DistanceFormatter.isImperialLocale() ? "M" : "K")));
        }

        @Override
        public String getText(String name, Object ... args) {
            // getIdentifier returns 0 for an unknown name, so result stays null and callers
            // receive null rather than an exception. A NotFoundException is rethrown as a
            // RuntimeException that carries the resource name.
            int id = getResources().getIdentifier(name, "string", ItemService.this.getPackageName());
            String result = null;

            if (id > 0) {
                try {
                    result = getResources().getString(id, args);
                } catch (Resources.NotFoundException exc) {
                    throw new RuntimeException("Resource for id not found: " + name);
                }
            }

            return result;
        }

        @Override
        public String formatTime(long time) {
            // Produces relative text such as minutes or hours ago, rounded to whole minutes and
            // abbreviated.
            return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        }

        @Override
        public String formatCoordinates(double latitude, double longitude) {
            // Same unit rule as getLocationName, but measured from the current location to the
            // given coordinates through the static Item.getDistance.
            Location location = getLocation();
            if (location == null) return "";

            return DistanceFormatter.formatDistance(
                    getResources(), (float) Item.getDistance(location.getLatitude(), location.getLongitude(), latitude, longitude), "M".equals(getPreferences().getString("distance", DistanceFormatter.isImperialLocale() ? "M" : "K")));
        }

    };

    /**
     * A HashSet, so adding the same listener twice keeps one entry. The changes from 0 to 1 and
     * from 1 to 0 entries start and stop work in addListener and removeListener.
     */
    private Set<ItemListener> listeners = new HashSet<ItemListener>();

    /**
     * Its size also selects the request in createLocationRequest: empty gives low power, non-empty
     * gives high accuracy.
     */
    private Set<LocationUpdateListener> locationListeners = new HashSet<LocationUpdateListener>();

    /**
     * While set, it replaces every reading delivered to onLocationChanged.
     */
    private Location forcedLocation = null;
    /**
     * Built lazily by connectApiClient. It is reset to null on a connection failure, on
     * suspension, in stopLocationUpdates and in getLocation, so the next connectApiClient call
     * builds a new client.
     */
    public GoogleApiClient apiClient = null;

    /**
     * LocationListener
     */
    @Override
    public void onLocationChanged(Location location) {
        if (this.forcedLocation != null) {
            location = this.forcedLocation;
        }
        // forced is false here, so even an overriding location must pass the 20 m threshold in
        // onLocationUpdate.
        onLocationUpdate(location, false);
    }

    /**
     * Builds at most max styled lines for the notification inbox and the widget. The first lines
     * are items from category.items that have timing text. If fewer than half of them are
     * favorites, favorites from the nearest category are appended or swapped in until half is
     * reached. Each line holds the timing text, an optional favorite marker column and the title.
     */
    protected List<SpannableStringBuilder> buildNotificationItems(int max, ItemFormatter.Destination destination) {
        // nearbyCategories is sorted by distance by updateItems(category), so index 0 is the
        // closest. When the list is empty this is null, and the favorite pass below then skips
        // every favorite.
        Category nearestCategory = category.nearbyCategories.size() > 0 ? category.nearbyCategories.get(0) : null;

        List<SpannableStringBuilder> items = new ArrayList<SpannableStringBuilder>();
        // Starts at max, capped by the item count. For example, max 4 with 10 items gives 4. The
        // count can grow inside the loop below.
        int size = Math.min(max, category.items.size());

        List<Item> listed = new ArrayList<Item>();
        List<Spanned> texts = new ArrayList<Spanned>();
        List<Boolean> favs = new ArrayList<Boolean>();

        int countFav = 0;

        // The loop bound is re-read on every pass because the body can raise size.
        for (int i = 0; i < size; i ++) {
            Item item = category.items.get(i);

            try {
                Appendable timing = getFormatter().getTimingText(category, item, destination, formatter);
                if (timing != null) {
                    texts.add(Html.fromHtml(timing.toString()));
                    listed.add(item);
                } else {
                    // no timing: look one item further
                    size = Math.min(size + 1, category.items.size());
                    continue;
                }
            } catch (IOException exc) {

            }

            // If getTimingText throws, the item still gets a favorite flag but no text or entry in
            // listed. In that case favs runs ahead of texts and listed.
            boolean check = category.getFavorite(item.id) != null;

            favs.add(check);
            if (check) countFav++;
        }

        // max / 2 uses integer division. With max 4 favorites are mixed in only while fewer than 2
        // listed lines are favorites, and with max 5 the target is still 2.
        if (countFav < max / 2 && category != null && category.favoriteItems != null) {
            int favoriteNumber = 1;

            for (int i = 0; i < category.favoriteItems.size(); i ++) {
                Item favorite = category.favoriteItems.get(i);
                // Saved-search entries are skipped before favoriteNumber is incremented, so they
                // do not count toward the skip.
                if (favorite.isMySearch()) continue;

                // favoriteNumber starts at 1, so the first countFav favorites are skipped; those are
                // assumed to be already among the listed items. With countFav 1, the first
                // eligible favorite is passed over.
                if ((favoriteNumber++) <= countFav) continue;

                // The live item is looked up by id in the category; the favorite entry itself
                // supplies only the id.
                Item item = category.getItem(favorite.id);
                Category itemCategory = category.getCategory(item);
                // Only favorites whose category id equals the nearest category's id qualify.
                if (itemCategory == null || nearestCategory == null || !itemCategory.id.equals(nearestCategory.id)) {
                    continue;
                }

                try {
                    Appendable timing = getFormatter().getTimingText(category, item, destination, formatter);
                    // no timing: the favorite is not listed, as items without timing are not
                    if (timing == null) continue;
                    // While there is room the favorite is appended; otherwise it overwrites an
                    // existing non-front line.
                    if (listed.size() < max) {
                        texts.add(Html.fromHtml(timing.toString()));
                        favs.add(true);
                        listed.add(item);
                    } else {
                        // The bound texts.size() - 1 keeps the index valid when texts is shorter
                        // than listed. With 4 lines listed and countFav 0, pos = min(4 - 1 - 1, 3)
                        // = 2. After that replacement countFav is 1, so the next replacement lands
                        // at min(4 - 1 - 0, 3) = 3, and the loop then stops at countFav 2.
                        int pos = Math.min(listed.size() - 1 - (1 - countFav), texts.size() - 1);
                        texts.set(pos, Html.fromHtml(timing.toString()));
                        favs.set(pos, true);
                        listed.set(pos, item);
                    }
                } catch (IOException exc) {

                }

                // The count grows even when getTimingText threw and nothing was added. The loop
                // ends once favorites reach half of max.
                if (++countFav == max / 2) break;
            }
        }

        // listed, texts and favs are read by the same index, so each line takes its text and
        // favorite flag from position i.
        for (int i = 0; i < listed.size(); i ++) {
            Item item = listed.get(i);
            SpannableStringBuilder builder = texts.get(i) == null ? null : new SpannableStringBuilder(texts.get(i));

            if (builder == null) {
                builder = new SpannableStringBuilder();
            }

            // The marker column appears only when at least one favorite was counted. Non-favorite
            // lines then get five padded non-breaking spaces so the titles line up.
            if (countFav > 0) {
                builder
                        .append(Html.fromHtml(favs.get(i) ? "\u00a0<b><font color='#FCB524'>@</font></b>" : "<b>\u00a0\u00a0\u00a0\u00a0\u00a0</b>"));
            }

            // The separating space is added only when timing text or a marker precedes the title.
            builder.append(builder.toString().length() == 0 ? "" : " ");

            if (item != null) {
                try {
                    // appendTitle writes straight into builder. If it throws, the line keeps
                    // whatever was already appended.
                    getFormatter().appendTitle(category, item, destination, builder, formatter);
                } catch (IOException exc) {

                }
            }

            items.add(builder);
        }

        return items;
    }

    /**
     * Local binding
     */
    public void addLocationListener(LocationUpdateListener listener) {
        // Duplicate listeners are ignored. The first listener starts updates, and
        // createLocationRequest then sees a non-empty set and asks for high accuracy.
        if (!locationListeners.contains(listener)) {
            locationListeners.add(listener);
            if (locationListeners.size() == 1) {
                startLocationUpdates();
            }
        }
    }

    public void loadFavorites() {
        // A null favoriteItems marks the favorites as not yet loaded. The empty list is assigned
        // before the read, so a failed or empty read still counts as loaded and later calls skip
        // the file. Nothing happens without storage permission.
        if (category.favoriteItems == null && AppUtils.hasStoragePermission(this)) {
            try {
                category.favoriteItems = new ArrayList<Item>();
                // The file sits on external storage and is named "favorites_" plus the lower-cased
                // app category id plus ".json". storeFavorites writes the same name.
                List<Item> items = CategoryReader.readItemsFile(new File(Environment.getExternalStorageDirectory(), "favorites_" + getCategoryIdApp().toLowerCase() + ".json"));
                // An empty file keeps the new empty list. The favorites cache is rebuilt only when
                // items were read.
                if (items.size() > 0) {
                    category.favoriteItems.clear();
                    category.favoriteItems.addAll(items);
                    category.buildFavoritesCache();
                }
            } catch (Throwable exc) {
            }
        }
    }

    /**
     * Restores the location that removeLocationListener saved into preferences, seeds
     * refreshLocation, then pushes the best available location through onLocationUpdate as a
     * forced update.
     */
    protected boolean loadSavedLocation() {
        // Load favorites if not loaded
        loadFavorites();

        boolean changed = false;
        if (this.currentLocation == null) {
            changed = true;
        }

        // last saved location
        SharedPreferences preferences = getPreferences();
        // The infinity and Long.MAX_VALUE defaults act as markers for missing keys. If any one of
        // the four keys is missing, the whole saved location is ignored.
        Float lat = preferences.getFloat("_LOC_LAT", Float.POSITIVE_INFINITY);
        Float lng = preferences.getFloat("_LOC_LNG", Float.POSITIVE_INFINITY);
        Float acc = preferences.getFloat("_LOC_ACC", Float.POSITIVE_INFINITY);
        Long  time = preferences.getLong("_LOC_TIME", Long.MAX_VALUE);
        boolean valid = !(Float.isInfinite(lat) || Float.isInfinite(lng) || Float.isInfinite(acc)|| time == Long.MAX_VALUE);

        // Load last saved location if nothing already done
        if (this.currentLocation == null && valid) {
            this.currentLocation = new Location("");
            currentLocation.setLatitude(lat);
            currentLocation.setLongitude(lng);
            currentLocation.setAccuracy(acc);
            currentLocation.setTime(time);
        }

        if (refreshLocation == null) {
            // The first pushed item's position is preferred as the refresh anchor. Otherwise
            // currentLocation is used, which may still be null; the next accepted reading then
            // sends a sync because it has no anchor to compare with.
            List<Item> gcmItems = AppUtils.getGcmItems(this);
            if (gcmItems.size() > 0) {
                refreshLocation = new Location("");
                refreshLocation.setLatitude(gcmItems.get(0).latitude);
                refreshLocation.setLongitude(gcmItems.get(0).longitude);
            } else {
                refreshLocation = currentLocation;
            }
        }

        // getCurrentLocation calls getLocation(true). With forced set, the 20 m filter is bypassed
        // and the item lists are re-sorted.
        onLocationUpdate(getCurrentLocation(), true);

        // true only when a location became available here
        return changed && currentLocation != null;
    }

    public void updateItems(ItemFormatter.Destination destination) {
        // Without a location nothing is sorted. Destinations other than the four cases below also
        // do nothing.
        if (currentLocation == null) return;

        switch (destination) {
            case list:
                FeedUtils.sortItems(currentLocation.getLatitude(), currentLocation.getLongitude(), getItems(), category.sortByDistance, category.sortByTime);
                // Only the list and category sorts record an anchor. onLocationUpdate measures
                // movement from listLocation and categoryLocation to decide whether to sort again.
                listLocation = currentLocation;
                break;
            case news:
                FeedUtils.sortItems(currentLocation.getLatitude(), currentLocation.getLongitude(), category.newsItems, category.sortByDistance, category.sortByTime);
                break;
            case fav:
                FeedUtils.sortItems(currentLocation.getLatitude(), currentLocation.getLongitude(), category.favoriteItems, category.sortByDistance, category.sortByTime);
                break;
            case category:
                FeedUtils.sortCategoriesByDistance(currentLocation.getLatitude(), currentLocation.getLongitude(), getCategory().nearbyCategories);
                categoryLocation = currentLocation;
                break;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (apiClient != null) {
            // Dropping the client lets the next connectApiClient call build a new one instead of
            // reusing a failed one.
            apiClient.disconnect();
        }

        apiClient = null;
    }

    public void addListener(ItemListener listener) {
        // Every new listener triggers sendUpdateRequest(true). Only the first one writes pending
        // items, reschedules, and registers for connectivity changes when the category can
        // refresh.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            if (listeners.size() == 1) {
                storeItems();

                scheduleUpdate(ScheduleType.RESCHEDULE, false);

                if (category != null && (category.canRefresh || category.autoRefresh)) {
                    registerConnectivityReceiver();
                }
            }

            sendUpdateRequest(true);
        }
    }

    private void unregisterConnectivityReceiver() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver was never
            // registered, for example when addListener skipped registration because the category
            // could not refresh. That exception is ignored.
            unregisterReceiver(connectivityReceiver);
        } catch (IllegalArgumentException exc) {

        }
    }

    private void registerConnectivityReceiver() {
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * When connectivity returns, reschedules only while nearby is TRUE. Loss of connectivity is
     * ignored.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (!noConnectivity) {
                boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
                String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);

                if (Analytics.debug) {
                    Log.d("connectionStateChangedReceiver", "connectivity, failover " + isFailover + ", reason " + reason);
                }

                // nearby is compared by identity. Every assignment boxes a boolean through
                // Boolean.valueOf, which returns the shared Boolean.TRUE instance, so the
                // comparison matches.
                if (nearby == Boolean.TRUE) {
                    scheduleUpdate(ScheduleType.RESCHEDULE, false);
                }
            }
        }
    };

    public void updateNotification() {
        updateNotificationBar(false, null, false);
    }

    protected void updateNotification(boolean transparent, String message) {
        updateNotificationBar(transparent, message, false);
    }

    protected void updateNotificationBar(boolean transparent, String message, boolean timerCheck) {
        // Payment is read from the "_PAYMENT" preference rather than from paymentState. The two
        // agree because setPaymentState writes both.
        boolean paid = !getPreferences().getString("_PAYMENT", PAYMENT_NONE).equals(PAYMENT_NONE);

        showNotification(getLocation(false), category, getNotificationId(), paid, isNotifyingEnabled(), transparent, message, nearby, getFormatter(), formatter, timerCheck);

        // After showNotification has posted or skipped the bar, it is cancelled again when the
        // "bar" preference is off or the device is not nearby.
        if (!getPreferences().getBoolean("bar", false) || nearby != Boolean.TRUE) {
            AppUtils.cancelNotification(this, getNotificationId());
            // From Android O on, the bar is the foreground notification 10000 (see showNotification);
            // with the bar off, showNotification keeps it only for "startup".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPreferences().getBoolean("bar", false)) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            }
        }
    }

    /**
     * The notify methods iterate the live HashSet. A callback that adds or removes an ItemListener
     * during iteration would make the iterator throw ConcurrentModificationException.
     */
    protected void notifyLoading(boolean loading) {
        for (ItemListener listener : listeners) {
            listener.onLoading(loading);
        }
    }

    protected void notifyError(String error) {
        notifyError(error, null);
    }

    public boolean isPaid() {
        // Any state other than PAYMENT_NONE counts as paid, including null, because equals(null)
        // is false.
        return !PAYMENT_NONE.equals(paymentState);
    }

    protected void notifyError(String error, Throwable exc) {
        for (ItemListener listener : listeners) {
            listener.onError(error, exc);
        }
    }

    protected void notifyCategoryChanged(Category cat) {
        for (ItemListener listener : listeners) {
            listener.onCategoryChanged(cat);
        }
    }

    /**
     * Fetches one category from the server. The URL template is built from the service's own
     * category field, then filled with the ids joined by commas and the device id. A blank
     * response gives an empty list; otherwise the list holds exactly one parsed category.
     */
    public List<Category> fetchCategories(String mode, Category category, ScheduleType scheduleType, String ... ids) throws IOException {
        List<Category> items = new ArrayList<Category>();

        HashMap<String, List<String>> headers = new HashMap<String, List<String>>();

        String urlPath = String.format(FeedUtils.buildGetUrl(this.category, isPaid(), Analytics.baseUrl), FeedUtils.joinArray(ids, ","), AppUtils.getDeviceId(this));

        String text = FeedUtils.fetchUrlWithHeaders(urlPath, "UTF-8", 0, headers);

        if (!FeedUtils.isBlank(text)) {
            items.add(CategoryReader.readCategoryText(text));
        }

        return items;
    }


    protected void notifyCategoryUpdated(Category cat, boolean changed) {
        for (ItemListener listener : listeners) {
            listener.onCategoryUpdated(cat, changed);
        }
    }

    protected void notifyLocationListeners(Location location, Boolean nearby) {
        for (LocationUpdateListener listener : locationListeners) {
            listener.onLocationUpdated(location, nearby);
        }
    }

    protected void notifyRefreshed(boolean transparent, boolean offline) {
        for (ItemListener listener : listeners) {
            listener.onRefreshed(transparent, offline);
        }
    }

    public void setForcedLocation(Location location) {
        // A null argument clears the override. onLocationChanged(null) then reaches
        // onLocationUpdate, which returns at its null check.
        this.forcedLocation = location;
        onLocationChanged(location);
    }

    public String getPaymentState() {
        return paymentState;
    }

    protected void notifyPaymentChanged(String paymentState) {
        for (ItemListener listener : listeners) {
            listener.onPaymentChanged(paymentState);
        }
    }

    protected SharedPreferences getPreferences() {
        return AppUtils.getPreferences(this);
    }

    public void enablePaymentOverride() {
        // From this point setPaymentState stores PAYMENT_PAID whatever it is given. Its equality
        // checks are bypassed, so each call writes and announces the state again.
        this.paymentOverride = true;
    }

    private boolean paymentOverride = false;
    public void setPaymentState(String paymentState) {
        if (paymentOverride) {
            paymentState = PAYMENT_PAID;
        }
        // Unchanged states return without writing. For example, a current "PAID" and an incoming
        // "PAID" returns here, while an incoming "NO_PAID" is saved with commit and announced to
        // listeners.
        if (paymentState == null && this.paymentState == null && !paymentOverride) return;
        if (paymentState != null && paymentState.equals(this.paymentState) && !paymentOverride) return;

        this.paymentState = paymentState;
        getPreferences().edit().putString("_PAYMENT", paymentState).commit();
        notifyPaymentChanged(paymentState);
    }

    public void onLocationUpdate(Location location, boolean forced) {
        // Central handler for every location. A reading under 20 m from currentLocation only
        // refreshes its time unless forced. An accepted reading updates sorts, listeners and sync
        // requests against their own anchors, and the notification is updated in both cases.
        if (location == null) return;

        // Computed before the distance filter, so even a rejected small move can change nearby. An
        // empty or null list of nearby categories counts as nearby.
        nearby = (category.nearbyCategories == null || category.nearbyCategories.size() == 0 || category.intersect(location.getLatitude(), location.getLongitude(), false).size() > 0);
        Log.i("onLocationChanged", "" + location);

        // Preset to 100 so that, without a previous location, the 20 m test passes and the first
        // reading is accepted.
        float[] dist = new float[] { 100.0f };
        if (currentLocation != null) {
            Location.distanceBetween(
                    currentLocation.getLatitude(), currentLocation.getLongitude(),
                    location.getLatitude(), location.getLongitude(), dist);
        }


        if (dist[0] >= 20.0f || forced) {
            currentLocation = location;

            // -1 means there is no anchor to compare with, and each test below treats it as
            // requiring an update.
            dist[0] = -1;

            if (location != null && categoryLocation != null) {
                Location.distanceBetween(
                        location.getLatitude(), location.getLongitude(),
                        categoryLocation.getLatitude(), categoryLocation.getLongitude(), dist);
            }

            boolean notify = false;
            // The categories are re-sorted when the device is more than 1000 m from where they
            // were last sorted.
            if (dist[0] == -1 || dist[0] > 1000) {
                // update category
                updateItems(ItemFormatter.Destination.category);
                notify = true;
            }

            dist[0] = -1;

            if (location != null && listLocation != null) {
                Location.distanceBetween(
                        location.getLatitude(), location.getLongitude(),
                        listLocation.getLatitude(), listLocation.getLongitude(), dist);
            }

            // For example, while nearby a 30 m move since the last list sort triggers a re-sort.
            // When not nearby, the lists wait for a move of more than 1000 m or a forced update.
            if (dist[0] == -1 || dist[0] > 1000 || (nearby == Boolean.TRUE && dist[0] >= 25) || forced) {
                // update item lists
                updateItems(ItemFormatter.Destination.list);
                updateItems(ItemFormatter.Destination.fav);
                updateItems(ItemFormatter.Destination.news);
                notify = true;
            }

            if (notify) {
                notifyCategoryChanged(category);
            }

            notifyLocationListeners(location, nearby);

            // refresh
            dist[0] = -1;

            if (location != null && refreshLocation != null) {
                Location.distanceBetween(
                        location.getLatitude(), location.getLongitude(),
                        refreshLocation.getLatitude(), refreshLocation.getLongitude(), dist);
            }

            // With the default 20000 m, a sync is requested only after 20 km from the last refresh
            // anchor, or when there is no anchor.
            if (dist[0] == -1 || dist[0] > getRefreshDistance()) {
                sendUpdateRequest(false);
                // save
                refreshLocation = location;
            }

            dist[0] = -1;

            if (location != null && alertLocation != null) {
                Location.distanceBetween(
                        location.getLatitude(), location.getLongitude(),
                        alertLocation.getLatitude(), alertLocation.getLongitude(), dist);
            }

            // With the default alert distance of 0, any accepted move with a positive distance
            // requests a sync. A 30 m move fails the refresh test (30 > 20000 is false) but passes
            // this one (30 > 0).
            if (dist[0] == -1 || dist[0] > getAlertDistance()) {
                sendUpdateRequest(false);
                // save
                alertLocation = location;
            }

        } else {
            if (currentLocation != null && location != null) {
                // Small moves keep the old coordinates and the anchors and only take the new
                // reading's time.
                currentLocation.setTime(location.getTime());
            }
        }

        // Runs for rejected small moves as well, so the relative times in the notification still
        // advance.
        updateNotification();
    }

    /**
     * Distance in metres from refreshLocation before a new sync. It is also passed to
     * AppUtils.syncServer as the radius.
     */
    protected int getRefreshDistance() {
        return 20000;
    }
    protected int getAlertDistance() {
        return 0;
    }


    /**
     * sendUpdateRequest does nothing unless a subclass returns true here.
     */
    protected boolean isLocationRequired() {
        return false;
    }

    public void setCategory(Category category) {
        // Replaces the data set, loads favorites if they are not loaded yet, and re-sorts all four
        // lists. Before any location is known the sorts do nothing; the forced update in
        // loadSavedLocation sorts them once a location arrives.
        this.category = category;

        loadFavorites();
        updateItems(ItemFormatter.Destination.category);
        updateItems(ItemFormatter.Destination.list);
        updateItems(ItemFormatter.Destination.fav);
        updateItems(ItemFormatter.Destination.news);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder is created in onCreate, so it is available to any bind that follows creation.
        return binder;
    }

    public boolean shouldShowAlerts() {
        // Used only as the first-run default of the "startup" preference, which makes
        // showNotification post even when the bar is off.
        return false;
    }


    @Override
    public void onCreate() {
        // The order below matters: binder and payment state come first, then the category load
        // chain, then the location, which needs the category and its favorites, and the
        // notification last.
        TextUtil.trace(Environment.getExternalStorageDirectory().getAbsolutePath() + "/");

        SharedPreferences preferences = getPreferences();

        binder = new LocalBinder(this);
        paymentState = preferences.getString("_PAYMENT", PAYMENT_NONE);

        // cache use
        if (isCacheEnabled() && !AppUtils.isWhatsNewRead(this)) {
            try {
                File cachedItems = new File(getApplicationContext().getCacheDir().getAbsolutePath() + "/json_cache/" + getCategoryId() + ".json");

                cachedItems.delete();

                getPreferences().edit().putLong("updateX", 0).putLong("update", 0).commit();

            } catch (Throwable exc) {

            }
        }

        // The changes file is read only after the main cache loads. A failure there is logged and
        // does not discard the main category.
        if (category == null) {
            File cachedItems = new File(getApplicationContext().getCacheDir().getAbsolutePath() + "/json_cache/" + getCategoryId() + ".json");
            try {
                category = CategoryReader.readCategoryFile(cachedItems);

                try {
                    cachedItems = new File(getApplicationContext().getCacheDir().getAbsolutePath() + "/json_cache/" + getCategoryId() + "_CHANGES.json");
                    changes = CategoryReader.readCategoryFile(cachedItems);
                    if (changes != null) {
                        updateItems(ItemFormatter.Destination.list);
                    }
                } catch (Throwable exc) {
                    Log.i("ItemService", "Moderation problem: " + exc.getMessage());
                }
            } catch (FileNotFoundException exc) {
                if (Analytics.debug) {
                    Log.d("ItemService", "Items cache not found: " + cachedItems.getAbsolutePath());
                }
            } catch (IOException exc) {
                Log.e("ItemService", "Cannot load items cache: " + cachedItems.getAbsolutePath(), exc);
            } catch (Throwable exc) {
                cachedItems.delete();
                getPreferences().edit().putLong("updateX", 0).putLong("update", 0).commit();
                throw new RuntimeException(exc);
            }
        }

        if (category == null) {
            try {
                long ts = System.currentTimeMillis();

                // Falls back to the items bundled as a raw resource. setCategory also loads
                // favorites and attempts the sorts.
                Category category = CategoryReader.readCategoryStream(getResources().openRawResource(R.raw.items), true);
                if (Analytics.debug)
                    Log.d("deserialize", "deserialize " + (System.currentTimeMillis() - ts));

                setCategory(category);
            } catch (IOException ioExc) {
                Log.e("onCreate", "Cannot load embeded items", ioExc);
            }
        }

        if (category == null) {
            category = new Category();
            // 720 * 60 * 60 evaluates in int to 2,592,000, and multiplying by 1000L makes the
            // result the long 2,592,000,000 ms, which is 30 days. That value is larger than
            // Integer.MAX_VALUE, so the product is only correct as a long.
            category.refreshInterval = 720 * 60 * 60 * 1000L;
        }

        // Later code such as buildNotificationItems reads category.items without a null check.
        if (category.getItems() == null) {
            category.setItems(new ArrayList<Item>());
        }

        loadSavedLocation();

        // If no location reached onLocationUpdate, nearby is still null. FALSE keeps the bar
        // hidden until a location says otherwise.
        if (this.nearby == null) {
            this.nearby = Boolean.FALSE;
        }

        // Writes first-run defaults only for preference keys that are missing.
        storePreferences(category);


        FeedUtils.setReadTimeout(10000);
        FeedUtils.setConnectTimeout(15000);

        AppUtils.registerScreenReceiver(this);

        AppUtils.loadTimerStart(this);

        // From Android O on, notifications are posted to a channel: the bar and the item
        // notifications (AppUtils.showNotification) use "CHANNEL_ID".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("CHANNEL_ID", getString(R.string.android_core_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }

        updateNotification();

        // When the connection completes, onConnected calls startLocationUpdates.
        connectApiClient();
    }



    @Override
    public void onDestroy() {
        // Stops location updates, disconnects the client and drops all item listeners without
        // calling storeItems.
        super.onDestroy();
        AppUtils.unregisterScreenReceiver(this);

        stopLocationUpdates();
        listeners.clear();

        Log.i("ItemService", "onDestroy");
    }

    private void stopLocationUpdates() {
        if (apiClient != null) {
            try {
                // removeLocationUpdates throws IllegalStateException on a client that is not
                // connected. The exception is ignored and the client is still dropped.
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            } catch (IllegalStateException exc) {
            }

            if (apiClient.isConnected()) {
                apiClient.disconnect();
            }
        }

        apiClient = null;
    }

    protected void storePreferences(Category category) {
        SharedPreferences preferences = getPreferences();

        // The bar defaults to on only when the subclass offers one and the API level is at least
        // 16.
        if (!preferences.contains("bar")) {
            getPreferences().edit().putBoolean("bar", hasNotificationBar() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ).commit();
        }

        // A missing "startup" key marks a first run, and every default below is then written in
        // one commit.
        if (!preferences.contains("startup")) {

            if (Analytics.debug)
                Log.d("storePreferences", "never modified preferences");

            long time = System.currentTimeMillis();

            Locale defaultLocale = Locale.getDefault();

            getPreferences().edit()
                    .putString("temperature", "US".equals(defaultLocale.getCountry()) ? "F" : "C")
                    .putString("distance", DistanceFormatter.isImperialLocale() ? "M" : "K")
                    .putBoolean("startup", shouldShowAlerts())
                    .putString("alerttypes", "" + getAlertTypes())
                    .putString("layers", getLayoutStyle().name())
                    .putBoolean("_AD_ELLIGIBLE", true)
                    .putLong("_INSTALL_DATE", time)
                    .commit();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent != null) {
            Log.i("ItemService", "onStartCommand, " + intent + ", " + flags + ", " + startId + ", " + (intent.getExtras() == null ? "null" : intent.getExtras().keySet()));

            if (intent.getBooleanExtra("REFRESH", false)) {
                // getLocation(false) can return null, in which case onLocationUpdate returns at
                // once.
                onLocationChanged(getLocation(false));

                if (this.nearby == Boolean.TRUE) {
                    long schedule = scheduleUpdate(ScheduleType.BACKGROUND_ONCE, false);
                    // The notification is refreshed here only when the subclass's scheduleUpdate
                    // returns more than 30000.
                    if (schedule > 30000) {
                        updateNotification();
                    }
                }
            }

            // The timer extra comes from the action built in showNotification, which sends STOP
            // while the timer runs and START otherwise.
            if ("START".equals(intent.getStringExtra("TIMER"))) {
                AppUtils.startTimer(this);
                updateNotification();
            } else if ("STOP".equals(intent.getStringExtra("TIMER"))) {
                AppUtils.cancelTimer(this);
                updateNotification();
            }

            // cancel
            if (intent.hasExtra("CANCEL_NOTIFICATION_ID")) {
                String id = intent.getStringExtra("CANCEL_NOTIFICATION_ID");
                AppUtils.cancelNotificationTag(this, id);

                if (isSyncEnabled() && category != null) {
                    // remove the item
                    Item item = category.getItem(id);
                    if (item != null) {
                        category.remove(item);
                        category.buildItemsCache();
                        itemsChanged = true;
                    }
                }
            } else if (intent.hasExtra("SHARE_NOTIFICATION_ID")) {
                String id = intent.getStringExtra("SHARE_NOTIFICATION_ID");
                AppUtils.cancelNotificationTag(this, id);

                // Closes the notification shade before the chooser opens. FLAG_ACTIVITY_NEW_TASK
                // is required to start an activity from a service context.
                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

                if (category != null) {
                    Item item = category.getItem(id);
                    if (item != null) {
                        try {
                            Intent shareIntent = createShareIntent(item, getResources().getString(R.string.android_core_shareevent_title));

                            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            Intent share = Intent.createChooser(shareIntent, getResources().getString(R.string.android_core_share));
                            share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(share);

                            Analytics.logEvent(getApplicationContext(), "client", "share_notif");
                        } catch (Throwable exc) {
                            Analytics.logException(this, exc, false);
                        }
                    }
                }
            } else if (intent.hasExtra("FIRST_LOCATION")) {
                loadSavedLocation();
            }

            if (intent.getBooleanExtra("REFRESH_NOTIFICATION_BAR", false)) {
                onLocationChanged(getLocation(false));
                // The bar is updated here only if the client is already connected. Otherwise
                // connectApiClient starts connecting and onConnected follows.
                if (connectApiClient()) {
                    updateNotification();
                }
            }

            if (intent.getBooleanExtra("REFRESH_NOTIFICATION_BAR_ALARM", false)) {
                // timerCheck set to true lets showNotification raise the timer alert when 10
                // minutes remain.
                updateNotificationBar(false, null, true);
            }

            if (intent.getBooleanExtra("DESACTIVATE_NOTIFICATION_BAR", false)) {
                // The preference is cleared first, so the following updateNotification cancels the
                // bar.
                getPreferences().edit().putBoolean("bar", false).commit();

                Analytics.logEvent(this, "client", "desactivate_bar_bar");
                Log.i("ItemService", "onStartCommand desactivate notification bar");
                updateNotification();
            }

            if (intent.getBooleanExtra("GCM", false)) {
                Bundle extras = intent.getExtras();
                if (!extras.isEmpty()) {
                    try {
                        Log.i("debug", extras.getString("items"));
                        // The pushed items arrive as a JSON string in the "items" extra. Parse or
                        // handling failures are logged and reported but do not stop the command.
                        List<Item> items = CategoryReader.readItemsText(extras.getString("items"), true);
                        handleGcmItems(items);
                    } catch (Throwable exc) {
                        Analytics.logException(this, exc, false);

                        Log.e("GCM", "", exc);
                    }
                }
            }
        }

        return START_STICKY;
    }


    /**
     * Each branch of the switch returns this.category, so every destination resolves to the same
     * object.
     */
    public Category getCategory(ItemFormatter.Destination type) {
        Category category = this.category;
        switch (type) {
            case list:
                category = this.category;
                break;
            case news:
                category = this.category;
                break;
            case fav:
                category = this.category;
                break;
        }

        return category;
    }

    public int getAlertTypes() {
        // 7 is the sum of the three flags read in handleGcmItems: 1 vibrate, 2 lights and 4 sound,
        // so all three are enabled by default.
        return 7;
    }

    protected int getNotificationId() {
        // Notification id for the bar before Android O. From O on the bar uses foreground id 10000
        // instead.
        return 24700;
    }

    public boolean hasNotificationBar() {
        return false;
    }

    public Location getLocation() {
        return currentLocation;
    }

    private String getCategoryId() {
        return getResources().getString(R.string.category_id);
    }

    private String getCategoryIdApp() {
        return getResources().getString(R.string.category_id_app);
    }

    public List<Item> getItems() {
        return getItemsOf(type);
    }

    public void storeFavorites() {
        // Writes only when favorites changed and write permission is granted. The flag is cleared
        // either way, so a refused write is not retried until favorites change again.
        if (!favoritesChanged) {
            return;
        }

        if (AppUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            try {
                CategoryWriter.writeItemsFile(new File(Environment.getExternalStorageDirectory(), "favorites_" + getCategoryIdApp().toLowerCase() + ".json"), category.favoriteItems);
            } catch (Throwable exc) {
                Log.e("storeFavs", "storeFavs", exc);
            }
        } else {
            Analytics.logEvent(getApplicationContext(), "client", "no_permission_write_external_storage");
        }

        favoritesChanged = false;
    }

    protected void storeItems() {
        if (!itemsChanged) {
            return;
        }

        // lastUpdate 0 skips the pruning. For example, if the last update was two hours ago,
        // elapsed is 7200, so an item with timestamp 3600 is removed and items with timestamp 0
        // are kept.
        if (category.lastUpdate > 0) {
            // drop items whose timestamp is below the seconds elapsed since the last update
            long elapsed = (System.currentTimeMillis() - category.lastUpdate) / 1000;
            int size = category.items.size();
            // The items are copied to an array because category.remove changes the list while the
            // loop runs.
            Item[] items = category.items.toArray(new Item[size]);
            for (int i = 0; i < size; i++) {
                Item item = items[i];
                long itemTimestamp = item.timestamp;
                if (itemTimestamp > 0 && itemTimestamp < elapsed) {
                    category.remove(item);
                }
            }
        }

        String cacheDir = getApplicationContext().getCacheDir().getAbsolutePath() + "/json_cache/";
        new File(cacheDir).mkdirs();
        File cachedItems = new File(cacheDir + getCategoryId() + ".json");
        long time = System.currentTimeMillis();
        List<Item> favorites = category.favoriteItems;
        try {
            // favorites are stored separately
            category.favoriteItems = null;
            CategoryWriter.writeCategoryFile(cachedItems, category);
            // The favorites are restored right after the write, and again in the catch block
            // below, so the in-memory list is intact after an IOException.
            category.favoriteItems = favorites;

            if (changes != null) {
                cachedItems = new File(cacheDir + getCategoryId() + "_CHANGES.json");
                CategoryWriter.writeCategoryFile(cachedItems, changes);
            }
        } catch (IOException exc) {
            Log.i("storeItems", "Cannot serialize items into cache: " + cachedItems.getName(), exc);
            category.favoriteItems = favorites;
        }

        // The flag is cleared even after a failed write, so the next call with no new changes
        // returns early.
        itemsChanged = false;

        if (Analytics.debug) {
            Log.d("storeItems", "cacheItems " + getCategoryId() + " in " + (System.currentTimeMillis() - time) + " ms");
        }
    }

    public List<Item> getItemsOf(ItemFormatter.Destination destination) {
        Category category = getCategory();

        List<Item> items;
        switch (destination) {
            case list:
                items = category.items;
                break;
            case news:
                items = category.newsItems;
                break;
            case fav:
                items = category.favoriteItems;
                break;
            default:
                // Other destinations get a fresh empty list, so sorting it changes nothing in the
                // category.
                items = new ArrayList<Item>();
                break;
        }

        return items;
    }

    public Category getCategory() {
        return getCategory(type);
    }

    public int getAccentColor(Item item) {
        // Wraps the item in a one-element list so subclasses override only getAccentColorFor.
        List<Item> items = new ArrayList<Item>();
        items.add(item);

        return getAccentColorFor(items);
    }

    protected int getAccentColorFor(List<Item> items) {
        return getResources().getColor(R.color.colorAccent);
    }

    protected Uri getAlertSound(List<Item> items) {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    protected long[] getVibratePattern(List<Item> items) {
        // Android pattern format: a delay of 0, then alternating on and off times in ms, which
        // gives three 200 ms buzzes 100 ms apart.
        return new long[] {0, 200, 100, 200, 100, 200};
    }

    public boolean isSyncEnabled() {
        return false;
    }

    protected int getNotificationPriority(Item item) {
        return NotificationCompat.PRIORITY_DEFAULT;
    }

    protected int getNotificationVisibility(Item item) {
        return NotificationCompat.VISIBILITY_PUBLIC;
    }

    protected int getLogoIcon(Item item) {
        return R.drawable.logo_notif;
    }

    protected int getNotificationIcon(Item item) {
        return R.drawable.logo_notif;
    }

    protected int getNotificationPeriod(List<Item> items) {
        // Maps the last option value to a period: 2 gives 5000, 4 gives 2500, 8 gives 1000, and
        // any other value gives 10000.
        short option = Item.getLastOption(items);

        switch (option) {
            case 2:
                return 5000;
            case 4:
                return 2500;
            case 8:
                return 1000;
            default:
                return 10000;
        }
    }

    protected boolean isNotifyingEnabled() {
        return false;
    }

    /**
     * The default returns an empty string without any network call. Subclasses supply a real
     * fetch.
     */
    public String fetchNearbyItems(double latitude, double longitude, Object extra, String ... ids) throws IOException {
        return "";
    }

    public boolean isCacheEnabled() {
        return true;
    }

    public Intent createShareIntent(Item item, String title) throws IOException {
        List<Item> items = new ArrayList<Item>();
        items.add(item);
        return createShareIntent(items, title);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public Intent createShareIntent(List<Item> items, String title) throws IOException {
        // The HTML list goes into EXTRA_HTML_TEXT on API 16 and later. The plain text turns each
        // "<li>" into a line break plus "» " before the HTML is stripped, so "<li>A<li>B" becomes
        // the lines "» A" and "» B".
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");

        CharSequence textBuilder = getFormatter().buildListHtml(ItemFormatter.Destination.share, getCategory(), items, formatter, isPaid());

        String sep = "<li>";
        String text = textBuilder.toString();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            intent.putExtra(Intent.EXTRA_HTML_TEXT, text);
        }

        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text.replace(sep, "<br>\u00bb ")).toString());
        intent.putExtra(Intent.EXTRA_SUBJECT, title);

        return intent;
    }


    public StringBuilder getPlainOptionText(Item item, short option) {
        return getOptionText(item, "", option);
    }

    public StringBuilder getOptionText(Item item, String prefix, short option) {
        // option must be a single flag from 1 to 128. For example, 4 looks up "option3_s" under
        // the given prefix. Combined or unknown values, and names without a matching string, give
        // null.
        int resId = option == 1 ? getResources().getIdentifier("android.core." + prefix + "option1_s", "string", getPackageName()) :
                (option == 2 ? getResources().getIdentifier("android.core." + prefix + "option2_s", "string", getPackageName()) :
                        (option == 4 ? getResources().getIdentifier("android.core." + prefix + "option3_s", "string", getPackageName()) :
                                (option == 8 ? getResources().getIdentifier("android.core." + prefix + "option4_s", "string", getPackageName()) :
                                        (option == 16 ? getResources().getIdentifier("android.core." + prefix + "option5_s", "string", getPackageName()) :
                                                (option == 32 ? getResources().getIdentifier("android.core." + prefix + "option6_s", "string", getPackageName()) :
                                                        (option == 64 ? getResources().getIdentifier("android.core." + prefix + "option7_s", "string", getPackageName()) :
                                                                (option == 128 ? getResources().getIdentifier("android.core." + prefix + "option8_s", "string", getPackageName()) : 0)))))));

        return resId == 0 ? null : new StringBuilder(getResources().getString(resId));
    }

    public Integer getOptionIcon(Item item, short option, ItemFormatter.Destination destination) {
        // Same flag-to-index mapping as getOptionText, returning drawables; any other value gives
        // null.
        return option == 1 ? Integer.valueOf(R.drawable.option_1) :
                (option == 2 ? Integer.valueOf(R.drawable.option_2) :
                        (option == 4 ? Integer.valueOf(R.drawable.option_3) :
                                (option == 8 ? Integer.valueOf(R.drawable.option_4) :
                                        (option == 16 ? Integer.valueOf(R.drawable.option_5) :
                                                (option == 32 ? Integer.valueOf(R.drawable.option_6) :
                                                        (option == 64 ? Integer.valueOf(R.drawable.option_7) :
                                                                (option == 128 ? Integer.valueOf(R.drawable.option_8) : null)))))));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void showNotification(Location lastLocation, Category category, int notificationId, boolean paid, boolean timerEnabled, boolean transparent, String tickerText, Boolean nearby, ItemFormatter formatter, ItemFormatter.Translator translator, boolean timerCheck) {
        Category nearestCategory = category.nearbyCategories.size() > 0 ? category.nearbyCategories.get(0) : null;
        // A lastChanged of 0 means the nearest category has no time, so no default message is
        // built and no when time is set.
        boolean hasTimes = nearestCategory != null && nearestCategory.lastChanged != 0.0D;
        String message = tickerText;

        if (tickerText == null && hasTimes) {
            // default message
            message = (nearestCategory != null && nearestCategory.name != null ? new String(nearestCategory.name) + " " : "") + DistanceFormatter.formatRelativeTime(nearestCategory.lastChanged);
        }

        NotificationCompat.InboxStyle styleBig = new NotificationCompat.InboxStyle();

        // The big content title is set only up to Android M. Later versions show the content title
        // and content text instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            styleBig.setBigContentTitle(message);
        }

        List<SpannableStringBuilder> items = buildNotificationItems(4, ItemFormatter.Destination.notification);
        for(Spanned line : items) {
            styleBig.addLine(line);
        }

        // The content intent opens an activity through an action named after the app category id.
        // Activity and service pending intents are separate kinds, so its request code 0 does not
        // clash with the refresh action's.
        PendingIntent displayInfo = PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_MAIN + "_" + getCategoryIdApp()), PendingIntent.FLAG_UPDATE_CURRENT);

        // Notif style
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "CHANNEL_ID")
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo_notif))
                .setContentTitle(getResources().getString(R.string.android_core_closest_items))
                .setContentIntent(displayInfo)
                .setContentText(message)
                .setStyle(styleBig);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder
                    .setSmallIcon(R.drawable.logo_notif)
                    .setColor(getResources().getColor(R.color.colorAccent));
        }

        if (hasTimes) {
            builder.setWhen(nearestCategory.lastChanged);
        }

        Intent updateIntent = new Intent("android.intent.action.SERVICE_" + getCategoryIdApp());
        updateIntent.setPackage(getPackageName());
        updateIntent.putExtra("REFRESH", true);

        // Start/stop timer
        boolean timerStarted = AppUtils.isTimerStarted();
        Intent alertIntent = new Intent("android.intent.action.SERVICE_" + getCategoryIdApp());
        alertIntent.setPackage(getPackageName());
        alertIntent.putExtra("TIMER", timerStarted ? "STOP" : "START");

        // Request codes 2 and 3 differ from 0, which the refresh intent uses. With
        // FLAG_UPDATE_CURRENT, equal codes and intents would overwrite each other's extras. The
        // timer action exists only when timerEnabled is set.
        PendingIntent alertPendingIntent = (timerEnabled ? PendingIntent.getService(getApplicationContext(), timerStarted ? 2 : 3, alertIntent, PendingIntent.FLAG_UPDATE_CURRENT) : null);

        // The refresh action exists only for paid users and only when the category can refresh or
        // refreshes automatically.
        PendingIntent updatePendingIntent = paid && (category.canRefresh || category.autoRefresh) ? PendingIntent.getService(getApplicationContext(), 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT) : null;
        if (updatePendingIntent != null) {
            builder.addAction(R.drawable.refresh, getString(R.string.android_core_refresh), updatePendingIntent);
        }

        if (alertPendingIntent != null) {
            Object[] timerInfo = getTimerText();
            String timerText = (String) timerInfo[0];
            long timerTime = (Long) timerInfo[1];

            // Fires only on the alarm path, while the timer runs and exactly 10 minutes remain.
            // With "alerttext" at "30" and a timer started 20 minutes ago, getTimerText returns
            // 10.
            if (timerCheck && timerStarted && timerTime == 10) {
                String alertTypes = getPreferences().getString("alerttypes", "" + getAlertTypes());
                boolean showLights = AlertTypesPreference.isFlagSetInValue(alertTypes, 2);
                boolean showVibrate = AlertTypesPreference.isFlagSetInValue(alertTypes, 1);
                boolean showSound = AlertTypesPreference.isFlagSetInValue(alertTypes, 4);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setCategory(Notification.CATEGORY_ALARM);
                }

                if (showLights) {
                    // Red light, 1000 ms on and 5000 ms off.
                    builder.setLights(Color.RED, 1000, 5000);
                }

                if (showVibrate) {
                    // Two 4000 ms buzzes separated by 1000 ms, with no initial delay.
                    builder.setVibrate(new long[]{0, 4000, 1000, 4000});
                }

                if (showSound) {
                    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                }
            }

            builder.addAction(timerStarted ? R.drawable.stop : R.drawable.play, timerText, alertPendingIntent);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            NotificationManager mNotifyMgr =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (getPreferences().getBoolean("bar", false) || getPreferences().getBoolean("startup", false)) {
                // open
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android O the bar runs as the foreground notification with id 10000,
                    // which keeps the service in the foreground while the bar shows.
                    startForeground(10000, builder.build());

                } else {
                    mNotifyMgr.notify(notificationId, builder.build());
                }
            } else {
                // close
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopForeground(STOP_FOREGROUND_REMOVE);
                }
            }
        }

        // Widgets are updated whether or not the bar was posted.
        updateWidgets(message, displayInfo, updatePendingIntent, alertPendingIntent);
    }

    private void updateWidgets(String message, PendingIntent displayInfo,
                              PendingIntent updatePendingIntent, PendingIntent alertPendingIntent) {
        // Each widget gets a new RemoteViews built from R.layout.widget, so nothing carries over
        // from earlier updates.
        AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(this);

        ComponentName mComponentName = new ComponentName(this, Widget.class);
        int[] mAppWidgetIds = mAppWidgetManager.getAppWidgetIds(mComponentName);

        RemoteViews mViews;

        for (int widgetId : mAppWidgetIds) {

            mViews = new RemoteViews(getPackageName(), R.layout.widget);
            updateWidget(widgetId, mViews, message, displayInfo, updatePendingIntent, alertPendingIntent);

            mAppWidgetManager.updateAppWidget(widgetId, mViews);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void updateWidget(int appWidgetId, RemoteViews mViews, String message, PendingIntent displayInfo, PendingIntent updatePendingIntent, PendingIntent alertPendingIntent) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        boolean onKeyguard = false;
        int height = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);

            // Keyguard widgets keep the default of four lines. The height is the difference
            // between the host's reported minimum and maximum heights.
            onKeyguard = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
            height = Math.abs(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) - options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
        }

        int count = 4;

        if (!onKeyguard && height / 4 > 6) {
            // Roughly one line per 4 dp, minus 6 for the header and buttons. A 100 dp spread gives
            // 25 - 6 = 19 lines. A spread too small for one line keeps the default.
            count = height / 4 - 6;
        }

        // update widget
        List<SpannableStringBuilder> items = buildNotificationItems(count, ItemFormatter.Destination.widget);

        updateWidgetViews(mViews, message, items, displayInfo, updatePendingIntent, alertPendingIntent);
    }

    protected MapFragment.MapType getLayoutStyle() {
        return MapFragment.MapType.standard_google;
    }

    /** The overlay chosen over the map, kept in the "overlay" preference as the map type is in "layers". */
    public WeatherTileProvider.LayerType getMapOverlay() {
        // valueOf throws IllegalArgumentException if the stored name is not a LayerType constant.
        return WeatherTileProvider.LayerType.valueOf(getPreferences().getString("overlay", WeatherTileProvider.LayerType.none.name()));
    }

    public void setMapOverlay(WeatherTileProvider.LayerType overlay) {
        // apply writes asynchronously, unlike the commit calls elsewhere in this class.
        getPreferences().edit().putString("overlay", overlay.name()).apply();
    }

    private Object[] getTimerText() {
        String timerText = getResources().getString(R.string.android_core_timer);

        // Remaining minutes are the "alerttext" preference (default "30") minus the whole minutes
        // since AppUtils.timerStarted. The value is computed even when the timer is stopped, but
        // the label then stays plain.
        long timerTime = Long.parseLong(getPreferences().getString("alerttext", "30")) - (System.currentTimeMillis() - AppUtils.timerStarted) / 1000 / 60;
        if (AppUtils.isTimerStarted()) {
            timerText = getResources().getString(R.string.android_core_timer_still, timerTime);
        }

        return new Object[] { timerText, timerTime };
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void updateWidgetViews(RemoteViews mViews, String message, List<SpannableStringBuilder> itemStrings, PendingIntent displayInfo, PendingIntent updatePendingIntent, PendingIntent alertPendingIntent) {
        boolean timerStarted = AppUtils.isTimerStarted();

        SpannableStringBuilder builder = new SpannableStringBuilder();

        String sep = "";
        // Lines are joined with newlines, and no separator is added before the first one.
        for(CharSequence line : itemStrings) {
            builder.append(sep).append(line);
            sep = "\n";
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mViews.setTextViewCompoundDrawables(R.id.refresh, R.drawable.refresh, 0, 0, 0);
            mViews.setTextViewCompoundDrawables(R.id.timer, timerStarted ? R.drawable.stop : R.drawable.play, 0, 0, 0);
        }

        mViews.setTextViewText(R.id.title, message == null ? getResources().getString(R.string.android_core_closest_items) : message);
        mViews.setTextViewText(R.id.content, builder);
        mViews.setTextViewText(R.id.timer, (String) getTimerText()[0]);

        mViews.setOnClickPendingIntent(R.id.content, displayInfo);

        // The whole button row hides when neither action exists. Each button also hides on its own
        // when its intent is null.
        mViews.setViewVisibility(R.id.buttons, updatePendingIntent == null && alertPendingIntent == null ? View.GONE : View.VISIBLE);

        mViews.setViewVisibility(R.id.refresh, updatePendingIntent == null ? View.GONE : View.VISIBLE);
        if (updatePendingIntent != null) {
            mViews.setOnClickPendingIntent(R.id.refresh, updatePendingIntent);
        }

        mViews.setViewVisibility(R.id.timer, alertPendingIntent == null ? View.GONE : View.VISIBLE);
        if (alertPendingIntent != null) {
            mViews.setOnClickPendingIntent(R.id.timer, alertPendingIntent);
        }
    }

    /**
     * Subclasses implement the scheduling. The returned long is compared with 30000 in
     * onStartCommand.
     */
    public abstract long scheduleUpdate(ScheduleType scheduleType, boolean forceUpdate);

    /**
     * Refresh and syncronization
     */
    public void sendUpdateRequest(boolean newRequest) {
        // Without a location the coordinates 0, 0 are sent. The category's backupUrl is used when
        // present, otherwise a built-in default URL.
        if (isLocationRequired()) {
            AppUtils.syncServer(this, getCategory().id, currentLocation == null ? 0 : currentLocation.getLatitude(), currentLocation == null ? 0 : currentLocation.getLongitude(), getRefreshDistance(), newRequest, category == null || category.backupUrl == null ? "http://fallback.example" : category.backupUrl);
        }
    }

    protected void handleGcmItems(List<Item> items) throws IOException {
        // Merges the pushed items, re-sorts the list and notifies listeners. The items are marked
        // dirty for the cache only when the refresh interval is 0 and the category has no pending
        // sync.
        if (category != null) {
            category.add(items, Item.MERGE_MODE);

            updateItems(ItemFormatter.Destination.list);

            notifyLoading(false);

            notifyCategoryChanged(category);
            notifyRefreshed(false, false);

            if (getRefreshInterval() == 0 && category.pendingSync == 0) {
                itemsChanged = true;
            }
        }

        String alertTypes = getPreferences().getString("alerttypes", "" + getAlertTypes());
        boolean showLights = AlertTypesPreference.isFlagSetInValue(alertTypes, 2);
        boolean showVibrate = AlertTypesPreference.isFlagSetInValue(alertTypes, 1);
        boolean showSound = AlertTypesPreference.isFlagSetInValue(alertTypes, 4);

        int color = getAccentColorFor(items);
        int period = getNotificationPeriod(items);

        long[] vibratePattern = getVibratePattern(items);
        Uri alertSound = getAlertSound(items);

        // One notification per item. Lights, vibration and sound are enabled only for index 0, so
        // a batch alerts once.
        for (int index = 0; index < items.size(); index ++) {
            Item item = items.get(index);

            int logoIcon = getLogoIcon(item);
            int notificationIcon = getNotificationIcon(item);

            List<ItemFormatter.Link> itemLinks = getFormatter().buildLinks(category, item, ItemFormatter.Destination.notification, formatter, isPaid());

            String id = item.id;
            Spanned title = Html.fromHtml(getFormatter().getTitleText(category, item, type, formatter).toString());
            Spanned text = Html.fromHtml(getFormatter().getDetailsText(category, item, ItemFormatter.Destination.notification, formatter).toString());
            // Literal backslash-n sequences in the description become ". " before the HTML is
            // stripped.
            String longText = item.description != null ? Html.fromHtml(item.description.replace("\\n", ". ")).toString() : null;
            // Times are stored in seconds and converted to ms here. The event time is preferred,
            // and the timestamp is used when the event time is 0.
            long timeInMillis = (item.eventTime != 0 ? item.eventTime : item.timestamp) * 1000L;

            AppUtils.showNotification(this, id, title, text, longText, timeInMillis, showLights && index == 0, getAccentColor(item), color, period, showVibrate && index == 0, vibratePattern, showSound && index == 0 ? alertSound : null, false, logoIcon, itemLinks != null && itemLinks.size() > 0 ? itemLinks.get(0).url : null, notificationIcon, getNotificationPriority(item), getNotificationVisibility(item), getNotificationCategory(item), getItemLabel(item), false);
        }
    }



    protected long getRefreshInterval() {
        return category.refreshInterval;
    }

    protected String getItemLabel(Item item) {
        return category.id;
    }

    protected String getNotificationCategory(Item item) {
        return NotificationCompat.CATEGORY_SERVICE;
    }

    public Set<ItemListener> getListeners() {
        return listeners;
    }

    public void removeLocationListener(LocationUpdateListener listener) {
        locationListeners.remove(listener);


        // When the last location listener leaves, startLocationUpdates re-requests updates.
        // createLocationRequest now sees an empty set and returns the low-power request. The
        // current location is saved with commit for loadSavedLocation to restore.
        if (locationListeners.size() == 0) {
            startLocationUpdates();

            if (currentLocation != null) {
                getPreferences().edit().putFloat("_LOC_LAT", (float) currentLocation.getLatitude())
                        .putFloat("_LOC_LNG", (float) currentLocation.getLongitude())
                        .putFloat("_LOC_ACC", (float) currentLocation.getAccuracy())
                        .putLong("_LOC_TIME", currentLocation.getTime())
                        .commit();
            }
        }
    }

    public void removeListener(ItemListener listener) {
        listeners.remove(listener);

        // When the last item listener leaves, items, favorites and the MyXs store are written, the
        // connectivity receiver is removed and scheduling stops.
        if (listeners.size() == 0) {
            storeItems();
            storeFavorites();

            AppUtils.storeMyXs(getApplicationContext());

            unregisterConnectivityReceiver();

            scheduleUpdate(ScheduleType.STOP, false);
        }
    }

    public abstract ItemFormatter getFormatter();

    /**
     * GPS location
     */
    private void startLocationUpdates() {
        // Updates are requested only with fine location permission and a connected client.
        // Otherwise connectApiClient starts connecting, and onConnected calls this method again.
        if (AppUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (connectApiClient()) {
                try {
                    LocationServices.FusedLocationApi.requestLocationUpdates(
                            apiClient, createLocationRequest(), this);
                } catch (IllegalStateException exc) {
                    // On IllegalStateException a new client is built and the request is retried at
                    // once. Any failure of the retry is ignored.
                    try {
                        apiClient = new GoogleApiClient.Builder(this)
                                .addApi(LocationServices.API)
                                .addConnectionCallbacks(this)
                                .addOnConnectionFailedListener(this)
                                .build();

                        LocationServices.FusedLocationApi.requestLocationUpdates(
                                apiClient, createLocationRequest(), this);
                    } catch (Throwable exc2) {

                    }
                }
            }
        } else {
            Analytics.logEvent(getApplicationContext(), "client", "no_permission_fine_location");
        }
    }

    private LocationRequest createLocationRequest() {
        LocationRequest request = LocationRequest.create();

        // No listeners gives a low-power request every 90 s, at most every 60 s. With listeners it
        // asks for high accuracy every 10 s, at most every 5 s, and only after 20 m of movement,
        // which matches the 20 m filter in onLocationUpdate.
        if (locationListeners.size() == 0) {
            request.setPriority(LocationRequest.PRIORITY_NO_POWER);
            request.setInterval(90000);
            request.setFastestInterval(60000);

            Log.i("ensureFusedRequest", "PRIORITY_NO_POWER");
        } else {
            request.setSmallestDisplacement(20.0f);
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            request.setInterval(10000);
            request.setFastestInterval(5000);

            Log.i("ensureFusedRequest", "PRIORITY_HIGH_ACCURACY");
        }

        return request;
    }

    @Override
    public void onConnected(Bundle bundle) {
        connected = true;
        // The flag is set before updates are requested. startLocationUpdates now finds the client
        // connected and registers this service as the listener.
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // The client is dropped on suspension, so the next connectApiClient call builds and
        // connects a new one.
        if (apiClient != null) {
            apiClient.disconnect();
        }

        apiClient = null;
    }

    private boolean connectApiClient() {
        // Returns whether the client was already connected at call time. A false return means a
        // connection is under way or was just started, and onConnected will follow if it succeeds.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        boolean connected = apiClient.isConnected();
        if (!connected) {
            // connect unless a connection is already in progress
            if (!apiClient.isConnecting()) {
                apiClient.connect();
            }
        }

        return connected;
    }

    public Location getCurrentLocation() {
        // force is passed to Analytics.getBestLastKnownLocation when the fused client has no
        // location.
        return getLocation(true);
    }

    /**
     * Prefers the fused provider's last fix. When there is no fix or the client is disconnected,
     * it falls back to Analytics.getBestLastKnownLocation with the stored location.
     */
    public Location getLocation(boolean force) {
        if (apiClient != null && apiClient.isConnected()) {
            try {
                Location location = LocationServices.FusedLocationApi.getLastLocation(
                        apiClient);

                if (location != null) {
                    return location;
                }
            } catch (IllegalStateException e) {
                // Not connected
                apiClient = null;
            }
        }

        return Analytics.getBestLastKnownLocation(this, currentLocation, force);
    }

}
