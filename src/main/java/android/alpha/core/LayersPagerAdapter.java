/*
 * Builds the two list pages of the layers dialog on demand and removes them when the pager
 * releases them. A click on either page first dismisses the shared static dialog, then updates the
 * screen's selectedLayer or selectedOverlay and calls applyMapLayers with the current overlay, so
 * the map is redrawn from both fields together. Map types are listed through matching display
 * items from the screen; overlays are listed by their toString.
 */
package android.alpha.core;

import alpha.core.model.Item;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.alrovo.view.MapFragment.MapType;
import com.alrovo.view.WeatherTileProvider.LayerType;

import dravenia.android.alpha.R;

import search.util.ArrayUtils;

/**
 * Pages of the layers dialog: 0 the map types, 1 the overlays. A choice is kept (map type in the "layers"
 * preference, overlay by the service) and applied to the map; a layer that needs the upgrade opens the upgrade dialog while unpaid.
 */
public class LayersPagerAdapter extends PagerAdapter {
	private final MainActivity activity;

	public LayersPagerAdapter(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return activity.getResources().getString(position == 0 ? R.string.android_core_layers : R.string.android_core_overlays);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ListView list = new ListView(activity);
		if (position == 0) {
			// The lists built with true and with false are compared on click, and a layer absent
			// from the second needs payment; items must line up index by index with layers, since
			// the rows and the click both use the same index i.
			final MapType[] layers = activity.getMapLayers(true);
			final MapType[] freeLayers = activity.getMapLayers(false);
			final Item[] items = activity.getLayerItems(layers, freeLayers);
			list.setAdapter(new ArrayAdapter<Item>(activity, R.layout.icon_row, R.id.label, items) {
				@Override
				public View getView(int i, View convertView, ViewGroup parent) {
					// Name and preview icon come from the layer item, replacing the toString text
					// ArrayAdapter puts in the label.
					TextView label = super.getView(i, convertView, parent).findViewById(R.id.label);
					label.setText(items[i].name);
					label.setCompoundDrawablesWithIntrinsicBounds(items[i].previewRes, 0, 0, 0);
					return label;
				}
			});
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
					// The dialog closes before the choice is acted on, on the upgrade path too.
					MainActivity.layersDialog.dismiss();
					// A paid user may pick any layer; otherwise a layer missing from freeLayers
					// opens the upgrade dialog and the current layer and preference stay
					// unchanged.
					if (!activity.isPaid() && !ArrayUtils.contains(freeLayers, layers[i])) {
						activity.showUpgradeDialog();
					} else {
						activity.selectedLayer = layers[i];
						// The choice is stored in the app preferences under its enum name.
						activity.getAppPreferences().edit().putString("layers", layers[i].name()).apply();
						activity.applyMapLayers(activity.selectedOverlay);
					}
				}
			});
		} else {
			final LayerType[] overlays = activity.getOverlays(true);
			list.setAdapter(new ArrayAdapter<LayerType>(activity, R.layout.icon_row, R.id.label, overlays));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
					MainActivity.layersDialog.dismiss();
					activity.selectedOverlay = overlays[i];
					// No payment check applies to overlays.
					activity.service.setMapOverlay(overlays[i]);
					activity.applyMapLayers(activity.selectedOverlay);
				}
			});
		}
		// The pager needs the page added to the container here and returned as the key that
		// isViewFromObject and destroyItem later receive.
		container.addView(list);
		return list;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
