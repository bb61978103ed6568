/*
 * Process-wide static switches for build flavour and ads; adsEnabled starts true until startup
 * code clears it.
 */
package com.dradevik.mcpeaddons;

public class AppConfig {

    public static boolean isAmazonBuild;
    public static boolean adsEnabled = true;
    public static String nativeAdUnitId;
}
