/*
 * Wraps the Google map fragment in a touch-watching frame and drives its camera, overlay layers,
 * location following and clustered item markers. Camera moves started here (to a point, to bounds,
 * to the selection or to the user's location) set cameraIdle and may park one Runnable in
 * pendingCallback. The camera-idle listener later clears that flag, snaps non-Google tile maps to
 * whole zoom levels, rebuilds markers when the zoom changed and runs the parked Runnable. Location
 * fixes arrive through updateLocation or applyLocation and move the camera only while
 * trackingLocation is set; bounds moves, and user moves that leave the location offscreen, turn it
 * off. Most calls act only after onMapReady (reached through attachToMap) has stored the map,
 * while setLayers and showItems keep their input and apply it when the map arrives.
 */
package com.alrovo.view;

import alpha.core.model.Category;
import alpha.core.model.Item;

import android.alpha.core.n.e.ClusterIconRenderer;
import android.alpha.core.n.e.ClusterRenderer;
import android.alpha.core.n.e.DefaultClusterRenderer;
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
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import app.util.Analytics;
import dravenia.android.alpha.R;

import java.util.ArrayList;
import java.util.List;

/**
 * getView() is overridden to return the inner map view, so every width and height read in this
 * class measures the map itself, not the TouchFrameLayout that onCreateView hands to Android.
 */
@SuppressWarnings("WeakerAccess")
public class MapFragment extends com.google.android.gms.maps.MapFragment implements com.google.android.gms.maps.GoogleMap.OnMarkerClickListener,
        com.google.android.gms.maps.GoogleMap.OnMapClickListener, com.google.android.gms.maps.GoogleMap.OnMarkerDragListener, OnMapReadyCallback {

    public int getBottomInset() {
        return bottomInset;
    }

    /**
     * Both are -1 until set; the setters push them into the map's padding, and the safe-area
     * checks in moveToLatLng, onMarkerDrag and animateToBounds subtract them from the view.
     */
    private int topInset = -1, bottomInset = -1;

    /**
     * Only standard_google, satellite and terrain_google get a Google base type; setMapType gives
     * every other value MAP_TYPE_NONE, and isGoogleMapType() reports false for them, which
     * switches bounds moves and idle snapping to whole zoom levels.
     */
    public enum MapType { none, standard_google, standard_osm, satellite, terrain_google, terrain_osm, bicycle_google, bicycle_osm }

    private View rootView;
    private FloatingActionButton compassButton;

    public void setCompassButton(FloatingActionButton compassButton) {
        this.compassButton = compassButton;
    }

    /**
     * onInfoHidden is called when the already selected marker is tapped again, and
     * onSelectionIndexChanged(-1) when clearSelection drops the selection.
     */
    public interface MapListener {
        boolean onInfoHidden();
        void onSelectionIndexChanged(int index);
    }

    private FloatingActionButton headerButton;
    private FloatingActionButton locationButton;
    private FloatingActionButton actionLayers;

    public com.google.android.gms.maps.model.Marker getSelectedMarker() {
        return selectedMarker;
    }

    public com.google.android.gms.maps.model.Polygon getSelectedPolygon() {
        return selectedPolygon;
    }

    private com.google.android.gms.maps.model.Marker selectedMarker;
    private com.google.android.gms.maps.model.Polyline selectedPolyline;
    private com.google.android.gms.maps.model.Polygon selectedPolygon;
    private MapListener mapListener;
    /**
     * Last fix passed to applyLocation; preferred over the map's own fix in isLocationOffscreen
     * and moveToLocation.
     */
    private Location lastLocation;
    /**
     * Set by TouchFrameLayout when two downs come within 500 ms, and cleared on the up that
     * replays the idle listener.
     */
    protected boolean doubleTap;
    /**
     * True between a down and its up or cancel; the idle listener does nothing while it is set.
     */
    private boolean touching;
    private double touchY;
    private double touchX;
    private long lastTouchTime;
    /**
     * Single slot: a later move that parks a callback replaces one that has not yet run, and
     * runPendingCallback empties it at the next accepted settle.
     */
    private Runnable pendingCallback;
    private android.widget.TextView textView;
    /**
     * Last accepted settled position; its zoom tells the snap in the idle listener which way the
     * user was zooming.
     */
    private CameraPosition lastCameraPosition;
    private AdView adView;
    private FloatingActionButton zoomButton;
    private LatLng pendingLatLng;
    private List<LatLng> pendingPath;

    /**
     * Projects the stored or the map's own location to screen pixels and reports whether it lies
     * left of, right of or below the view, or above the top inset. No map, no location, or any
     * Throwable while projecting leaves point null and yields false.
     */
    private boolean isLocationOffscreen() {
        Point point = null;
        try {
            if (!hasMap()) {
                return false;
            }
            Location location = lastLocation != null ? lastLocation : map.getMyLocation();
            if (location != null) {
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                point = map.getProjection().toScreenLocation(latLng);
            }
        } catch (Throwable ignored) {
        }
        return point != null && ((point.x < 0 || point.y < getTopInset() || point.x > getView().getWidth() || point.y > getView().getHeight()));
    }

    /**
     * Requests the map asynchronously; onMapReady receives it and wires the listeners, layers and
     * markers.
     */
    public void attachToMap(Context context) {
        getMapAsync(this);
    }

    public boolean isCameraIdle() {
        return cameraIdle;
    }

    /**
     * Google base types handle fractional zoom and fitting bounds themselves; for the others this
     * class works out a whole zoom level.
     */
    public boolean isGoogleMapType() {
        MapType mapType = getMapType();
        return mapType == MapType.standard_google || mapType == MapType.satellite || mapType == MapType.terrain_google;
    }

    /**
     * Watches touches on their way to the map without consuming any: every event is passed on to
     * super after the bookkeeping.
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
                    // lastTouchTime > 0 skips the very first down; downs at 1000 and 1300 ms give
                    // 300 < 500, so the second marks a double tap.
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
                    // Settles reported while touching was set were skipped by the idle listener,
                    // so a double tap, or a tap that ends at exactly its down coordinates, runs
                    // the listener here now that touching is false; hasMap() guards it because the
                    // listener reads the camera from map.
                    if (doubleTap || ((touchX == ev.getX()) && (touchY == ev.getY()))) {
                        if (hasMap()) {
                            cameraIdleListener.onCameraIdle();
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


    /**
     * Null until setMapType succeeds; getMapType then reads the type from the map instead.
     */
    private MapType mapType = null;


    public boolean isTrafficEnabled() {
        return hasMap() && (map.isTrafficEnabled());
    }


    /**
     * Only stores the polyline and always returns true.
     */
    public boolean selectPolyline(com.google.android.gms.maps.model.Polyline polyline) {
        this.selectedPolyline = polyline;
        return true;
    }
    public boolean selectPolygon(com.google.android.gms.maps.model.Polygon polygon) {
        this.selectedPolygon = polygon;
        return true;
    }

    public boolean hasMap() {
        return map != null;
    }


    /**
     * Returning true marks the tap as handled, so the map skips its default marker behaviour of
     * centring and opening the info window.
     */
    @Override
    public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
        if (marker != null) {
            String markerId = marker.getTitle();
            // A second tap on the selected marker (same non-empty title) tells the listener its
            // info is hidden before the selection is set again.
            if (mapListener != null && selectedMarker != null && markerId != null && !"".equals(markerId) && markerId.equals(selectedMarker.getTitle())) {
                mapListener.onInfoHidden();
            }
        }
        this.selectedMarker = marker;
        // A cluster opens up: the camera fits its items. An item's tap goes to the program.
        LatLngBounds bounds = marker == null ? null : clusterBounds.get(marker.getId());
        if (bounds != null) {
            moveToBounds(bounds);
        } else if (marker != null && markerClickListener != null) {
            markerClickListener.onMarkerClick(marker);
        }
        return true;
    }

    @Override
    public void onMarkerDragEnd(com.google.android.gms.maps.model.Marker marker) {
    }

    /**
     * Captures the view size once per drag so onMarkerDrag can test the edges without measuring on
     * every move event.
     */
    @Override
    public void onMarkerDragStart(com.google.android.gms.maps.model.Marker marker) {
        viewWidth = getView().getWidth();
        viewHeight = getView().getHeight();
    }

    private int viewWidth, viewHeight;


    /**
     * Returns false when all four edges are 0 or the camera update throws (caught as Throwable),
     * and true once the animation has started; finishCallback waits in pendingCallback for the
     * next accepted settle.
     */
    public boolean animateToBounds(double south, double north, double west, double east, int padding, Runnable finishCallback, int durationMs) {
        if (south == 0 && north == 0 && west == 0 && east == 0) {
            return false;
        }
        // Stops location following so the next fix does not pull the camera away from these
        // bounds.
        disableTracking();

        // Edges may arrive in either order (moveToBounds and moveToPoints pass the larger latitude
        // first) and are swapped so the bounds get south-west and north-east; west 170 with east
        // -170 becomes west -170, east 170.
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
        // Marks the move as started here, so the idle listener does not treat its end as a user
        // move and onMarkerDrag holds off until then.
        cameraIdle = true;
        try {
            LatLngBounds latLngBounds = new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
            com.google.android.gms.maps.CameraUpdate update = null;
            if (isGoogleMapType()) {
                update = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(latLngBounds, padding);
            } else {
                int screenHeight = getView().getHeight();
                int screenWidth = getView().getWidth();
                // Usable height is the view minus both insets and padding above and below: a 2000
                // px view with insets 100 and 300 and padding 50 leaves 1500 px.
                int height = screenHeight - (topInset + bottomInset) - padding * 2;
                int width = screenWidth - padding * 2;
                double zoom = computeZoom(latLngBounds, width, height);
                // Floored so the tile map lands on a whole level, which the idle listener accepts
                // without snapping, and so the bounds still fit since the floor never exceeds the
                // fitting zoom.
                zoom = Math.floor(zoom);
                // The centre is the plain midpoint: south 40, north 50, west 10, east 20 gives
                // (45, 15).
                update = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng((south + north) / 2, (west + east) / 2), (float) zoom);
            }

            map.animateCamera(update, durationMs, null);
            if (finishCallback != null) {
                pendingCallback = finishCallback;
            }
        } catch (Throwable ignored) {
            return false;
        }
        return true;
    }

    /**
     * Padding comes from getBottomPadding() and the animation always lasts 500 ms.
     */
    public boolean moveToBoundsWithPadding(double south, double north, double west, double east, Runnable finishCallback) {
        return animateToBounds(south, north, west, east, getBottomPadding(), finishCallback, 500);
    }


    /**
     * Pans the camera when the dragged marker nears an edge, keeping zoom and tilt; while a pan
     * started here is still running (cameraIdle true) further drag events are ignored.
     */
    @Override
    public void onMarkerDrag(com.google.android.gms.maps.model.Marker marker) {
        if (cameraIdle) return;
        LatLng latLng = marker.getPosition();
        Point point = map.getProjection().toScreenLocation(latLng);
        int safety = 45;
        // This is true when the point is within 45 px of an edge or inset, that
        // is, outside the safe area.
        boolean nearEdge = point.x < safety || point.y < safety + topInset || point.x > viewWidth - safety || point.y > viewHeight - safety - bottomInset;
        // viewWidth and viewHeight are taken when a drag starts, in onMarkerDragStart(); before that they are 0
        // and this guard blocks the recentring.
        if (viewWidth > safety && viewHeight > safety && nearEdge) {
            if (topInset > 0 || bottomInset > 0) {
                // Shifts the target by half the inset difference, in integer pixels: top 100 and
                // bottom 300 move it 150 - 50 = 100 px down before it is turned back into a
                // LatLng.
                point.y += bottomInset / 2 - topInset / 2;
                LatLng toLatLng = map.getProjection().fromScreenLocation(point);
                if (toLatLng != null) {
                    latLng = toLatLng;
                }
            }
            cameraIdle = true;
            CameraPosition camera = map.getCameraPosition();
            // Bearing is not copied, so the pan takes the builder's default bearing of 0.
            CameraPosition position = new CameraPosition.Builder().zoom(camera.zoom).tilt(camera.tilt).target(latLng).build();
            map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(position));
        }
    }

    /**
     * True from construction, and from the start of any move begun here, until the idle listener
     * accepts the next settle; a settle arriving with it false is treated as the user's.
     */
    private boolean cameraIdle = true;

    /**
     * Returns false without a map or for (0, 0). Recentres on latLng when useDefaultZoom is set,
     * when a requested zoom exceeds the current one, or when the point lies within 45 px of an
     * edge or inset; otherwise a given zoom only zooms about the current centre. zoom -1 keeps the
     * current zoom.
     */
    public boolean moveToLatLng(LatLng latLng, float zoom, boolean animate, boolean keepZoomedIn, boolean useDefaultZoom, boolean force, Runnable finishCallback, int duration) {
        boolean result = false;
        if (((latLng.latitude == 0) && (latLng.longitude == 0)) || !hasMap()) {
            return result;
        }
        Point point = map.getProjection().toScreenLocation(latLng);
        int width = getView().getWidth();
        int height = getView().getHeight();
        int top = getTopInset();
        int bottom = getBottomInset();
        int safety = 45;

        // In a 1080 by 2000 view with top inset 100, a point at y = 120 counts as outside because
        // 120 < 145.
        boolean outside = point.x < safety || point.y < top + safety || point.x > width - safety || point.y > height - safety - bottom;

        if (useDefaultZoom || (zoom != -1 && getCurrentZoom() < zoom) || (width > safety && height > safety && outside)) {
            float currentZoom = getCurrentZoom();
            if (zoom == -1) {
                zoom = currentZoom;
            }
            // Only target and zoom are set, so tilt and bearing fall back to the builder's
            // defaults.
            CameraPosition camera = new CameraPosition.Builder().target(latLng).zoom(zoom).build();
            if (animate) {
                // keepZoomedIn false marks the move as started here; true leaves the flag false,
                // so the settle is handled like a user move and can switch tracking off if the
                // location ends up offscreen.
                cameraIdle = !keepZoomedIn;
                if (duration == 0) {
                    map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(camera), null);
                } else {
                    map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(camera), duration, null);
                }
            } else {
                map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(camera));
            }

            result = true;
        } else if (zoom != -1) {
            if (animate) {
                cameraIdle = !keepZoomedIn;
                if (duration == 0) {
                    map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(zoom), null);
                } else {
                    map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(zoom), duration, null);
                }
            } else {
                map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(zoom));
            }
        }
        // The callback waits for the settle only when the camera was recentred; after a zoom-only
        // change or no move it runs at once.
        if (finishCallback != null) {
            if (result) {
                pendingCallback = finishCallback;
            } else {
                finishCallback.run();
            }
        }
        return result;
    }

    /**
     * Scales 24 dp by the share of the view above the bottom inset: height 2000, inset 500 and 24
     * dp of 72 px give 1500 / 2000 × 72 = 54 px.
     */
    private int getBottomPadding() {
        int height = getView().getHeight();
        int bottomPadding = (int) (((float) height - getBottomInset()) / height * Analytics.dpToPx(24, getView().getContext()));
        return bottomPadding;
    }

    /**
     * Does nothing without a selected marker, even when a polyline or polygon is selected; a
     * selected polyline wins over a polygon, and a lone marker is centred at the current zoom.
     */
    public void focusSelection() {
        if (selectedMarker != null) {
            disableTracking();
            if (selectedPolyline != null) {
                moveToPoints(selectedPolyline.getPoints());
            } else if (selectedPolygon != null) {
                moveToPoints(selectedPolygon.getPoints());
            } else {
                moveToLatLng(selectedMarker.getPosition(), -1, true, false, false, true, null, 500);
            }
        }
    }


    public boolean moveToBounds(LatLngBounds bounds) {
        return moveToBoundsThen(bounds, null);
    }

    /**
     * callback is queued by animateToBounds and runs once the camera has settled on the bounds.
     */
    public boolean moveToBoundsThen(LatLngBounds bounds, Runnable callback) {
        return moveToBoundsWithPadding(bounds.northeast.latitude, bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.longitude, callback);
    }


    /**
     * The first point seeds the box and later ones widen it; an empty list leaves every edge at 0,
     * so animateToBounds returns false and nothing moves.
     */
    public boolean moveToPoints(List<LatLng> points) {
        double minLat = 0, maxLat = 0, minLng = 0, maxLng = 0;
        for (LatLng latLng : points) {
            if (maxLat == 0 && minLat == 0 && minLng == 0 && maxLng == 0) {
                minLat = maxLat = latLng.latitude;
                minLng = maxLng = latLng.longitude;
            } else {
                maxLat = Math.max(latLng.latitude, maxLat);
                minLat = Math.min(latLng.latitude, minLat);
                minLng = Math.min(latLng.longitude, minLng);
                maxLng = Math.max(latLng.longitude, maxLng);
            }
        }
        return moveToBoundsWithPadding(maxLat, minLat, minLng, maxLng, null);
    }

    /**
     * At zoom z the world is 256 × 2^z px wide, so a span covering fraction of it fills mapPx when
     * 2^z = mapPx / 256 / fraction; 1024 px for a quarter of the world gives log2(16) = 4.
     */
    private double zoomLevel(int mapPx, int worldPx, double fraction) {
        // Divided as doubles: a 1000 px map over 256 gives 3.9, not 3.
        double d = (double) mapPx / worldPx;
        return Math.log(d / fraction) / Math.log(2);
    }

    /**
     * Takes the smaller of the height and width fits so both spans fit, then caps it at
     * WeatherTileProvider.minMaxZoom for the current layers.
     */
    private double computeZoom(LatLngBounds bounds, int mapWidthPx, int mapHeightPx) {
        final int GLOBE_WIDTH = 256; // a constant in Google's map projection
        // Latitude span as a share of the Mercator height; mercatorY returns half the Mercator y,
        // so a span over the whole clamped range gives π / π = 1.
        double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / Math.PI;
        double lngDiff = bounds.northeast.longitude - bounds.southwest.longitude;
        // A west edge east of the east edge wraps over 180°: west 170 and east -170 give -340 +
        // 360 = 20°, which is 20 / 360 of the world.
        double lngFraction = ((lngDiff < 0) ? (lngDiff + 360) : lngDiff) / 360;
        double latZoom = zoomLevel(mapHeightPx, GLOBE_WIDTH, latFraction);
        double lngZoom = zoomLevel(mapWidthPx, GLOBE_WIDTH, lngFraction);
        double newZoom = Math.min(Math.min(latZoom, lngZoom), WeatherTileProvider.minMaxZoom(getLayers()));
        return newZoom;
    }

    /**
     * ln((1 + sin φ) / (1 - sin φ)) / 2 is the Mercator y for latitude φ; at ±90° it is infinite,
     * so it is clamped to ±π, the edge of the square map near ±85°, then halved for computeZoom's
     * division by π.
     */
    private double mercatorY(double lat) {
        double radians = Math.PI * lat / 180;
        double y = Math.log((1 + Math.sin(radians)) / (1 - Math.sin(radians))) / 2;
        y = Math.max(y, -Math.PI);
        y = Math.min(y, Math.PI);

        return y / 2;
    }

    /**
     * Rebuilds markers only when the zoom differs from the one they were built at; a pan alone
     * keeps the clustering.
     */
    public void onCameraSettled(CameraPosition cameraPosition) {
        if (cameraPosition.zoom != markersZoom) {
            buildMarkers();
        }
    }

    public void refreshLayers() {

    }

    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        // Stored first, since every other method checks map to decide whether to act.
        map = googleMap;
        map.setOnCameraIdleListener(cameraIdleListener);
        map.setOnMapClickListener(this);
        map.setOnMarkerClickListener(this);

        map.setOnMarkerDragListener(this);
        // a map handed again (attachToMap on each resume) still holds what was drawn on it
        map.clear();
        tileOverlays.clear();
        itemMarkers.clear();
        // Reapplies the layers stored while no map existed and builds markers from items shown
        // earlier.
        setLayers(layers);
        buildMarkers();
    }

    /**
     * A tap on bare map drops the marker selection; polyline and polygon selections are kept.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        clearSelection();
    }


    private void runPendingCallback() {
        if (pendingCallback != null) {
            // cleared before it runs, so a callback that starts another move keeps that move's own
            Runnable callback = pendingCallback;
            pendingCallback = null;
            callback.run();
        }
    }

    /**
     * Also run directly by TouchFrameLayout on taps. Each accepted settle resets the move flag,
     * rebuilds markers on a zoom change, runs the parked callback and records the position; a
     * rejected one starts a snap animation whose own settle comes back here.
     */
    com.google.android.gms.maps.GoogleMap.OnCameraIdleListener cameraIdleListener = new com.google.android.gms.maps.GoogleMap.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {
            CameraPosition camera = map.getCameraPosition();
            float zoom = camera.zoom;

            if (!touching) {
                float zoomMax = WeatherTileProvider.minMaxZoom(getLayers());

                // non-Google tile maps only settle on whole zoom levels
                if ((isGoogleMapType() || Math.round(zoom) == zoom) && zoomMax >= zoom) {
                    // A settle not started here is the user's: if it left the location offscreen,
                    // following stops.
                    if (!cameraIdle) {
                        if (isLocationOffscreen()) {
                            disableTracking();
                        }
                        pendingLatLng = null;
                        pendingPath = null;
                    }
                    cameraIdle = false;
                    onCameraSettled(camera);
                    runPendingCallback();
                    lastCameraPosition = camera;

                } else {
                    // Snaps towards the direction of travel: from 10 to 10.4 gives 11, from 12 to
                    // 11.6 gives 11, and with no earlier position it rounds; the result is capped
                    // at the layers' maximum and animated over 150 ms, bearing not carried over.
                    float newZoom = lastCameraPosition == null ? Math.round(zoom) : (float) (zoom > lastCameraPosition.zoom ? Math.ceil(zoom) : Math.floor(zoom));
                    if (hasMap()) {
                        newZoom = Math.min(newZoom, zoomMax);
                        map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().zoom(newZoom).tilt(camera.tilt).target(camera.target).build()), 150, null);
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

    /**
     * 10 without a map; moveToLatLng compares a requested zoom against this value.
     */
    public float getCurrentZoom() {
        return map == null ? 10 : map.getCameraPosition().zoom;
    }

    public FloatingActionButton getZoomButton() {
        return zoomButton;
    }

    public FloatingActionButton getCompassButton() {
        return compassButton;
    }

    /**
     * True at start; set again by moveToLocation and updateLocationTracking, cleared by
     * disableTracking.
     */
    private boolean trackingLocation = true;

    public boolean isTracking() {
        return trackingLocation;
    }

    public boolean moveToMyLocation(float zoom, boolean useDefaultZoom) {
        return moveToLocation(zoom, useDefaultZoom, true);
    }

    /**
     * Moves to the stored location, or else the map's own fix. Calling this turns tracking
     * back on.
     */
    public boolean moveToLocation(float zoom, boolean useDefaultZoom, boolean animate) {
        // Tracking is switched on and the button shows the on icon even when no location is known
        // and nothing moves.
        trackingLocation = true;
        boolean result = false;
        try {
            // The map's own fix is read only when no location was stored; an IllegalStateException
            // from these calls is swallowed and the result stays false.
            Location location = hasMap() && lastLocation == null ? map.getMyLocation() : lastLocation;
            if (location != null) {
                // keepZoomedIn false marks this as a move started here, so its settle does not
                // turn tracking off.
                result = moveToLatLng(new LatLng(location.getLatitude(), location.getLongitude()), zoom, animate, false, useDefaultZoom, false, null, 500);
            }
        } catch (IllegalStateException ignore) {
        }
        if (locationButton != null) {
            locationButton.setImageResource(R.drawable.location_on);
        }
        return result;
    }

    public void disableTracking() {
        trackingLocation = false;
        if (locationButton != null) {
            locationButton.setImageResource(R.drawable.location_off);
        }
    }

    public AdView getAdView() {
        return adView;
    }

    public com.google.android.gms.maps.GoogleMap getMap() {
        return map;
    }

    private com.google.android.gms.maps.GoogleMap map;
    public void setAdView(AdView adView) {
        this.adView = adView;
    }

    @Override
    public View getView() {
        return rootView;
    }

    public void setMapType(MapType mapType) {
        // Without a map the call is dropped and the type is not remembered.
        if (map == null || mapType == this.mapType) return;
        switch (mapType) {
            case standard_google:
                map.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL);
                break;
            case satellite:
                map.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case terrain_google:
                map.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case none:
            default:
                map.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_NONE);
                break;
        }
        this.mapType = mapType;
    }

    public void setBottomInset(int bottomInset) {
        // Only a changed value is pushed; the padding takes the new bottom with the stored top,
        // and with no map the value is just stored.
        if (this.bottomInset != bottomInset) {
            if (map != null) {
                map.setPadding(0, topInset, 0, bottomInset);
            }
            this.bottomInset = bottomInset;
        }
    }

    public void setSelectedMarker(com.google.android.gms.maps.model.Marker marker) {
        // Selection is compared by marker id, so passing the same marker again does not call onMarkerClick().
        boolean changed = selectedMarker != null && marker != null && !selectedMarker.getTitle().equals(marker.getTitle());
        // Null to a marker, a marker to null, or a different title goes through onMarkerClick; a
        // null there empties the selection and reaches no click listener.
        if ((selectedMarker == null && marker != null) || (selectedMarker != null && marker == null) || (changed)) {
            onMarkerClick(marker);
        }
    }

    /**
     * The field ends up as polyline either way; selectPolyline is called only on a change and only
     * when callListeners is set.
     */
    public void setSelectedPolyline(com.google.android.gms.maps.model.Polyline polyline, boolean callListeners) {
        boolean changed = selectedPolyline != null && polyline != null && !selectedPolyline.getId().equals(polyline.getId());
        if ((selectedPolyline == null && polyline != null) || (selectedPolyline != null && polyline == null) || (changed)) {
            if (callListeners) {
                selectPolyline(polyline);
            }
        }
        selectedPolyline = polyline;
    }

    public void setSelectedPolygon(com.google.android.gms.maps.model.Polygon polygon, boolean callListeners) {
        boolean changed = selectedPolygon != null && polygon != null && !selectedPolygon.getId().equals(polygon.getId());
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
        // zoom -1 keeps the current zoom.
        applyLocation(location, force, -1);
    }

    public void applyLocation(Location location, boolean force, float zoom) {
        // Stored even while not tracking, so a later moveToLocation uses it; force is handed on as
        // moveToLocation's animate flag.
        lastLocation = location;
        if (trackingLocation) {
            moveToLocation(zoom, false, force);
        }
        Log.i("setMyLocation", "tracking: " + trackingLocation + ", location: " + location);
    }

    public void updateLocationTracking(Location location, boolean force, float zoom) {
        // Turns tracking on first, so this fix moves the camera.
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
        // Only the marker is cleared; -1 tells the listener nothing is selected.
        selectedMarker = null;
        if (mapListener != null) {
            mapListener.onSelectionIndexChanged(-1);
        }
    }

    public void setTopInset(int topInset) {
        if (this.topInset != topInset) {
            // The padding takes the new top with the stored bottom, mirroring setBottomInset.
            if (map != null) {
                map.setPadding(0, topInset, 0, bottomInset);
            }
            this.topInset = topInset;
        }
    }

    public void setTrafficEnabled(boolean enabled) {
        if (hasMap() && enabled != isTrafficEnabled()) {
            map.setTrafficEnabled(enabled);
        }
    }

    public MapType getMapType() {
        MapType mapType = this.mapType;
        // Falls back to the map's own type when none was set here; a map type outside these four
        // cases yields null.
        if (mapType == null && map != null) {
            switch (map.getMapType()) {
                case com.google.android.gms.maps.GoogleMap.MAP_TYPE_NONE:
                    mapType = MapType.none;
                    break;
                case com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL:
                    mapType = MapType.standard_google;
                    break;
                case com.google.android.gms.maps.GoogleMap.MAP_TYPE_SATELLITE:
                    mapType = MapType.satellite;
                    break;
                case com.google.android.gms.maps.GoogleMap.MAP_TYPE_TERRAIN:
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
        // Removes markers, overlays and shapes from the map before the view goes.
        if (hasMap()) {
            map.clear();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Any Throwable from super or the ad is swallowed, and a hidden ad view is not destroyed
        // here.
        try {
            super.onDestroy();
            if (adView != null && adView.getVisibility() == View.VISIBLE) {
                adView.destroy();
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            if (adView != null && adView.getVisibility() == View.VISIBLE) {
                adView.pause();
            }
        } catch (Throwable e) {
        }
        if (hasMap()) {
            // Turns off the my-location layer and the compass while paused.
            map.setMyLocationEnabled(false);
            map.getUiSettings().setCompassEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null && adView.getVisibility() == View.VISIBLE) {
            adView.resume();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The map's view is kept as rootView and wrapped in TouchFrameLayout so touches pass
        // through the wrapper before the map; the wrapper is what Android places.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        this.container = new TouchFrameLayout(getActivity());
        this.container.addView(rootView);
        fixSurfaceViews(this.container);
        return this.container;
    }


    private void fixSurfaceViews(ViewGroup g) {
        // Clears the background of surface views on API 14 and 15
        int sdk = Build.VERSION.SDK_INT;
        // Returns at once on other API levels, so the walk happens only on 14 and 15.
        if (!(sdk == 14 || sdk == 15)) return;

        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof ViewGroup) {
                // Recurses into nested groups so surface views at any depth are found.
                fixSurfaceViews((ViewGroup) v);
            } else if (v instanceof SurfaceView) {
                v.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * The overlay layers shown over the base map, bottom first (none before any were set).
     */
    public WeatherTileProvider.LayerType[] getLayers() {
        // A copy, so callers cannot change the stored array.
        return layers.clone();
    }

    /**
     * Sets the overlay layers shown over the base map, bottom first: traffic
     * switches the map's traffic layer; day_terminator shades the night side as it is now; none has
     * nothing; every other layer gets a tile overlay fed by a WeatherTileProvider. Layers no longer
     * listed are removed.
     */
    public void setLayers(WeatherTileProvider.LayerType... overlays) {
        // Null becomes an empty array, and a copy is kept so later changes to the caller's array
        // have no effect; without a map only the array is stored and onMapReady applies it.
        layers = overlays == null ? new WeatherTileProvider.LayerType[0] : overlays.clone();
        if (map == null) {
            return;
        }
        List<WeatherTileProvider.LayerType> wanted = java.util.Arrays.asList(layers);
        map.setTrafficEnabled(wanted.contains(WeatherTileProvider.LayerType.traffic));
        // The night polygon is removed and drawn again on every call, so it shows the terminator
        // as of this call.
        if (nightShade != null) {
            nightShade.remove();
        }
        nightShade = wanted.contains(WeatherTileProvider.LayerType.day_terminator) ? map.addPolygon(nightSide(System.currentTimeMillis())) : null;
        // Overlays for layers no longer listed leave the map and the map of overlays, through the
        // iterator so entries can be deleted mid-loop.
        for (java.util.Iterator<java.util.Map.Entry<WeatherTileProvider.LayerType, TileOverlay>> it = tileOverlays.entrySet().iterator(); it.hasNext(); ) {
            java.util.Map.Entry<WeatherTileProvider.LayerType, TileOverlay> entry = it.next();
            if (!wanted.contains(entry.getKey())) {
                entry.getValue().remove();
                it.remove();
            }
        }
        for (int i = 0; i < layers.length; i++) {
            WeatherTileProvider.LayerType layer = layers[i];
            // Skips nulls, layers already shown (a layer kept from before keeps its old overlay
            // and zIndex, and a repeat in the array gets no second one) and layers with no URL
            // template other than lightening.
            if (layer == null || tileOverlays.containsKey(layer)
                    || (layer.getUrlTemplate() == null && layer != WeatherTileProvider.LayerType.lightening)) {
                continue;
            }
            WeatherTileProvider provider = new WeatherTileProvider(256, 256, layer, getActivity(), textView);
            // zIndex is the layer's place in the array, so later layers draw above earlier ones.
            TileOverlay overlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(provider).zIndex(i));
            provider.setOverlay(overlay);
            tileOverlays.put(layer, overlay);
        }
    }

    /**
     * The night side at the time given: the sun stands over the declination of the season and the longitude
     * of the hour (UTC noon over 0); where it sets, tan(latitude) = -cos(longitude - its longitude) /
     * tan(declination); the night lies from that line to the pole in the winter hemisphere.
     */
    static PolygonOptions nightSide(long time) {
        // Declination in radians: -23.44° times the cosine of the year angle, days since the epoch
        // plus 10 over 365.2422; when that cosine is 1 the sun stands 23.44° south.
        double declination = Math.toRadians(-23.44) * Math.cos(2 * Math.PI * (time / 86400000d + 10) / 365.2422);
        // Sun longitude from the UTC time of day: 00:00 gives 180, 06:00 gives 90, 12:00 gives 0.
        double sunLongitude = 180 - 360 * (time % 86400000L) / 86400000d;
        // 180 E is taken just short of itself, as LatLng turns it into 180 W
        double pole = declination > 0 ? -90 : 90, east = Math.nextDown(180d);
        // Translucent black fill with no outline.
        PolygonOptions night = new PolygonOptions().fillColor(0x50000000).strokeWidth(0);
        // One terminator point per whole degree, 361 in all, the last clamped to just below 180;
        // at a declination of exactly 0 the division is infinite and atan gives ±90°.
        for (int longitude = -180; longitude <= 180; longitude++) {
            night.add(new LatLng(Math.toDegrees(Math.atan(-Math.cos(Math.toRadians(longitude - sunLongitude)) / Math.tan(declination))), Math.min(longitude, east)));
        }
        // Closes the ring along the pole latitude from the east edge back to -180 in 90° steps.
        return night.add(new LatLng(pole, east), new LatLng(pole, 90), new LatLng(pole, 0), new LatLng(pole, -90), new LatLng(pole, -180));
    }

    private com.google.android.gms.maps.model.Polygon nightShade;
    private WeatherTileProvider.LayerType[] layers = new WeatherTileProvider.LayerType[0];
    private final java.util.Map<WeatherTileProvider.LayerType, TileOverlay> tileOverlays = new java.util.EnumMap<WeatherTileProvider.LayerType, TileOverlay>(WeatherTileProvider.LayerType.class);

    //endregion

    //region Markers and clusters

    private ClusterIconRenderer itemRenderer;
    /**
     * Draws cluster markers; when null every item gets its own marker.
     */
    private DefaultClusterRenderer clusterRenderer;
    private com.google.android.gms.maps.GoogleMap.OnMarkerClickListener markerClickListener;
    private Category markerCategory;
    private List<Item> markerItems;
    private int clusterRadius;
    /**
     * Zoom the markers were last built at, -1 before the first build, so onCameraSettled rebuilds
     * on the first settle.
     */
    private float markersZoom = -1;
    /**
     * Every marker this class added, item and cluster alike, all removed on each rebuild.
     */
    private final List<com.google.android.gms.maps.model.Marker> itemMarkers = new ArrayList<com.google.android.gms.maps.model.Marker>();
    /**
     * Cluster marker id to the box of its items; onMarkerClick zooms to it, and ids not in it
     * count as item taps.
     */
    private final java.util.Map<String, LatLngBounds> clusterBounds = new java.util.HashMap<String, LatLngBounds>();

    /**
     * The renderers giving an item's icon (by its options; favourites take the large icon) and a
     * crowd's cluster marker.
     */
    public void setRenderers(ClusterIconRenderer itemRenderer, DefaultClusterRenderer clusterRenderer) {
        this.itemRenderer = itemRenderer;
        this.clusterRenderer = clusterRenderer;
    }

    /** Told of every tap on an item's marker, after the marker became the selection. */
    public void setMarkerClickListener(com.google.android.gms.maps.GoogleMap.OnMarkerClickListener markerClickListener) {
        this.markerClickListener = markerClickListener;
    }

    /**
     * Shows the items as markers: items closer than clusterPx on screen at the current zoom form
     * one cluster marker showing their count; the markers are built again whenever the camera
     * settles at another zoom.
     */
    public void showItems(Category category, java.util.Collection<Item> items, int clusterPx) {
        markerCategory = category;
        // Copied so later changes to the caller's collection leave the markers alone until
        // showItems is called again.
        markerItems = new ArrayList<Item>(items);
        clusterRadius = clusterPx;
        buildMarkers();
    }

    /**
     * Does nothing until both the map and items exist; onMapReady and showItems each call it, so
     * whichever comes second draws the markers.
     */
    private void buildMarkers() {
        if (map == null || markerItems == null) {
            return;
        }
        // Old markers go first, along with the renderer's record of item markers.
        for (com.google.android.gms.maps.model.Marker marker : itemMarkers) {
            marker.remove();
        }
        itemMarkers.clear();
        clusterBounds.clear();
        if (itemRenderer != null) {
            itemRenderer.clearMarkers();
        }
        // Recorded before clustering so onCameraSettled can tell when the zoom has moved on.
        markersZoom = map.getCameraPosition().zoom;
        com.google.android.gms.maps.Projection projection = map.getProjection();
        List<Point> centres = new ArrayList<Point>();
        List<List<Item>> clusters = new ArrayList<List<Item>>();
        // Greedy clustering in screen pixels: each item joins the first cluster whose seed (its
        // first item's point, never moved) is closer than clusterRadius, else seeds a new one.
        // With radius 50, items at x = 0, 40, 80 on one row give {0, 40} and {80}, since 80 is
        // measured from 0; item order changes the result.
        for (Item item : markerItems) {
            Point point = projection.toScreenLocation(new LatLng(item.latitude, item.longitude));
            int found = -1;
            for (int i = 0; i < centres.size() && found < 0; i++) {
                Point centre = centres.get(i);
                if (Math.hypot(centre.x - point.x, centre.y - point.y) < clusterRadius) {
                    found = i;
                }
            }
            if (found < 0) {
                centres.add(point);
                clusters.add(new ArrayList<Item>());
                found = centres.size() - 1;
            }
            clusters.get(found).add(item);
        }
        String selectedTitle = selectedMarker == null ? null : selectedMarker.getTitle();
        List<com.google.android.gms.maps.model.Marker> added = new ArrayList<com.google.android.gms.maps.model.Marker>();
        for (List<Item> cluster : clusters) {
            // Crowds of two or more become one cluster marker; singles, and every item when no
            // cluster renderer is set, get their own marker.
            if (cluster.size() > 1 && clusterRenderer != null) {
                added.add(addClusterMarker(cluster));
            } else {
                for (Item item : cluster) {
                    added.add(addItemMarker(item));
                }
            }
        }
        // The selected marker was removed above, so the selection moves to the new marker with the
        // same title.
        for (com.google.android.gms.maps.model.Marker marker : added) {
            if (selectedTitle != null && selectedTitle.equals(marker.getTitle())) {
                selectedMarker = marker;
            }
        }
    }

    /**
     * Title defaults to the item's id and snippet to its label; with an item renderer both come
     * from its marker instead, and the icon resource is the large one for a favourite in
     * markerCategory, else the small one.
     */
    private com.google.android.gms.maps.model.Marker addItemMarker(Item item) {
        LatLng latLng = new LatLng(item.latitude, item.longitude);
        MarkerOptions options = new MarkerOptions().position(latLng).title(item.id).snippet(item.label);
        if (itemRenderer != null) {
            ClusterRenderer.ClusterMarker clusterMarker = itemRenderer.createMarker(getActivity(), item.id, latLng,
                    new LatLngBounds(latLng, latLng), 1, markerCategory, item);
            itemRenderer.addMarker(clusterMarker);
            boolean favorite = markerCategory != null && item.id != null && markerCategory.getFavorite(item.id) != null;
            Integer icon = favorite ? itemRenderer.getLargeColor(item) : itemRenderer.getSmallColor(item);
            options.title(clusterMarker.getTitle()).snippet(clusterMarker.getSubtitle());
            if (icon != null) {
                options.icon(BitmapDescriptorFactory.fromResource(icon));
            }
        }
        com.google.android.gms.maps.model.Marker marker = map.addMarker(options);
        itemMarkers.add(marker);
        return marker;
    }

    /**
     * Placed at the centre of its items' box and anchored at the icon's middle; the zoom is cast
     * to int, so 11.7 is passed as 11, and the marker id keys the box in clusterBounds.
     */
    private com.google.android.gms.maps.model.Marker addClusterMarker(List<Item> cluster) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (Item item : cluster) {
            builder.include(new LatLng(item.latitude, item.longitude));
        }
        LatLngBounds bounds = builder.build();
        Item first = cluster.get(0);
        ClusterRenderer.ClusterMarker clusterMarker = clusterRenderer.createClusterMarker(getActivity(), "cluster-" + first.id,
                bounds.getCenter(), bounds, (int) markersZoom, markerCategory, cluster);
        com.google.android.gms.maps.model.Marker marker = map.addMarker(new MarkerOptions().position(clusterMarker.getLatLng())
                .title(clusterMarker.getTitle()).snippet(clusterMarker.getSubtitle()).anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromBitmap(clusterIcon(clusterMarker, cluster))));
        itemMarkers.add(marker);
        clusterBounds.put(marker.getId(), bounds);
        return marker;
    }

    /**
     * The cluster marker's icon (or else the renderer's colour for the crowd's size) with its
     * extra text, the count, drawn in the middle.
     */
    private android.graphics.Bitmap clusterIcon(ClusterRenderer.ClusterMarker clusterMarker, List<Item> cluster) {
        Context context = getActivity();
        // A 48 dp square; the canvas origin is moved to its centre so the icon and text are drawn
        // around it.
        int size = Analytics.dpToPx(48, context);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        canvas.translate(size / 2f, size / 2f);
        android.graphics.drawable.Drawable icon = clusterMarker.getIcon(cluster.size());
        if (icon != null) {
            icon.draw(canvas);
        } else {
            Item first = cluster.get(0);
            int count = cluster.size();
            // Colour by crowd size, read for the first item: under 10 small, under 50 medium,
            // under 100 large, else xl.
            Integer color = count < 10 ? clusterRenderer.getSmallColor(first) : count < 50 ? clusterRenderer.getMediumColor(first)
                    : count < 100 ? clusterRenderer.getLargeColor(first) : clusterRenderer.getXlColor(first);
            ClusterRenderer.drawIcon(canvas, null, color, context, 48, 48);
        }
        String extra = clusterMarker.getExtra();
        if (extra != null && extra.length() > 0) {
            android.graphics.Paint paint = clusterMarker.getTextPaint(context.getResources().getDisplayMetrics().density);
            // The baseline sits a third of the text size below the centre, so the count lands
            // roughly mid-icon.
            canvas.drawText(extra, 0, paint.getTextSize() / 3f, paint);
        }
        return bitmap;
    }

    //endregion

}
