/*
 * Renders cluster markers whose icon is a bitmap drawn centred on the canvas origin, building on
 * ClusterRenderer. ClusterIconDrawable gets its bitmap from ClusterRenderer.drawIcon on its first
 * draw and reuses it afterwards. EmptyDrawable supplies the no-op Drawable methods it inherits.
 * The constructors spread one or two colours over the four size colours, and each created marker
 * takes its subtitle from the item's label. One static item slot is shared by every instance, and
 * the category set on an instance is only stored and read back.
 */
package android.alpha.core.n.e;

import alpha.core.model.Category;
import alpha.core.model.Item;

import dravenia.android.alpha.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class ClusterIconRenderer extends ClusterRenderer {

    public static class ClusterIconDrawable extends EmptyDrawable {
        /**
         * The constructor always overwrites this default with the value passed in, which drawIcon
         * then receives as its colour.
         */
        private int color = R.drawable.group_green;
        private Context context;
        protected Bitmap bitmap;

        public ClusterIconDrawable(Context context, int color) {
            this.context = context;
            this.color = color;
        }        
        

        @Override
		public void draw(Canvas canvas) {
			// The returned bitmap is stored, so only the first draw creates it; the size is always
			// 48 by 48 dp.
			bitmap = drawIcon(canvas, bitmap, color, context, 48, 48);
		}
    }

    // Drawable that draws nothing
    public static class EmptyDrawable extends Drawable {
        public boolean active;

        @Override
        public void draw(Canvas canvas) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }
    }

    /**
     * Static, so one value is shared by all renderers and replaced through the accessors below.
     */
    public static Item item;

    public static Item getItem() {
        return item;
    }

    public static void setItem(Item item) {
        ClusterIconRenderer.item = item;
    }

    protected Category category;

    public ClusterIconRenderer(int smallColor) {
        this(smallColor, smallColor, smallColor, smallColor);
    }

    public ClusterIconRenderer(int smallColor, int mediumColor) {
        // The first colour covers small and medium, the second large and extra large: (A, B) gives
        // A, A, B, B.
        this(smallColor, smallColor, mediumColor, mediumColor);
    }

    public ClusterIconRenderer(
            int smallColor,
            int mediumColor,
            int largeColor,
            int xlColor) {
        super(
                smallColor,
                mediumColor,
                largeColor,
                xlColor);
    }

    @Override
    public void addMarker(ClusterMarker clusterMarker) {
        super.addMarker(clusterMarker);
    }

    @Override
    public void clearMarkers() {
        super.clearMarkers();
    }

    @Override
    public ClusterMarker createMarker(
            Context context,
            String key,
            LatLng latLng, 
            LatLngBounds latLngBounds,
            int count, 
            Category category,
            Item item) {
        // The item must be non-null because its label is read; context, count and category are not
        // used.
        return new ClusterMarker(key, latLng, latLngBounds, "", item.label);
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

}
