// Stand-in for Google Play services maps' com.google.android.gms.maps.GoogleMap. The real one renders inside
// Play services, which these machines lack. This one keeps what the app sets (markers, polygons,
// tile overlays, padding, map type, camera, traffic and my-location flags), moves its camera as the updates ask
// (animations end after their duration on the main looper, then the callback and onCameraIdle run), draws a
// plain picture of it on its view (tiles asked from the overlays' providers) and turns taps and drags on its
// view into the app's listeners. getMarkers, getPolygons and getTileOverlays are the stand-in's own, to show what it keeps.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    private static final int DEFAULT_ANIMATION_MS = 300;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new CopyOnWriteArrayList<Marker>();
    private final List<TileOverlay> tileOverlays = new CopyOnWriteArrayList<TileOverlay>();
    private final List<Polygon> polygons = new CopyOnWriteArrayList<Polygon>();
    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private int markerCount, tileOverlayCount, polygonCount;
    private CameraPosition camera = new CameraPosition(new LatLng(0d, 0d), MIN_ZOOM, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private boolean trafficEnabled;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMarkerDragListener onMarkerDragListener;
    private Runnable runningAnimation;
    private CancelableCallback runningCallback;
    // touch state
    private float downX, downY, lastX, lastY;
    private boolean panning;
    private Marker draggedMarker;
    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            Marker marker = markerAt(downX, downY);
            if (marker != null && marker.isDraggable()) {
                draggedMarker = marker;
                if (onMarkerDragListener != null) {
                    onMarkerDragListener.onMarkerDragStart(marker);
                }
            }
        }
    };

    /** Made by the stand-in map views (MapFragment's, MapView's) for the view that shows the map. */
    GoogleMap(View view) {
        this.view = view;
    }

    // ---- shapes and overlays

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + markerCount++, options, markers);
        markers.add(marker);
        view.postInvalidate();
        return marker;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay("to" + tileOverlayCount++, options, tileOverlays);
        tileOverlays.add(overlay);
        view.postInvalidate();
        return overlay;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon("pg" + polygonCount++, options, polygons);
        polygons.add(polygon);
        view.postInvalidate();
        return polygon;
    }

    /** Removes every marker, polygon and tile overlay. */
    public void clear() {
        markers.clear();
        polygons.clear();
        tileOverlays.clear();
        view.postInvalidate();
    }

    /** The markers on the map, oldest first (the stand-in's own). */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    /** The polygons on the map, oldest first (the stand-in's own). */
    public List<Polygon> getPolygons() {
        return new ArrayList<Polygon>(polygons);
    }

    /** The tile overlays on the map, oldest first (the stand-in's own). */
    public List<TileOverlay> getTileOverlays() {
        return new ArrayList<TileOverlay>(tileOverlays);
    }

    // ---- camera

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), padding.clone(), density());
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition target = update.move.apply(this);
        cancelAnimation();
        setCamera(target);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (runningAnimation == null) {
                    cameraIdle();
                }
            }
        });
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, DEFAULT_ANIMATION_MS, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, DEFAULT_ANIMATION_MS, callback);
    }

    /** The camera reaches the target after durationMs; then the callback's onFinish and onCameraIdle run. */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        if (durationMs <= 0) {
            throw new IllegalArgumentException("durationMs must be positive");
        }
        final CameraPosition target = update.move.apply(this);
        cancelAnimation();
        runningCallback = callback;
        runningAnimation = new Runnable() {
            @Override
            public void run() {
                runningAnimation = null;
                runningCallback = null;
                setCamera(target);
                if (callback != null) {
                    callback.onFinish();
                }
                if (runningAnimation == null) {
                    cameraIdle();
                }
            }
        };
        handler.postDelayed(runningAnimation, durationMs);
    }

    private void cancelAnimation() {
        if (runningAnimation != null) {
            handler.removeCallbacks(runningAnimation);
            runningAnimation = null;
            CancelableCallback callback = runningCallback;
            runningCallback = null;
            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    private void setCamera(CameraPosition target) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, target.zoom));
        float tilt = Math.max(0f, Math.min(90f, target.tilt));
        double latitude = Math.max(-Projection.MAX_LATITUDE, Math.min(Projection.MAX_LATITUDE, target.target.latitude));
        camera = new CameraPosition(new LatLng(latitude, target.target.longitude), zoom, tilt, target.bearing);
        view.postInvalidate();
    }

    private void cameraIdle() {
        if (onCameraIdleListener != null) {
            onCameraIdleListener.onCameraIdle();
        }
    }

    /** The camera that shows the box, plus padding px on each side, inside the map padding. */
    CameraPosition fitBounds(LatLngBounds bounds, int boxPadding) {
        int width = view.getWidth() - padding[0] - padding[2] - 2 * boxPadding;
        int height = view.getHeight() - padding[1] - padding[3] - 2 * boxPadding;
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                    + "Most likely, layout has not yet occured for the map view.");
        }
        double west = Projection.worldX(bounds.southwest.longitude);
        double east = Projection.worldX(bounds.northeast.longitude);
        if (east < west) {
            east += 1d;
        }
        double north = Projection.worldY(bounds.northeast.latitude);
        double south = Projection.worldY(bounds.southwest.latitude);
        double worldAtZoom0 = Projection.worldPixels(0f, density());
        double zoomX = east - west > 0 ? log2(Math.max(1, width) / ((east - west) * worldAtZoom0)) : MAX_ZOOM;
        double zoomY = south - north > 0 ? log2(Math.max(1, height) / ((south - north) * worldAtZoom0)) : MAX_ZOOM;
        float zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
        LatLng centre = Projection.fromWorld((west + east) / 2d, (north + south) / 2d);
        return new CameraPosition(centre, zoom, camera.tilt, camera.bearing);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2d);
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    // ---- settings

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        this.mapType = type;
        view.postInvalidate();
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        view.postInvalidate();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * Only a flag is set here, with no permission check and no my-location dot or button drawn;
     * the library throws SecurityException when location permission has not been granted and draws
     * that layer.
     */
    public void setMyLocationEnabled(boolean enabled) {
        this.myLocationEnabled = enabled;
    }

    /** The last fix Android's LocationManager has, while the my-location layer is on; else null. */
    @Deprecated
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        Location best = null;
        try {
            LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException ignored) {
        }
        return best;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    /**
     * The flag is kept and the view redrawn, but draw paints no traffic, unlike the library.
     */
    public void setTrafficEnabled(boolean enabled) {
        this.trafficEnabled = enabled;
        view.postInvalidate();
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        this.onCameraIdleListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        this.onMarkerDragListener = listener;
    }

    // ---- touches on the map's view

    /**
     * A touch that stays put is a tap: on a marker it goes to the marker-click listener (when that does not
     * consume it the camera centres on the marker and its title shows), elsewhere to the map-click listener.
     * A touch that moves pans the camera, and onCameraIdle follows the release. A long press on a draggable
     * marker drags it instead.
     */
    boolean onTouch(MotionEvent event) {
        float slop = 8f * density();
        // Only one-finger gestures are handled: pinch or double-tap zoom, rotation and tilt are
        // not, and the UiSettings gesture flags are never read, unlike the library, which offers
        // these gestures and honours those flags.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                panning = false;
                draggedMarker = null;
                handler.postDelayed(longPress, 500);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggedMarker != null) {
                    draggedMarker.setPosition(getProjection().fromScreenLocation(
                            new Point((int) event.getX(), (int) event.getY())));
                    if (onMarkerDragListener != null) {
                        onMarkerDragListener.onMarkerDrag(draggedMarker);
                    }
                    view.postInvalidate();
                } else if (panning || Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
                    handler.removeCallbacks(longPress);
                    if (!panning) {
                        cancelAnimation();
                        panning = true;
                    }
                    scrollBy(lastX - event.getX(), lastY - event.getY());
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(longPress);
                if (draggedMarker != null) {
                    Marker marker = draggedMarker;
                    draggedMarker = null;
                    if (onMarkerDragListener != null) {
                        onMarkerDragListener.onMarkerDragEnd(marker);
                    }
                } else if (panning) {
                    panning = false;
                    cameraIdle();
                } else {
                    tap(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(longPress);
                if (panning) {
                    panning = false;
                    cameraIdle();
                }
                draggedMarker = null;
                return true;
            default:
                return true;
        }
    }

    private void scrollBy(float dx, float dy) {
        Projection projection = getProjection();
        Point centre = projection.toScreenLocation(camera.target);
        LatLng target = projection.fromScreenLocation(new Point(Math.round(centre.x + dx), Math.round(centre.y + dy)));
        setCamera(new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing));
    }

    private void tap(float x, float y) {
        final Marker marker = markerAt(x, y);
        if (marker != null) {
            if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                if (marker.getTitle() != null) {
                    marker.showInfoWindow();
                }
                animateCamera(CameraUpdateFactory.newCameraPosition(
                        new CameraPosition(marker.getPosition(), camera.zoom, camera.tilt, camera.bearing)));
            }
            return;
        }
        for (Marker each : markers) {
            each.hideInfoWindow();
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(getProjection().fromScreenLocation(new Point((int) x, (int) y)));
        }
    }

    /** The topmost visible marker whose icon covers the point, or null. */
    private Marker markerAt(float x, float y) {
        List<Marker> order = drawingOrder();
        Projection projection = getProjection();
        for (int i = order.size() - 1; i >= 0; i--) {
            Marker marker = order.get(i);
            if (marker.isVisible() && iconBounds(marker, projection).contains(x, y)) {
                return marker;
            }
        }
        return null;
    }

    private List<Marker> drawingOrder() {
        List<Marker> order = new ArrayList<Marker>(markers);
        Collections.sort(order, new Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                return Float.compare(a.getZIndex(), b.getZIndex());
            }
        });
        return order;
    }

    private RectF iconBounds(Marker marker, Projection projection) {
        Point point = projection.toScreenLocation(marker.getPosition());
        int[] size = iconSize(marker.getIcon());
        float left = point.x - marker.getAnchorU() * size[0];
        float top = point.y - marker.getAnchorV() * size[1];
        return new RectF(left, top, left + size[0], top + size[1]);
    }

    private int[] iconSize(BitmapDescriptor icon) {
        int fallbackWidth = Math.round(24 * density()), fallbackHeight = Math.round(36 * density());
        if (icon != null && icon.getBitmap() != null) {
            return new int[]{icon.getBitmap().getWidth(), icon.getBitmap().getHeight()};
        }
        Drawable drawable = iconDrawable(icon);
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            return new int[]{drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()};
        }
        return new int[]{fallbackWidth, fallbackHeight};
    }

    private Drawable iconDrawable(BitmapDescriptor icon) {
        if (icon == null || icon.getResourceId() == 0) {
            return null;
        }
        try {
            return view.getContext().getResources().getDrawable(icon.getResourceId(), view.getContext().getTheme());
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- drawing on the map's view

    /** A plain picture: a base colour per map type, the tiles that have arrived, shapes, then markers. */
    void draw(Canvas canvas) {
        switch (mapType) {
            case MAP_TYPE_NONE:
                canvas.drawColor(Color.rgb(238, 238, 238));
                break;
            case MAP_TYPE_SATELLITE:
            case MAP_TYPE_HYBRID:
                canvas.drawColor(Color.rgb(46, 71, 52));
                break;
            case MAP_TYPE_TERRAIN:
                canvas.drawColor(Color.rgb(222, 234, 207));
                break;
            default:
                canvas.drawColor(Color.rgb(245, 241, 230));
                break;
        }
        Projection projection = getProjection();
        drawTiles(canvas, projection);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        drawPolygons(canvas, projection, paint);
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : drawingOrder()) {
            if (!marker.isVisible()) {
                continue;
            }
            // Icons are drawn upright and fully opaque, without the marker's rotation, alpha or
            // flat setting, which the library applies.
            RectF bounds = iconBounds(marker, projection);
            BitmapDescriptor icon = marker.getIcon();
            Drawable drawable = iconDrawable(icon);
            if (icon != null && icon.getBitmap() != null) {
                canvas.drawBitmap(icon.getBitmap(), null, bounds, paint);
            } else if (drawable != null) {
                Rect rect = new Rect();
                bounds.round(rect);
                drawable.setBounds(rect);
                drawable.draw(canvas);
            } else {
                paint.setColor(Color.rgb(234, 67, 53));
                canvas.drawOval(bounds, paint);
            }
        }
    }

    /** Each polygon filled, then stroked when its stroke has a width, in black; drawn on the world and its copies east and west. */
    private void drawPolygons(Canvas canvas, Projection projection, Paint paint) {
        double world = Projection.worldPixels(camera.zoom, density());
        Point centre = projection.toScreenLocation(camera.target);
        double originX = centre.x - Projection.worldX(camera.target.longitude) * world;
        double originY = centre.y - Projection.worldY(camera.target.latitude) * world;
        // Every polygon is drawn in the order it was added, whatever its visibility or z-index and
        // without holes, while the library hides invisible polygons, layers them by z-index and
        // cuts out holes.
        for (Polygon polygon : polygons) {
            Path path = new Path();
            List<LatLng> points = polygon.getPoints();
            for (int i = 0; i < points.size(); i++) {
                float x = (float) (originX + Projection.worldX(points.get(i).longitude) * world);
                float y = (float) (originY + Projection.worldY(points.get(i).latitude) * world);
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            path.close();
            path.offset((float) -world, 0f);
            for (int copy = 0; copy < 3; copy++) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(polygon.getFillColor());
                canvas.drawPath(path, paint);
                if (polygon.getStrokeWidth() > 0) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(polygon.getStrokeWidth());
                    // The stroke is always black here, while the library draws it in the polygon's
                    // stroke colour.
                    paint.setColor(Color.BLACK);
                    canvas.drawPath(path, paint);
                }
                path.offset((float) world, 0f);
            }
        }
    }

    private void drawTiles(Canvas canvas, Projection projection) {
        if (tileOverlays.isEmpty() || view.getWidth() == 0) {
            return;
        }
        int z = Math.round(camera.zoom);
        int count = 1 << z;
        double world = Projection.worldPixels(camera.zoom, density());
        double tilePx = world / count;
        Point centre = projection.toScreenLocation(camera.target);
        // screen position of the world's top-left corner (the copy west of or at the target)
        double originX = centre.x - Projection.worldX(camera.target.longitude) * world;
        double originY = centre.y - Projection.worldY(camera.target.latitude) * world;
        int firstX = (int) Math.floor(-originX / tilePx), firstY = Math.max(0, (int) Math.floor(-originY / tilePx));
        int columns = (int) Math.ceil(view.getWidth() / tilePx) + 1, rows = (int) Math.ceil(view.getHeight() / tilePx) + 1;
        List<TileOverlay> order = new ArrayList<TileOverlay>(tileOverlays);
        Collections.sort(order, new Comparator<TileOverlay>() {
            @Override
            public int compare(TileOverlay a, TileOverlay b) {
                return Float.compare(a.getZIndex(), b.getZIndex());
            }
        });
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Runnable redraw = new Runnable() {
            @Override
            public void run() {
                view.postInvalidate();
            }
        };
        for (TileOverlay overlay : order) {
            if (!overlay.isVisible()) {
                continue;
            }
            paint.setAlpha(Math.round(255 * (1f - overlay.getTransparency())));
            for (int row = firstY; row < Math.min(count, firstY + rows); row++) {
                for (int column = firstX; column < firstX + columns; column++) {
                    int x = ((column % count) + count) % count;
                    Bitmap tile = overlay.getTile(x, row, z, redraw);
                    if (tile != null) {
                        float left = (float) (originX + column * tilePx), top = (float) (originY + row * tilePx);
                        canvas.drawBitmap(tile, null, new RectF(left, top, (float) (left + tilePx),
                                (float) (top + tilePx)), paint);
                    }
                }
            }
        }
    }
}
