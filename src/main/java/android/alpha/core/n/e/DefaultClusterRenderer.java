package android.alpha.core.n.e;

import alpha.core.model.Category;
import alpha.core.model.Item;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Collection;

public class DefaultClusterRenderer extends ClusterRenderer {
    public DefaultClusterRenderer(int i, int i2) {
        // Small color is reused for large and medium for xl, so only two tiers differ.
        super(i, i2, i, i2);
    }

    public void onClusterChanged(Category category) {
    }

    public ClusterMarker createClusterMarker(Context context, String str, LatLng latLng, LatLngBounds latLngBounds, int i, Category category, Collection<Item> collection) {
        // Title is the key plus a dash and the extra text is the item count; a null collection
        // throws.
        return new ClusterMarker(str + "-", latLng, latLngBounds, "" + collection.size(), "");
    }
}
