// Stand-in for the Play Store in-app billing helper (IabHelper, renamed lib.tools.billing.BillingHelper): no store is reachable here, so it answers unpaid. Setup succeeds, an inventory query lists the queried products' details and only the purchases a test's own call put in (setPurchased), and a purchase flow reports the purchase as not made.
package lib.tools.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingHelper {

	/** The billing API's response codes used here: OK and USER_CANCELED. */
	static final int RESPONSE_OK = 0;
	static final int RESPONSE_USER_CANCELED = 1;

	/** The stand-in store's one price tier, in the user's currency. */
	private static final double PRICE = 0.99;

	/** Products the stand-in store's account owns; only a test's own call (setPurchased) adds one. */
	private static final Set<String> ownedSkus = new HashSet<String>();

	/** True while an asynchronous operation is running (IabHelper's mAsyncInProgress). */
	public boolean busy;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean setupDone;
	private boolean disposed;

	public interface SetupListener {
		void onIabSetupFinished(BillingResult result);
	}

	public interface InventoryListener {
		void onInventoryLoaded(BillingResult result, BillingInventory inventory);
	}

	public interface PurchaseListener {
		void onQueryInventoryFinished(BillingResult result, BillingPurchase purchase);
	}

	/**
	 * The public key verifies the signatures of the store's purchase data; the stand-in store
	 * signs nothing, so the key is not used.
	 */
	public BillingHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
	}

	/** Test hook, called by no program code: gives (or takes back) a product to the store's account. */
	public static void setPurchased(String sku, boolean owned) {
		synchronized (ownedSkus) {
			if (owned) {
				ownedSkus.add(sku);
			} else {
				ownedSkus.remove(sku);
			}
		}
	}

	public void startSetup(final SetupListener listener) {
		if (disposed) {
			throw new IllegalStateException("BillingHelper was disposed of");
		}
		if (setupDone) {
			throw new IllegalStateException("BillingHelper is already set up");
		}
		post(new Runnable() {
			@Override
			public void run() {
				setupDone = true;
				listener.onIabSetupFinished(new BillingResult(RESPONSE_OK, "Setup successful."));
			}
		});
	}

	/**
	 * Lists every owned purchase and, when querySkuDetails is set, the details of the owned and the
	 * given products.
	 */
	public void queryInventory(final boolean querySkuDetails, final List<String> moreSkus,
			final InventoryListener listener) {
		startAsync("queryInventory");
		post(new Runnable() {
			@Override
			public void run() {
				BillingInventory inventory = new BillingInventory();
				List<String> skus = new ArrayList<String>();
				synchronized (ownedSkus) {
					for (String sku : ownedSkus) {
						inventory.purchases.put(sku, new BillingPurchase(sku));
						skus.add(sku);
					}
				}
				if (querySkuDetails) {
					if (moreSkus != null) {
						skus.addAll(moreSkus);
					}
					for (String sku : skus) {
						inventory.details.put(sku, new InfoEntry(sku + " (" + getAppName() + ")",
								NumberFormat.getCurrencyInstance().format(PRICE), ""));
					}
				}
				busy = false;
				listener.onInventoryLoaded(new BillingResult(RESPONSE_OK, "Inventory refresh successful."),
						inventory);
			}
		});
	}

	/** The stand-in store has no purchase screen: the flow ends at once with the purchase not made. */
	public void launchPurchase(Activity activity, String sku, int requestCode, final PurchaseListener listener,
			String payload) {
		startAsync("launchPurchase");
		post(new Runnable() {
			@Override
			public void run() {
				busy = false;
				// The response code is 1, the billing API's USER_CANCELED. IabHelper reports a
				// cancelled purchase flow with its own IABHELPER_USER_CANCELLED (-1005) instead.
				listener.onQueryInventoryFinished(new BillingResult(RESPONSE_USER_CANCELED,
						"Purchase not made: no store is available"), null);
			}
		});
	}

	/** No purchase flow starts an activity here, so no activity result is this helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** Results still pending are dropped. */
	public void dispose() {
		disposed = true;
		setupDone = false;
		busy = false;
	}

	private void startAsync(String operation) {
		if (disposed) {
			throw new IllegalStateException("BillingHelper was disposed of");
		}
		if (!setupDone) {
			throw new IllegalStateException("BillingHelper is not set up: can't " + operation);
		}
		if (busy) {
			throw new IllegalStateException("Can't " + operation + ": another operation is in progress");
		}
		busy = true;
	}

	/** Results come back later on the main thread, as the store's do. */
	private void post(final Runnable result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!disposed) {
					result.run();
				}
			}
		});
	}

	private String getAppName() {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
