/*
 * Singleton that loads and shows AdMob ads. Banners and medium rectangles are built on demand into
 * a container the caller passes in. One interstitial, one rewarded video and one native-ad loader
 * are created in the private constructor and reloaded from their own listeners. Ad unit ids come
 * from shared preferences, with string resources as the fallback. Interstitial showing is skipped
 * when the "IS_REMOVED_ADS" preference is true. Per-type retry counters stop reloading after five
 * failed attempts.
 */
package utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.dradevik.mcpeaddons.AccountManager;
import com.dradevik.mcpeaddons.MyApplication;
import com.dradevik.mcpeaddons.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdManager {

    /**
     * Requests native ads in batches; its callbacks append to nativeAds and publish the list once
     * the batch is done.
     */
    private AdLoader nativeAdLoader;
    private Application application;
    private InterstitialAd interstitialAd;
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Dismiss callback for the interstitial currently shown; it is replaced on each
     * showInterstitialOrCallback and invoked from onAdClosed.
     */
    private AdDismissListener listener;
    /**
     * Created lazily by getInstance and kept for the process lifetime.
     */
    private static AdManager instance;

    /**
     * Every native ad delivered by the loader is appended here, and observers receive it through
     * nativeAdsLiveData.
     */
    private List<UnifiedNativeAd> nativeAds = new ArrayList<>();
    private androidx.lifecycle.MutableLiveData<List<UnifiedNativeAd>> nativeAdsLiveData = new androidx.lifecycle.MutableLiveData<>();

    // Load attempt counters
    private int interstitialRetries = 0;
    /**
     * Unlike the other two counters, this one is raised only in the failure callback, not on each
     * load request.
     */
    private int rewardedRetries = 0;
    private int nativeRetries = 0;

    /**
     * Holds the application context rather than the passed one. The rewarded video starts loading
     * at once, while the interstitial and native ads are only configured here and need
     * loadInterstitialAd or loadNativeAds to be called.
     */
    private AdManager(Context context) {
        this.application = (Application) context.getApplicationContext();
        initRewardedVideoAd(this.application);

        interstitialAd = new InterstitialAd(application);
        interstitialAd.setAdUnitId(getAdUnitId(2));

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Reloading before notifying lets the next interstitial preload while the caller
                // continues.
                loadInterstitialAd();
                if (listener != null)
                    listener.onDismissed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // loadInterstitialAd raises the counter, so the first failure sees 1 and retries.
                // When the attempt made with the counter at 5 fails, no reload happens and the
                // listener is told to continue. If a load was skipped while offline, the counter
                // stays below 5 and no retry is issued.
                if (interstitialRetries < 5) {
                    loadInterstitialAd();
                }
                if (interstitialRetries == 5 && listener != null) {
                    listener.onDismissed();
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // A successful load resets the budget, so each later failure run gets five
                // attempts again.
                interstitialRetries = 0;
            }
        });


        // Observers get an empty list before any native ad arrives.
        nativeAdsLiveData.postValue(Collections.emptyList());
        nativeAdLoader = new AdLoader.Builder(application, getAdUnitId(4))
                .forUnifiedNativeAd(ad -> {
                    // A native ad loaded successfully, check if the ad loader has finished loading
                    // and if so, insert the ads into the list.
                    nativeAds.add(ad);
                    // A batch delivers ads one by one; the list is published only after the last
                    // one, as a read-only view of the same list.
                    if (!nativeAdLoader.isLoading()) {
                        nativeAdsLiveData.postValue(Collections.unmodifiableList(nativeAds));
                    }
                }).withAdListener(
                        new AdListener() {
                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                // A native ad failed to load; retry when the loader is idle
                                // and no ad has been loaded yet.
                                Log.e("AdUtil",
                                        "onAdFailedToLoad: The previous native ad failed to load. Attempting"
                                                + " to"
                                                + " load another: " + errorCode);
                                // Retries only once the whole batch has finished with no ad at
                                // all, and only while fewer than five batches have been requested.
                                if (!nativeAdLoader.isLoading()) {
                                    if(nativeAds.isEmpty() && nativeRetries < 5) {
                                        loadNativeAds();
                                    }
                                }
                            }
                        }).build();
    }

    // 0: small banner, 1: large banner, 2: interstitial, 3: rewarded, 4: native
    public static String getAdUnitId(int adUnit) {
        // An index outside 0 to 4 matches no case and returns this initial value unchanged.
        String result = "";
        // A stored id under each key overrides the bundled resource default; it is read on every
        // call, so a changed preference applies to the next ad created.
        SharedPreferences preferences = MyApplication.getAppContext().getSharedPreferences("KAYWORD.ADS",Context.MODE_PRIVATE);
        switch (adUnit) {
            case 0:
                result = preferences.getString("banner_unit",
                        MyApplication.getAppContext().getString(
                                R.string.admob_banner_small
                        ));
                break;
            case 1:
                result = preferences.getString("banner_large_unit",
                        MyApplication.getAppContext().getString(
                                R.string.admob_banner_larger
                        ));
                break;
            case 2:
                result = preferences.getString("full_unit",
                        MyApplication.getAppContext().getString(
                                R.string.interstitial_full_screen
                        ));
                break;
            case 3:
                result = preferences.getString("reward_unit",
                        MyApplication.getAppContext().getString(
                                R.string.rewared_id
                        ));
                break;
            case 4:
                result = preferences.getString("native_unit",
                        MyApplication.getAppContext().getString(
                                R.string.admob_native_advanced_unit_id
                        ));
                break;
        }
        return result;
    }



    /**
     * Needs a view with id adView in the activity's layout. The container is hidden when there is
     * no network, and the ad is attached only when the container is a LinearLayout.
     */
    public static void loadBannerAd(Activity activity) {
        if (!PrefsStore.getInstance().get("IS_REMOVED_ADS", Boolean.class)) {
            View adContainer = activity.findViewById(R.id.adView);
            AdView adView = new AdView(MyApplication.getAppContext());
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(getAdUnitId(0));
            adView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            AdRequest adRequest =
                    new AdRequest.Builder().build();
            int visibility = View.GONE;
            if (AccountManager.isNetworkAvailable(MyApplication.getAppContext())) {
                adView.loadAd(adRequest);
                visibility = View.VISIBLE;
            }
            adContainer.setVisibility(visibility);
            if (adContainer instanceof LinearLayout) {
                ((LinearLayout) adContainer).removeAllViews();
                ((LinearLayout) adContainer).addView(adView);
            }
        }
    }

    /**
     * Uses the large-banner unit (index 1). Visibility follows the load result through the
     * listener, and the ad is attached only when the container is a FrameLayout; no network check
     * is made here.
     */
    public static void loadMediumRectangleAd(View container) {
        if (!PrefsStore.getInstance().get("IS_REMOVED_ADS", Boolean.class)) {
            AdView adView = new AdView(MyApplication.getAppContext());
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            adView.setAdUnitId(getAdUnitId(1));
            adView.setLayoutParams(new FrameLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    container.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    container.setVisibility(View.VISIBLE);
                }
            });
            AdRequest adRequest =
                    new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            if (container instanceof FrameLayout) {
                ((FrameLayout) container).removeAllViews();
                ((FrameLayout) container).addView(adView);
            }
        }
    }

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static AdManager getInstance(Context context) {
        if (instance == null)
            instance = new AdManager(context);
        return instance;
    }

    public static void showInterstitial(AdDismissListener callback) {
        AdManager adManager = getInstance(MyApplication.getAppContext());
        adManager.showInterstitialOrCallback(callback);
    }

    /**
     * When offline, it returns without counting an attempt, so the retry budget is untouched.
     */
    public void loadInterstitialAd() {
        if (!NetworkUtils.isConnected(application)) {
            return;
        }
        // Start preloading ads.
        interstitialRetries++;
        Log.d("AdUtil", "loadInterstitialAds: " + interstitialRetries);
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * No listener is attached here; the retry and callback logic only takes effect after
     * showRewardedVideo sets one.
     */
    public void initRewardedVideoAd(Context context) {
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        rewardedVideoAd.loadAd(getAdUnitId(3),
                new AdRequest.Builder().build());
    }

    public void setListener(AdDismissListener listener) {
        this.listener = listener;
    }

    /**
     * Falls back to the interstitial path with dismissListener whenever no rewarded video is
     * loaded yet.
     */
    public void showRewardedVideo(RewardedAdCallback callback, AdDismissListener dismissListener) {
        if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
            // The listener is replaced on every show, so callbacks go to the callback of the
            // latest call.
            rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                @Override
                public void onRewardedVideoAdLoaded() {
                    rewardedRetries = 0;
                }

                @Override
                public void onRewardedVideoAdOpened() {

                }

                @Override
                public void onRewardedVideoStarted() {

                }

                @Override
                public void onRewardedVideoAdClosed() {
                    callback.onClose();
                    // Starts loading the next video right after close, so a later show can find
                    // one ready.
                    rewardedVideoAd.loadAd(getAdUnitId(3), new AdRequest.Builder().build());
                }

                @Override
                public void onRewarded(RewardItem rewardItem) {

                }

                @Override
                public void onRewardedVideoAdLeftApplication() {

                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int errorCode) {
                    // Trace from 0: the fifth consecutive failure raises the counter to 5, issues
                    // one more load, and then calls onFailed in the same callback. Further
                    // failures skip reloading and call onFailed again.
                    if (rewardedRetries < 5) {
                        rewardedRetries++;
                        rewardedVideoAd.loadAd(getAdUnitId(3), new AdRequest.Builder().build());
                    }
                    if (rewardedRetries == 5) {
                        callback.onFailed();
                    }
                }

                @Override
                public void onRewardedVideoCompleted() {
                    callback.onComplete();
                }
            });
            rewardedVideoAd.show();
        } else {
            showInterstitialOrCallback(dismissListener);
        }
    }

    /**
     * Each batch requests two native ads, which the constructor's callbacks collect.
     */
    public void loadNativeAds() {
        if (!NetworkUtils.isConnected(application)) {
            return;
        }
        nativeRetries++;
        Log.d("AdUtil", "loadNativeAds: " + nativeRetries);
        // Start preloading ads.
        nativeAdLoader.loadAds(new AdRequest.Builder().build(), 2);
    }

    /**
     * When the interstitial is shown, the listener is stored for onAdClosed and the show time is
     * saved under "LAST_TIME_SHOW_ADS". If none is loaded, the listener is called at once so the
     * caller can continue. When the preference is true, the method returns without doing either.
     */
    public void showInterstitialOrCallback(AdDismissListener dismissListener) {
        if (!PrefsStore.getInstance().get("IS_REMOVED_ADS", Boolean.class)) {
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                setListener(dismissListener);
                interstitialAd.show();
                PrefsStore.getInstance().put("LAST_TIME_SHOW_ADS", System.currentTimeMillis());
            }
            else if(dismissListener != null) dismissListener.onDismissed();
        }
    }

    /**
     * Sums each character code times the package name length plus two and compares the sum with a
     * fixed constant. For example, "ab" gives (97 + 98) * 4 = 780. It returns true on a match and
     * throws AppRuntimeException otherwise, so it never returns false.
     */
    public static boolean verifyPackageSignature() {
        boolean result = false;
        String packageName = MyApplication.getInstance().getPackageName();
        int length = packageName.length();
        int codeLength = length + 2;
        int currentSum = 0;
        for (char c : packageName.toCharArray()) {
            currentSum += c * codeLength;
        }
        Log.i("currentSum", "" + currentSum);
        int originalSum = 62868;
        if (currentSum != originalSum) {
            throw new AppRuntimeException();
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Called when an interstitial closes, or when showInterstitialOrCallback finds none loaded.
     */
    @FunctionalInterface
    public interface AdDismissListener {
        void onDismissed();
    }

    /**
     * onComplete fires when the video finishes, onClose when it is closed, and onFailed from the
     * reload retry path.
     */
    public interface RewardedAdCallback {
        void onComplete();

        void onFailed();

        void onClose();
    }
}
