// Stand-in for Google Play services maps' com.google.android.gms.maps.MapFragment (a framework Fragment): its view
// shows the stand-in GoogleMap, handed to getMapAsync callbacks on the main thread once the view exists.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private final MapReadyCallbacks callbacks = new MapReadyCallbacks();

    public MapFragment() {
    }

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapSurface surface = new MapSurface(getActivity());
        callbacks.show(surface);
        return surface;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callbacks.getMapAsync(callback);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        callbacks.hide(false);
    }
}
