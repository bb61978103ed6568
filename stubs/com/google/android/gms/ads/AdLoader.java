// Stand-in for Google Mobile Ads, pre-v20 API (play-services-ads 19.x, not served by Maven Central):
// loads native ads. It never fills: loadAds(request, n) ends in n onAdFailedToLoad calls on the main
// thread, and isLoading() is true until the last of them.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {

	private final AdListener adListener;
	private int pending;

	private AdLoader(AdListener adListener) {
		this.adListener = adListener;
	}

	public synchronized boolean isLoading() {
		return pending > 0;
	}

	public void loadAds(AdRequest request, int maxNumberOfAds) {
		synchronized (this) {
			pending += maxNumberOfAds;
		}
		for (int i = 0; i < maxNumberOfAds; i++) {
			new Handler(Looper.getMainLooper()).post(() -> {
				synchronized (AdLoader.this) {
					pending--;
				}
				if (adListener != null) {
					adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			});
		}
	}

	public static class Builder {
		private AdListener adListener;

		public Builder(Context context, String adUnitId) {
		}

		public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
			return this;
		}

		public Builder withAdListener(AdListener listener) {
			adListener = listener;
			return this;
		}

		public Builder withNativeAdOptions(NativeAdOptions options) {
			return this;
		}

		public AdLoader build() {
			return new AdLoader(adListener);
		}
	}
}
