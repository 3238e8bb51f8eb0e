package com.alrovo.view;

import android.alpha.core.IconResources;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.f_2;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import app.util.Analytics;

import java.util.List;

@SuppressWarnings("WeakerAccess")
public class MapFragment extends com.google.android.gms.maps.d_2 implements com.google.android.gms.maps.c_2.e_2,
        com.google.android.gms.maps.c_2.c_3, com.google.android.gms.maps.c_2.f_2, f_2 {

    public int getBottomInset() {
        return bottomInset;
    }

    private int topInset = -1, bottomInset = -1;

    public enum MapType { none, standard_google, standard_osm, satellite, terrain_google, terrain_osm, bicycle_google, bicycle_osm }

    private View rootView;
    private FloatingActionButton compassButton;

    public void setCompassButton(FloatingActionButton compassButton) {
        this.compassButton = compassButton;
    }

    public interface MapListener {
        boolean onInfoHidden();
        void onSelectionIndexChanged(int i);
    }

    private FloatingActionButton headerButton;
    private FloatingActionButton locationButton;
    private FloatingActionButton actionLayers;

    public com.google.android.gms.maps.model.c_2 getSelectedMarker() {
        return selectedMarker;
    }

    public com.google.android.gms.maps.model.e_2 getSelectedPolygon() {
        return selectedPolygon;
    }

    private com.google.android.gms.maps.model.c_2 selectedMarker;
    private com.google.android.gms.maps.model.d_2 selectedPolyline;
    private com.google.android.gms.maps.model.e_2 selectedPolygon;
    private MapListener mapListener;
    private Location lastLocation;
    protected boolean doubleTap;
    private boolean touching;
    private double touchY;
    private double touchX;
    private long lastTouchTime;
    private Runnable pendingCallback;
    private android.widget.TextView textView;
    private CameraPosition lastCameraPosition;
    private AdView adView;
    private FloatingActionButton zoomButton;
    private LatLng pendingLatLng;
    private List<LatLng> pendingPath;

    private boolean isLocationOffscreen() {
        Point point = null;
        try {
            if (!hasMap()) {
                return false;
            }
            Location location = lastLocation != null ? lastLocation : map.k();
            if (location != null) {
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                point = map.l().c(latLng);
            }
        } catch (Throwable ignored) {
        }
        // The offscreen test is against the top inset only; the bottom inset is not subtracted, so
        // a location hidden under the bottom panel still counts as onscreen.
        return point != null && ((point.x < 0 || point.y < getTopInset() || point.x > getView().getWidth() || point.y > getView().getHeight()));
    }

    public void attachToMap(Context context) {
        f(this);
    }

    public boolean isCameraIdle() {
        return cameraIdle;
    }

    public boolean isGoogleMapType() {
        MapType mapType = getMapType();
        return mapType == MapType.standard_google || mapType == MapType.satellite || mapType == MapType.terrain_google;
    }

    /**
     * This wraps the map view to watch raw touches. A second touch-down within 500 ms counts as a
     * double tap. A release at the exact press position, or after a double tap, re-runs the idle
     * check, because the map may have settled while the finger was down.
     */
    private class TouchFrameLayout extends FrameLayout {
        public TouchFrameLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            long startTime = 0;
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    startTime = System.currentTimeMillis();
                    long elapsed = startTime - lastTouchTime;
                    if (lastTouchTime > 0 && elapsed < 500) {
                        doubleTap = true;
                    }
                    lastTouchTime = startTime;
                    touching = true;
                    touchX = ev.getX();
                    touchY = ev.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    touching = false;
                    if (doubleTap || ((touchX == ev.getX()) && (touchY == ev.getY()))) {
                        if (hasMap()) {
                            cameraIdleListener.u1();
                        }
                        doubleTap = false;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    touching = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
            }
            return super.dispatchTouchEvent(ev);
        }
    }

    private TouchFrameLayout container;


    private MapType mapType = null;


    public boolean isMyLocationEnabled() {
        return hasMap() && (map.n());
    }


    public boolean selectPolyline(com.google.android.gms.maps.model.d_2 polyline) {
        this.selectedPolyline = polyline;
        if (polyline != null) {
            long s = System.currentTimeMillis();
        }
        return true;
    }
    public boolean selectPolygon(com.google.android.gms.maps.model.e_2 polygon) {
        this.selectedPolygon = polygon;
        if (polygon != null) {
            long s = System.currentTimeMillis();
        }
        return true;
    }

    public boolean hasMap() {
        return map != null;
    }


    @Override
    public boolean a(com.google.android.gms.maps.model.c_2 marker) {
        if (marker != null) {
            long s = System.currentTimeMillis();
            String markerId = marker.c();
            // The info panel is hidden when the tapped marker is the one already selected.
            // Returning true consumes the click.
            if (mapListener != null && selectedMarker != null && markerId != null && !"".equals(markerId) && markerId.equals(selectedMarker.c())) {
                mapListener.onInfoHidden();
            }
        }
        this.selectedMarker = marker;
        return true;
    }

    @Override
    public void b(com.google.android.gms.maps.model.c_2 marker) {
    }

    @Override
    public void c(com.google.android.gms.maps.model.c_2 marker) {
        viewWidth = getView().getWidth();
        viewHeight = getView().getHeight();
    }

    private int viewWidth, viewHeight;


    /**
     * All four edges being zero is treated as "no bounds" and returns false without moving the
     * camera. Edges given in the wrong order are swapped, so callers may pass them either way.
     */
    public boolean animateToBounds(double south, double north, double west, double east, int padding, Runnable finishCallback, int durationMs) {
        if (south == 0 && north == 0 && west == 0 && east == 0) {
            return false;
        }
        disableTracking();

        if (north < south) {
            double tmp = south;
            south = north;
            north = tmp;
        }
        if (east < west) {
            double tmp = west;
            west = east;
            east = tmp;
        }
        // Setting cameraIdle here stops the marker-drag handler from panning while this animation
        // runs.
        cameraIdle = true;
        try {
            LatLngBounds latLngBounds = new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
            com.google.android.gms.maps.a update = null;
            if (isGoogleMapType()) {
                update = com.google.android.gms.maps.b_2.b(latLngBounds, padding);
            } else {
                int screenHeight = getView().getHeight();
                int screenWidth = getView().getWidth();
                // Both insets are taken off the usable height. They start at -1, so before they
                // are set this adds 2 px instead of removing any.
                int height = screenHeight - (topInset + bottomInset) - padding * 2;
                int width = screenWidth - padding * 2;
                double distance = computeZoom(latLngBounds, width, height);
                // The level is floored so the whole box still fits after the idle listener snaps
                // to a whole zoom level.
                distance = Math.floor(distance);
                update = com.google.android.gms.maps.b_2.c(new LatLng((south + north) / 2, (west + east) / 2), (float) distance);
            }

            map.f(update, durationMs, null);
            if (finishCallback != null) {
                // The callback is only stored; the camera idle listener runs it once, when the
                // camera settles.
                pendingCallback = finishCallback;
            }
        } catch (Throwable ignored) {
            return false;
        }
        return true;
    }

    public boolean moveToBoundsWithPadding(double south, double north, double west, double east, Runnable finishCallback) {
        return animateToBounds(south, north, west, east, getBottomPadding(), finishCallback, 500);
    }


    /**
     * While a marker is dragged near an edge, the camera recentres on it so it stays in view. It
     * does nothing while cameraIdle is set, so a programmatic move is not interrupted.
     */
    @Override
    public void d(com.google.android.gms.maps.model.c_2 marker) {
        if (cameraIdle) return;
        LatLng latLng = marker.b();
        Point point = map.l().c(latLng);
        int saftey = 45;
        int verticalSafety = saftey;
        // Despite the name, this is true when the point is within 45 px of an edge or inset, that
        // is, outside the safe area.
        boolean inSafeZone = point.x < saftey || point.y < verticalSafety + topInset || point.x > viewWidth - saftey || point.y > viewHeight - verticalSafety - bottomInset;
        // viewWidth and viewHeight are taken when a drag starts, in c(); before that they are 0
        // and this guard blocks the recentring.
        if (viewWidth > saftey && viewHeight > saftey && inSafeZone) {
            if (topInset > 0 || bottomInset > 0) {
                // The point is shifted by half the difference between the insets, so the marker
                // ends up centred in the visible area between the panels.
                point.y += bottomInset / 2 - topInset / 2;
                LatLng toLatLng = map.l().a(point);
                if (toLatLng != null) {
                    latLng = toLatLng;
                }
            }
            cameraIdle = true;
            CameraPosition camera = map.i();
            CameraPosition position = new CameraPosition.a().e(camera.c).d(camera.d).c(latLng).b();
            map.e(com.google.android.gms.maps.b_2.a(position));
        }
    }

    private boolean cameraIdle = true;

    public boolean moveToLatLng(LatLng latLng, float zoom, boolean animate, boolean keepZoomedIn, boolean useDefaultZoom, boolean force, Runnable finishCallback, int duration) {
        boolean result = false;
        // A LatLng of exactly 0,0 is treated as unset and ignored.
        if (((latLng.b == 0) && (latLng.c == 0)) || !hasMap()) {
            return result;
        }
        Point point = map.l().c(latLng);
        int width = getView().getWidth();
        int height = getView().getHeight();
        int t = getTopInset();
        int b = getBottomInset();
        int saftey = 45;

        boolean outside = point.x < saftey || point.y < t + saftey || point.x > width - saftey || point.y > height - saftey - b;

        // The camera recentres if a default zoom is requested, if the map must zoom in to reach
        // the requested level, or if the point lies within 45 px of an edge or inset. Otherwise
        // only the zoom changes, and only when one is given.
        if (useDefaultZoom || (zoom != -1 && getCurrentZoom() < zoom) || (width > saftey && height > saftey && outside)) {
            float currentZoom = getCurrentZoom();
            if (zoom == -1) {
                zoom = currentZoom;
            }
            CameraPosition camera = new CameraPosition.a().c(latLng).e(zoom).b();
            if (animate) {
                // keepZoomedIn leaves cameraIdle false, so when the move settles the idle listener
                // also clears pending targets and checks whether the location is offscreen.
                cameraIdle = !keepZoomedIn;
                if (duration == 0) {
                    map.g(com.google.android.gms.maps.b_2.a(camera), null);
                } else {
                    map.f(com.google.android.gms.maps.b_2.a(camera), duration, null);
                }
            } else {
                map.o(com.google.android.gms.maps.b_2.a(camera));
            }

            result = true;
        } else if (zoom != -1) {
            if (animate) {
                cameraIdle = !keepZoomedIn;
                if (duration == 0) {
                    map.g(com.google.android.gms.maps.b_2.f(zoom), null);
                } else {
                    map.f(com.google.android.gms.maps.b_2.f(zoom), duration, null);
                }
            } else {
                map.o(com.google.android.gms.maps.b_2.f(zoom));
            }
        }
        // A callback runs at once when no recentring happened, because no settle event is awaited
        // for it.
        if (finishCallback != null) {
            if (result) {
                pendingCallback = finishCallback;
            } else {
                finishCallback.run();
            }
        }
        return result;
    }

    private int getBottomPadding() {
        int height = getView().getHeight();
        // 24 dp is scaled by the share of the view height above the bottom inset. Example: height
        // 2000, inset 500, 24 dp = 72 px gives 54 px.
        int bottomPadding = (int) (((float) height - getBottomInset()) / height * Analytics.dpToPx(24, getView().getContext()));
        return bottomPadding;
    }

    public void focusSelection() {
        if (selectedMarker != null) {
            disableTracking();
            if (selectedPolyline != null) {
                moveToPoints(selectedPolyline.b());
            } else if (selectedPolygon != null) {
                moveToPoints(selectedPolygon.b());
            } else {
                moveToLatLng(selectedMarker.b(), -1, true, false, false, true, null, 500);
            }
        }
    }


    public boolean moveToBounds(LatLngBounds bounds) {
        return moveToBoundsThen(bounds, null);
    }

    public boolean moveToBoundsThen(LatLngBounds bounds, Runnable callback) {
        return moveToBoundsWithPadding(bounds.c.b, bounds.b.b, bounds.b.c, bounds.c.c, callback);
    }


    public boolean moveToPoints(List<LatLng> points) {
        // Zero doubles as the "nothing seen yet" marker. A list whose first point is 0,0, or that
        // is empty, leaves the bounds at zero, and animateToBounds then refuses the move.
        double minLat = 0, maxLat = 0, minLng = 0, maxLng = 0;
        for (LatLng latLng : points) {
            if (maxLat == 0 && minLat == 0 && minLng == 0 && maxLng == 0) {
                minLat = maxLat = latLng.b;
                minLng = maxLng = latLng.c;
            } else {
                maxLat = Math.max(latLng.b, maxLat);
                minLat = Math.min(latLng.b, minLat);
                minLng = Math.min(latLng.c, minLng);
                maxLng = Math.max(latLng.c, maxLng);
            }
        }
        // Arguments are passed max before min; animateToBounds swaps reversed edges, so the box
        // comes out right.
        return moveToBoundsWithPadding(maxLat, minLat, minLng, maxLng, null);
    }

    private double zoomLevel(int mapPx, int worldPx, double fraction) {
        // Both arguments are ints, so this is integer division before widening: a 1000 px map over
        // 256 gives 3, not 3.9.
        double d = mapPx / worldPx;
        // Zoom is log2 of how many world widths fit the map over the span's share of the world.
        // Example: d = 4 and fraction 0.25 gives log2(16) = 4.
        return Math.log(d / fraction) / Math.log(2);
    }

    /**
     * Zoom for non-Google tile maps is worked out by hand from the Web Mercator projection, since
     * those maps settle only on whole levels; the result is capped by
     * WeatherTileProvider.minMaxZoom.
     */
    private double computeZoom(LatLngBounds bounds, int mapWidthPx, int mapHeightPx) {
        final int GLOBE_WIDTH = 256; // a constant in Google's map projection
        // mercatorY returns half the clamped projection value, so dividing by PI gives the span's
        // share of the full Mercator height.
        double latFraction = (mercatorY(bounds.c.b) - mercatorY(bounds.b.b)) / Math.PI;
        double lngDiff = bounds.c.c - bounds.b.c;
        // A negative longitude difference means the bounds cross the antimeridian, so 360 is
        // added. Example: west 170, east -170 gives 20 degrees, a fraction of 20/360.
        double lngFraction = ((lngDiff < 0) ? (lngDiff + 360) : lngDiff) / 360;
        double latZoom = zoomLevel(mapHeightPx, GLOBE_WIDTH, latFraction);
        double lngZoom = zoomLevel(mapWidthPx, GLOBE_WIDTH, lngFraction);
        double newZoom = Math.min(Math.min(latZoom, lngZoom), WeatherTileProvider.minMaxZoom(getPaddingRects()));
        return newZoom;
    }

    private double mercatorY(double lat) {
        double radians = Math.PI * lat / 180;
        double y = Math.log((1 + Math.sin(radians)) / (1 - Math.sin(radians))) / 2;
        // The projection is infinite at the poles, so it is clamped to plus or minus PI before
        // being halved.
        y = Math.max(y, -Math.PI);
        y = Math.min(y, Math.PI);

        return y / 2;
    }

    public void onCameraSettled(CameraPosition cameraPosition) {

    }

    public void refreshLayers() {

    }

    @Override
    public void e(com.google.android.gms.maps.c_2 _map) {
        map = _map;
        map.s(cameraIdleListener);
        map.t(this);
        map.v(this);

        map.w(this);
    }

    @Override
    public void m1(LatLng latLng) {
        clearSelection();
    }


    private void runPendingCallback() {
        if (pendingCallback != null) {
            pendingCallback.run();
            pendingCallback = null;
        }
    }

    /**
     * A settle only counts when the user is not touching and the zoom is valid: any level for
     * Google maps, a whole level for other tiles, and never above the cap. Otherwise the camera
     * snaps, and this listener runs again when that snap settles.
     */
    com.google.android.gms.maps.c_2.b_2 cameraIdleListener = new com.google.android.gms.maps.c_2.b_2() {
        @Override
        public void u1() {
            CameraPosition camera = map.i();
            float zoom = camera.c;

            if (!touching) {
                float baseminMaxZoom = WeatherTileProvider.minMaxZoom(getPaddingRects());

                float zoomMax = baseminMaxZoom;

                // non-Google tile maps only settle on whole zoom levels
                if ((isGoogleMapType() || Math.round(zoom) == zoom) && zoomMax >= zoom) {
                    if (!cameraIdle) {
                        if (isLocationOffscreen()) {
                            disableTracking();
                        }
                        pendingLatLng = null;
                        pendingPath = null;
                    }
                    // cameraIdle is cleared only after the check above, so a settle that ends a
                    // programmatic move does not drop tracking or pending targets.
                    cameraIdle = false;
                    onCameraSettled(camera);
                    // The pending callback runs after onCameraSettled, so it sees the state set
                    // there.
                    runPendingCallback();
                    lastCameraPosition = camera;

                } else {
                    // Snapping follows the direction of the last zoom: upward after zooming in,
                    // downward after zooming out, and to the nearest level with no history.
                    // Example: 7.4 after 7.0 becomes 8.
                    float newZoom = lastCameraPosition == null ? Math.round(zoom) : (float) (zoom > lastCameraPosition.c ? Math.ceil(zoom) : Math.floor(zoom));
                    if (hasMap()) {
                        newZoom = Math.min(newZoom, zoomMax);
                        map.f(com.google.android.gms.maps.b_2.a(new CameraPosition.a().e(newZoom).d(camera.d).c(camera.b).b()), 150, null);
                    }
                }
            }
        }
    };

    public void setLayersButton(FloatingActionButton layersButton) {
        this.actionLayers = layersButton;
    }

    public FloatingActionButton getLayersButton() {
        return actionLayers;
    }

    public android.widget.TextView getTextView() {
        return textView;
    }

    public FloatingActionButton getLocationButton() {
        return locationButton;
    }

    public FloatingActionButton getHeaderButton() {
        return headerButton;
    }

    public int getTopInset() {
        return topInset;
    }

    public float getCurrentZoom() {
        // Without a map, zoom 10 is reported so callers still get a usable level.
        return map == null ? 10 : map.i().c;
    }

    public FloatingActionButton getZoomButton() {
        return zoomButton;
    }

    public FloatingActionButton getCompassButton() {
        return compassButton;
    }

    private boolean trackingLocation = true;

    public boolean moveToMyLocation(float zoom, boolean animate) {
        return moveToLocation(zoom, animate, true);
    }

    /**
     * The parameter names are in a different order from moveToMyLocation's. The second argument
     * reaches moveToLatLng as useDefaultZoom and the third as animate. Calling this turns tracking
     * back on.
     */
    public boolean moveToLocation(float zoom, boolean then, boolean animate) {
        trackingLocation = true;
        boolean result = false;
        try {
            // A stored location wins; the map's own fix is used only when none has been stored.
            Location location = hasMap() && lastLocation == null ? map.k() : lastLocation;
            if (location != null) {
                result = moveToLatLng(new LatLng(location.getLatitude(), location.getLongitude()), zoom, animate, false, then, false, null, 500);
            }
        } catch (IllegalStateException ignore) {
        }
        if (locationButton != null) {
            locationButton.setImageResource(IconResources.location_on);
        }
        return result;
    }

    public void disableTracking() {
        trackingLocation = false;
        if (locationButton != null) {
            locationButton.setImageResource(IconResources.location_off);
        }
    }

    public AdView getAdView() {
        return adView;
    }

    public com.google.android.gms.maps.c_2 getMap() {
        return map;
    }

    private com.google.android.gms.maps.c_2 map;
    public void setAdView(AdView adView) {
        this.adView = adView;
    }

    @Override
    public View getView() {
        return rootView;
    }

    public void setMapType(MapType mapType) {
        // A null or unchanged type returns early. Types without a case here, such as the OSM ones,
        // fall to type 0, so the Google base map shows nothing under other tiles.
        if (map == null || mapType == this.mapType) return;
        switch (mapType) {
            case standard_google:
                map.q(1); // normal
                break;
            case satellite:
                map.q(2); // satellite
                break;
            case terrain_google:
                map.q(3); // terrain
                break;
            case none:
            default:
                map.q(0); // none
                break;
        }
        this.mapType = mapType;
    }

    /**
     * The new inset is sent to the map before the field is updated, together with the other inset,
     * which is still current.
     */
    public void setBottomInset(int bottomInset) {
        if (this.bottomInset != bottomInset) {
            if (map != null) {
                map.x(0, topInset, 0, bottomInset);
            }
            this.bottomInset = bottomInset;
        }
    }

    public void setSelectedMarker(com.google.android.gms.maps.model.c_2 marker) {
        // Selection is compared by marker id, so passing the same marker again does not call a().
        boolean changed = selectedMarker != null && marker != null && !selectedMarker.c().equals(marker.c());
        if ((selectedMarker == null && marker != null) || (selectedMarker != null && marker == null) || (changed)) {
            a(marker);
        }
    }

    /**
     * The field is always updated; listeners run only on a real change and when callListeners is
     * set.
     */
    public void setSelectedPolyline(com.google.android.gms.maps.model.d_2 polyline, boolean callListeners) {
        boolean changed = selectedPolyline != null && polyline != null && !selectedPolyline.a().equals(polyline.a());
        if ((selectedPolyline == null && polyline != null) || (selectedPolyline != null && polyline == null) || (changed)) {
            if (callListeners) {
                selectPolyline(polyline);
            }
        }
        selectedPolyline = polyline;
    }

    public void setSelectedPolygon(com.google.android.gms.maps.model.e_2 polygon, boolean callListeners) {
        boolean changed = selectedPolygon != null && polygon != null && !selectedPolygon.a().equals(polygon.a());
        if ((selectedPolygon == null && polygon != null) || (selectedPolygon != null && polygon == null) || (changed)) {
            if (callListeners) {
                selectPolygon(polygon);
            }
        }
        selectedPolygon = polygon;
    }

    public void setTextView(android.widget.TextView textView) {
        this.textView = textView;
    }


    public void setLocationButton(FloatingActionButton fabLocation) {
        this.locationButton = fabLocation;
    }

    public void updateLocation(Location location, boolean force) {
        applyLocation(location, force, -1);
    }

    /**
     * The location is always stored; the camera follows only while tracking is on.
     */
    public void applyLocation(Location location, boolean force, float zoom) {
        lastLocation = location;
        if (trackingLocation) {
            moveToLocation(zoom, false, force);
        }
        Log.i("setMyLocation", "tracking: " + trackingLocation + ", location: " + location);
    }

    public void updateLocationTracking(Location location, boolean force, float zoom) {
        trackingLocation = true;
        applyLocation(location, force, zoom);
    }

    public void setHeaderButton(FloatingActionButton headerButton) {
        this.headerButton = headerButton;
    }


    public void setMapListener(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    public void clearSelection() {
        selectedMarker = null;
        if (mapListener != null) {
            mapListener.onSelectionIndexChanged(-1);
        }
    }

    public void setTopInset(int topInset) {
        if (this.topInset != topInset) {
            if (map != null) {
                map.x(0, topInset, 0, bottomInset);
            }
            this.topInset = topInset;
        }
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (hasMap() && enabled != isMyLocationEnabled()) {
            map.y(enabled);
        }
    }

    public MapType getMapType() {
        MapType mapType = this.mapType;
        if (mapType == null && map != null) {
            switch (map.j()) {
                case 0: // none
                    mapType = MapType.none;
                    break;
                case 1: // normal
                    mapType = MapType.standard_google;
                    break;
                case 2: // satellite
                    mapType = MapType.satellite;
                    break;
                case 3: // terrain
                    mapType = MapType.terrain_google;
                    break;
            }
        }
        return mapType;
    }

    public void setZoomButton(FloatingActionButton zoomButton) {
        this.zoomButton = zoomButton;
    }

    //region Android Lifecycle

    @Override
    public void onDestroyView() {
        if (hasMap()) {
            map.h();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if (adView != null && adView.getVisibility() == View.VISIBLE) {
                adView.a();
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            if (adView != null && adView.getVisibility() == View.VISIBLE) {
                adView.c();
            }
        } catch (Throwable e) {
        }
        // Location display and the map's UI setting are switched off on pause; onResume does not
        // turn them back on.
        if (hasMap()) {
            map.r(false);
            map.m().a(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null && adView.getVisibility() == View.VISIBLE) {
            adView.d();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The map view is wrapped in TouchFrameLayout, and getView() still returns the inner map
        // view, so sizes are measured on it.
        this.container = new TouchFrameLayout(getActivity());
        this.container.addView(rootView);
        fixSurfaceViews(this.container);
        return this.container;
    }


    /**
     * This walks the view tree recursively and clears SurfaceView backgrounds only on API 14 and
     * 15; on other levels it returns at once.
     */
    private void fixSurfaceViews(ViewGroup g) {
        // Clears the background of surface views on API 14 and 15
        int sdk = Build.VERSION.SDK_INT;
        if (!(sdk == 14 || sdk == 15)) return;

        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof ViewGroup) {
                fixSurfaceViews((ViewGroup) v);
            } else if (v instanceof SurfaceView) {
                v.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    public WeatherTileProvider.LayerType[] getPaddingRects() {
        throw null;
    }

    public void applyPaddings(WeatherTileProvider.LayerType... rects) {
    }

    //endregion

}
