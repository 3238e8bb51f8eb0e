/*
 * Holds the size colours and the marker list for a clustered map, and defines the marker type and
 * a shared icon-drawing helper. Markers are built by createMarker and collected with addMarker
 * until clearMarkers empties the list. getMarkers returns that list itself, not a copy. Each
 * ClusterMarker keeps its position, bounds and three strings, plus a Point that starts at the
 * origin. Every marker shares one static text Paint. drawIcon is where an icon bitmap is created
 * when needed and drawn centred on the canvas origin.
 */
package android.alpha.core.n.e;

import alpha.core.model.Category;
import alpha.core.model.Item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import app.util.Analytics;

public class ClusterRenderer {

    /**
     * Static and lazily created, so every marker of every renderer draws text with the same paint.
     */
    private static Paint textPaint;
    public static float iconScale;

    public class ClusterMarker {
        public ClusterMarker(
                String title,
                LatLng latLng, 
                LatLngBounds latLngBounds,
                String extra,
                String subtitle) {
            this.latLng = latLng;
            this.bounds = latLngBounds;
            this.subtitle = subtitle;
            this.extra = extra;
            this.title = title;
        }

        LatLng latLng;
        LatLngBounds bounds;
        /**
         * getPoint returns this same object, so callers can change it in place.
         */
        Point point = new Point(0, 0);
        String subtitle = null;
        String extra;
        String title;

        public LatLngBounds getBounds() {
            return bounds;
        }

        public Point getPoint() {
            return point;
        }

        public String getTitle() {
            return title;
        }

        // The shared paint is created once, with the text size of the first call
        public Paint getTextPaint(float factor) {
            if (textPaint == null) {
                textPaint = new Paint();
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setColor(Color.WHITE);
                // The factor scales a base size of 18, so a factor of 1.5 gives 27.
                textPaint.setTextSize(factor * 18f);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setAntiAlias(true);
            }
            return textPaint;
        }

        public LatLng getLatLng() {
            return latLng;
        }

        public String getExtra() {
            return extra;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public Drawable getIcon(int count) {
            // Base markers have no icon, so callers of this base version get null.
            return null;
        }
    }

    protected int smallColor;
    protected int mediumColor;
    protected int largeColor;
    protected int xlColor;
    /**
     * getMarkers returns this same list, so callers see later additions and clears.
     */
    private List<ClusterMarker> markers = new ArrayList<ClusterMarker>();

    public ClusterRenderer(
            int smallColor,
            int mediumColor,
            int largeColor,
            int xlColor) {
        this.smallColor = smallColor;
        this.mediumColor = mediumColor;
        this.largeColor = largeColor;
        this.xlColor = xlColor;
    }

    public ClusterRenderer(int color) {
        this(color, color, color, color);
    }

    // Draws the bitmap centred on the canvas origin, loading it on first use
    public static Bitmap drawIcon(
            Canvas canvas, 
            Bitmap bitmap,
            int color, 
            Context context,
            int width,
            int height) {
        // The dp arguments are converted to pixels for the rectangles, while the unconverted
        // values go to the bitmap factory.
        int w = Analytics.dpToPx(width, context);
        int h = Analytics.dpToPx(height, context);
        // A new bitmap is created only when null is passed, so callers can keep the returned one
        // and pass it back.
        if (bitmap == null) {
            bitmap = Analytics.createDrawableBitmap(
                    context,
                    color,
                    width,
                    height);
        }
        // The source is the top-left w by h pixels, and the destination runs from -w/2 to w/2.
        // With w of 96 that is -48 to 48; with w of 97 the casts also give -48 to 48.
        canvas.drawBitmap(
                bitmap,
                new Rect(0, 0, w, h),
                new Rect(
                        -(int) (w / 2f),
                        -(int) (h / 2f),
                        (int) (w / 2f),
                        (int) (h / 2f)),
                new Paint());
        return bitmap;
    }
    
    public void addMarker(ClusterMarker clusterMarker) {
        markers.add(clusterMarker);
    }

    public void clearMarkers() {
        markers.clear();
    }

    public ClusterMarker createMarker(
            Context context,
            String key,
            LatLng latLng,
            LatLngBounds latLngBounds,
            int count,
            Category category,
            Item item) {
        // The key becomes the title, the extra is empty and the item label is the subtitle; the
        // item must be non-null.
        return new ClusterMarker(key, latLng, latLngBounds, "", item.label);
    }

    /**
     * Each of these getters ignores its item argument and returns its fixed colour boxed as an
     * Integer.
     */
    public Integer getLargeColor(Item item) {
        return largeColor;
    }

    public Integer getXlColor(Item item) {
        return xlColor;
    }

    public Integer getSmallColor(Item item) {
        return smallColor;
    }

    public Integer getMediumColor(Item item) {
        return mediumColor;
    }

    public List<ClusterMarker> getMarkers() {
        return markers;
    }

}
