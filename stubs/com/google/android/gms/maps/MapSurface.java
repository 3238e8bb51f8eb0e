// Part of the stand-in for Google Play services maps (no such class in the library): the view the stand-in
// MapFragment and MapView show. It owns their GoogleMap, draws it and hands its touches to it.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.FrameLayout;

final class MapSurface extends FrameLayout {
    private final GoogleMap map;

    MapSurface(Context context) {
        super(context);
        setWillNotDraw(false);
        setClickable(true);
        map = new GoogleMap(this);
    }

    GoogleMap getMap() {
        return map;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        map.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return map.onTouch(event);
    }
}
