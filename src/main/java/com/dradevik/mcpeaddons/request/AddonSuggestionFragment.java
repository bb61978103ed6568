/*
 * Shows one addon as a suggestion card or, when the addon map has an "ADS" key, shows a native
 * express ad sized from the map's WIDTH and HEIGHT. onCreateView reads the "ADDON" argument and
 * picks the layout. onActivityCreated then calls bindViews before bindAddon, because binding reads
 * the view fields and screen width set there. Clicking the card image or its more button opens the
 * detail screen with request code 500, and clicking the star row opens reviews with request code
 * 600. Results for those codes arrive through the main-thread bus subscriber, which is registered
 * only between onStart and onStop, and they change the addon map in place.
 */
package com.dradevik.mcpeaddons.request;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;
import com.dradevik.mcpeaddons.ActivityResult;
import com.dradevik.mcpeaddons.AddonDetailActivity;
import com.dradevik.mcpeaddons.AddonUtils;
import com.dradevik.mcpeaddons.AdsManager;
import com.dradevik.mcpeaddons.AppConfig;
import com.dradevik.mcpeaddons.MainThreadBus;
import com.dradevik.mcpeaddons.MyApplication;
import com.dradevik.mcpeaddons.R;
import com.dradevik.mcpeaddons.ReviewActivity;
import com.dradevik.mcpeaddons.adapter.AddonListAdapter;
import utils.AnalyticsTracker;
import utils.DebugLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AddonSuggestionFragment extends Fragment {
    /**
     * Forwards ActivityResult events from the main-thread bus to onActivityResult. The click
     * listeners start activities through the host activity, not through the fragment itself.
     */
    private Object eventSubscriber = new Object() {
        @Subscribe
        public void onActivityResult(ActivityResult result) {
            AddonSuggestionFragment.this.onActivityResult(result.requestCode, result.resultCode, result.data);
        }
    };

    public Context context;

    /**
     * Ad size in pixels, read from the addon's WIDTH and HEIGHT; set only in ad mode.
     */
    private int width;
    private int height;

    /**
     * Chosen once in onCreateView; it decides which layout is inflated, which views bindViews
     * looks up and which branch bindAddon takes.
     */
    private boolean isNativeAd;

    /**
     * The addon shown by this card; onActivityResult may replace or edit it, and it is set as the
     * tag of clickable views so the listeners know which addon was clicked.
     */
    private HashMap addon;

    /**
     * Not created in this class; onDestroy dismisses it if some caller has shown it.
     */
    public ProgressDialog progressDialog;

    private SimpleDraweeView thumbnailView;
    private TextView titleView;
    private TextView kindView;

    private RelativeLayout reviewImagesLayout;
    private TextView reviewCountView;
    private TextView downloadCountView;

    private LinearLayout adsContainer;

    private Button moreButton;
    private ImageView badgeView;

    private int horizontalMargin;
    private int screenWidth;

    public FirebaseRemoteConfig remoteConfig;

    /**
     * Fills the views found by bindViews from the addon. In ad mode it builds and loads an ad;
     * otherwise it sizes the card and binds the image, title, type, stats, stars and badge.
     */
    private void bindAddon() {
        if (isNativeAd) {
            // The container tag holds "ID:" plus the ad addon's ID. If the tag does not end with
            // the current ID, the container holds some other ad, so it is emptied and a new ad is
            // built below. Example: tag "ID:5" with current ID "8" clears the container, while
            // current ID "5" keeps the loaded ad.
            if (adsContainer.getTag() != null) {
                if (!adsContainer.getTag().toString().endsWith(addon.get("ID").toString())) {
                    if (adsContainer.getChildCount() > 0) {
                        adsContainer.removeAllViews();
                    }
                }
            }

            if (adsContainer.getChildCount() == 0) {
                NativeExpressAdView adView = new NativeExpressAdView(context);
                String unitId = addon.get("AD_UNIT_ID").toString();

                // Each side loses 20dp of padding, and below 280 by 132 pixels no ad is built at
                // all. Example: if dpToPx(20) is 60, a WIDTH of 400 and a HEIGHT of 250 give 340
                // by 190, which passes.
                int adWidth = width - AddonListAdapter.dpToPx(20);
                int adHeight = height - AddonListAdapter.dpToPx(20);

                if (adWidth < 280 || adHeight < 132) {
                    DebugLog.logDebug(DebugLog.getTag(), "Not match size :: " + adWidth + " :: " + adHeight);
                    return;
                }

                if (adWidth < 280)
                    adWidth = 280;
                // Sides above 1200 pixels are cut to 1200.
                if (adWidth > 1200)
                    adWidth = 1200;

                if (adHeight < 132)
                    adHeight = 132;
                if (adHeight > 1200)
                    adHeight = 1200;

                adView.setAdSize(new com.google.android
                        .gms.ads.AdSize(adWidth, adHeight));
                adView.setAdUnitId(unitId);

                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                    }
                });

                // The tag is written before loading so the next bind can tell which addon this ad
                // view belongs to.
                adsContainer.setTag("ID:" + addon.get("ID"));
                adsContainer.addView(adView);

                // When the ads manager returns no request, nothing is loaded and the empty ad view
                // stays in the container.
                AdRequest adRequest = AdsManager.getInstance().buildAdRequest();
                if (adRequest != null) {
                    adView.loadAd(adRequest);
                }
            }
        } else {
            // A NullPointerException while laying out the image, or an empty images list, is only
            // logged, so the title, stats and badge below are still bound.
            try {
                ArrayList images = (ArrayList) addon
                        .get("images");
                Map image = (Map) images.get(0);

                thumbnailView.setClickable(false);

                // The card is the screen width less 32dp, cut to 90% on landscape tablets or 70%
                // on portrait tablets, and the image is a further 16dp narrower. Example: a 1000px
                // phone screen with dpToPx(32) of 64 gives a card 936 wide.
                int itemWidth = screenWidth - AddonListAdapter.dpToPx(32);

                if (MyApplication.isTablet(context)) {
                    if (MyApplication.isLandscape(context)) {
                        itemWidth = Math.round(((float) itemWidth) * 0.9f);
                    } else {
                        itemWidth = Math.round(((float) itemWidth) * 0.7f);
                    }
                }

                int imgWidth = itemWidth - (AddonListAdapter.dpToPx(16));
                // 4:3 thumbnail
                int imgHeight = Math.round((float) imgWidth / 1.3333334f);

                // The card height is the 4:3 image height plus 100dp, with 8dp side margins. For
                // example, an image 960 wide gives 720 plus 100dp.
                LinearLayout.LayoutParams layoutParams = new LinearLayout
                        .LayoutParams(imgWidth, imgHeight + AddonListAdapter
                        .dpToPx(100)
                );
                layoutParams.setMargins(AddonListAdapter.dpToPx(8), 0,
                        AddonListAdapter.dpToPx(8), 0);

                // Expects the thumbnail to sit in a RelativeLayout inside the LinearLayout card;
                // any other view tree throws ClassCastException, which the catch does not cover.
                LinearLayout cardView = (LinearLayout) thumbnailView
                        .getParent().getParent();

                cardView.setLayoutParams(layoutParams);

                RelativeLayout.LayoutParams thumbnailParams = new RelativeLayout
                        .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                // The thumbnail fills its parent's width, and that parent becomes a second click
                // target: it is tagged with the addon and opens the detail screen, like the more
                // button.
                thumbnailView.setLayoutParams(thumbnailParams);

                ((RelativeLayout) thumbnailView.getParent()).setClickable(
                        true);
                ((RelativeLayout) thumbnailView.getParent()).setTag(addon);
                ((RelativeLayout) thumbnailView.getParent()).setOnClickListener(moreClickListener);

                // The URL comes from the first image map; a missing "url" throws
                // NullPointerException, which is caught and logged below.
                thumbnailView.setImageURI(image.get("url").toString());
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

            // String.valueOf shows the text "null" when the title is missing.
            titleView.setText(String.valueOf(addon.get("title")));
            kindView.setText(AddonUtils.getAddonTypeLabel(String.valueOf(addon
                    .get("type"))));
            moreButton.setOnClickListener(moreClickListener);
            moreButton.setTag(addon);

            // These zeros remain when "stat" or any nested part is absent, which gives empty stars
            // and counts of zero.
            float avg = 0;
            int count = 0;

            int downloadCount = 0;
            int reviewCount = 0;

            // "count" must be an Integer and "sum" a Double, or the casts throw. "avg" accepts
            // Integer, Float, or any text Float.parseFloat can read.
            if (addon.containsKey("stat")) {
                Map statMap = ((Map) addon.get("stat"));
                if (statMap.containsKey("rate")) {
                    Map rateMap = (Map) statMap.get("rate");
                    if (rateMap.containsKey("count")) {
                        count = (int) rateMap.get("count");
                    }
                    double sum = 0;
                    if (rateMap.containsKey("sum")) {
                        sum = (double) rateMap.get("sum");
                    }

                    if (rateMap.containsKey("avg")) {
                        if (rateMap.get("avg") instanceof Integer)
                            avg = (int) rateMap.get("avg");
                        else if (rateMap.get("avg") instanceof Float)
                            avg = (float) rateMap.get("avg");
                        else
                            avg = Float.parseFloat(String.valueOf(rateMap
                                    .get("avg")));
                    }
                }

                // Review and download counts each come from a nested "count" that must be an
                // Integer.
                if (statMap.containsKey("review")) {
                    Map dataMap = (Map) statMap.get("review");
                    if (dataMap.containsKey("count")) {
                        reviewCount = (int) dataMap.get("count");
                    }
                }

                if (statMap.containsKey("download")) {
                    Map dataMap = (Map) statMap.get("download");
                    if (dataMap.containsKey("count")) {
                        downloadCount = (int) dataMap.get("count");
                    }
                }
            }

            // Runs after the stats are parsed, so a missing rating leaves every star unselected.
            updateRatingStars(avg);

            // The star row is tagged with the addon so reviewClickListener can read its "id" and
            // "creators".
            reviewImagesLayout.setTag(addon);
            reviewImagesLayout.setClickable(true);
            reviewImagesLayout.setOnClickListener(reviewClickListener);

            reviewCountView.setText(AddonUtils.formatCount(reviewCount,
                    true));
            downloadCountView.setText(AddonUtils.formatCount(downloadCount,
                    true));

            // updateBadge only picks the dark or plain style; it does not change visibility.
            if (addon.containsKey("badge")) {
                updateBadge();
            } else {
                badgeView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Spends avg one unit per ImageView child, in child order. Example with 3.5 and five stars:
     * the first three are selected but disabled, the fourth sees 0.5 and is selected and enabled,
     * and the fifth sees -0.5 and is neither.
     */
    private void updateRatingStars(float avg) {
        ImageView imageView;

        RelativeLayout parent = reviewImagesLayout;

        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof ImageView) {
                imageView = (ImageView) parent.getChildAt(i);

                // only a partially filled star stays enabled
                if (avg <= 0 || avg >= 1) {
                    imageView.setEnabled(false);
                } else {
                    imageView.setEnabled(true);
                }

                imageView.setSelected(avg > 0);
                avg--;
            }
        }
    }

    /**
     * When ads are on, first asks for an interstitial, using the remote "ad_fullscreen_ratio_more"
     * value or 0 when remote config is unavailable. It then opens the detail screen for the addon
     * in the clicked view's tag with request code 500. The context must be an Activity, since it
     * is cast to one.
     */
    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (AppConfig.adsEnabled) {
                double ratio = 0;
                if (remoteConfig != null)
                    ratio = remoteConfig.getValue("ad_fullscreen_ratio_more").asDouble();
                AdsManager.getInstance().showInterstitial(context, ratio, null);
            }

            HashMap selAddon = (HashMap) view.getTag();

            Intent intent = new Intent(context, AddonDetailActivity.class);

            intent.putExtra("EXTRA_INFO", selAddon);
            ((Activity) context).startActivityForResult(intent, 500);

            // The analytics parameters come from parsing a fixed JSON string into a map with one
            // entry.
            Map parameters = new Gson().fromJson("{'from':'suggetion'}", Map.class);
            AnalyticsTracker.getInstance().logTrackedEvent("Open Detail Addon", parameters);
        }
    };

    /**
     * Opens reviews with request code 600 for the addon's lowercase "id", passed as a string. A
     * view without a tag does nothing.
     */
    private View.OnClickListener reviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                Map selAddon = (Map) view.getTag();
                String addonId = String.valueOf(selAddon.get("id"));

                Intent intent = new Intent(context, ReviewActivity.class);
                intent.putExtra("EXTRA_ADDON_ID", addonId);

                // The creators value must be Serializable, or this cast throws.
                if (selAddon.containsKey("creators"))
                    intent.putExtra("EXTRA_CREATOR", (Serializable) selAddon.get("creators"));

                ((Activity) context).startActivityForResult(intent, 600);

                Map parameters = new Gson().fromJson("{'from':'addon suggestion view'}", Map.class);
                AnalyticsTracker.getInstance().logTrackedEvent("Open Review", parameters);
            }
        }
    };

    /**
     * Reads the screen width in pixels for the card sizing in bindAddon. It then looks up only the
     * views of the chosen layout, so the other mode's fields stay null.
     */
    private void bindViews(View view) {
        Display display = ((Activity) context).getWindowManager()
                .getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

        horizontalMargin = (int) context.getResources().getDimension
                (R.dimen.activity_horizontal_margin);
        horizontalMargin = AddonListAdapter.pxToDp(horizontalMargin);

        if (isNativeAd) {
            adsContainer = view.findViewById(R.id
                    .ads_container);
        } else {
            thumbnailView = view.findViewById(R.id
                    .img_thumbnail);

            titleView = view.findViewById(R.id.txt_title);
            kindView = view.findViewById(R.id.txt_kind);

            moreButton = view.findViewById(R.id.btn_more);

            reviewImagesLayout = view.findViewById(R.id
                    .review_images);
            reviewCountView = view.findViewById(R.id
                    .txt_review_count);
            downloadCountView = view.findViewById(R.id
                    .txt_download_count);

            badgeView = view.findViewById(R.id
                    .badge_new);
        }
    }

    /**
     * Gives the badge the selected style only for type "dark", in any letter case; a badge map
     * without "type" throws NullPointerException, which is logged.
     */
    private void updateBadge() {
        if (addon.containsKey("badge")) {
            try {
                String badgeType = ((Map) addon.get("badge")).get("type").toString();
                badgeView.setSelected(badgeType.equalsIgnoreCase("dark"));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // bindViews must run first, since bindAddon reads the views and the screen width it sets.
        bindViews(getView());
        bindAddon();
    }

    /**
     * Only RESULT_OK results for codes 500 and 600 change anything. An "UPDATE_INFO" map replaces
     * the addon outright. Otherwise a non-empty "EXTRA_ADDON_ID" together with a "RATE" map
     * replaces the "rate" entry inside "stat", creating "stat" if it is absent. The views are not
     * rebound here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        DebugLog.logWarningSecondary(DebugLog.getTag(),
                "Activity Result..." + data + ", " + requestCode);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == 500 || requestCode == 600) {
            if (data != null) {
                if (data.hasExtra("UPDATE_INFO")) {
                    HashMap info = (HashMap) data
                            .getSerializableExtra("UPDATE_INFO");
                    addon = info;
                } else {
                    String addonId = null;
                    if (data.hasExtra("EXTRA_ADDON_ID"))
                        addonId = data.getStringExtra("EXTRA_ADDON_ID");


                    boolean update = false;
                    if (addonId != null) {
                        // The id is only checked for being non-empty; it is never compared with
                        // this card's addon.
                        if (!addonId.contentEquals("")) {
                            update = true;
                        }
                    }

                    if (!update) {
                        DebugLog.logDebug(DebugLog.getTag(), "Update falied... empty addonId " +
                                "" + addonId);
                        return;
                    }

                    if (update) {
                        if (data.hasExtra("RATE")) {
                            HashMap statMap;
                            HashMap rateInfo = (HashMap) data
                                    .getSerializableExtra("RATE");

                            // Reuses the existing stat map when there is one, so its review and
                            // download entries are kept.
                            statMap = addon.containsKey("stat") ? (HashMap) addon.get("stat") : new HashMap();
                            statMap.put("rate", rateInfo);
                            addon.put("stat", statMap);
                        }
                    }
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Needs an "ADDON" argument; without fragment arguments getArguments returns null and this
        // line throws.
        this.addon = (HashMap) getArguments().getSerializable("ADDON");
        // "id" must be a String here, or the cast throws.
        String addonIdString = (String) addon.get("id");

        context = getContext();

        if (AdsManager.getInstance().isPlayServicesAvailable(context)) {
            this.remoteConfig = FirebaseRemoteConfig.getInstance();
        }

        int resId = R.layout.item_addon_suggetion;
        // The presence of "ADS" alone selects ad mode, and WIDTH and HEIGHT must then be Integer
        // values.
        if (addon.containsKey("ADS")) {
            width = (Integer) addon.get("WIDTH");
            height = (Integer) addon.get("HEIGHT");

            isNativeAd = true;

            resId = R.layout.item_admob_native_express_suggetion;
        }

        return inflater.inflate(resId, container, false);
    }

    @Override
    public void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so bus results are delivered only while the
        // fragment is started.
        MainThreadBus.getInstance().register(eventSubscriber);
    }

    @Override
    public void onStop() {
        super.onStop();
        MainThreadBus.getInstance().unregister(eventSubscriber);
    }
}
