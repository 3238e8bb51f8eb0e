/*
 * Cluster marker whose drawable is fixed when it is built. getIcon returns the same GroupIcon for
 * every state, so the renderer's colour choice never varies with marker state.
 */
package android.alpha.core;

import android.alpha.core.map.cluster.GroupIcon;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

class MainActivity$8$1 extends android.alpha.core.map.cluster.GroupMarker {
  final MainActivity$8 outer;
  final GroupIcon icon;
  
  MainActivity$8$1(MainActivity$8 outer, String key, LatLng position, LatLngBounds bounds, String label, String subLabel, GroupIcon icon)
  {
    super(outer, key, position, bounds, label, subLabel);
    this.outer = outer;
    this.icon = icon;
  }
  
  @Override
  public Drawable getIcon(int state) {
    return icon;
  }
}
