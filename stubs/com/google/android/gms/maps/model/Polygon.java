// Stand-in for Google Play services maps' com.google.android.gms.maps.model.Polygon: a polygon kept by the stand-in
// GoogleMap (ids "pg0", "pg1", ...) with the points, fill colour and stroke width it was given, until remove().
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final String id;
    private final List<LatLng> points;
    private final int fillColor;
    private final float strokeWidth;
    private final List<Polygon> owner;

    /** Made by the stand-in GoogleMap, which keeps the polygon in {@code owner} until it is removed. */
    public Polygon(String id, PolygonOptions options, List<Polygon> owner) {
        this.id = id;
        this.points = new ArrayList<LatLng>(options.points);
        this.fillColor = options.fillColor;
        this.strokeWidth = options.strokeWidth;
        this.owner = owner;
    }

    public String getId() {
        return id;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public int getFillColor() {
        return fillColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void remove() {
        owner.remove(this);
    }
}
