// Stand-in for Google Play services maps' com.google.android.gms.maps.StreetViewPanoramaView: a plain view with the
// lifecycle calls the app forwards and the panorama it drives (Street View imagery itself is not drawn).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

public class StreetViewPanoramaView extends FrameLayout {
    private final StreetViewPanorama panorama = new StreetViewPanorama(this);

    public StreetViewPanoramaView(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }

    /** The old synchronous accessor the app calls. */
    public final StreetViewPanorama getStreetViewPanorama() {
        return panorama;
    }

    public final void onCreate(Bundle savedInstanceState) {
    }

    public final void onResume() {
    }

    public final void onPause() {
    }

    public final void onDestroy() {
    }

    public final void onLowMemory() {
    }

    /**
     * Saves nothing; the library's stores the panorama's state in outState.
     */
    public final void onSaveInstanceState(Bundle outState) {
    }
}
