// Stand-in for the AdMob mediation adapter of Google Mobile Ads (not served by Maven Central): the
// code only names its class, as the key of a request's extras bundle.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
