// Stand-in for the in-app billing kit's purchase (Purchase, renamed lib.tools.billing.BillingPurchase): the product a store account owns.
package lib.tools.billing;

public class BillingPurchase {

	final String sku;

	/**
	 * Only the product id is kept here, unlike the kit's Purchase, which parses its fields from
	 * the purchase JSON and signature.
	 */
	BillingPurchase(String sku) {
		this.sku = sku;
	}
}
