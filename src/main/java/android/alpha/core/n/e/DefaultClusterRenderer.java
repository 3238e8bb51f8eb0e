/*
 * Cluster renderer that maps its two colours onto the four sizes as small, medium, small, medium,
 * and builds markers showing the cluster's item count.
 */
package android.alpha.core.n.e;

import alpha.core.model.Category;
import alpha.core.model.Item;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Collection;

public class DefaultClusterRenderer extends ClusterRenderer {
    public DefaultClusterRenderer(int smallColor, int mediumColor) {
        super(smallColor, mediumColor, smallColor, mediumColor);
    }

    public void onClusterChanged(Category category) {
    }

    public ClusterMarker createClusterMarker(Context context, String key, LatLng latLng, LatLngBounds latLngBounds, int zoom, Category category, Collection<Item> cluster) {
        // A key of "a1" with three items gives the title "a1-", the extra "3" and an empty
        // subtitle.
        return new ClusterMarker(key + "-", latLng, latLngBounds, "" + cluster.size(), "");
    }
}
