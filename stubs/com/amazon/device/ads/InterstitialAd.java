// Stand-in for Amazon Mobile Ads (not served by Maven Central): a full screen ad. There is no ad
// server here, so it is never ready and showAd shows nothing.
package com.amazon.device.ads;

public class InterstitialAd {

	public boolean isReady() {
		return false;
	}

	/**
	 * Returns whether an ad was shown: never here.
	 */
	public boolean showAd() {
		return false;
	}
}
