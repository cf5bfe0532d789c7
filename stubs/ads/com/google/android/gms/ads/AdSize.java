/*
 * Stand-in for the ad service's AdSize (ads are not rebuilt here): the two banner sizes the app
 * asks for, in dp.
 */
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	/** Full width of the screen, 50 dp high as on a phone. */
	public static final AdSize SMART_BANNER = new AdSize(-1, 50);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
