// Stand-in for AdMob's banner AdView (play-services-ads is not served here): a plain box marked
// "Ad" that loads at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	AdSize mAdSize = null;
	String mAdUnitId = null;
	boolean mPaused = false;

	public AdView(Context context) {
		super(context);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.rgb(255, 214, 0));
	}

	public void setAdSize(AdSize size) { mAdSize = size; }
	public void setAdUnitId(String id) { mAdUnitId = id; }
	public void loadAd(AdRequest request) {}
	public void pause() { mPaused = true; }
	public void resume() { mPaused = false; }
	public void destroy() { setVisibility(GONE); }
}
