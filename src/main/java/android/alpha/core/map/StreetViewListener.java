package android.alpha.core.map;

import alpha.core.model.Category;

/**
 * Told when the Street View button of a place is tapped.
 */
public interface StreetViewListener {
	void onClick(Category category, boolean available);
}
