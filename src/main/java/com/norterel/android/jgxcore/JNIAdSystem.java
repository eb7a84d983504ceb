/*
 * Runs AdMob ads for the engine. initAd sets up the SDK and starts loading an interstitial and a
 * rewarded video, whose listeners report load, fail, open and close through the JNIApp callbacks.
 * The first showAd creates a banner, places it in pixels over the game frame, and later calls hide
 * or destroy it. Calls that touch views are posted to the UI thread, while hasRewardedVideo and
 * getAdSize answer on the calling thread.
 */
package com.norterel.android.jgxcore;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * AdMob for the engine: a banner over the game, an interstitial and a rewarded video, with the
 * ids set as the AdMob* properties.
 */
public class JNIAdSystem {
	// events the engine reads for the interstitial and the video: 1 loaded, 2 failed, 3 opened, 4 closed
	public static final int AD_LOADED = 1, AD_FAILED = 2, AD_OPENED = 3, AD_CLOSED = 4;

	private JNIApp mMainApp = null;
	AdView mBanner = null;
	InterstitialAd mInterstitial = null;
	RewardedVideoAd mRewardedVideo = null;
	private volatile boolean mVideoLoaded = false;

	public JNIAdSystem(JNIApp app) {
		mMainApp = app;
	}

	/**
	 * Android views may only be touched on the UI thread, so every call that creates, shows or
	 * moves an ad goes through here.
	 */
	private void onUi(Runnable r) { mMainApp.mMainActivity.runOnUiThread(r); }

	private void loadVideo() {
		mRewardedVideo.loadAd(mMainApp.getProperty("AdMobRewardedVideoAdId"), new AdRequest.Builder().build());
	}

	public void initAd() {
		onUi(new Runnable() {
			public void run() {
				MobileAds.initialize(mMainApp.mMainActivity, mMainApp.getProperty("AdMobAppId"));
				mInterstitial = new InterstitialAd(mMainApp.mMainActivity);
				mInterstitial.setAdUnitId(mMainApp.getProperty("AdMobInterstitialAdId"));
				mInterstitial.setAdListener(new AdListener() {
					public void onAdLoaded() { mMainApp.OnAdInterstitialAdEvent(AD_LOADED); }
					public void onAdFailedToLoad(int error) { mMainApp.OnAdInterstitialAdEvent(AD_FAILED); }
					public void onAdOpened() { mMainApp.OnAdInterstitialAdEvent(AD_OPENED); }
					public void onAdClosed() {
						mMainApp.OnAdInterstitialAdEvent(AD_CLOSED);
						// A shown interstitial is used up, so a new one is requested as soon as it
						// closes, ready for the next popupAd.
						mInterstitial.loadAd(new AdRequest.Builder().build());
					}
				});
				mInterstitial.loadAd(new AdRequest.Builder().build());
				mRewardedVideo = MobileAds.getRewardedVideoAdInstance(mMainApp.mMainActivity);
				mRewardedVideo.setRewardedVideoAdListener(new RewardedVideoAdListener() {
					// mVideoLoaded turns true on load and false when the video opens, so
					// hasRewardedVideo can answer from any thread without calling the SDK.
					public void onRewardedVideoAdLoaded() { mVideoLoaded = true; mMainApp.OnAdVideoAdEvent(AD_LOADED); }
					public void onRewardedVideoAdFailedToLoad(int error) { mMainApp.OnAdVideoAdEvent(AD_FAILED); }
					public void onRewardedVideoAdOpened() { mVideoLoaded = false; mMainApp.OnAdVideoAdEvent(AD_OPENED); }
					public void onRewarded(RewardItem item) { mMainApp.OnAdRewarded(item.getAmount()); }
					// After a video closes, the next one is requested straight away.
					public void onRewardedVideoAdClosed() { mMainApp.OnAdVideoAdEvent(AD_CLOSED); loadVideo(); }
				});
				loadVideo();
			}
		});
	}

	public void freeAd() {
		onUi(new Runnable() {
			public void run() {
				if(mBanner != null) {
					mMainApp.mGameFrame.removeView(mBanner);
					mBanner.destroy();
					mBanner = null;
				}
			}
		});
	}

	public void showAd(final int x, final int y) {
		onUi(new Runnable() {
			public void run() {
				// The banner is built and loaded only on the first call, or the first call after
				// freeAd; later calls only move it.
				if(mBanner == null) {
					mBanner = new AdView(mMainApp.mMainActivity);
					mBanner.setAdSize(AdSize.BANNER);
					mBanner.setAdUnitId(mMainApp.getProperty("AdMobBannerAdId"));
					mMainApp.mGameFrame.addView(mBanner);
					mBanner.loadAd(new AdRequest.Builder().build());
				}
				// The banner is sized to its pixel size, and margins from the frame's top-left
				// corner put its corner at pixel x, y.
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						AdSize.BANNER.getWidthInPixels(mMainApp.mMainActivity),
						AdSize.BANNER.getHeightInPixels(mMainApp.mMainActivity));
				lp.gravity = Gravity.LEFT | Gravity.TOP;
				lp.leftMargin = x;
				lp.topMargin = y;
				mBanner.setLayoutParams(lp);
				mBanner.setVisibility(View.VISIBLE);
				// Keeps the banner above the game view and the frame's other children.
				mBanner.bringToFront();
			}
		});
	}

	public void hideAd() {
		onUi(new Runnable() {
			public void run() {
				// GONE keeps the banner and its loaded ad, so a later showAd only has to make it
				// visible again.
				if(mBanner != null) { mBanner.setVisibility(View.GONE); }
			}
		});
	}

	/**
	 * size[0] and size[1] get the banner's width and height in pixels.
	 */
	public void getAdSize(int[] size) {
		// BANNER is 320 by 50 density-independent pixels, so at a density of 2 this gives 640 by
		// 100.
		size[0] = AdSize.BANNER.getWidthInPixels(mMainApp.mMainActivity);
		size[1] = AdSize.BANNER.getHeightInPixels(mMainApp.mMainActivity);
	}

	public void popupAd() {
		onUi(new Runnable() {
			public void run() {
				// If no interstitial has loaded yet, nothing is shown and no event is sent.
				if(mInterstitial != null && mInterstitial.isLoaded()) { mInterstitial.show(); }
			}
		});
	}

	public void showRewardedVideo() {
		onUi(new Runnable() {
			public void run() {
				if(mRewardedVideo != null && mRewardedVideo.isLoaded()) { mRewardedVideo.show(); }
			}
		});
	}

	public int hasRewardedVideo() {
		return mVideoLoaded ? 1 : 0;
	}

	public void onResume() {
		// Before showAd and initAd have run, the fields are null and these lifecycle forwards do
		// nothing.
		if(mBanner != null) { mBanner.resume(); }
		if(mRewardedVideo != null) { mRewardedVideo.resume(mMainApp.mMainActivity); }
	}

	public void onPause() {
		if(mBanner != null) { mBanner.pause(); }
		if(mRewardedVideo != null) { mRewardedVideo.pause(mMainApp.mMainActivity); }
	}
}
