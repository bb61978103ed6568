// Stand-in for Google Mobile Ads, pre-v20 API (play-services-ads 19.x, not served by Maven Central):
// ad events; subclasses override what they need.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdClosed() {
	}
}
