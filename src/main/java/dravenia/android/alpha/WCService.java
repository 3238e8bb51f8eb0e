/*
 * Refresh service that fetches items from a category feed near a position rounded to a 0.01-degree
 * grid, reading responses through WebImage. fetchNearbyItems parses the feed, retitles every item
 * and passes the list to addSpacedItems. addSpacedItems skips known ids and items lying within the
 * radius of an existing one, and inserts the rest by distance. Restoring a saved location
 * schedules an immediate refresh, and getPaymentState reports paid unconditionally.
 */
package dravenia.android.alpha;

import alpha.core.model.Category;
import alpha.core.model.Item;
import alpha.core.model.io.CategoryReader;

import android.alpha.core.AppUtils;
import android.alpha.core.refresh.ItemService;
import android.alpha.core.refresh.RefreshService;
import android.location.Location;

import app.item.format.DefaultItemFormatter;
import app.item.format.ItemFormatter;
import app.feed.FeedUtils;

import app.util.Analytics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.List;

public class WCService extends RefreshService {

    // rounds x to the nearest multiple of step, then to three decimals
    public static double roundToStep(double x, double step) {
        BigDecimal bd = new BigDecimal(step);
        BigDecimal bx = new BigDecimal(x);

        // A zero step skips the step rounding. Otherwise x/step is rounded half-up to a whole
        // number and multiplied back: x=48.8567 with step 0.01 gives 4886 × 0.01. new
        // BigDecimal(double) keeps the exact binary value of 0.01, so the next line trims the
        // product to 48.86.
        bx = bd.signum() != 0 ? bx.divide(bd, 0, RoundingMode.HALF_UP)
                .multiply(bd) : bx;

        return bx.setScale(3, RoundingMode.HALF_UP).doubleValue();
    }

    private static final ItemFormatter itemFormatter = new DefaultItemFormatter();

    @Override
    public ItemFormatter getFormatter() {
        return itemFormatter;
    }

    /**
     * Once a saved location is restored, a refresh there is scheduled at once; the base result is
     * passed through unchanged.
     */
    @Override
    protected boolean loadSavedLocation() {
        boolean loaded = super.loadSavedLocation();

        if(loaded) {
            scheduleRefreshX(ItemService.ScheduleType.ASAP, getLocation(), false, null);
        }
        return loaded;
    }

    /**
     * Returns null for a zero coordinate, an empty current category or a URL already cached;
     * otherwise it returns an empty string. Rounding to 0.01 degrees makes nearby positions
     * produce the same URL.
     */
    @Override
    public String fetchNearbyItems(double latitude,
                                   double longitude, Object extra, String... out) {
        final String content = "";
        boolean isUpdated = false;
        String data = "";

        if (latitude == 0 || longitude == 0 || category == null || category.items == null || category.items.size() <= 0) {
            return null;
        }
        double lat = roundToStep(latitude, 0.01);
        double lng = roundToStep(longitude, 0.01);
        String url = String.format(FeedUtils.buildGetUrl(category,
                 isPaid(), Analytics.debug) + "?origin=%3$s,%4$s",
                 "wcx", AppUtils.getDeviceId(this), lat, lng);
        // Taken before the fetch below, so only a URL not cached at this point makes the method
        // return non-null.
        isUpdated = !com.loopj.android.image.WebImage.isCached(this, url, false, false);

        try {
            // The second argument is now plus 15552000000 ms, which is 180 days.
            final byte[] bytes = com.loopj.android.image.WebImage.getBytes(url, System.currentTimeMillis() +
                    15552000000L, this);

            if (bytes != null) {
                data = new String(bytes, "UTF-8");

                final Location location = getLocation();
                final Category fetchedCategory = CategoryReader.readCategoryText(data);

                // Nothing is merged without a current location or parsed items.
                if (location == null || fetchedCategory == null || fetchedCategory.items == null) {
                }else {
                    // Every fetched item gets the same title and takes the extra argument as its
                    // extra, which therefore must be a char array or null.
                    for(Item w: fetchedCategory.items) {
                        w.title = getResources().getString(R.string.android_core_wcx).toCharArray();
                        w.extra = (char[])extra;
                    }
                    // Merges with radius 50 in getDistance's units, measuring from the current
                    // location rather than the requested coordinates.
                    ItemService.itemsChanged = addSpacedItems(location.getLatitude(),
                            location.getLongitude(), fetchedCategory.items, 50);
                }
            }
        } catch (Throwable e) {
            // Failures are logged with the URL and any received text and are not rethrown;
            // isUpdated still decides the return value.
            Analytics.logException(this, new RuntimeException(url, e), data, false);
        }

        return !isUpdated ? null : content;
    }

    @Override
    public String getPaymentState() {
        return ItemService.PAYMENT_PAID;
    }

    /**
     * Each new item whose id is not in the category is inserted after the last scanned existing
     * item closer to (lat, lng), unless an existing item within radius of it is found first. The
     * snapshot array is rebuilt after every insert, so later new items are checked against earlier
     * ones. Returns whether anything was added.
     */
    public boolean addSpacedItems(double lat, double lng, List<Item> newItems, double radius) {
        List<Item> items = category.items;
        Item[] itemArray = null;
        boolean added = false;
        int size = 0;
        double distance;
        Item existing;
        boolean nearby;
        int insertAt = 0;
        int addThis = 0;
        double existingDistance;

        itemArray = items.toArray(new Item[items.size()]);
        size = itemArray.length;
        Iterator<Item> iN = newItems.iterator();

        while (iN.hasNext()) {
            Item w = iN.next();
            distance = w.getDistance(lat, lng);
            insertAt = 0;

            addThis = category.getItem(w.id) == null ? 1 : 0;

            for (int i = 0; addThis == 1 && i < size; i++) {
                existing = itemArray[i];
                addThis = 1;
                existingDistance = existing.getDistance(lat, lng);
                if (distance > existingDistance) {
                    insertAt = i + 1;
                }
                // With radius 50, a new item at distance 120 moves insertAt past existing items at
                // 40 and 100. An item at 200 ends the scan because 120 < 150, while one at 160
                // falls in the band, so the direct distance between the two decides.
                if (distance < existingDistance - radius) {
                    break;
                } else if (distance < existingDistance + radius) {
                    nearby = existing.getDistance(w.latitude, w.longitude) < radius;
                    addThis = nearby ? 0 : 1;
                    if (nearby) {
                        break;
                    }
                }
            }
            if (addThis == 1) { // smart insert next to nearest
                category.add(insertAt, w);
                items = category.items;
                itemArray = items.toArray(new Item[items.size()]);
                size = itemArray.length;
                added = true;
            }
        }
        return added;
    }
}
