// Stand-in for AdMob's MobileAds (play-services-ads is not served here): no ad network; the ads
// it makes load at once.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
	static String sAppId = null;
	private static RewardedVideoAd sRewardedVideo = null;

	public static void initialize(Context context, String appId) { sAppId = appId; }

	public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
		if(sRewardedVideo == null) { sRewardedVideo = new RewardedVideoAd(); }
		return sRewardedVideo;
	}
}
