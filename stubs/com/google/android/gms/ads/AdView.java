// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdView: an empty view (no ad network here) that records the request it was last given.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	private AdRequest loadedRequest;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * This loads nothing and calls no AdListener, unlike the library.
	 */
	public void loadAd(AdRequest request) {
		loadedRequest = request;
	}

	/** Test hook, called by no program code: the request the last loadAd was given, null after destroy. */
	public AdRequest getLoadedRequest() {
		return loadedRequest;
	}

	/** No ad refreshes here, so there is nothing to pause or resume. */
	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		loadedRequest = null;
	}
}
