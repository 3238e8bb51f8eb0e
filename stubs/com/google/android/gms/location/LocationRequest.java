// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest: priority, intervals and displacement of a fused location request.
package com.google.android.gms.location;

public final class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
	public static final int PRIORITY_LOW_POWER = 104;
	public static final int PRIORITY_NO_POWER = 105;

	private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
	private long interval = 3600000L;
	private long fastestInterval = 600000L;
	private float smallestDisplacement;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		if (priority != PRIORITY_HIGH_ACCURACY && priority != PRIORITY_BALANCED_POWER_ACCURACY
				&& priority != PRIORITY_LOW_POWER && priority != PRIORITY_NO_POWER) {
			throw new IllegalArgumentException("invalid quality: " + priority);
		}
		this.priority = priority;
		return this;
	}

	/**
	 * Only the interval changes here; in the library, until setFastestInterval has been called,
	 * setting the interval also sets the fastest interval to a sixth of it.
	 */
	public LocationRequest setInterval(long millis) {
		if (millis < 0) {
			throw new IllegalArgumentException("invalid interval: " + millis);
		}
		this.interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		if (millis < 0) {
			throw new IllegalArgumentException("invalid interval: " + millis);
		}
		this.fastestInterval = millis;
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		if (meters < 0) {
			throw new IllegalArgumentException("invalid displacement: " + meters);
		}
		this.smallestDisplacement = meters;
		return this;
	}

	public int getPriority() {
		return priority;
	}

	public long getInterval() {
		return interval;
	}

	public long getFastestInterval() {
		return fastestInterval;
	}

	public float getSmallestDisplacement() {
		return smallestDisplacement;
	}
}
