// Stand-in for com.google.ads.AdView of the AdMob SDK: a plain placeholder of banner size that
// keeps its ad unit id and serves no ads.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
	private final AdSize mAdSize;
	private final String mAdUnitId;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		mAdSize = adSize;
		mAdUnitId = adUnitId;
		setBackgroundColor(Color.DKGRAY);
	}

	public String getAdUnitId() {
		return mAdUnitId;
	}

	/** No ad network is reached, so the placeholder stays as it is. */
	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize(Math.round(mAdSize.widthDp * density), widthMeasureSpec),
				resolveSize(Math.round(mAdSize.heightDp * density), heightMeasureSpec));
	}
}
