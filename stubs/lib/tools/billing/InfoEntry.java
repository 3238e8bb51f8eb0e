// Stand-in for the in-app billing kit's product details (SkuDetails, renamed lib.tools.billing.InfoEntry): a product's title, price and description as the store lists them.
package lib.tools.billing;

public class InfoEntry {

	private final String title;
	private final String price;
	private final String description;

	InfoEntry(String title, String price, String description) {
		this.title = title;
		this.price = price;
		this.description = description;
	}

	/** The store's title, "Product (App name)". */
	public String getTitle() {
		return title;
	}

	/** The price, formatted in the store's currency. */
	public String getPrice() {
		return price;
	}

	/** The value a detail line shows beside the title: the product's price. */
	public String getValue() {
		// The kit's SkuDetails has no such getter; this stub returns the price.
		return price;
	}

	public String getDescription() {
		return description;
	}
}
