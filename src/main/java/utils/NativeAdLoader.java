/*
 * Loads a batch of native ads for one ad unit and fills a layout's ad views from them. loadAds
 * collects each arriving ad into nativeAds and reports its index to the AdLoadedListener, so
 * setListener must be called before any ad arrives. showAd then binds the ad at a given index into
 * an item's view tree. It needs loadAds to have run first, because nativeAds is created there.
 */
package utils;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.dradevik.mcpeaddons.MyApplication;
import com.dradevik.mcpeaddons.R;

import java.util.ArrayList;

public class NativeAdLoader {

    private AdLoadedListener listener;
    private ArrayList<UnifiedNativeAd> nativeAds;
    private AdLoader adLoader;

    /**
     * Count of ads delivered since the last loadAds. It also serves as the next index handed to
     * the listener.
     */
    int loadedCount = 0;
    int adCount = 0;
    AdListener adListener;
    /**
     * A null adListener is replaced by one that adds nothing, so withAdListener always receives a
     * non-null listener.
     */
    public NativeAdLoader(int adCount, AdListener  adListener) {
        this.adCount = adCount;
        if(adListener == null)
            this.adListener =new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }
            };
        else
            this.adListener = adListener;

    }

    /**
     * Looks up the ad view by id inside itemView and registers its child asset views, so the item
     * layout must contain every one of these ids.
     */
    private UnifiedNativeAdView createAdView(View itemView) {
        UnifiedNativeAdView adLayout = itemView.findViewById(R.id.ad_view);
        adLayout.setMediaView(adLayout.findViewById(R.id.ad_media));
        adLayout.setHeadlineView(adLayout.findViewById(R.id.ad_headline));
        adLayout.setBodyView(adLayout.findViewById(R.id.ad_body));
        adLayout.setCallToActionView(adLayout.findViewById(R.id.ad_call_to_action));
        adLayout.setIconView(adLayout.findViewById(R.id.ad_icon));
        adLayout.setStarRatingView(adLayout.findViewById(R.id.ad_stars));
        adLayout.setAdvertiserView(adLayout.findViewById(R.id.ad_advertiser));
        return adLayout;
    }

    /**
     * Icon, rating and advertiser are optional and hidden with GONE when absent. Headline, body
     * and call to action are set unconditionally, and setNativeAd runs last, after all assets are
     * filled.
     */
    private void populateAdView(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView adView) {
        ((TextView) adView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(unifiedNativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(unifiedNativeAd.getCallToAction());
        NativeAd.Image icon = unifiedNativeAd.getIcon();
        if (icon == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }
        if (unifiedNativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(unifiedNativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }
        if (unifiedNativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(unifiedNativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }
        adView.setNativeAd(unifiedNativeAd);
    }

    public void showAd(View itemView, int index) {
            // With no ads loaded the item is left untouched. Otherwise index must be below
            // nativeAds.size().
            if (nativeAds.size() > 0) {
                populateAdView(nativeAds.get(index), createAdView(itemView));
                itemView.setVisibility(View.VISIBLE);
            }
        }

    public void loadAds(String adId) {
        // Each call starts a fresh list and counter, so indices restart at zero and earlier ads
        // are dropped.
        nativeAds = new ArrayList<>();
        loadedCount = 0;
        adLoader = new AdLoader.Builder(MyApplication.getInstance().getApplicationContext(), adId)
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        nativeAds.add(unifiedNativeAd);
                        // Post-increment passes the old count, so the first ad is reported as 0
                        // and the second as 1, matching each ad's position in nativeAds.
                        listener.onAdLoaded(loadedCount++);
                    }
                }).withAdListener(adListener).build();
        // Requests up to adCount ads in one load.
        adLoader.loadAds(new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build(), adCount);
    }

    public void setListener(AdLoadedListener listener) {
        this.listener = listener;
    }

    public interface AdLoadedListener {
        void onAdLoaded(int index);
    }
}
