/*
 * Manages AdMob ads through one shared instance: interstitials, rewarded video, a queue of
 * fullscreen native ads shown in a dialog, and two pools of native ads for lists and search.
 * initInterstitials, which scheduleAd posts to the main looper, fills the state that the show
 * methods read: the per-context interstitial cache, the search interstitial, and, when Play
 * Services are present, the rewarded and fullscreen native queues. showInterstitial rolls chances
 * against remote config values to pick a rewarded video, a native dialog or the cached
 * interstitial, then hands its dismissal listener to the interstitial's close handler. Every
 * request is built by buildAdRequest, and both native loaders share nativeIndex and failedCount.
 */
package com.dradevik.mcpeaddons;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import com.dradevik.mcpeaddons.adapter.AddonListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import utils.AdManager;
import utils.ConsentManager;
import utils.DebugLog;
import utils.PrefsStore;

/**
 * Holds all ad state as mutable fields on a lazily created singleton, so the loaders, callbacks
 * and show methods all read and write the same lists and counters.
 */
public class AdsManager {

    private static AdsManager instance;

    /**
     * Interstitial used by the search screen. loadSearchInterstitial replaces it only while it is
     * missing or not yet loaded, and showSearchInterstitial shows it.
     */
    public InterstitialAd interstitialAd;

    /**
     * Pool of loaded native ads for lists. A new ad overwrites the slot at nativeIndex or is
     * appended, and getNativeAdInfo reads from it.
     */
    public ArrayList nativeAds;
    private AdLoader nativeLoader;

    /**
     * Queue of fullscreen native ads. Loaded ads are appended, pollFullscreenNativeAd takes them
     * from the front, and it stays null until prepareFullscreenNative creates it.
     */
    public ArrayList fullscreenNativeAds;
    private AdLoader fullscreenNativeLoader;

    /**
     * Pool of native ads for search. It is filled the same way as nativeAds but by its own loader.
     */
    public ArrayList<UnifiedNativeAd> searchNativeAds = null;
    private AdLoader searchNativeLoader = null;
    /**
     * Maps each Context passed to initInterstitials to a map with an "admob" InterstitialAd and,
     * once showInterstitial has run, a "listener" DismissListener.
     */
    public HashMap interstitialCache;

    /**
     * Next slot a loaded native ad goes into. It is reset to 0 before a reload so new ads
     * overwrite old ones in place, and it is also advanced by the search loader.
     */
    public int nativeIndex = 0;
    /**
     * Counts failed native loads from both loaders. refillNativeAds compares it with loadCount to
     * detect a batch in which every request failed.
     */
    public int failedCount = 0;
    /**
     * Set by getNativeAdInfo when a read wraps past the end of the pool after refreshTime has
     * passed. reloadIfNeeded clears it and starts the reload.
     */
    private boolean needRefresh = false;
    /**
     * Rewarded videos that have finished loading. The rewarded listener adds an ad on load and
     * removes it on close, and initRewarded must create the list before any load callback fires.
     */
    public ArrayList rewardedAds;

    /**
     * Epoch time in seconds after which a wrapping read of nativeAds asks for a reload.
     */
    private long refreshTime;

    /**
     * Number of native ads asked for in the last loadNativeAds batch (1 to 5, 3 by default).
     */
    private int loadCount = 0 ;
    /**
     * Native ad unit for both native loaders. It stays empty when the IS_REMOVED_ADS preference is
     * true.
     */
    private String adUnitId = "";

    /**
     * Reads the preference store and Play Services state once, when the singleton is first
     * created.
     */
    public AdsManager() {
        if (!PrefsStore.getInstance().get("IS_REMOVED_ADS", Boolean.class).booleanValue()) {
            adUnitId = AdManager.getAdUnitId(4);
        }

        // Remote config is only fetched when Play Services report SUCCESS. Otherwise remoteConfig
        // stays null, and every lookup below falls back to its hard-coded default.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(MyApplication.getAppContext()) == ConnectionResult.SUCCESS) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }
    }

    /**
     * Locks on the class so concurrent first calls cannot create two instances with separate ad
     * state.
     */
    public static AdsManager getInstance() {
        synchronized (AdsManager.class) {
            if (instance == null) {
                instance = new AdsManager();
            }

            return instance;
        }
    }

    /**
     * Builds the per-context AdMob interstitial and, as a side effect, makes sure the search
     * interstitial exists too. It starts loading right away and returns the ad for
     * initInterstitials to cache.
     */
    private InterstitialAd createInterstitial(final Context ctx) {
        loadSearchInterstitial(ctx);
        final InterstitialAd interstitial = new InterstitialAd(ctx);
        interstitial.setAdUnitId(AdManager.getAdUnitId(2));
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Log.w("AdMob Interstitial", "ADS] [Interstitial] onAdClosed... ");

                // Starts loading the next ad as soon as one closes, so the same object is ready
                // for the next showInterstitial call.
                interstitial.loadAd(buildAdRequest());
                // Looks up the listener that showInterstitial stored for the context this ad was
                // built with. A missing cache, entry or listener means nobody is notified.
                HashMap map = interstitialCache != null ? (HashMap) interstitialCache.get(ctx) : null;
                if (map != null && map.get("listener") != null) {
                    ((DismissListener) map.get("listener")).onDismiss();
                }
            }
        });

        interstitial.loadAd(buildAdRequest());

        return interstitial;
    }

    /**
     * Asks for a batch of 3 fullscreen native ads, but only when the queue is empty and no batch
     * is already in flight.
     */
    private void loadFullscreenNative(Context ctx) {
        final String classLogTag = DebugLog.getTag();

        // A non-empty queue means an ad is already available; pollFullscreenNativeAd reloads once
        // the queue drains.
        if (this.fullscreenNativeAds != null && this.fullscreenNativeAds.size() > 0)
            return;

        final String unitId = this.adUnitId;
        if (this.fullscreenNativeLoader != null && this.fullscreenNativeLoader.isLoading()) {
            DebugLog.logWarning(classLogTag, "Interstitial Debug] Fullscreen Native Ad is loading....");
            return;
        }
        NativeAdOptions options = new NativeAdOptions.Builder().setVideoOptions(new VideoOptions.Builder().setStartMuted(true).build()).build();
        // The loader is built only once, with the first context. Later calls reuse it and only
        // issue a new loadAds.
        if (fullscreenNativeLoader == null) {
            this.fullscreenNativeLoader = new AdLoader.Builder(ctx, unitId).forUnifiedNativeAd(
                    new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        // OnUnifiedNativeAdLoadedListener implementation.
                        @Override
                        public void onUnifiedNativeAdLoaded(final com.google.android.gms.ads.formats.UnifiedNativeAd unifiedNativeAd) {
                            // The ad is dropped if the queue was never created, so
                            // prepareFullscreenNative must create the queue before loading.
                            if (fullscreenNativeAds != null) {
                                fullscreenNativeAds.add(unifiedNativeAd);
                            }
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                        }
                    })
                    .withNativeAdOptions(options)
                    .build();
        }

        this.fullscreenNativeLoader.loadAds(buildAdRequest(), 3);
    }

    /**
     * Sets up the rewarded video instance for this context and starts a load. Its listener keeps
     * rewardedAds in step with what can be shown.
     */
    private void loadRewardedVideo(final Context ctx) {
        String adUnit = AdManager.getAdUnitId(3);

        RewardedVideoAd rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(ctx);
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                DebugLog.logWarning(DebugLog.getTag(), "Interstitial Debug] onRewardedVideoAd loaded");
                // The contains check keeps the same instance from being listed twice when it
                // reloads.
                if (!rewardedAds.contains(rewardedVideoAd)) {
                    rewardedAds.add(rewardedVideoAd);
                }
            }

            @Override
            public void onRewardedVideoAdOpened() {
                DebugLog.logWarning(DebugLog.getTag(), "Interstitial Debug] onRewardedVideoAd opened");
            }

            @Override
            public void onRewardedVideoStarted() {
                DebugLog.logWarning(DebugLog.getTag(), "Interstitial Debug] onRewardedVideoAd started");
            }

            @Override
            public void onRewardedVideoAdClosed() {
                DebugLog.logWarning(DebugLog.getTag(), "Interstitial Debug] onRewardedVideoAd closed");
                // The shown ad leaves the list on close and a fresh load starts, so hasRewarded
                // reports false until that load completes.
                rewardedAds.remove(rewardedVideoAd);
                rewardedVideoAd.loadAd(adUnit, buildAdRequest());
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {

            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                DebugLog.logWarning(DebugLog.getTag(), "Interstitial Debug] onRewardedVideoAd left application");
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {

            }

            @Override
            public void onRewardedVideoCompleted() {
                DebugLog.logWarning(DebugLog.getTag(), "Interstitial Debug] onRewardedVideoAd rewarded video completed");
            }
        });
        rewardedVideoAd.loadAd(adUnit, buildAdRequest());
    }

    /**
     * A queue that was never created counts as empty.
     */
    private boolean hasFullscreenNative(Context ctx) {
        if (fullscreenNativeAds == null)
            return false;

        return fullscreenNativeAds.size() > 0;
    }

    /**
     * A null list, before initRewarded has run, counts as no rewarded ad.
     */
    private boolean hasRewarded(Context ctx) {
        if (rewardedAds == null) {
            return false;
        }

        return rewardedAds.size() > 0 ;
    }

    /**
     * Creates the search interstitial from the interstitial_full_screen string resource. A loaded
     * ad is kept as is, while a missing or unloaded one is replaced by a new object that starts
     * loading.
     */
    private void loadSearchInterstitial(Context ctx) {
        if (interstitialAd == null || !interstitialAd.isLoaded()) {
            interstitialAd = new InterstitialAd(ctx);
            interstitialAd.setAdUnitId(MyApplication.getInstance().getResources().getString(R.string.interstitial_full_screen) );
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Load the next interstitial.
                    DebugLog.logWarning("AdMob Interstitial", "ADS] [Interstitial For Search] onAdClosed... ");
                    // Reloads on close so showSearchInterstitial finds a loaded ad on its next
                    // call.
                    interstitialAd.loadAd(buildAdRequest());
                }
            });

            interstitialAd.loadAd(buildAdRequest());
        }
    }

    /**
     * Takes the next fullscreen native ad off the queue and shows it in a full-screen dialog. Each
     * ad is shown once, and nothing happens when the queue is empty.
     */
    private void showFullscreenNativeDialog(Context ctx) {
        UnifiedNativeAd unifiedNativeAd = getInstance().pollFullscreenNativeAd();
        if (unifiedNativeAd != null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final Dialog dialog = new Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            // The no-title feature must be requested before setContentView, which comes two lines
            // later.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setContentView(inflater.inflate(R.layout.dialog_fullscreen_native_ad, null));
            ImageButton ibClose = dialog.findViewById(R.id.btn_close);
            ibClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            ViewGroup groupView = dialog.findViewById(R.id.ads_container);
            // Inflates with attachToRoot false so the view gets the container's layout params,
            // then adds it by hand after it is populated.
            UnifiedNativeAdView adView = (UnifiedNativeAdView) inflater.inflate(R.layout.item_admob_native_unified_fullscreen, groupView, false);
            if (adView != null) {
                getInstance().populateAdView(unifiedNativeAd, adView);

                groupView.addView(adView);
            }

            // The dialog cannot be dismissed by back or an outside tap; only the close button ends
            // it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);

            dialog.show();
        }
    }

    /**
     * Shows the oldest loaded rewarded video. It stays in rewardedAds until its close callback
     * removes it.
     */
    private void showRewardedVideo(Context ctx) {
        if (rewardedAds == null || rewardedAds.size()==0) {
            return;
        }
        ((RewardedVideoAd)rewardedAds.get(0)).show();
    }

    /**
     * Every ad load in this class uses this request, so the current consent state applies to each
     * one.
     */
    public AdRequest buildAdRequest() {
        boolean isPersonalized = false;

        Bundle bundle = new Bundle();
        // The bundle asks for non-personalized ads ("npa") unless ConsentManager reports
        // personalized, in which case the request carries an empty extras bundle.
        if (!(isPersonalized = ConsentManager.getInstance().isPersonalized())) {
            bundle.putString("npa", "1");
        }

        DebugLog.logWarning(DebugLog.getTag(), "Ads Request " + isPersonalized);
        return new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, bundle).build();
    }

    /**
     * Returns a map holding the chosen native ad under "ADMOB_ITEM", or null while the pool is
     * empty. A negative idx picks a random ad, and an idx past the end wraps around.
     */
    public HashMap getNativeAdInfo(Context ctx, int idx) {
        if (nativeAds != null && !nativeAds.isEmpty()) {
            DebugLog.logWarning(DebugLog.getTag(), "Exist Ads " + nativeAds.size() + ", "+ idx);

            int selectIdx = idx;
            if (selectIdx < 0) {
                // The random pick is seeded from the clock for each call, for example a pool of 3
                // gives index 0, 1 or 2.
                Random rnd = new Random(System.nanoTime());
                selectIdx = rnd.nextInt(nativeAds.size());
            }

            // Wrapping reuses ads. For example, with 3 ads idx 7 gives 7 % 3 = 1, and this is also
            // where a refresh is scheduled.
            if ( selectIdx >= nativeAds.size()) {

                selectIdx = selectIdx % nativeAds.size();

                if (remoteConfig!= null && System.currentTimeMillis() / 1000 > refreshTime) {
                    // The remote value is truncated to whole seconds, for example 3600.9 becomes
                    // 3600. A zero or missing value means 86400 seconds, one day.
                    long refTime = (long) (int) (remoteConfig.getValue("ad_native_refresh_rate")).asDouble();
                    if (refTime == 0) {
                        refTime = 86400;
                    }

                    // Moves the deadline forward so the flag is raised at most once per refresh
                    // period.
                    refreshTime = (System.currentTimeMillis() / 1000) + refTime;

                    DebugLog.logWarning(DebugLog.getTag(), "NEED REFRESH ADS " + (System.currentTimeMillis() / 1000) + ", " + refreshTime);
                    needRefresh = true;
                }
            }

            HashMap itemInfo = new HashMap();
            itemInfo.put("ADMOB_ITEM", nativeAds.get(selectIdx));

            DebugLog.logWarning(DebugLog.getTag(), "NativeAds Admob GetNativeAdsInfo " + itemInfo + " :: " + nativeAds.size() + " :: " + selectIdx);
            return itemInfo;
        }

        return null;
    }

    /**
     * Starts a new native batch only when the last one produced nothing. No ad has advanced
     * nativeIndex, and failures equal the requested count, for example 3 of 3.
     */
    public void refillNativeAds(Context ctx) {
        if (nativeIndex == 0 && failedCount == loadCount) {

            failedCount = 0;
            loadNativeAds(ctx, null);
        }
    }

    private FirebaseRemoteConfig remoteConfig;

    /**
     * Decides whether and which full-screen ad to show for one user action. A roll against
     * probability gates everything. When it misses, the listener is called at once. When it hits,
     * the three network ratio rolls are tried in turn, and any hit returns without reaching the
     * AdMob code below.
     */
    public void showInterstitial( Context ctx, double probability, DismissListener listener ) {
        boolean shown = AddonListAdapter.rollAdChance(probability);

        if (shown) {
            try {
                if (ctx instanceof Activity) {
                    float unityAds = remoteConfig != null ? (float)remoteConfig.getDouble("interstitial_unity_ads_ration") : 0.0f ;
                    DebugLog.logWarning(DebugLog.getTag(), "Show Interstitial Unity Ads :: " + unityAds);

                    if (AddonListAdapter.rollAdChance(unityAds)) {
                        return;
                    }
                }

                float vungleAds = remoteConfig != null ? (float)remoteConfig.getDouble("interstitial_vungle_ads_ratio") : 0.0f ;
                DebugLog.logWarning(DebugLog.getTag(), "Show Interstitial Vungle Ads :: " + vungleAds);
                if (AddonListAdapter.rollAdChance(vungleAds)) {
                    return;
                }

                float applovinAds = remoteConfig != null ? (float)remoteConfig.getDouble("interstitial_applovin_ads_ratio") : 0.0f ;
                if (AddonListAdapter.rollAdChance(applovinAds)) {
                    DebugLog.logWarning(DebugLog.getTag(), "Show Interstitial SHOWN APPLOVIN");
                    return;
                }

                // Interstitial-only is the default when remote config is unavailable, which skips
                // the rewarded and native choice.
                boolean interstitialOnly = true;
                if (remoteConfig != null) {
                    interstitialOnly = remoteConfig.getBoolean("android_interstitial_show_only");
                    DebugLog.logWarning(DebugLog.getTag(), "Interstitial Only :: " + interstitialOnly + " :: " + remoteConfig.getBoolean("android_interstitial_show_only") + " :: " + remoteConfig.getBoolean("android_interstitial_show_only"));
                }

                // The isAmazonBuild flag always forces the interstitial-only path, whatever remote
                // config says.
                interstitialOnly = AppConfig.isAmazonBuild ? true : interstitialOnly;

                if (! interstitialOnly ) {
                    double nativeRatio = 0;
                    double rewardedRatio = 0;
                    ArrayList<String> sequences = null ;
                    if (remoteConfig != null) {
                        nativeRatio = remoteConfig.getDouble("android_interstitial_native_ads_ratio_download");
                        rewardedRatio = remoteConfig.getDouble("android_interstitial_rewarded_ads_ratio_download") ;
                        String config = remoteConfig.getString("android_interstitial_seq");
                        // An empty sequence string falls back to "r,n,i": rewarded first, then
                        // native, then interstitial.
                        if (config.length() == 0 ) {
                            DebugLog.logWarning(DebugLog.getTag(), "Interstitial Debug] sequence :: " + "config is null");
                            config = "r,n,i" ;
                        }
                        DebugLog.logWarning(DebugLog.getTag(), "Interstitial Debug] sequence :: " + config + " :: " + Arrays.asList( config.split("[\\s,]+")));
                        // Splits on runs of commas and whitespace, so "r, n ,i" gives r, n and i.
                        // Entries are matched only by their first letter.
                        sequences = new ArrayList<String>(Arrays.asList(config.split("[\\s,]+")));
                    }

                    // Whatever share rewarded and native do not take goes to the interstitial, for
                    // example 1.0 - 0.3 - 0.2 = 0.5.
                    double interstitialRatio = 1.0-nativeRatio-rewardedRatio ;
                    DebugLog.logWarning(DebugLog.getTag(), "Interstitial Debug] ratios interstitial : [" + interstitialRatio + "] native : [" + nativeRatio + "] rewarded : [" + rewardedRatio + "]" );
                    // The ratios are scaled by 100 below to compare with this roll.
                    double ratio = AddonListAdapter.randomPercent() ;
                    // Walks the sequence and subtracts each share from the roll as it passes. For
                    // example, with rewarded 0.2, native 0.3 and a roll of 35, "r" misses (35 < 20
                    // is false, leaving 15), then "n" hits (15 < 30) and shows native if one is
                    // loaded.
                    for (String sequence: sequences) {
                        DebugLog.logWarning(DebugLog.getTag(), "Interstitial Debug] sequence " + sequence + " : " + ratio + " [" + sequence.startsWith("r") + "," + sequence.startsWith("n") + "," + sequence.startsWith("i") + "]");

                        if (sequence.startsWith("r")) {
                            if ( ratio < rewardedRatio*100 ) {
                                DebugLog.logWarning(DebugLog.getTag(), "Interstitial Debug] rewarded show " + ratio + " loaded : " + hasRewarded(ctx));
                                // A hit whose ad is not loaded falls through. The share is still
                                // subtracted, so the next entry is tested with a smaller or
                                // negative roll.
                                if (hasRewarded(ctx)) {
                                    showRewardedVideo(ctx);
                                    return ;
                                }
                            }
                            ratio = ratio - rewardedRatio*100;
                        }

                        if (sequence.startsWith("n")) {
                            if ( ratio < nativeRatio*100 ) {
                                DebugLog.logWarning(DebugLog.getTag(), "Interstitial Debug] none back native show " + ratio + " loaded : " + hasFullscreenNative(ctx));

                                if (hasFullscreenNative(ctx)) {
                                    showFullscreenNativeDialog(ctx);
                                    return ;
                                }
                            }
                            ratio = ratio - nativeRatio*100;
                        }

                        // The interstitial entry only ends the walk early. Whether or not any
                        // entry matches, control reaches the AdMob interstitial code after the
                        // loop.
                        if (sequence.startsWith("i")) {
                            if (ratio < interstitialRatio*100) {
                                break;
                            }
                        }
                    }

                    DebugLog.logWarning(DebugLog.getTag(), "Interstitial Debug] interstitial show " + ratio);
                }

                DebugLog.logWarning(DebugLog.getTag(), "Interstitial Ads Show..");

                // Only contexts registered by initInterstitials can show an AdMob interstitial.
                // Without an entry, the method ends without calling the listener.
                if (interstitialCache!=null && interstitialCache.containsKey(ctx)) {
                    HashMap map = (HashMap) interstitialCache.get(ctx);
                    if(map == null)
                        return ;

                    // The new listener replaces the stored one before showing; the ad's close
                    // handler calls it. If no AdMob ad ends up shown, it gets onDismiss here.
                    try {
                        map.put("listener", listener);

                        interstitialCache.put(ctx, map);
                    } catch (Exception e) {

                    }

                    try {
                        // The cached ad is the one createInterstitial built. Its close handler
                        // later reads the listener stored just above.
                        InterstitialAd interstitialAd = (InterstitialAd) map.get("admob");
                        if (interstitialAd != null && interstitialAd.isLoaded()) {
                            DebugLog.logWarning(DebugLog.getTag(), "Admob Interstitial Show..");
                            interstitialAd.show();

                            return ;
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (listener != null) {
                        listener.onDismiss();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (listener != null) {
            listener.onDismiss();
        }
    }

    /**
     * Starts a native batch unless one is already in flight. Each loaded ad goes into nativeAds at
     * nativeIndex, and the listener gets each result. The loader is built once, so the context and
     * listener from the first call serve every later batch.
     */
    public void loadNativeAds(final Context ctx, final NativeAdListener listener) {
        final String classLogTag = DebugLog.getTag();

        DebugLog.logWarning(classLogTag, "Load Ads " + (nativeLoader == null? "null" : nativeLoader.isLoading()));
        if (this.nativeLoader != null && this.nativeLoader.isLoading()) {
            DebugLog.logWarning(classLogTag, "Admob Native Ad is loading....");
            return;
        }
        // The list is created here because the load callback drops ads while it is null.
        if (this.nativeAds == null) {
            this.nativeAds = new ArrayList();
        }

        NativeAdOptions options  = new NativeAdOptions.Builder()
                .setVideoOptions( new VideoOptions.Builder().setStartMuted(true).build() )
                .build();

        final String unitId = this.adUnitId;
        if (nativeLoader == null) {
            this.nativeLoader = new AdLoader.Builder(ctx, unitId).forUnifiedNativeAd(
                    new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        // OnUnifiedNativeAdLoadedListener implementation.
                        @Override
                        public void onUnifiedNativeAdLoaded(final com.google.android.gms.ads.formats.UnifiedNativeAd unifiedNativeAd) {
                            if (nativeAds != null) {
                                // Overwrites an existing slot during a reload, so the pool stays
                                // full while new ads arrive. Past the end of the pool, it appends
                                // instead.
                                if (nativeAds.size() > nativeIndex) {
                                    nativeAds.remove(nativeIndex);
                                    nativeAds.add(nativeIndex, unifiedNativeAd);
                                } else {
                                    nativeAds.add(unifiedNativeAd);
                                }

                                nativeIndex ++;

                                DebugLog.logWarning(DebugLog.getTag(), "NativeAds Admob Native Ad Unified " + unifiedNativeAd + " : " + unifiedNativeAd.getHeadline() + " :: " + nativeAds.size() + " : " + unifiedNativeAd.getMediationAdapterClassName() + " IDX : " + nativeIndex);

                                if (listener != null) {
                                    listener.onNativeAdResult(true, unifiedNativeAd, nativeAds);
                                }
                            }
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            // Failures are only counted while the pool exists. Each failed request
                            // adds one, which refillNativeAds compares with loadCount.
                            if ( nativeAds != null) {

                                failedCount ++;
                                DebugLog.logWarning(DebugLog.getTag(), "NativeAds Admob Native Ad Error while loading Admob Native Ad " + errorCode + " IDX : " + nativeIndex + " Failed : " + failedCount);

                                if (listener != null) {
                                    listener.onNativeAdResult(false, null, null);
                                }
                            }
                        }
                    })
                    .withNativeAdOptions(options)
                    .build();
        }

        loadCount = 3;
        if (remoteConfig != null) {
            // The remote batch size is truncated to an int. Zero falls back to 3, and anything
            // above 5 is capped below, for example 8 becomes 5.
            loadCount = (int) (remoteConfig.getValue("ad_native_multiple_ads")).asDouble();
            if (loadCount == 0) {
                loadCount = 3;
            }

            long refTime = (long)(int)(remoteConfig.getValue("ad_native_refresh_rate")).asDouble();
            if( refTime == 0 ) {
                refTime = 86400 ;
            }
            // Each batch pushes the refresh deadline forward by the remote period, or by one day
            // when the remote value is zero.
            refreshTime = (System.currentTimeMillis() / 1000) + refTime ;

            DebugLog.logWarning(DebugLog.getTag(),  "REFRESH "+ (System.currentTimeMillis() / 1000) + ", "+ refreshTime);
        }
        if (loadCount > 5) {
            loadCount = 5;
        }
        DebugLog.logWarning(classLogTag, "ADMOB Advanced load count = "+loadCount);

        this.nativeLoader.loadAds(buildAdRequest(), loadCount);
    }

    /**
     * Binds every asset of the ad to the matching child view of adView. Each child view is
     * optional, and assets the ad lacks are hidden or left unchanged.
     */
    public void populateAdView(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView adView) {
        if (adView == null || unifiedNativeAd == null) return ;

        VideoController videoController = unifiedNativeAd.getVideoController();
        if (videoController != null) {
            videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
            });
        }

        // Asset views must be registered on the ad view before setNativeAd at the end, so clicks
        // and impressions are tracked on them.
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        adView.setPriceView(adView.findViewById(R.id.appinstall_price));
        adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
        adView.setStoreView(adView.findViewById(R.id.appinstall_store));

        MediaView mediaView = adView.findViewById(R.id.appinstall_media);
        if (mediaView != null) {
            adView.setMediaView(mediaView);
        }

        if (adView.getHeadlineView() != null) {
            ((TextView)adView.getHeadlineView()).setText(unifiedNativeAd.getHeadline() != null ? unifiedNativeAd.getHeadline() : "");

        }

        if (adView.getBodyView() != null) {
            if (unifiedNativeAd.getBody()!= null) {
                ((TextView)adView.getBodyView()).setText(unifiedNativeAd.getBody());

            }
        }

        if (adView.getCallToActionView() != null) {
            ((Button)adView.getCallToActionView()).setText(unifiedNativeAd.getCallToAction() != null ? unifiedNativeAd.getCallToAction() : "Go");
        }

        if (adView.getIconView() != null) {
            if (unifiedNativeAd.getIcon() != null) {
                adView.getIconView().setVisibility(View.VISIBLE);
                try {
                    // Prefers the ready drawable and uses the URI only when there is none. Any
                    // exception while setting the image hides the icon.
                    if (unifiedNativeAd.getIcon().getDrawable() != null) {
                        ((ImageView)adView.getIconView()).setImageDrawable(unifiedNativeAd.getIcon().getDrawable());
                    } else {
                        if (unifiedNativeAd.getIcon().getUri() != null)
                            ((ImageView)adView.getIconView()).setImageURI(unifiedNativeAd.getIcon().getUri());

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    adView.getIconView().setVisibility(View.GONE);
                }
            } else {
                adView.getIconView().setVisibility(View.GONE);
            }
        }

        if (adView.getPriceView() != null) {
            if (unifiedNativeAd.getPrice() == null)
                adView.getPriceView().setVisibility(View.GONE);
            else {
                adView.getPriceView().setVisibility(View.VISIBLE);
                ((TextView)adView.getPriceView()).setText(unifiedNativeAd.getPrice());

            }
        }

        if (adView.getStoreView() != null) {
            if (unifiedNativeAd.getStore() == null)
                adView.getStoreView().setVisibility(View.GONE);
            else {
                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView)adView.getStoreView()).setText(unifiedNativeAd.getStore());

            }
        }

        if (adView.getStarRatingView() != null) {
            if (unifiedNativeAd.getStarRating() == null)
                adView.getStarRatingView().setVisibility(View.GONE);
            else {
                ((RatingBar)adView.getStarRatingView()).setRating(unifiedNativeAd.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }
        }

        // Called last, after every asset view is registered and filled.
        adView.setNativeAd(unifiedNativeAd);
    }

    /**
     * Removes and returns the front of the fullscreen native queue, or returns null when it is
     * empty. When this takes the last ad, it asks for a new batch of 3. Calling it before the
     * queue exists throws inside the try, so null is returned.
     */
    public UnifiedNativeAd pollFullscreenNativeAd() {

        String classLogTag = DebugLog.getTag();

        try {
            if (fullscreenNativeAds.size() > 0) {
                UnifiedNativeAd adItem = (UnifiedNativeAd) this.fullscreenNativeAds.get(0);
                if (fullscreenNativeAds.size() > 0) {
                    this.fullscreenNativeAds.remove(0);
                }
                DebugLog.logWarning(classLogTag, "Interstitial Debug] Fullscreen Native Ad opened left " + fullscreenNativeAds.size());
                if (fullscreenNativeAds.size() == 0) {
                    this.fullscreenNativeLoader.loadAds(buildAdRequest(), 3);
                    DebugLog.logWarning(classLogTag, "Interstitial Debug] Fullscreen Native Ad opened reload ");
                }
                return adItem;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Creates the fullscreen queue before the first load, since the loaded callback only adds to
     * an existing list.
     */
    public void prepareFullscreenNative(Context ctx) {
        if (this.fullscreenNativeAds == null) {
            this.fullscreenNativeAds = new ArrayList();
        }

        loadFullscreenNative(ctx);
    }

    /**
     * Loads a fixed batch of 3 native ads for search into searchNativeAds. It follows the same
     * slot rules as loadNativeAds, using the shared nativeIndex and failedCount, and its loader is
     * also built once with the first context and listener.
     */
    public void loadSearchNativeAds(final Context ctx, final NativeAdListener listener) {
        String classLogTag = DebugLog.getTag();

        DebugLog.logWarning(classLogTag, "Load Ads " + (searchNativeLoader == null? "null" : searchNativeLoader.isLoading()));
        if (this.searchNativeLoader != null && this.searchNativeLoader.isLoading()) {
            DebugLog.logWarning(classLogTag, "Admob Native Ad is loading....");
            return;
        }
        if (this.searchNativeAds == null) {
            this.searchNativeAds = new ArrayList<>();
        }

        // The image orientation is passed as the raw value 2, and start-muted video is the only
        // other option set.
        NativeAdOptions options  = new NativeAdOptions.Builder()
                .setImageOrientation(2)
                .setVideoOptions( new VideoOptions.Builder().setStartMuted(true).build() )
                .build();

        final String unitId = this.adUnitId;
        if (searchNativeLoader == null) {
            this.searchNativeLoader = new AdLoader.Builder(ctx, unitId).forUnifiedNativeAd(
                    new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        // OnUnifiedNativeAdLoadedListener implementation.
                        @Override
                        public void onUnifiedNativeAdLoaded(final com.google.android.gms.ads.formats.UnifiedNativeAd unifiedNativeAd) {
                            if (searchNativeAds != null) {
                                // Slot replacement uses the same nativeIndex as the list loader,
                                // so loads from either loader move the other's next slot as well.
                                if (searchNativeAds.size() > nativeIndex) {
                                    searchNativeAds.remove(nativeIndex);
                                    searchNativeAds.add(nativeIndex, unifiedNativeAd);
                                } else {
                                    searchNativeAds.add(unifiedNativeAd);
                                }

                                nativeIndex ++;

                                if (listener != null) {
                                    listener.onNativeAdResult(true, unifiedNativeAd, searchNativeAds);
                                }
                            }
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            if ( searchNativeAds != null) {

                                failedCount ++;
                                DebugLog.logWarning(DebugLog.getTag(), "NativeAds Admob Native Ad Error while loading Admob Native Ad " + errorCode + " IDX : " + nativeIndex + " Failed : " + failedCount);

                                if (listener != null) {
                                    listener.onNativeAdResult(false, null, null);
                                }
                            }

                        }
                    })
                    .withNativeAdOptions(options)
                    .build();
        }
        DebugLog.logWarning(DebugLog.getTag(), "ADMOB Native Ad For Search load count = 3");
        this.searchNativeLoader.loadAds(buildAdRequest(), 3);
    }

    /**
     * Receives each native load result: true with the ad and the whole pool, or false with both
     * nulls on a failed request.
     */
    public interface NativeAdListener {
        public void onNativeAdResult(boolean success, Object ad, List ads);
    }

    /**
     * Empties the pool and starts the slot index at 0, and a pending refresh is dropped.
     */
    public void resetNativeAds() {
        this.nativeAds = null ;
        this.nativeAds = new ArrayList();
        this.nativeIndex = 0 ;
        needRefresh = false;
    }

    public static interface DismissListener {
        void onDismiss();
    }

    /**
     * Registers a context for showInterstitial: builds its AdMob interstitial, which also sets up
     * the search interstitial, and stores it in the cache. Calling it again for the same context
     * replaces the entry, along with any stored listener.
     */
    public void initInterstitials( Context context ) {
        if (interstitialCache == null) {
            interstitialCache = new HashMap();
        }

        HashMap ads = new HashMap();

        InterstitialAd admob = createInterstitial(context);
        if (admob != null) {
            ads.put("admob", admob);
        }

        interstitialCache.put(context, ads);

        // Rewarded and fullscreen native ads are only set up when Play Services report SUCCESS, so
        // on other devices those lists stay null and count as empty.
        if (isPlayServicesAvailable(context)) {
            initRewarded(context);
            prepareFullscreenNative(context);
        }

    }

    /**
     * Runs from MyApplication.onCreate before the preferences are ready, so the first interstitials
     * are requested from the main looper once the application has finished starting.
     */
    public static void scheduleAd(final Context context) {
        // Posting to the main looper makes initInterstitials, and the ad objects it creates, run
        // on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                getInstance().initInterstitials(context);
            }
        });
    }

    /**
     * The list must exist before loadRewardedVideo, because its load callback adds to it without a
     * null check.
     */
    public void initRewarded(Context context) {
        if (rewardedAds==null) {
            rewardedAds = new ArrayList() ;
        }
        loadRewardedVideo(context);
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; every other code gives false.
     */
    public boolean isPlayServicesAvailable(Context context) {
        GoogleApiAvailability googleApiAvailability =
                GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            googleApiAvailability.isUserResolvableError(resultCode);
        }
        return false;
    }

    /**
     * Consumes the flag raised by getNativeAdInfo. The pool is kept and new ads overwrite it from
     * slot 0.
     */
    public void reloadIfNeeded( Context ctx ) {
        if (needRefresh) {
            needRefresh = false;
            nativeIndex = 0;
            DebugLog.logWarning(DebugLog.getTag(), "NativeAds Admob Native Ad Reload Ads");
            loadNativeAds(ctx, null);
        }
    }

    /**
     * Unlike reloadIfNeeded, this empties the pool first, so getNativeAdInfo returns null until
     * the first new ad arrives.
     */
    public void refreshNativeAds(Context ctx) {
        resetNativeAds();
        loadNativeAds(ctx, null);
    }

    public void showSearchInterstitial(Context ctx) {
        // With no remote config, half of calls pass the roll. A remote value of 0.3 passes when
        // the roll is below 30.
        double probability = 0.5;
        if (remoteConfig != null) {
            probability = remoteConfig.getDouble("ad_fullscreen_ratio_search");
        }
        double rnd = AddonListAdapter.randomPercent();
        DebugLog.logWarning(DebugLog.getTag(), "Show Interstitial Search " + probability + " :: " + rnd);
        if (probability * 100 > rnd) {
            try {
                if (ctx instanceof Activity) {
                    float unityAds = remoteConfig != null ? (float)remoteConfig.getDouble("interstitial_unity_ads_ration") : 0.0f ;
                    DebugLog.logWarning(DebugLog.getTag(), "Show Interstitial Unity Ads :: " + unityAds);

                    if (AddonListAdapter.rollAdChance(unityAds)) {
                        DebugLog.logWarning(DebugLog.getTag(), "Show Interstitial SHOWN UNITY");
                        return;
                    }
                }

                float vungleAds = remoteConfig != null ? (float)remoteConfig.getDouble("interstitial_vungle_ads_ratio") : 0.0f ;
                DebugLog.logWarning(DebugLog.getTag(), "Show Interstitial Vungle Ads :: " + vungleAds);

                if (AddonListAdapter.rollAdChance(vungleAds)) {
                    DebugLog.logWarning(DebugLog.getTag(), "Show Interstitial SHOWN VUNGLE");
                    return;
                }

                float applovinAds = remoteConfig != null ? (float)remoteConfig.getDouble("interstitial_applovin_ads_ratio") : 0.0f;
                if (AddonListAdapter.rollAdChance(applovinAds)) {
                    DebugLog.logWarning(DebugLog.getTag(), "Show Interstitial SHOWN APPLOVIN");
                    return;
                }

                // Uses the search interstitial, which has no dismissal listener, so nothing is
                // notified when it closes. When it is not loaded yet, the call shows nothing.
                InterstitialAd interstitialAd = this.interstitialAd;
                if (interstitialAd == null || !interstitialAd.isLoaded())
                    return;

                interstitialAd.show();

                DebugLog.logWarning(DebugLog.getTag(), "Show Interstitial SHOWN ADMOB");
            } catch (Exception e) {
                e.printStackTrace();            }
        }

    }
}
