// Stand-in for AdMob's InterstitialAd (play-services-ads is not served here): loads at once;
// showing it opens and closes it.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	String mAdUnitId = null;
	private AdListener mListener = null;
	private boolean mLoaded = false;

	public InterstitialAd(Context context) {}

	public void setAdUnitId(String id) { mAdUnitId = id; }
	public void setAdListener(AdListener listener) { mListener = listener; }

	public void loadAd(AdRequest request) {
		mLoaded = true;
		if(mListener != null) { mListener.onAdLoaded(); }
	}

	public boolean isLoaded() { return mLoaded; }

	public void show() {
		if(!mLoaded) { return; }
		mLoaded = false;
		if(mListener != null) {
			mListener.onAdOpened();
			mListener.onAdClosed();
		}
	}
}
