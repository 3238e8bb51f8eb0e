// Stand-in for Google Play services maps' com.google.android.gms.maps.StreetViewPanorama: keeps the position and
// camera the app sets; an animation ends after its duration on the main looper.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;

public class StreetViewPanorama {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final View view;
    private StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera(0f, 0f, 0f);
    private LatLng position;

    StreetViewPanorama(View view) {
        this.view = view;
    }

    public StreetViewPanoramaCamera getPanoramaCamera() {
        return camera;
    }

    /**
     * The camera jumps to target once the duration ends; the library moves it gradually.
     */
    public void animateTo(final StreetViewPanoramaCamera target, long durationMs) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                camera = target;
                view.postInvalidate();
            }
        }, Math.max(0L, durationMs));
    }

    public void setPosition(LatLng position) {
        this.position = position;
        view.postInvalidate();
    }

    /** The position set last (the stand-in's own; the library answers a StreetViewPanoramaLocation). */
    public LatLng getPosition() {
        return position;
    }
}
