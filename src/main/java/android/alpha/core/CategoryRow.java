package android.alpha.core;

import alpha.core.model.Category;

import android.widget.TextView;

/**
 * Tag of a row of the categories dialog.
 */
public class CategoryRow {
	/**
	 * Set again on each getView, so a recycled row never keeps an old category.
	 */
	public Category category;
	TextView titleView;
}
