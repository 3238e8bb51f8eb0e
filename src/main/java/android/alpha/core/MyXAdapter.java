/*
 * Lists the saved My-X items in the dialog, one label row each, reading the given list directly
 * rather than a copy.
 */
package android.alpha.core;

import alpha.core.model.Item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dravenia.android.alpha.R;

import java.util.List;

/**
 * The saved My-X items of the My-X dialog.
 */
public class MyXAdapter extends BaseAdapter {
	private final Context context;
	private final List<Item> items;

	public MyXAdapter(Context context, MainActivity activity, List<Item> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Item getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, since each call sets only its label text.
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.icon_row, parent, false);
		Item item = getItem(position);
		// The label falls back from the title to the name and then to the new-item string, so an
		// item with neither title nor name shows that string.
		char[] title = item.getTitle();
		((TextView) view.findViewById(R.id.label)).setText(title != null ? new String(title)
				: item.name != null ? item.name : context.getString(R.string.android_core_new_x));
		return view;
	}
}
