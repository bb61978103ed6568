/*
 * Runs process-wide startup and provides shared screen helpers. onCreate stores static references
 * to the application and derives the build flags in AppConfig from the package name. It then
 * initialises ads, analytics, the Facebook SDK, Fresco with a memory-sized bitmap cache, activity
 * lifecycle tracking and the preference store, and finally preloads an interstitial when ads are
 * enabled. The static isTablet and isLandscape helpers read the current screen configuration and
 * are used by activities to choose orientation and layout width.
 */
package com.dradevik.mcpeaddons;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.facebook.common.internal.Supplier;
import com.facebook.common.util.ByteConstants;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import utils.AdManager;
import utils.PrefsStore;

public class MyApplication extends MultiDexApplication {
	public boolean ready = false;
    private FirebaseAnalytics analytics;
    private static MyApplication instance;

	private static Context appContext;


	/**
	 * Holds the application context once onCreate has run; before that it is null.
	 */
	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * Returns false for portrait, for undefined orientation, or on a NullPointerException such as
	 * one from a null context.
	 */
	public static boolean isLandscape(Context context) {
		boolean isLandscape = false;

		try {
			int orientation = context.getResources().getConfiguration().orientation;
			if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
				isLandscape = true;
			}
		}
		catch(NullPointerException e) {
			isLandscape = false;
		}
		return isLandscape;
	}

    /**
     * Returns the object stored by onCreate; called earlier, it creates a fresh one that the
     * system has not attached a context to.
     */
    public static MyApplication getInstance() {
        if (instance == null){
            instance = new MyApplication();
        }
        return instance;
    }

    public static boolean isTablet(Context context) {
		// Large and xlarge screen size classes count as tablets; small and normal do not.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	@Override
	public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files before any class in them is loaded.
        MultiDex.install(this);
    }

	@Override
	public void onCreate() {
        super.onCreate();
		appContext = this;
		instance = this;

        // The build flavour is read from the package name, before any ad is requested, so the
        // ad-free flavour requests none.
        if (getPackageName().contains("amazon")){
            AppConfig.isAmazonBuild = true;
            // Only packages whose name contains both "amazon" and "underground" turn ads off;
            // every other package keeps the default true.
            if (getPackageName().contains("underground")){
                AppConfig.adsEnabled = false;
            }

        }else {
            AppConfig.isAmazonBuild = false;
        }

        // Initialised even when ads are disabled.
        MobileAds.initialize(this);

        if (AppConfig.adsEnabled) {
            AdsManager.scheduleAd(this);
        }


        analytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();

        // Hard-coded identifiers, logged once per process start as a select-content event.
        params.putString("VERSION_CODE", "125");
        params.putString("VERSION_NAME", "1.6.6");
        params.putString("PACKAGE_NAME", "com.dradevik.mcpeaddons");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,params);

        FacebookSdk.sdkInitialize(appContext);


        ImagePipelineConfig imagePipelineConfig = ImagePipelineConfig.newBuilder(getApplicationContext())
                .setDownsampleEnabled(true)
                .setDiskCacheEnabled(true)
                .setBitmapMemoryCacheParamsSupplier(new MemoryCacheParamsSupplier((ActivityManager) getSystemService(ACTIVITY_SERVICE)))

                .build();
        Fresco.initialize(getApplicationContext(),imagePipelineConfig);

        // Replaced by the application context once the SDKs above are initialised.
        appContext = getApplicationContext();

        this.registerActivityLifecycleCallbacks(new ActivityLifecycleListener());

        // Init Prefs Store
        PrefsStore.getInstance().init(this);

        if (AppConfig.adsEnabled) {
            // Runs after the preference store is initialised, at the end of startup.
            AdManager.getInstance(this).loadInterstitialAd();
        }
	}

    public class MemoryCacheParamsSupplier implements Supplier<MemoryCacheParams> {


        private ActivityManager activityManager;

        public MemoryCacheParamsSupplier(ActivityManager activityManager) {
            this.activityManager = activityManager;
        }

        /**
         * Converts the memory class from megabytes to bytes. Below 32 MB the cache is 4 MB, below
         * 64 MB it is 6 MB, and above that it is a sixth of the memory class, so 192 MB gives 32
         * MB.
         */
        private int computeCacheSize() {
            final int memoryClassBytes = activityManager.getMemoryClass() * ByteConstants.MB;
            final int maxSize = Math.min(memoryClassBytes, Integer.MAX_VALUE);

            if (maxSize < 32 * ByteConstants.MB) {
                return 4 * ByteConstants.MB;
            } else if (maxSize < 64 * ByteConstants.MB) {
                return 6 * ByteConstants.MB;
            } else {
                // Gingerbread or older caps large heaps at 8 MB.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
                    return 8 * ByteConstants.MB;
                } else {
                    return maxSize / 6; // 16MB for 96MB
                }
            }
        }

        @Override
        public MemoryCacheParams get() {

            // Both branches pass total cache size, entry count, eviction-queue size,
            // eviction-queue length and largest entry size, in that order; on Lollipop and later
            // every limit except the total is 1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int cacheSize = computeCacheSize();
                return new MemoryCacheParams(
                        cacheSize,
                        1,
                        1,
                        1,
                        1);
            } else {
                return new MemoryCacheParams(
                        computeCacheSize(),                     // Max total size of elements in the cache
                        256,                                    // Max entries in the cache
                        Integer.MAX_VALUE,                      // Max total size of elements in eviction queue
                        Integer.MAX_VALUE,                      // Max length of eviction queue
                        Integer.MAX_VALUE);                     // Max cache entry size
            }
        }
    }
}
