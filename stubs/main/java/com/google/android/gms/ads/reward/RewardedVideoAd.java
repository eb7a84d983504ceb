// Stand-in for AdMob's RewardedVideoAd (play-services-ads is not served here): loads at once;
// showing it plays through, rewards one unit and closes.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
	String mAdUnitId = null;
	boolean mPaused = false;
	private RewardedVideoAdListener mListener = null;
	private boolean mLoaded = false;

	public void setRewardedVideoAdListener(RewardedVideoAdListener listener) { mListener = listener; }

	public void loadAd(String adUnitId, AdRequest request) {
		mAdUnitId = adUnitId;
		mLoaded = true;
		if(mListener != null) { mListener.onRewardedVideoAdLoaded(); }
	}

	public boolean isLoaded() { return mLoaded; }

	public void show() {
		if(!mLoaded) { return; }
		mLoaded = false;
		if(mListener != null) {
			mListener.onRewardedVideoAdOpened();
			mListener.onRewarded(new RewardItem("reward", 1));
			mListener.onRewardedVideoAdClosed();
		}
	}

	public void pause(Context context) { mPaused = true; }
	public void resume(Context context) { mPaused = false; }
}
