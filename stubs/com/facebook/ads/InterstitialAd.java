// Stand-in for the Audience Network ad SDK (com.facebook.ads), which serves no ad here.
package com.facebook.ads;

import android.content.Context;

/**
 * A full-screen ad for one placement. This stand-in has no ad network behind it: every load ends
 * in onError, so the caller goes on without an ad.
 */
public class InterstitialAd implements Ad {
	private InterstitialAdListener listener;

	public InterstitialAd(Context context, String placementId) {
	}

	public void setAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		if (listener != null) {
			listener.onError(this, new AdError("No fill"));
		}
	}

	/**
	 * Returns false, since no ad is ever loaded.
	 */
	public boolean show() {
		return false;
	}

	public void destroy() {
		listener = null;
	}
}
