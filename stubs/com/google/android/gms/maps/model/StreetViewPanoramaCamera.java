// Stand-in for Google Play services maps' com.google.android.gms.maps.model.StreetViewPanoramaCamera and Builder.
package com.google.android.gms.maps.model;

/**
 * Unlike the library's class, no equals or hashCode here, so two cameras with the same values are
 * not equal.
 */
public class StreetViewPanoramaCamera {
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public StreetViewPanoramaCamera(float zoom, float tilt, float bearing) {
        if (tilt < -90f || tilt > 90f) {
            throw new IllegalArgumentException("Tilt needs to be between -90 and 90 inclusive: " + tilt);
        }
        this.zoom = Math.max(0f, zoom);
        this.tilt = tilt;
        this.bearing = ((bearing % 360f) + 360f) % 360f;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public float zoom;
        public float tilt;
        public float bearing;

        public Builder() {
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder tilt(float tilt) {
            this.tilt = tilt;
            return this;
        }

        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public StreetViewPanoramaCamera build() {
            return new StreetViewPanoramaCamera(zoom, tilt, bearing);
        }
    }
}
