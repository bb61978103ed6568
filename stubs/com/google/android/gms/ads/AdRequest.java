// Stand-in for Google Mobile Ads, pre-v20 API (play-services-ads 19.x, not served by Maven Central):
// a request. Nothing here reads its contents, as no ad server answers it.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

	/** The error code every load ends in here: the request went through but no ad filled it. */
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static class Builder {

		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
			return this;
		}

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
