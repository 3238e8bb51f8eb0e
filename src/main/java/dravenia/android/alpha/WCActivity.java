/*
 * Customizes the shared map activity with fixed overlay and base-map choices and its own item and
 * cluster drawables, and links the map to in-app billing for one product. Billing runs in a set
 * order. onServiceConnected creates the billing helper and starts setup, onIabSetupFinished
 * queries the inventory, and onInventoryLoaded stores it, pushes the derived payment state to the
 * service and shows a deferred upgrade dialog. Selecting a my-search item schedules an immediate
 * refresh at its position. openMyX launches an external form whose result onActivityResult posts
 * to the server in a background task, then reports the outcome by toast.
 */
package dravenia.android.alpha;

import alpha.core.model.Category;
import alpha.core.model.Item;

import android.alpha.core.AppUtils;
import android.alpha.core.MainMapActivity;
import android.alpha.core.refresh.ItemService;
import android.alpha.core.n.e.ClusterIconRenderer;
import android.alpha.core.n.e.ClusterRenderer;
import android.alpha.core.n.e.DefaultClusterRenderer;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.feed.FeedUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.alrovo.view.MapFragment.MapType;
import com.alrovo.view.WeatherTileProvider.LayerType;

import app.util.Analytics;

import lib.tools.billing.BillingHelper;
import lib.tools.billing.BillingInventory;
import lib.tools.billing.BillingPurchase;
import lib.tools.billing.BillingResult;
import lib.tools.billing.InfoEntry;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WCActivity extends MainMapActivity implements BillingHelper.PurchaseListener, BillingHelper.InventoryListener, BillingHelper.SetupListener {
    /**
     * Product ids sent to billing queries; only the first entry is checked for a purchase and
     * offered for sale.
     */
    private static final String[] productIds = {"world"};

    /**
     * Last successfully loaded inventory. It stays null until onInventoryLoaded gets a successful
     * result, and both getPaymentType and showUpgradeDialog branch on that null.
     */
    private BillingInventory inventory;

    /**
     * Returns the same three overlays whatever the paid flag says.
     */
    @Override
    protected LayerType[] getOverlays(boolean paid) {
        return new LayerType[]{LayerType.none, LayerType.traffic, LayerType.day_terminator};
    }

    /**
     * Offers four base map types regardless of the paid flag.
     */
    @Override
    protected MapType[] getMapLayers(boolean paid) {
        return new MapType[] {
                MapType.standard_google,
                MapType.standard_osm,
                MapType.satellite,
                MapType.terrain_osm
        };
    }

    /**
     * Before any inventory has loaded, the answer comes from the stored "_PAYMENT" preference,
     * defaulting to PAYMENT_NONE. Afterwards it is the product id when that product is purchased,
     * else PAYMENT_NONE.
     */
    private String getPaymentType() {

        if (inventory == null) {
            // no inventory loaded yet: fall back to the stored payment state
            return getAppPreferences().getString("_PAYMENT", ItemService.PAYMENT_NONE);
        } else {
            return (inventory != null && inventory.hasPurchase(productIds[0])) ? productIds[0] : ItemService.PAYMENT_NONE;
        }
    }

    @Override
    public void onInventoryLoaded(BillingResult result, BillingInventory inv) {
        // A failed query leaves the earlier inventory and payment state as they were, and a
        // pending upgrade request stays pending for a later successful load.
        if (result.isFailure()) {
            return;
        }
        this.inventory = inv;
        // Recomputed from the new inventory, so a purchase found there becomes the service's
        // payment state.
        service.setPaymentState(getPaymentType());

        // A pending upgrade request is served here because showUpgradeDialog only builds a dialog
        // once an inventory exists.
        if (upgradePending) {
            showUpgradeDialog();
            upgradePending = false;
        }
    }

    @Override
    protected boolean shouldGeocode() {
        return true;
    }

    @Override
    public void onPaymentChanged(String status) {
        // After the base class handles the change, ads are shown and compact mode is enabled
        // exactly when the user is not paid; isPaid also counts the debug flag.
        super.onPaymentChanged(status);
        final boolean paid = isPaid();
        updateAd(!paid);
        setCompactMode(!paid);
    }

    /**
     * Items with option 1 get the men drawables, and items whose options equal exactly 16 get
     * option_5; all others fall back to the base renderer. Medium reuses the large choice and
     * extra-large reuses the small choice.
     */
    @Override
    protected ClusterIconRenderer getStatusIcon() {
        return new ClusterIconRenderer(
                R.drawable.item,
                R.drawable.item_fav) {
            @Override
            public Integer getLargeColor(Item item) {
                // The option 1 test runs before the exact-16 comparison, so it takes precedence
                // when both hold.
                return (item != null && item.hasOption(
                        (short) 1)) ? R.drawable.item_men_fav
                        : (item != null && Short.valueOf((short) 16).equals(item.getOptions()))
                        ? R.drawable.option_5
                        : super.getLargeColor(item);
            }

            @Override
            public Integer getMediumColor(Item item) {
                return getLargeColor(item);
            }

            @Override
            public Integer getSmallColor(Item item) {
                return (item != null && item.hasOption(
                        (short) 1)) ? R.drawable.item_men
                        : (item != null && Short.valueOf((short) 16).equals(item.getOptions())) ? R.drawable.option_5
                        : super.getSmallColor(item);
            }

            @Override
            public Integer getXlColor(Item item) {
                return getSmallColor(item);
            }
        };
    }

    /**
     * No category is treated as large.
     */
    @Override
    protected boolean isLargeCategory(Category category) {
        return false;
    }

    /**
     * Every cluster shows the same green group drawable, and its marker label is the cluster size
     * as text; for example, 12 items give "12".
     */
    @Override
    protected DefaultClusterRenderer getGroupIcon() {
        return new DefaultClusterRenderer(R.drawable.group_green, R.drawable.group_green) {
            // Created once per renderer, so each marker's getIcon returns this single instance for
            // every format.
            ClusterIconRenderer.ClusterIconDrawable drawable = new ClusterIconRenderer.ClusterIconDrawable(WCActivity.this,
                    R.drawable.group_green);

            @Override
            public ClusterRenderer.ClusterMarker createClusterMarker(Context context,
                                                                     String key, LatLng latLng, LatLngBounds bounds, int color,
                                                                     Category category, Collection<Item> cluster)
            {
                return new ClusterRenderer.ClusterMarker(key, latLng, bounds, cluster.size() + "", "") {

                    @Override
                    public Drawable getIcon(int format) {
                        return drawable;
                    }
                };
            }
        };
    }

    @Override
    protected boolean isCategoryMenuVisible() {
        return false;
    }

    /**
     * Builds a bare Location from the coordinates and asks the service for an immediate refresh
     * there. The extra argument is not used, and any failure is rethrown as an unchecked
     * exception.
     */
    private void updateLocation(double latitude, double longitude, Object extra) {
        try {
            Location location = new Location("");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            service.scheduleRefreshX(ItemService.ScheduleType.ASAP, location, false,
                    null);
        } catch(Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * The debug flag counts as paid, which also drives the ad and compact-mode choice in
     * onPaymentChanged.
     */
    @Override
    protected boolean isPaid() {
        return super.isPaid() || Analytics.debug;
    }

    /**
     * Returns null when no inventory has loaded. Otherwise it builds an accent-coloured buy label
     * with the product price in parentheses; clicking it logs an analytics event and launches the
     * purchase flow, with this activity as the listener.
     */
    @Override
    protected AlertDialog showUpgradeDialog() {

        if (inventory == null) {
            // TODO: display unavailable message/dialog
            return null;
        }
        final boolean loaded = inventory != null && inventory.hasPurchase(productIds[0]);
        final InfoEntry product = inventory == null ? null : inventory.getDetails(productIds[0]);
        // The product's detail text is added only when its details exist and it is not already
        // bought.
        final boolean available = product != null && !loaded;
        List<CharSequence> features = new ArrayList<CharSequence>();

        if(available) {
            features.add(AppUtils.buildDetailText(product, null));
        }
        final SpannableStringBuilder sb = new SpannableStringBuilder(
                    getResources().getString(R.string.android_core_buy))
                    .append(" (").append(product.getPrice()).append(")");

        // The colour span covers the whole label, price included.
        sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return super.showUpgradeDialogWithButton(sb,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The event name is launch_purchase_ plus the product id plus a trailing
                        // underscore, for example launch_purchase_world_.
                        Analytics.logEvent(WCActivity.this, "client", "launch_purchase_" + productIds[0] + "_" + "");
                        // Passes request code 64000 and an empty payload; this activity receives
                        // the outcome as the purchase listener.
                        billingHelper.launchPurchase(WCActivity.this,
                                productIds[0], 64000,
                        WCActivity.this, "");
                    }
                });
    }

    /**
     * Called after startSetup. It queries the inventory only when a helper exists, setup succeeded
     * and the helper is not busy, and it logs query errors instead of propagating them.
     */
    @Override
    public void onIabSetupFinished(BillingResult result) {
        if (billingHelper == null || !result.isSuccess() || billingHelper.busy)
            return;

        try {
            billingHelper.queryInventory(true,
                    Arrays.asList(productIds), this);
        }catch (Throwable t)
        {
            Log.e("onIabSetupFinished", "onIabSetupFinished", t);
        }
    }

    /**
     * After the item is shown, items flagged as my-search trigger an immediate refresh at their
     * coordinates. A null item is shown without a refresh.
     */
    @Override
    public void selectItem(Item item) {
        boolean isXItem = (item != null && item.isMySearch());
        super.showItem(item, isXItem);

        if (isXItem) {
            updateLocation(item.latitude, item.longitude, item.extra);
        }
    }

    /**
     * On success, issues another inventory query for the same product list, again with this
     * activity as the listener.
     */
    @Override
    public void onQueryInventoryFinished(BillingResult result, BillingPurchase inv) {
        if(result.isSuccess()) {

            billingHelper.queryInventory(true, Arrays.asList(productIds), this);
        }
    }

    /**
     * Opens a form through an action name ending in the service id and passes the current location
     * as lat/lng extras when it is known. Request code 1503 routes the form's result back to
     * onActivityResult.
     */
    @Override
    public void openMyX() {
        final Intent form = new Intent("android.intent.action.ADD_PREFERENCE_" + getServiceId());
        final Location location = service.getLocation();
        if (location != null) {
            form.putExtra("lat", location.getLatitude());
            form.putExtra("lng", location.getLongitude());
        }
        startActivityForResult(form, 1503);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // upgradePending is cleared so the base connection handling sees no pending upgrade. It is
        // then restored, leaving it for onInventoryLoaded to show the dialog once billing has
        // loaded.
        final boolean upgradeRequested = MainMapActivity.upgradePending;
        MainMapActivity.upgradePending = false;
        super.onServiceConnected(name, binder);
        MainMapActivity.upgradePending = upgradeRequested;

        (billingHelper = new BillingHelper(
                this,
                "BASE64_PUBLIC_KEY_PLACEHOLDER"))
                .startSetup(this);
        // With a map present and the debug flag set, the header button shows a plus icon and is
        // animated into view.
        if(mapView != null && Analytics.debug)
        {
            mapView.getHeaderButton().setImageResource(R.drawable.plus);
            mapView.getHeaderButton().setVisibility(View.VISIBLE);
            animateButtons();
        }
    }

    /**
     * Handles the openMyX form result. The form's "data" extra is URL-encoded as item=..., posted
     * to the add-item URL off the UI thread, and the parsed JSON reply decides which toast
     * appears.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent form) {
        super.onActivityResult(requestCode, resultCode, form);

        if (requestCode == 1503 && form != null) {

            new AsyncTask<Void, Void, JSONObject>() {

                @Override
                protected JSONObject doInBackground(Void... nothing) {
                    // Stays null on any failure, including a missing data extra or an unparsable
                    // reply, and onPostExecute then shows the cannot-update toast.
                    JSONObject json = null;
                    try {
                        final String data = "item=" + URLEncoder.encode(form.getStringExtra("data"), "UTF-8");
                        // The add-item URL is a format string, filled here with the fixed tag
                        // "wcx" and the device id.
                        final String url = String.format(FeedUtils.addItemUrl(service.getCategory(),
                                "" + AppUtils.getVersionCode(WCActivity.this), Analytics.getClientId(WCActivity.this), Analytics.debug), "wcx", AppUtils.getDeviceId(WCActivity.this));

                        json = new JSONObject(FeedUtils.postForm(url, null, data.getBytes()));
                    } catch (Throwable e) {
                        Analytics.reportError(WCActivity.this, e, true);
                    }
                    return json;
                }

                @Override
                protected void onPostExecute(JSONObject json) {

                    if (json == null) {
                        Toast.makeText(WCActivity.this,
                                getResources().getString(R.string.android_core_cannot_update_server),
                                Toast.LENGTH_LONG).show();
                    } else {
                        try {
                            // A missing status key throws and is reported like other errors, with
                            // no toast.
                            final int status = json.getInt("status");

                            if (status == 200) {
                                Toast.makeText(WCActivity.this,
                                        getResources().getString(R.string.android_core_applied_update_server),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                final String messageCode = json.optString("message_code", null);
                                final String message = json.optString("message", null);
                                final JSONArray arguments = json.optJSONArray("message_datas");
                                // Copies message_datas into format arguments; an absent array
                                // gives zero arguments.
                                final Object[] args = new Object[arguments == null ? 0 : arguments
                                        .length()];

                                for (int i = 0; i < args.length; i++) {
                                    args[i] = arguments.opt(i);
                                }
                                // A local string resource named by message_code is preferred,
                                // formatted with the arguments. Failing that, the raw message is
                                // used, and if that is absent, the code plus the argument list,
                                // for example "E1 - [a, 2]".
                                final String error = messageCode != null
                                        && getResources().getIdentifier(json.getString("message_code"), "string", getPackageName()) > 0 ? getResources().getString(
                                        getResources().getIdentifier(json.getString("message_code"), "string", getPackageName()),
                                        args)
                                        : (message == null ? messageCode + " - " + Arrays.toString(args) : message);

                                if (error != null) {
                                    Toast.makeText(WCActivity.this, error, Toast.LENGTH_LONG).show();
                                }
                            }

                        } catch (Throwable e) {
                            Analytics.reportError(WCActivity.this, e, true);
                        }
                    }
                }
            }.execute();
        }
    }
}
