// Stand-in for Google Play services maps' com.google.android.gms.maps.model.LatLng: a plain, immutable latitude/longitude pair.
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	/**
	 * Latitude is clamped to [-90, 90] and longitude wrapped into [-180, 180), as the maps
	 * library does.
	 */
	public LatLng(double latitude, double longitude) {
		if (-180.0d <= longitude && longitude < 180.0d) {
			this.longitude = longitude;
		} else {
			this.longitude = ((longitude - 180.0d) % 360.0d + 360.0d) % 360.0d - 180.0d;
		}
		this.latitude = Math.max(-90.0d, Math.min(90.0d, latitude));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof LatLng)) {
			return false;
		}
		LatLng other = (LatLng) o;
		return Double.doubleToLongBits(latitude) == Double.doubleToLongBits(other.latitude)
				&& Double.doubleToLongBits(longitude) == Double.doubleToLongBits(other.longitude);
	}

	@Override
	public int hashCode() {
		long bits = Double.doubleToLongBits(latitude);
		int result = 31 + (int) (bits ^ (bits >>> 32));
		bits = Double.doubleToLongBits(longitude);
		return 31 * result + (int) (bits ^ (bits >>> 32));
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
