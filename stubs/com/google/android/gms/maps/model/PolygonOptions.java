// Stand-in for Google Play services maps' com.google.android.gms.maps.model.PolygonOptions: the points, fill colour
// and stroke width that the app gives a polygon (defaults as the library's: no fill, a 10 px black stroke).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolygonOptions {
    final List<LatLng> points = new ArrayList<LatLng>();
    int fillColor;
    float strokeWidth = 10f;

    public PolygonOptions add(LatLng... points) {
        this.points.addAll(Arrays.asList(points));
        return this;
    }

    public PolygonOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }
}
