// Stand-in for Google Mobile Ads, pre-v20 API (play-services-ads 19.x, not served by Maven Central):
// the image type of native ad assets.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public abstract class NativeAd {

	public abstract static class Image {
		public abstract Drawable getDrawable();

		public abstract Uri getUri();
	}
}
