/*
 * Stand-in for the ad service's banner view (ads are not rebuilt here): a plain empty View as
 * high as its AdSize, in which no ad ever loads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

public class AdView extends View {
	private AdSize adSize = AdSize.BANNER;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
		requestLayout();
	}

	/** As wide as the size says (all the room there is for a width of -1), as high as it says. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = adSize.width < 0 ? MeasureSpec.getSize(widthMeasureSpec) : dp(adSize.width);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(dp(adSize.height), heightMeasureSpec));
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	public void loadAd(AdRequest request) {
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
