/*
 * Backs one RecyclerView page with the items the service returns for that page's destination, kept
 * as a local list that reloadData rebuilds from scratch. Searching takes two steps: the caller
 * sets searchMode, then filter stores the query and reloads; refresh clears both. Each bound row
 * uses ItemHolder for its title and status and asks the screen for its icon, highlight, compass
 * and the tap and options-menu actions.
 */
package android.alpha.core;

import alpha.core.model.Category;
import alpha.core.model.Item;

import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import app.item.format.ItemFormatter;

import dravenia.android.alpha.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The items of one page (list, favourites or news) of the service's category; in search mode only those
 * whose title or description holds the query.
 */
public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.RowHolder> {
	private final MainActivity activity;
	private final ItemFormatter.Destination page;
	private final List<Item> items = new ArrayList<>();
	private String query;
	/**
	 * Must be true for filter to narrow the list; while it is false a stored query is ignored and
	 * every item is shown.
	 */
	boolean searchMode;

	static class RowHolder extends RecyclerView.ViewHolder {
		final ItemHolder holder;

		RowHolder(MainActivity activity, View view) {
			super(view);
			holder = new ItemHolder(activity, view);
			view.setTag(holder);
		}
	}

	public ItemListAdapter(MainActivity activity, ItemFormatter.Destination page) {
		this.activity = activity;
		this.page = page;
	}

	public void filter(String query) {
		this.query = query;
		reloadData();
	}

	/**
	 * Leaves the search and shows all the page's items again.
	 */
	public void refresh() {
		searchMode = false;
		query = null;
		reloadData();
	}

	public void reloadData() {
		items.clear();
		// A missing service or category leaves the page empty instead of failing, and
		// notifyDataSetChanged still runs so old rows disappear.
		List<Item> source = activity.service == null || activity.service.getCategory() == null ? null
				: activity.service.getItemsOf(page);
		if (source != null) {
			// The query is lower-cased once with the default locale, the same way matches
			// lower-cases titles and descriptions; for example "Park" becomes "park" and matches
			// the title "Central Park".
			String needle = searchMode && query != null ? query.toLowerCase(Locale.getDefault()) : null;
			for (Item item : source) {
				if (needle == null || matches(item, needle)) {
					items.add(item);
				}
			}
		}
		notifyDataSetChanged();
	}

	private static boolean matches(Item item, String needle) {
		char[] title = item.getTitle();
		return (title != null && new String(title).toLowerCase(Locale.getDefault()).contains(needle))
				|| (item.description != null && item.description.toLowerCase(Locale.getDefault()).contains(needle));
	}

	public int indexOf(Item item) {
		for (int i = 0; item != null && i < items.size(); i++) {
			// Matches the same instance or else an equal non-null id, so an item reloaded as a new
			// object is still found; a null item or no match gives -1.
			if (items.get(i) == item || (item.id != null && item.id.equals(items.get(i).id))) {
				return i;
			}
		}
		return -1;
	}

	public Item getItemAt(int position) {
		return items.get(position);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(activity, LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder row, int position) {
		final Item item = items.get(position);
		// Read once per bind and captured by both click handlers, so they act on the category
		// current at bind time, not at click time; here the service must be set.
		final Category category = activity.service.getCategory();
		try {
			row.holder.bind(item);
		} catch (IOException e) {
			app.util.Analytics.logException(activity, e, false);
		}
		Integer icon = activity.getItemIcon(category, item, page);
		AppUtils.setVisible(row.holder.iconView, icon != null);
		if (icon != null) {
			row.holder.iconView.setImageResource(icon);
		}
		// The activated state is set on every bind so a recycled row never keeps another item's
		// highlight.
		row.itemView.setActivated(activity.isHighlighted(item, page));
		AppUtils.setVisible(row.holder.compassView, activity.isCompassEnabled() && activity.hasLocation(item));
		activity.onBindHolder(row.holder);
		row.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The item passes through resolveItem before it reaches the screen's click
				// listener, with type 0.
				activity.itemClickListener.onItemClick(activity.resolveItem(item), category, 0);
			}
		});
		row.itemView.findViewById(R.id.options).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popupMenu = new PopupMenu(activity, v);
				// A null page category gives a null sub-category here instead of a failure.
				activity.fillOptionsMenu(popupMenu, category, category == null ? null : category.getCategory(item), item, true);
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						return activity.onOptionSelected(menuItem, item);
					}
				});
				popupMenu.show();
			}
		});
	}
}
