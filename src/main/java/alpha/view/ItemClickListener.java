package alpha.view;

import alpha.core.model.Category;
import alpha.core.model.Item;

/**
 * Called when an item of a list, a slide or a link is chosen.
 */
public interface ItemClickListener {
	/**
	 * Called with the chosen item, its category and a type code; list rows pass type 0.
	 */
	void onItemClick(Item item, Category category, int type);
}
