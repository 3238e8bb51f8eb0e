// Stand-in for Google Play services maps' com.google.android.gms.maps.MapView (members the app calls): once
// onCreate ran it shows the stand-in GoogleMap (MapSurface) and hands it to getMapAsync callbacks on the main
// thread; after onDestroy no callback runs. The stand-in map has no renderer to pause or trim, so onResume,
// onPause and onLowMemory have nothing to do.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final MapReadyCallbacks callbacks = new MapReadyCallbacks();
    private MapSurface surface;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (surface != null) {
            return;
        }
        surface = new MapSurface(getContext());
        addView(surface, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        callbacks.show(surface);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callbacks.getMapAsync(callback);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        callbacks.hide(true);
        if (surface != null) {
            removeView(surface);
            surface = null;
        }
    }
}
