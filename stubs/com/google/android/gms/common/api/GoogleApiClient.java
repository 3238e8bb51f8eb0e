// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient: connects at once (on the main looper) since the location stand-in needs no remote service.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		int CAUSE_SERVICE_DISCONNECTED = 1;

		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final Context context;
		private final List<Api<?>> apis = new ArrayList<Api<?>>();
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addApi(Api<? extends Api.ApiOptions> api) {
			apis.add(api);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		/**
		 * This stub builds a client even when no API was added, unlike Play services, whose
		 * Builder.build throws for a client with no API; here that case shows up only when connect
		 * reports SERVICE_MISSING to the failure listeners.
		 */
		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	private static final int DISCONNECTED = 0, CONNECTING = 1, CONNECTED = 2;

	private final Context context;
	private final List<Api<?>> apis;
	private final List<ConnectionCallbacks> callbacks;
	private final List<OnConnectionFailedListener> failedListeners;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int state = DISCONNECTED;

	private GoogleApiClient(Builder builder) {
		context = builder.context;
		apis = new ArrayList<Api<?>>(builder.apis);
		callbacks = new ArrayList<ConnectionCallbacks>(builder.callbacks);
		failedListeners = new ArrayList<OnConnectionFailedListener>(builder.failedListeners);
	}

	public Context getContext() {
		return context;
	}

	public boolean hasConnectedApi(Api<?> api) {
		return isConnected() && apis.contains(api);
	}

	/**
	 * Connects asynchronously: the callbacks hear of it on the main looper, as with Play services.
	 * Without any API to connect to, the connection fails.
	 */
	public void connect() {
		if (state != DISCONNECTED) {
			return;
		}
		state = CONNECTING;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (state != CONNECTING) {
					return;
				}
				if (apis.isEmpty()) {
					state = DISCONNECTED;
					for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(failedListeners)) {
						listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
					}
					return;
				}
				state = CONNECTED;
				for (ConnectionCallbacks callback : new ArrayList<ConnectionCallbacks>(callbacks)) {
					callback.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		state = DISCONNECTED;
	}

	public boolean isConnected() {
		return state == CONNECTED;
	}

	public boolean isConnecting() {
		return state == CONNECTING;
	}
}
