// Stand-in for Google Play services maps' com.google.android.gms.maps.CameraUpdate: a camera move that the
// stand-in GoogleMap works out against its current camera, view size and padding when it is applied.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        CameraPosition apply(GoogleMap map);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
