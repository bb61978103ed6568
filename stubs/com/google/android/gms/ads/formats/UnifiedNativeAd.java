// Stand-in for Google Mobile Ads, pre-v20 API (play-services-ads 19.x, not served by Maven Central):
// a loaded native ad and its assets. The stand-in never fills, so no instance is ever made here.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoController;

public abstract class UnifiedNativeAd {

	public interface OnUnifiedNativeAdLoadedListener {
		void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
	}

	public abstract String getHeadline();

	public abstract String getBody();

	public abstract String getCallToAction();

	public abstract NativeAd.Image getIcon();

	public abstract String getPrice();

	public abstract String getStore();

	public abstract Double getStarRating();

	public abstract String getAdvertiser();

	public abstract VideoController getVideoController();

	public abstract String getMediationAdapterClassName();
}
