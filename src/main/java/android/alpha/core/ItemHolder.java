/*
 * Binds one item to its row or header views and keeps the compass pointing at it. bind must run
 * before rotate, since rotate does nothing until an item is set. Both read the screen's service:
 * with no service, bind passes null for the title and status, and rotate leaves the compass as it
 * is.
 */
package android.alpha.core;

import alpha.core.model.Category;
import alpha.core.model.Item;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.item.format.ItemFormatter;

import dravenia.android.alpha.R;

import java.io.IOException;

/**
 * The views of one item: its title, status (distance), compass and, in the detail, its description.
 */
public class ItemHolder {
	private final MainActivity activity;
	public Item item;
	public View headerView;
	public TextView titleView;
	public TextView statusView;
	public ImageView compassView;
	public ImageView iconView;
	public com.alrovo.view.TextView descriptionView;

	public ItemHolder(MainActivity activity, View view) {
		this.activity = activity;
		headerView = view.findViewById(R.id.header);
		titleView = view.findViewById(R.id.title);
		statusView = view.findViewById(R.id.status);
		compassView = view.findViewById(R.id.compass);
		iconView = view.findViewById(R.id.icon);
	}

	public void bind(Item item) throws IOException {
		this.item = item;
		// The title is built for the list destination whatever page the holder serves, through the
		// service's formatter and a translator over the screen's resources; an IOException from
		// the formatter goes to the caller after the item has already been stored.
		Category category = activity.service == null ? null : activity.service.getCategory();
		ItemFormatter.Translator translator = new ResourceTranslator(activity);
		CharSequence title = activity.service == null ? null
				: activity.service.getFormatter().getTitleText(category, item, ItemFormatter.Destination.list, translator).toString();
		AppUtils.setTextOrHide(titleView, title);
		AppUtils.setTextOrHide(statusView, activity.service == null ? null : translator.getLocationName(item));
	}

	/**
	 * Points the compass at the item, seen from the current location, for the device's azimuth.
	 */
	public void rotate(double azimuth) {
		// A negative azimuth is skipped, as are a missing item or service, an item without a
		// location and a disabled compass; otherwise the compass gets the bearing from the current
		// location to the item, corrected by the azimuth.
		if (item != null && azimuth >= 0.0 && activity.service != null && activity.hasLocation(item)
				&& activity.isCompassEnabled()) {
			activity.rotateCompass(compassView, activity.getBearing(activity.service.getCurrentLocation(), item, azimuth));
		}
	}
}
