// Stand-in for Google Mobile Ads, pre-v20 API (play-services-ads 19.x, not served by Maven Central):
// a view that shows one banner; it never fills (see BaseAdView).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

public class AdView extends BaseAdView {

	public AdView(Context context) {
		super(context, null);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
