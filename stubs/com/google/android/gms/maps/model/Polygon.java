// Stand-in for Google Play services maps' com.google.android.gms.maps.model.Polygon: the id and points that the
// app's MapFragment reads of a selected polygon.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final String id;
    private final List<LatLng> points;

    public Polygon(String id, List<LatLng> points) {
        this.id = id;
        this.points = new ArrayList<LatLng>(points);
    }

    public String getId() {
        return id;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }
}
