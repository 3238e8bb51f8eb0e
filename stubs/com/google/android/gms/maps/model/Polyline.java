// Stand-in for Google Play services maps' com.google.android.gms.maps.model.Polyline: the id and points that the
// app's MapFragment reads of a selected polyline.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final String id;
    private final List<LatLng> points;

    public Polyline(String id, List<LatLng> points) {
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
