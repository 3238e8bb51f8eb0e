/*
 * Lists the ways of going to an item in the directions dialog, each row showing the option's label
 * with its icon.
 */
package android.alpha.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dravenia.android.alpha.R;

/**
 * Rows of the directions dialog: the option's icon and label.
 */
public class DirectionAdapter extends ArrayAdapter<DirectionOption> {
	public DirectionAdapter(Context context, DirectionOption[] options) {
		super(context, R.layout.icon_row, R.id.label, options);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ArrayAdapter already fills R.id.label with the option's toString, its label; only the
		// left icon is added here, and it is set on every call so a recycled row never keeps
		// another option's icon.
		View view = super.getView(position, convertView, parent);
		TextView label = view.findViewById(R.id.label);
		label.setCompoundDrawablesWithIntrinsicBounds(getItem(position).iconRes, 0, 0, 0);
		return view;
	}
}
