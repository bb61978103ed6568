// Stand-in for Google Mobile Ads, pre-v20 API (play-services-ads 19.x, not served by Maven Central):
// a banner size in dp; -1 is the full width and -2 the automatic height.
package com.google.android.gms.ads;

public class AdSize {

	public static final AdSize SMART_BANNER = new AdSize(-1, -2);
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
