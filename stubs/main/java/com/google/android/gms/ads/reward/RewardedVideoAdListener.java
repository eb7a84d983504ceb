// Stand-in for AdMob's RewardedVideoAdListener (play-services-ads is not served here).
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
	void onRewardedVideoAdLoaded();
	void onRewardedVideoAdFailedToLoad(int errorCode);
	void onRewardedVideoAdOpened();
	void onRewarded(RewardItem reward);
	void onRewardedVideoAdClosed();
}
