// Stand-in for Google Mobile Ads, pre-v20 API (play-services-ads 19.x, not served by Maven Central):
// the reward a watched video grants; the code only takes it as a callback argument.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
