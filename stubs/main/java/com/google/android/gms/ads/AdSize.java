// Stand-in for AdMob's AdSize (play-services-ads is not served here): sizes in dp, as AdMob gives them.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	private final int mWidth, mHeight;

	public AdSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public int getWidthInPixels(Context context) {
		return Math.round(mWidth * context.getResources().getDisplayMetrics().density);
	}

	public int getHeightInPixels(Context context) {
		return Math.round(mHeight * context.getResources().getDisplayMetrics().density);
	}
}
