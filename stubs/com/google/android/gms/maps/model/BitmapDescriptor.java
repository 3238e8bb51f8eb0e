// Stand-in for Google Play services maps' com.google.android.gms.maps.model.BitmapDescriptor: the image of a
// marker, kept as a drawable resource id or a bitmap (the getters are the stand-in's own, for drawing and runs).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** The drawable resource, 0 for a bitmap or the default marker. */
    public int getResourceId() {
        return resourceId;
    }

    /** The bitmap, null for a resource or the default marker. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
