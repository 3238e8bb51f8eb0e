// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi: hands requests on to Android's LocationManager (GPS for high accuracy, network for balanced/low power, passive for no power).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {

	private final Map<LocationListener, android.location.LocationListener> forwards = new HashMap<LocationListener, android.location.LocationListener>();

	/**
	 * A new request for a listener replaces its earlier one.
	 */
	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		// In this stub the method gives back nothing, where Play services returns a
		// PendingResult<Status> from requestLocationUpdates and removeLocationUpdates.
		LocationManager manager = manager(client);
		android.location.LocationListener forward;
		synchronized (forwards) {
			forward = forwards.remove(listener);
			if (forward != null) {
				manager.removeUpdates(forward);
			}
			forward = new android.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(location);
				}
			};
			forwards.put(listener, forward);
		}
		// Updates always arrive on the main looper in this stub, whereas Play services delivers
		// them for this overload on the calling thread's looper.
		manager.requestLocationUpdates(provider(manager, request.getPriority()), request.getInterval(),
				request.getSmallestDisplacement(), forward, Looper.getMainLooper());
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		LocationManager manager = manager(client);
		android.location.LocationListener forward;
		synchronized (forwards) {
			forward = forwards.remove(listener);
		}
		if (forward != null) {
			manager.removeUpdates(forward);
		}
	}

	/**
	 * The newest last known fix of all providers, null when there is none.
	 */
	public Location getLastLocation(GoogleApiClient client) {
		LocationManager manager = manager(client);
		Location best = null;
		for (String provider : manager.getAllProviders()) {
			Location location;
			try {
				location = manager.getLastKnownLocation(provider);
			} catch (SecurityException e) {
				location = null;
			}
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		return best;
	}

	private static LocationManager manager(GoogleApiClient client) {
		if (client == null || !client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	private static String provider(LocationManager manager, int priority) {
		List<String> providers = manager.getAllProviders();
		String[] order;
		switch (priority) {
		case LocationRequest.PRIORITY_HIGH_ACCURACY:
			order = new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
			break;
		case LocationRequest.PRIORITY_NO_POWER:
			order = new String[] { LocationManager.PASSIVE_PROVIDER };
			break;
		default:
			order = new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };
			break;
		}
		for (String provider : order) {
			if (providers.contains(provider)) {
				return provider;
			}
		}
		return LocationManager.PASSIVE_PROVIDER;
	}
}
