/*
 * Shows a web page full-screen over the game for the engine object cobj, building the WebView on
 * the UI thread the first time a page is loaded.
 */
package com.norterel.android.jgxcore;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView over the game, created for the engine object cobj.
 */
public class JNIWebContainer {
	private JNIApp mMainApp = null;
	int mCObj = 0;
	WebView mWebView = null;

	public JNIWebContainer(JNIApp app, int cobj) {
		mMainApp = app;
		mCObj = cobj;
	}

	public void load(final String url) {
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Created once and reused, so later loads replace the page in the same view.
				if(mWebView == null) {
					mWebView = new WebView(mMainApp.mMainActivity);
					// A WebViewClient keeps followed links inside this view instead of passing
					// them to a browser.
					mWebView.setWebViewClient(new WebViewClient());
					mWebView.getSettings().setJavaScriptEnabled(true);
					mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
					mMainApp.mGameFrame.addView(mWebView);
				}
				mWebView.loadUrl(url);
			}
		});
	}

	/**
	 * Removes the WebView from the game and destroys it.
	 */
	public void free() {
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			public void run() {
				if(mWebView != null) {
					mMainApp.mGameFrame.removeView(mWebView);
					mWebView.destroy();
					mWebView = null;
				}
			}
		});
	}
}
