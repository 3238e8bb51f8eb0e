// Part of the stand-in for Google Play services maps (no such class in the library): the getMapAsync callbacks of
// the stand-in MapFragment and MapView, kept until their MapSurface exists and then run on the main thread.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

final class MapReadyCallbacks {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();
    private MapSurface surface;

    /** The host's map is shown: the waiting callbacks get it. */
    void show(MapSurface surface) {
        this.surface = surface;
        for (OnMapReadyCallback callback : waiting) {
            deliver(callback);
        }
        waiting.clear();
    }

    /** The host's map is gone; with cancel, no waiting or posted callback runs. */
    void hide(boolean cancel) {
        surface = null;
        if (cancel) {
            handler.removeCallbacksAndMessages(null);
            waiting.clear();
        }
    }

    void getMapAsync(OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        if (surface == null) {
            waiting.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        final MapSurface ready = surface;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(ready.getMap());
            }
        });
    }
}
