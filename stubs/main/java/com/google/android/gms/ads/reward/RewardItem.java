// Stand-in for AdMob's RewardItem (play-services-ads is not served here).
package com.google.android.gms.ads.reward;

public class RewardItem {
	private final String mType;
	private final int mAmount;

	RewardItem(String type, int amount) {
		mType = type;
		mAmount = amount;
	}

	public String getType() { return mType; }
	public int getAmount() { return mAmount; }
}
