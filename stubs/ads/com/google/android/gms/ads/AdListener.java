/*
 * Stand-in for the ad service's AdListener (ads are not rebuilt here): the app overrides
 * onAdClosed; no ad ever opens, so nothing calls it.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClosed() {
	}
}
