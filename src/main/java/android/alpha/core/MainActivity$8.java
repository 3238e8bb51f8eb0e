/*
 * Renders map clusters as markers labelled with their item count and coloured by the items' last
 * option. createMarker picks a drawable, gets its icon through a static shared cache, and wraps it
 * in a fixed-icon marker.
 */
package android.alpha.core;

import alpha.core.model.Category;
import alpha.core.model.Item;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Collection;

class MainActivity$8 extends android.alpha.core.map.cluster.GroupRenderer {
  final MainActivity activity;
  
  MainActivity$8(MainActivity activity, int width, int height) {
    super(width, height);
    this.activity = activity;
  }
  
  // Icons are cached per resource id
  private android.alpha.core.map.cluster.GroupIcon getGroupIcon(int iconRes) {
    // layerCache is static on MainActivity, so every renderer shares the icons it holds.
    android.alpha.core.map.cluster.GroupIcon icon = ((android.alpha.core.map.cluster.GroupIcon) MainActivity.layerCache.get(iconRes));
    if(icon==null) {
      icon = new android.alpha.core.map.cluster.GroupIcon(activity, iconRes);
      MainActivity.layerCache.put(iconRes, icon);
    }
    return icon;
  }
  
  @Override
  public android.alpha.core.map.cluster.GroupMarker createMarker(Context context, String key, LatLng position, LatLngBounds bounds, int zoom, Category category, Collection<Item> items) {
    int iconRes;
    // Colour of the group follows the last option of its items
    short lastOption = Item.getLastOption(items);
    int defaultIcon = R.drawable.group_green;
    // Only 2, 4 and 8 map to yellow, orange and red. Any other value, such as 0 or 6, falls back
    // to green.
    if(lastOption==2) {
      iconRes = R.drawable.group_yellow;
    } else if(lastOption==4) {
      iconRes = R.drawable.group_orange;
    } else {
      iconRes = (lastOption==8) ? R.drawable.group_red : defaultIcon;
    }
    // The label is the item count as text, so 12 items give "12". The sub-label is empty.
    return new MainActivity$8$1(this, key, position, bounds, "" + items.size(), "", this.getGroupIcon(iconRes));
  }
}
