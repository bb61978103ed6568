// Stand-in for Google Mobile Ads, pre-v20 API (play-services-ads 19.x, not served by Maven Central):
// the layout root that holds a native ad's asset views, each registered under its asset name.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class UnifiedNativeAdView extends FrameLayout {

	private final Map<String, View> assetViews = new HashMap<>();
	private UnifiedNativeAd nativeAd;

	public UnifiedNativeAdView(Context context) {
		super(context);
	}

	public UnifiedNativeAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHeadlineView(View view) { assetViews.put("headline", view); }

	public View getHeadlineView() { return assetViews.get("headline"); }

	public void setBodyView(View view) { assetViews.put("body", view); }

	public View getBodyView() { return assetViews.get("body"); }

	public void setCallToActionView(View view) { assetViews.put("callToAction", view); }

	public View getCallToActionView() { return assetViews.get("callToAction"); }

	public void setIconView(View view) { assetViews.put("icon", view); }

	public View getIconView() { return assetViews.get("icon"); }

	public void setPriceView(View view) { assetViews.put("price", view); }

	public View getPriceView() { return assetViews.get("price"); }

	public void setStarRatingView(View view) { assetViews.put("starRating", view); }

	public View getStarRatingView() { return assetViews.get("starRating"); }

	public void setStoreView(View view) { assetViews.put("store", view); }

	public View getStoreView() { return assetViews.get("store"); }

	public void setAdvertiserView(View view) { assetViews.put("advertiser", view); }

	public View getAdvertiserView() { return assetViews.get("advertiser"); }

	public void setMediaView(MediaView view) { assetViews.put("media", view); }

	/**
	 * Only stores the ad in this stub, while the SDK's UnifiedNativeAdView uses this call to
	 * register the ad with its asset views for impression and click tracking.
	 */
	public void setNativeAd(UnifiedNativeAd ad) { nativeAd = ad; }
}
