// Stand-in for the in-app billing kit's inventory (Inventory, renamed lib.tools.billing.BillingInventory): the products' details and the purchases the account owns.
package lib.tools.billing;

import java.util.HashMap;
import java.util.Map;

public class BillingInventory {

	final Map<String, InfoEntry> details = new HashMap<String, InfoEntry>();
	final Map<String, BillingPurchase> purchases = new HashMap<String, BillingPurchase>();

	BillingInventory() {
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	/** Null when the store listed no details for the product. */
	public InfoEntry getDetails(String sku) {
		return details.get(sku);
	}
}
