// Stand-in for Google Mobile Ads, pre-v20 API (play-services-ads 19.x, not served by Maven Central):
// the SDK entry. A plain stand-in that never fills an ad.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {

	private static RewardedVideoAd rewardedVideoAd;

	/**
	 * Nothing to start: there is no ad server here.
	 */
	public static void initialize(Context context) {
	}

	/**
	 * The one rewarded video instance of the process.
	 */
	public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
		if (rewardedVideoAd == null) {
			rewardedVideoAd = new RewardedVideoAd();
		}
		return rewardedVideoAd;
	}
}
