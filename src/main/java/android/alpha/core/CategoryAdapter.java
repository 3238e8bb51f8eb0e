/*
 * Feeds the categories dialog from the service's current root category: each row shows one direct
 * sub-category with the number of items it holds. The list is looked up again on every call, so
 * the adapter follows whatever category the service holds at that moment. Rows are recycled
 * through a CategoryRow tag, which also carries the row's category for whoever reads the tag.
 */
package android.alpha.core;

import alpha.core.model.Category;

import android.alpha.core.refresh.ItemService;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import dravenia.android.alpha.R;

import java.util.Collections;
import java.util.List;

/**
 * The sub-categories of the service's category, with their item counts, for the categories dialog.
 */
public class CategoryAdapter extends BaseAdapter {
	private final Context context;
	private final MainActivity activity;
	private final ItemService service;

	public CategoryAdapter(Context context, MainActivity activity, ItemService service) {
		this.context = context;
		this.activity = activity;
		this.service = service;
	}

	/**
	 * Read fresh on each call rather than cached, so getCount, getItem and getView agree with the
	 * service's category when they run; a null service, root or sub-category list yields an empty
	 * list, and so an empty dialog.
	 */
	private List<Category> getCategories() {
		Category root = service == null ? null : service.getCategory();
		return root == null || root.getCategories() == null ? Collections.<Category>emptyList() : root.getCategories();
	}

	@Override
	public int getCount() {
		return getCategories().size();
	}

	@Override
	public Category getItem(int position) {
		return getCategories().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		CategoryRow row;
		// A row is inflated only when no recycled view is given; the CategoryRow tag saves the
		// label lookup when a view is reused.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.icon_row, parent, false);
			row = new CategoryRow();
			row.titleView = view.findViewById(R.id.label);
			view.setTag(row);
		} else {
			row = (CategoryRow) view.getTag();
		}
		row.category = getItem(position);
		// A null item list counts as 0, and a missing title falls back to the category id, so a
		// category with id "parks", no title and three items reads "parks (3)".
		int count = row.category.items == null ? 0 : row.category.items.size();
		row.titleView.setText((row.category.title == null ? row.category.id : new String(row.category.title))
				+ " (" + count + ")");
		return view;
	}
}
