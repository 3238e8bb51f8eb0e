// Stand-in for Google Play services maps' com.google.android.gms.maps.Projection: a snapshot of the camera, the
// view size and the padding, turning coordinates into screen points and back through the Web Mercator projection
// (256 dp tiles, the camera target at the centre of the area inside the padding; tilt and bearing not drawn).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    static final double MAX_LATITUDE = 85.05112878;

    private final CameraPosition camera;
    private final int width, height, paddingLeft, paddingTop, paddingRight, paddingBottom;
    private final float density;

    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.paddingLeft = padding[0];
        this.paddingTop = padding[1];
        this.paddingRight = padding[2];
        this.paddingBottom = padding[3];
        this.density = density;
    }

    /** World x of a longitude, 0..1 from 180 W eastwards. */
    static double worldX(double longitude) {
        return (longitude + 180d) / 360d;
    }

    /** World y of a latitude, 0 at the northern edge of the Mercator square, 1 at the southern one. */
    static double worldY(double latitude) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5d - Math.log((1d + sin) / (1d - sin)) / (4d * Math.PI);
    }

    static LatLng fromWorld(double x, double y) {
        double longitude = x * 360d - 180d;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1d - 2d * y))));
        return new LatLng(latitude, longitude);
    }

    static double worldPixels(float zoom, float density) {
        return 256d * density * Math.pow(2d, zoom);
    }

    private double centreX() {
        return paddingLeft + (width - paddingLeft - paddingRight) / 2d;
    }

    private double centreY() {
        return paddingTop + (height - paddingTop - paddingBottom) / 2d;
    }

    /**
     * Bearing and tilt are left out, so points differ from the library's whenever the camera is
     * rotated or tilted.
     */
    public Point toScreenLocation(LatLng location) {
        double world = worldPixels(camera.zoom, density);
        double dx = worldX(location.longitude) - worldX(camera.target.longitude);
        // the world repeats east and west: the nearest copy of the point is shown
        dx -= Math.floor(dx + 0.5d);
        double dy = worldY(location.latitude) - worldY(camera.target.latitude);
        return new Point((int) Math.round(centreX() + dx * world), (int) Math.round(centreY() + dy * world));
    }

    public LatLng fromScreenLocation(Point point) {
        double world = worldPixels(camera.zoom, density);
        double x = worldX(camera.target.longitude) + (point.x - centreX()) / world;
        double y = worldY(camera.target.latitude) + (point.y - centreY()) / world;
        y = Math.max(0d, Math.min(1d, y));
        return fromWorld(x, y);
    }
}
