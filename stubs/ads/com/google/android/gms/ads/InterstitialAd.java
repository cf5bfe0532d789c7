/*
 * Stand-in for the ad service's full-screen ad (ads are not rebuilt here): no ad ever loads, so
 * isLoaded stays false and show has nothing to show.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	public void setAdListener(AdListener adListener) {
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
