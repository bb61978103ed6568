/*
 * Shows the detail screen for one addon and takes each of its files through download, optional
 * ads, a storage permission check, a copy to app storage and an install hand-off. The addon map
 * comes from the launching intent's EXTRA_INFO or is fetched by id, and populateAddon spreads it
 * across the views that initViews looked up. DownloadManager callbacks are keyed by URL, and
 * downloadViews maps the md5Hex of each URL to its row so progress and results reach the right
 * row. All UI work goes through handler on the main looper. pendingSkinInfo and pendingInstallPath
 * hold an action while a permission request is open, and onRequestPermissionsResult replays it.
 */
package com.dradevik.mcpeaddons;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.dradevik.mcpeaddons.adapter.AddonListAdapter;
import com.dradevik.mcpeaddons.request.AddonSuggestionFragment;
import com.nex3z.flowlayout.FlowLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.AdManager;
import utils.AnalyticsTracker;
import utils.DebugLog;
import utils.LinkSpan;
import utils.NativeAdLoader;
import utils.PrefsStore;
import utils.TextViewFixTouchConsume;
import utils.TypeConverter;
import utils.WebviewActivity;

public class AddonDetailActivity extends AppCompatActivity {

    /**
     * Chooses how adjustLayoutForScreen and showVersionInfo handle the layout: either views are
     * detached and reattached between the main and side columns, or only the main layout's width
     * is set.
     */
    private static boolean isTablet = false;
    /**
     * Id used for download folders, stats, reviews, reports, translation and suggestions. It is
     * set from the ADDONID extra, by loadAddon, or from the map's "id" key in populateAddon.
     */
    public String addonId;
    /**
     * Bound to the main looper. Server responses and DownloadManager callbacks may arrive on other
     * threads, so every view change they cause is posted here.
     */
    public Handler handler;
    public Context context;
    /**
     * Copy of the addon's "downloads" list, rebuilt by each populateAddon call. It stays null
     * until then, and showDownloadList returns early while it is null.
     */
    public ArrayList downloads;
    /**
     * Download map saved while storage permission request 999 is open. onRequestPermissionsResult
     * reopens the skin dialog with a copy of it once access is granted.
     */
    public Map pendingSkinInfo = null;
    /**
     * Maps md5Hex(download URL) to that download's row view. updateDownloadProgress and
     * updateDownloadButton only get a URL, so they hash it the same way to find the row. A redrawn
     * list puts new rows under the same keys.
     */
    public HashMap downloadViews = new HashMap();
    /**
     * Null when Play services are unavailable. Each read checks for null and falls back to a
     * default ratio or an empty URL.
     */
    public FirebaseRemoteConfig remoteConfig;
    /**
     * Created on first use by showLoading or dismissLoading, then reused for every later show and
     * dismiss.
     */
    public ProgressDialog loadingDialog;
    public SharedPreferences prefs;
    public TextView descText;
    private String imageUrl;
    private TextView titleSubText;
    /**
     * Typed copy of the addon built by a Gson round trip in populateAddon. startDownload saves it
     * when a download begins and skips the save while it is null.
     */
    private Addon downloadInfo;
    private View layoutMain;
    private View scrollMain;
    private View scrollRight;
    private LinearLayout mainSuggestionContainer;
    private LinearLayout subSuggestionContainer;
    private int screenWidth;
    private SimpleDraweeView thumbnailView;
    private TextView titleText;
    private ImageView badgeNew;
    private View reviewImagesView;
    private TextView reviewCountText;
    private View reviewLayout;
    private TextView downloadCountText;
    private FlowLayout typesLayout;
    private FlowLayout thumbnailsLayout;
    private LinearLayout checkedVersionsLayout;
    private TextView refText;
    public LinearLayout downloadContentLayout;
    private View downloadLayoutMain;
    private View downloadLayoutSub;
    private LinearLayout adLayout;
    private int screenHeight;
    /**
     * The addon's "share" map. Its presence adds Share to the options menu, and shareAddon reads
     * its "url".
     */
    private HashMap shareInfo;

    /**
     * Set when a review returns a new rating. finish then returns the updated EXTRA_INFO to the
     * caller; it is cleared when finish has to start MainActivity.
     */
    private boolean resultUpdated;

    private String[] menuItems;
    FrameLayout nativeAdView;
    NativeAdLoader nativeAdHelper;
    private FrameLayout largeBannerAdView;


    /**
     * Registered with DownloadManager in populateAddon for this addon's URLs and cleared in
     * onDestroy. Its callbacks may run off the main thread, so both methods post their view
     * updates through handler.
     */
    private DownloadManager.DownloadListener downloadListener = new DownloadManager.DownloadListener() {
        public void onProgress(String url, final Integer progress) {
            handler.post(new Runnable() {
                public void run() {
                    updateDownloadProgress(url, progress);
                }
            });
        }

        // Shows an interstitial first, then updates the row on the main thread. A failed download
        // toasts and puts the row back into its download state.
        public void onResult(final boolean success, final String url, final String hash) {
            AdManager.showInterstitial(null);
            handler.post(new Runnable() {
                public void run() {
                    if (!success) {
                        Toast.makeText(context, "Failed to download", Toast.LENGTH_SHORT).show();
                        updateDownloadButton(url, false);
                        return;
                    }
                    updateDownloadButton(url, success);
                }
            });
        }
    };
    /**
     * Install path saved while storage permission request 998 is open; onRequestPermissionsResult
     * installs it once access is granted.
     */
    private String pendingInstallPath = null;


    /**
     * Shared by the review area and the rating stars, whose tag is the addon map. The id and the
     * optional creators are passed to ReviewActivity. Request code 600 is matched in
     * onActivityResult, which takes a new rating from the result.
     */
    private View.OnClickListener reviewClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getTag() != null) {
                Map info = (Map) v.getTag();
                String addonId = String.valueOf(info.get("id"));
                Intent intent = new Intent(context, ReviewActivity.class);
                intent.putExtra("EXTRA_ADDON_ID", addonId);
                if (info.containsKey("creators")) {
                    intent.putExtra("EXTRA_CREATOR", (Serializable) info.get("creators"));
                }
                startActivityForResult(intent, 600);
                AnalyticsTracker.getInstance().logTrackedEvent("Open Review", new Gson().fromJson("{'from':'addon detail view'}", Map.class));
            }
        }
    };
    /**
     * Suggestion cards keyed by the suggested addon's id. adjustLayoutForScreen moves them between
     * the two suggestion containers. loadSuggestions adds cards only while the map is empty, so
     * later populateAddon calls do not add cards again.
     */
    private HashMap sideViews = new HashMap();
    /**
     * Set by showVersionInfo when the game directory is missing or the required version is newer
     * than the installed one. While true, installAddon asks for confirmation before launching the
     * file.
     */
    private boolean hasVersionWarning = false;


    /**
     * Copies a downloaded file into MCPEAddons under the app's external Downloads folder and
     * returns the new path. The file name is the last path segment: "/a/b/pack.mcpack" becomes
     * "pack.mcpack". An existing file with that name is copied over, since another addon or version
     * may share the name.
     */
    public static String copyToPublicStorage(Context context, String fromPath) {
        File privateRootDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "MCPEAddons");
        if (!privateRootDir.exists()) {
            privateRootDir.mkdir();
        }
        // The substring keeps the leading slash and replace removes it. The path must contain a
        // slash, because lastIndexOf returns -1 otherwise and substring(-1) throws
        // StringIndexOutOfBoundsException.
        String name = fromPath.substring(fromPath.lastIndexOf("/")).replace("/", "");
        String rootPath = privateRootDir.getAbsolutePath();
        File toFile = new File(rootPath, name);
        // Both branches copy to the same place and return the same path. The only difference is
        // the warning logged when a file with that name was already there. copyFile logs its
        // errors instead of throwing, so a failed copy still returns this path.
        if (toFile.exists()) {
            DebugLog.logWarning(DebugLog.getTag(), "Copy To Public Storage : Exist : " + toFile.getAbsolutePath());
            copyFile(fromPath, name, rootPath + "/");
        } else {
            copyFile(fromPath, name, rootPath + "/");

            DebugLog.logWarning(DebugLog.getTag(), "Copy To Public Storage : " + fromPath + " :: " + rootPath + "/" + name);
            return rootPath + "/" + name;
        }
        return toFile.getAbsolutePath();
    }

    /**
     * Phones return at once, so only tablets are rearranged. Landscape counts as wide when the
     * screen is at least 1024 px across. onCreate calls this through initViews, and
     * onConfigurationChanged calls it again with the new display size.
     */
    private void adjustLayoutForScreen(int screenWidth, int screenHeight) {
        int width = 0;

        if (!MyApplication.isTablet(context)) {
            return;
        }

        // A view can have only one parent, so the download list, the version notes and each
        // suggestion card are detached before being added to the column for the current
        // orientation. addView throws IllegalStateException on a view that still has a parent.
        if (isTablet) {
            // remove
            ((ViewGroup) downloadContentLayout.getParent()).removeView(downloadContentLayout);
            ((ViewGroup) checkedVersionsLayout.getParent()).removeView(checkedVersionsLayout);

            List<View> saveViews = new ArrayList<>();

            // Cards are collected in map order, so they are re-added in that order, which can
            // differ from the order in which they were first shown.
            if (sideViews.size() > 0) {
                for (Object o : sideViews.entrySet()) {
                    Map.Entry e = (Map.Entry) o;
                    View v = (View) e.getValue();
                    saveViews.add(v);
                    if (v.getParent() != null) {
                        ((ViewGroup) v.getParent()).removeView(v);
                    }
                }
            }

            RelativeLayout.LayoutParams scrollLayoutParams = (RelativeLayout.LayoutParams) scrollMain.getLayoutParams();

            // add
            if (MyApplication.isLandscape(context) && screenWidth >= 1024) {
                width = Math.round(screenWidth * 0.6f);
                scrollLayoutParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);

                ((LinearLayout) downloadLayoutSub).addView(checkedVersionsLayout);
                ((LinearLayout) downloadLayoutSub).addView(downloadContentLayout);


                scrollRight.setVisibility(View.VISIBLE);
                for (View v : saveViews) {
                    subSuggestionContainer.addView(v);
                }

                scrollLayoutParams.setMargins(AddonListAdapter.dpToPx(16), 0, 0, 0);

            } else {
                width = Math.round(screenWidth * 0.9f);
                scrollLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                ((LinearLayout) downloadLayoutMain).addView(checkedVersionsLayout);
                ((LinearLayout) downloadLayoutMain).addView(downloadContentLayout);

                scrollRight.setVisibility(View.GONE);
                for (View v : saveViews) {
                    mainSuggestionContainer.addView(v);
                }


                scrollLayoutParams.setMargins(0, 0, 0, 0);
            }

            scrollLayoutParams.width = width;
            scrollMain.setLayoutParams(scrollLayoutParams);
            scrollMain.invalidate();

        } else {

            ViewGroup.LayoutParams mainLayoutParams = layoutMain.getLayoutParams();
            int mainWidth;
            if (MyApplication.isLandscape(context) && screenWidth >= 1024) {
                mainWidth = Math.round(screenWidth * 0.7f);
            } else {
                mainWidth = Math.round(screenWidth * 0.9f);
            }

            mainLayoutParams.width = 0;
            layoutMain.setLayoutParams(mainLayoutParams);
            layoutMain.invalidate();

        }

        DebugLog.logWarning(DebugLog.getTag(), "Screen Orientation " + screenWidth + ", " + screenHeight + " :: " + width);
    }

    /**
     * Walks the ImageView children in order while counting starCount down by one per star. A star
     * is selected while the remaining count is above 0, and enabled only while it is strictly
     * between 0 and 1, which marks the fractional star. Example 3.5: stars 1 to 3 see 3.5, 2.5 and
     * 1.5 (selected, disabled), star 4 sees 0.5 (selected, enabled) and star 5 sees -0.5
     * (unselected). Children that are not ImageViews do not use up any count.
     */
    private void updateRatingStars(RelativeLayout star_layout, float starCount) {
        for (int i = 0; i < star_layout.getChildCount(); i++) {
            if (star_layout.getChildAt(i) instanceof ImageView) {
                ImageView star = (ImageView) star_layout.getChildAt(i);
                if (starCount <= 0 || starCount >= 1) {
                    star.setEnabled(false);
                } else {
                    star.setEnabled(true);
                }
                if (starCount > 0) {
                    star.setSelected(true);
                } else {
                    star.setSelected(false);
                }
                starCount -= 1;
            }
        }
    }

    /**
     * Streams src into path + name in 1 KB chunks. path must end with a separator, because the
     * output file is named by joining the two strings. Every exception is logged and swallowed, so
     * callers find out about a failure only by checking the target file.
     */
    private static void copyFile(String src, String name, String path) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            File oF = new File(path);
            if (!oF.exists()) {
                oF.mkdirs();
            }
            fis = new FileInputStream(src);
            File f = new File(path, name);
            // Deletes any old file with the same name first, so the new copy never keeps bytes
            // from a longer earlier file.
            if (f.exists()) {
                f.delete();
            }
            fos = new FileOutputStream(path + "" + name);
            byte[] buffer = new byte[1024];
            while (true) {
                int read = fis.read(buffer);
                if (read == -1) {
                    break;
                }
                fos.write(buffer, 0, read);
            }
            fis.close();
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            DebugLog.logError(DebugLog.getTag(), e.getMessage());
        } catch (Exception e2) {
            DebugLog.logError(DebugLog.getTag(), e2.getMessage());
        } finally {
            // Closes what a failure left open; closing again after a full copy does nothing.
            try {
                if (fis != null) fis.close();
                if (fos != null) fos.close();
            } catch (Exception e3) {
                DebugLog.logError(DebugLog.getTag(), e3.getMessage());
            }
        }
    }

    /**
     * Returns true when a permission request was started, so the caller must stop and continue in
     * onRequestPermissionsResult. It returns false when the permission is already granted and the
     * caller can go ahead. Callers branch on this inverted meaning.
     */
    public static boolean requestPermission(Activity activity, String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return true;
    }

    private void showVersionInfo(Map mcversion) {
        if (mcversion == null) {
            checkedVersionsLayout.setVisibility(View.GONE);
        }

        // Cleared first because populateAddon runs again after a review returns, and the notes
        // would otherwise be added twice.
        checkedVersionsLayout.removeAllViews();
        if (isTablet) {

            ((ViewGroup) checkedVersionsLayout.getParent()).removeView(checkedVersionsLayout);

            if (MyApplication.isTablet(context) && MyApplication.isLandscape(context)) {
                ((LinearLayout) downloadLayoutSub).addView(checkedVersionsLayout, 0);
            } else {
                ((LinearLayout) downloadLayoutMain).addView(checkedVersionsLayout, 0);
            }
        }

        // Null when the game directory cannot be found. That case adds the small grey note below
        // and sets the version warning.
        String installedVersion = AddonUtils.getMcVersion(context);
        // String.valueOf turns a missing key into the text "null", which is why the checks below
        // compare against "null" rather than null.
        String requiredVersion = String.valueOf(mcversion.get("required"));

        String tested = String.valueOf(mcversion.get("tested"));

        if (installedVersion != null && mcversion.containsKey("dedicated")) {
            Map versionRange = null;
            try {
                versionRange = AddonUtils.getVersionRange((List) mcversion.get("dedicated"));
                if (versionRange != null) {
                    String minVersion = String.valueOf(versionRange.get("min"));
                    String olderVersion = AddonUtils.olderVersion(installedVersion, String.valueOf(versionRange.get("max")));
                    if (olderVersion.equalsIgnoreCase(installedVersion)) {
                        String newerVersion = AddonUtils.newerVersion(installedVersion, minVersion);
                        newerVersion.equalsIgnoreCase(installedVersion);
                    }
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }

        // Reset on each call, so the warning reflects only the addon currently shown.
        hasVersionWarning = false;
        if (installedVersion == null) {
            // Minecraft installation directory was not found
            TextView dirView = new TextView(context);
            dirView.setTextSize(9.f);
            dirView.setText(getString(R.string.error_not_found_mcpe_dir));
            dirView.setTextColor(Color.parseColor("#6d6d6d"));

            dirView.setPadding(AddonListAdapter.dpToPx(3), 2, AddonListAdapter.dpToPx(3), 2);
            dirView.setMaxLines(2);
            checkedVersionsLayout.addView(dirView);

            hasVersionWarning = true;
        }


        // With a required version, the default line states it. When isVersionGreater says it is
        // newer than the installed version, a warning format is used instead and the warning flag
        // is set. The line is limited to two lines.
        if (!requiredVersion.equalsIgnoreCase("null")) {


            TextView titleView = new TextView(context);
            titleView.setTextSize(12.f);
            titleView.setPadding(AddonListAdapter.dpToPx(3), 2, AddonListAdapter.dpToPx(3), 2);

            Spanned contents = Html.fromHtml(String.format(context.getString(R.string.warning_version_check_format), requiredVersion));

            if (AddonUtils.isVersionGreater(requiredVersion, installedVersion)) {
                hasVersionWarning = true;
                contents = Html.fromHtml(String.format(context.getString(R.string.warning_version_check_format_warn), requiredVersion));
                // A tested version makes the warning tappable. The dialog shows required and
                // tested versions, and its update button opens the game's store listing.
                if (!tested.equalsIgnoreCase("null")) {
                    final Spanned warningTestedMessage = Html.fromHtml(String.format(context.getString(R.string.warning_version_tested_format), requiredVersion, tested));

                    titleView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            final Dialog dialog = new Dialog(AddonDetailActivity.this);
                            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(((Activity) context).getLayoutInflater().inflate(R.layout.dialog_popup_text_update, null));
                            ((TextView) dialog.findViewById(R.id.textView)).setText(warningTestedMessage);
                            dialog.findViewById(R.id.dialog_popup_ok).setOnClickListener(new View.OnClickListener() {

                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.findViewById(R.id.dialog_popup_update).setOnClickListener(new View.OnClickListener() {

                                public void onClick(View v) {
                                    try {
                                        // Tries the store app's market scheme first. If no app
                                        // handles it, ActivityNotFoundException falls back to the
                                        // web store page, and if that also fails a toast asks the
                                        // user to get the game from Google Play.
                                        startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.mojang.minecraftpe")));
                                    } catch (ActivityNotFoundException noStore) {
                                        try {
                                            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.mojang.minecraftpe")));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(context, "Please download or upgrade 'Minecraft' from Google Play.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                    });
                }
            }
            titleView.setText(contents);
            titleView.setMaxLines(2);

            checkedVersionsLayout.addView(titleView);

        }
    }

    /**
     * When "links" is a list, each valid link map turns every occurrence of its "target" text in
     * the description into a LinkSpan built from "type" and "value". The plain text is used when
     * there are no links, or when no entry has all three keys. "text" must be present, since
     * toString is called on it directly.
     */
    private void showDescription(Map addon) {


        boolean useDefault = true;
        if (addon.containsKey("links")) {
            DebugLog.logWarning(DebugLog.getTag(), "Links :: " + addon.get("links"));
            if (addon.get("links") instanceof ArrayList) {
                ArrayList links = (ArrayList) addon.get("links");

                //set the hyperlink text into the ui element
                String text = addon.get("text").toString();
                SpannableString spannableString = new SpannableString(text);
                // Entries that are not HashMaps or lack a key are skipped. The spannable is still
                // set, but useDefault stays true, so the plain text then replaces it.
                for (Object linkmap : links) {
                    if (linkmap instanceof HashMap) {
                        HashMap linkDatas = (HashMap) linkmap;
                        if (!linkDatas.containsKey("type") || !linkDatas.containsKey("target") || !linkDatas.containsKey("value")) {
                            // links information is invalid..
                            continue;
                        }
                        String tg = String.valueOf(linkDatas.get("target"));
                        String type = String.valueOf(linkDatas.get("type"));
                        String value = String.valueOf(linkDatas.get("value"));
                        int start = -1;
                        // Starts at index 0 (start + 1 with start -1) and moves on by one
                        // character, so every occurrence is found, overlapping ones included.
                        // Example: in "see A and A" the target "A" gets spans at 4 and 10.
                        while ((start = text.indexOf(tg, start + 1)) != -1) {
                            spannableString.setSpan(new LinkSpan(type, value, context), start, (start + tg.length()), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                        useDefault = false;
                    }
                }
                descText.setText(spannableString);
                // Without this movement method the spans would render but would not react to taps.
                descText.setMovementMethod(TextViewFixTouchConsume.LinkTouchMovement.getInstance());
            }
        }
        if (useDefault) {
            descText.setText(addon.get("text").toString());
        }
    }

    /**
     * A "tags" list adds one view per tag map through AddonUtils.addTagView. With only a "type", a
     * single grey tag is shown; any type other than "mcpack" is labelled as a world. With neither,
     * the tag row is hidden. The row is cleared first, so repeat calls do not stack tags.
     */
    private void showTags(Map addon) {
        typesLayout.removeAllViewsInLayout();
        typesLayout.setVisibility(View.VISIBLE);
        if (addon.containsKey("tags")) {

            DebugLog.logWarning(DebugLog.getTag(), "Tag Make " + addon.get("tags"));

            if (addon.get("tags") instanceof ArrayList) {

                ArrayList tags = (ArrayList) addon.get("tags");
                for (Object tag : tags) {
                    if (tag instanceof HashMap) {
                        HashMap tagInfo = (HashMap) tag;
                        AddonUtils.addTagView(context, tagInfo, typesLayout);
                    }
                }
            }
        } else if (addon.containsKey("type")) {
            View tagPanel = LayoutInflater.from(context).inflate(R.layout.item_tag_type, null);
            TextView txtView = (TextView) tagPanel.findViewById(R.id.txt_type);
            txtView.getBackground().setColorFilter(new PorterDuffColorFilter(Color.parseColor("#9b9b9b"), PorterDuff.Mode.SRC_ATOP));
            txtView.setText(getString(addon.get("type").toString().contentEquals("mcpack") ? R.string.mcpack : R.string.mcworld));

            typesLayout.addView(tagPanel);
        } else {
            typesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Unless ads were removed, a rewarded video is shown. The flow goes on to installAfterDownload
     * when the ad fails to load, when it is closed after onComplete, or when AdManager calls the
     * last callback. Closing it early only shows a warning. The stored flag is unboxed, so the
     * store must return a value for it.
     */
    private void downloadWithAd(String url) {
        Boolean isRemovedAds = PrefsStore.getInstance().get("IS_REMOVED_ADS", Boolean.class);
        if (!isRemovedAds) {
            AdManager.getInstance(context).showRewardedVideo(new AdManager.RewardedAdCallback() {
                // Set by onComplete and read by onClose. This instance lives only for one ad
                // showing.
                boolean completed = false;

                @Override
                public void onFailed() {
                    installAfterDownload(url);
                }

                @Override
                public void onClose() {
                    if (completed) {
                        // After ad closed, will start either download or installation..
                        installAfterDownload(url);
                    } else {
                        // Not completed.. don't download
                        Toast.makeText(context, R.string.rewared_ads_warning, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onComplete() {
                    completed = true;
                }
            }, () -> {
                installAfterDownload(url);
            });
        } else {
            installAfterDownload(url);
        }
    }

    /**
     * Shows the spinner and asks the server for the addon by id on a worker thread, then handles
     * the answer on the main thread. A failure shows the server error. A success is parsed, stored
     * as EXTRA_INFO in this activity's own intent and populated. A parse failure toasts and closes
     * the screen.
     */
    private void loadAddon(String addonid) {
        addonId = addonid;
        showLoading();
        new Thread() {
            public void run() {

                // Load addon info from the server.
                HashMap queries = new HashMap();
                queries.put("addonid", addonId);
                AccountManager client = AccountManager.getInstance();
                client.getAddons(queries, new AccountManager.ResponseCallback() {
                    public void onResponse(final boolean success, String message, final Object data) {
                        handler.post(new Runnable() {
                            public void run() {
                                dismissLoading();
                                if (!success) {
                                    UiUtils.showError(context, (JSONObject) data);
                                    return;
                                }
                                AnalyticsTracker.getInstance().logTrackedEvent("Open Detail Addon", new Gson().fromJson("{'from':'addon id'}", Map.class));
                                try {
                                    final Map addon = AddonParser.parse((JSONObject) data);
                                    // Storing the map in the launching intent lets finish and
                                    // onActivityResult read and update it later, just as when the
                                    // caller passes it in.
                                    getIntent().putExtra("EXTRA_INFO", (HashMap) addon);
                                    populateAddon(addon);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(context, "Failed to load data.. Please try again..", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * getNativeAdInfo returns null when no loaded ad is available, and the ad area is then left as
     * it is. Otherwise the unified ad view is inflated without attaching it, filled by AdsManager,
     * and only then added to the layout.
     */
    private void loadNativeAd() {
        HashMap admobItem = AdsManager.getInstance().getNativeAdInfo(context, -1);
        DebugLog.logWarning(DebugLog.getTag(), "ADMOB ADVANCED : " + admobItem);
        if (admobItem == null) {
            return;
        }
        adLayout.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        UnifiedNativeAdView adView;
        adLayout.setVisibility(View.VISIBLE);
        adLayout.removeAllViews();

        Object admobItemValue = admobItem.get("ADMOB_ITEM");

        UnifiedNativeAd nativeAd = (UnifiedNativeAd) admobItemValue;
        adView = (UnifiedNativeAdView) inflater.inflate(R.layout.item_admob_native_unified, adLayout, false);

        DebugLog.logWarning(DebugLog.getTag(), "DBG NATIVE ADS" + " (Unified Ad)" + admobItemValue + " :: " + adView);

        if (adView != null) {
            AdsManager.getInstance().populateAdView(nativeAd, adView);
            adLayout.addView(adView);
        }
    }

    /**
     * Looks up every view that populateAddon and the download code write to, so it must run before
     * them. It may load a native ad, and it ends by laying the screen out for the size measured in
     * onCreate.
     */
    private void initViews() {

        /* Top bar */
        titleText = (TextView) findViewById(R.id.txt_title);
        View backButton = findViewById(R.id.btn_close);
        // RESULT_OK is set here, and finish may replace it with the updated addon data when a
        // review changed the rating.
        backButton.setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
        View moreButton = findViewById(R.id.btn_right);
        moreButton.setOnClickListener(v -> {
            // Without remote config the ratio is 0.0. The options dialog opens right after the
            // interstitial call, without waiting for the ad to close.
            AdsManager.getInstance().showInterstitial(
                    context,
                    remoteConfig != null ? remoteConfig.getValue("ad_fullscreen_ratio_more").asDouble() : 0.0,
                    null
            );

            showMoreOptions();
        });

        /* scroll from left */
        scrollMain = findViewById(R.id.scroll_main);
        scrollRight = findViewById(R.id.scroll_right);

        mainSuggestionContainer = (LinearLayout) findViewById(R.id.main_suggestion_container);
        subSuggestionContainer = (LinearLayout) findViewById(R.id.sub_suggestion_container);

        /* main layout */
        layoutMain = findViewById(R.id.layout_main);

        downloadLayoutMain = findViewById(R.id.download_layout_main);
        downloadLayoutSub = findViewById(R.id.download_layout_sub);

        thumbnailView = (SimpleDraweeView) findViewById(R.id.img_thumbnail);
        downloadContentLayout = (LinearLayout) findViewById(R.id.layout_content_download);


        adLayout = (LinearLayout) findViewById(R.id.ad_layout);


        titleSubText = (TextView) findViewById(R.id.txt_title_sub);
        refText = (TextView) findViewById(R.id.txt_ref);

        typesLayout = (FlowLayout) findViewById(R.id.layout_types);
        descText = (TextView) findViewById(R.id.txt_desc);
        thumbnailsLayout = (FlowLayout) findViewById(R.id.layout_thumbnails);
        badgeNew = (ImageView) findViewById(R.id.badge_new);

        reviewImagesView = findViewById(R.id.review_images);
        reviewCountText = (TextView) findViewById(R.id.txt_review_count);
        reviewLayout = findViewById(R.id.review_form);

        downloadCountText = (TextView) findViewById(R.id.txt_download_count);

        checkedVersionsLayout = (LinearLayout) findViewById(R.id.layout_checked_versions);

        // Check if Admob native enabled..
        double adFrequency = (remoteConfig != null ? remoteConfig.getValue("ad_native_ratio_content").asDouble() : 0.0);
        // rollAdChance decides by the configured ratio; with no remote config the ratio is 0.0.
        if (AddonListAdapter.rollAdChance(adFrequency)) {
            DebugLog.logWarning(DebugLog.getTag(), ":::::: " + adFrequency);
            loadNativeAd();
        }
        // Uses screenWidth and screenHeight, so onCreate must measure the display before calling
        // initViews.
        adjustLayoutForScreen(screenWidth, screenHeight);


    }

    /**
     * "Stop" cancels the DownloadManager task for this URL, and "Continue" only closes the dialog.
     * A DialogException, thrown when the dialog cannot be attached to a window, is logged instead
     * of crashing.
     */
    public void showStopDownloadDialog(final String url) {
        try {
            new MaterialDialog.Builder(context)
                    .title(R.string.stop_download_title)
                    .positiveColorRes(R.color.warm_pink)
                    .positiveText(R.string.stop_download)
                    .negativeColorRes(R.color.slate)
                    .negativeText(R.string.continue_download)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {

                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .onPositive(new MaterialDialog.SingleButtonCallback() {

                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                            // cancel download..
                            DownloadManager.getInstance().cancelTask(url);
                        }
                    }).show();
        } catch (MaterialDialog.DialogException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the row by the same md5Hex(url) key that showDownloadList used. A negative progress
     * hides the bar; other values show it and set the percentage. A log line is written only when
     * the value changes.
     */
    public void updateDownloadProgress(String url, final Integer progress) {
        String hash = AddonUtils.md5Hex(url);
        if (downloadViews.containsKey(hash) && (downloadViews.get(hash) instanceof View)) {
            ProgressBar progressBar = ((View) downloadViews.get(hash)).findViewById(R.id.progress);
            if (progress < 0) {
                progressBar.setVisibility(View.INVISIBLE);
                return;
            }
            progressBar.setVisibility(View.VISIBLE);
            if (progressBar.getProgress() != progress) {
                DebugLog.logWarning(DebugLog.getTag(), "Download Manager : " + progress + " percent.." + url + " :: " + context.toString());
            }
            progressBar.setProgress(progress);
        }
    }

    /**
     * url and md5 are required, but the skin save path passes an empty md5, which passes this
     * check. The file goes to the download base folder, in a subfolder named after the addon id.
     */
    public void startDownload(String addonId, String url, String md5, ProgressBar progress, String filename) {
        if (md5 == null || url == null) {
            Toast.makeText(context, getString(R.string.error_invalid_hash), Toast.LENGTH_LONG).show();
            return;
        }


        String basePath = DownloadManager.getInstance().getDirectory(context, "Download");
        // The file name defaults to the last URL segment. Example: a URL ending in
        // "/files/pack.mcpack" gives "pack.mcpack".
        String fileName = url.substring(url.lastIndexOf("/")).replace("/", "");
        if (filename == null) {
            filename = fileName;
        }

        // After this line dir ends in "/" and then gains another "/", so a base of "/x/Download"
        // gives "/x/Download//42/" for addon 42. The repeated separator resolves like a single
        // one.
        String dir = !basePath.endsWith("/") ? basePath + "/" : basePath;
        dir = dir + "/" + addonId + "/";
        // A false result means DownloadManager would not queue the task, which the else branch
        // reports as too many downloads already running.
        boolean result = DownloadManager.getInstance().startDownload(url, dir + filename, md5, downloadListener);

        if (result) {
            // The skin save path passes no progress bar and ends here, so it skips the stat, the
            // save of downloadInfo and the analytics event.
            if (progress == null) {
                return;
            }
            AccountManager.getInstance().sendDownloadStat(context, addonId);
            if (downloadInfo != null) {
                downloadInfo.save(context);
            }

            progress.setVisibility(View.VISIBLE);
            progress.setProgress(0);

            Gson gson = new Gson();
            // The event map is built as single-quoted JSON, which Gson's lenient parsing accepts; the
            // link is quoted by Gson, since it may hold a quote itself.
            AnalyticsTracker.getInstance().logCustomEvent("Download Start", gson.fromJson("{'addonid':'" + this.addonId + "', 'url':" + gson.toJson(url) + ", 'md5':'" + md5 + "'}", Map.class));

        } else {
            UiUtils.showDialog(context, getString(R.string.error_too_many_downloads_exist));

            AnalyticsTracker.getInstance().logCustomEvent("Download Failed", new Gson().fromJson("{'error':'Too many downloads are already in progress..'}", Map.class));
        }
    }

    /**
     * On success the row switches to the install look, unless the URL ends in ".png", since skin
     * images are saved rather than installed. Failures switch it back to the download look. The
     * progress bar is hidden in both cases.
     */
    public void updateDownloadButton(String url, boolean success) {
        String hash = AddonUtils.md5Hex(url);
        if (downloadViews.containsKey(hash) && (downloadViews.get(hash) instanceof View)) {
            View downloadPanel = (View) downloadViews.get(hash);
            ImageView icon = downloadPanel.findViewById(R.id.img_icon);
            TextView downloadType = (TextView) downloadPanel.findViewById(R.id.txt_ref_type);
            ProgressBar progress = (ProgressBar) downloadPanel.findViewById(R.id.progress);
            progress.setVisibility(View.INVISIBLE);
            if (success && !url.toLowerCase().endsWith(".png")) {
                downloadPanel.findViewById(R.id.bg).setBackgroundResource(R.drawable.bg_rect_install);
                icon.setImageResource(R.drawable.ic_install);
                downloadType.setText(getString(R.string.install));
            } else {
                downloadPanel.findViewById(R.id.bg).setBackgroundResource(R.drawable.bg_rect_downlaod);
                icon.setImageResource(R.drawable.ic_download);
                downloadType.setText(getString(R.string.download));
            }
            DebugLog.logWarning(DebugLog.getTag(), "Download Manager : downloaded [" + success + "] url : " + url + " :: " + context.toString());
        }
    }

    /**
     * Fills every part of the screen from one addon map. It runs again with the same map after a
     * review returns, so each section clears or replaces what it showed before. The map must hold
     * a non-empty "images" list, a "downloads" list and a "ref" map. Otherwise a cast, get(0) or
     * get on null throws, and onCreate's catch handles ClassCastException and NullPointerException
     * by closing the screen.
     */
    public void populateAddon(final Map addon) {

        HashMap mcversion;
        DebugLog.logWarning(DebugLog.getTag(), "Load Info ::: " + addon);

        /**
         * Set addonId for download state tracking...
         * */
        if (addon.containsKey("id")) {
            // Set before the analytics event and the download code, which build folder paths and
            // events from addonId.
            addonId = addon.get("id").toString();
        }

        if (addon.containsKey("share")) {
            shareInfo = (HashMap) addon.get("share");
        }
        AnalyticsTracker.getInstance().logCustomEvent("Open Addon Detail", new Gson().fromJson("{'addonid':'" + addonId + "'}", Map.class));
        /* Save recent item */
        AddonUtils.saveRecentItem(context, addon);


        // A map that cannot be converted becomes an empty HashMap. showVersionInfo then finds no
        // required version and shows only the missing-directory note if needed.
        if (addon.containsKey("mcversion")) {
            mcversion = (HashMap) TypeConverter.convertOrDefault(addon.get("mcversion"), HashMap.class, new HashMap());
            /** Show mcversion information */
            showVersionInfo(mcversion);
        } else {
            checkedVersionsLayout.setVisibility(View.GONE);
        }


        titleText.setText(TypeConverter.convertOrDefault(addon.get("title"), String.class, ""));


        // The image list is copied because the first entry is removed below. Removing it from the
        // map's own list would drop another image on every repeat call with the same map.
        ArrayList images = new ArrayList();
        images.addAll((ArrayList) addon.get("images"));

        // The first image becomes the header thumbnail. With both sizes positive, its aspect ratio
        // follows them: 1280 by 720 gives 1280 / 720 = 1.78.
        HashMap image = (HashMap) images.get(0);
        this.imageUrl = String.valueOf(image.get("url"));
        thumbnailView.setImageURI(this.imageUrl);
        if (image.containsKey("width") && image.containsKey("height")) {
            int imgWidth = TypeConverter.convertOrDefault(image.get("width"), Integer.class, 0);
            int imgHeight = TypeConverter.convertOrDefault(image.get("height"), Integer.class, 0);
            if (imgWidth > 0 && imgHeight > 0) {
                thumbnailView.setAspectRatio(imgWidth / (float) imgHeight);
            }
        }


        // Copied for the same reason as the images. showDownloadList reads this copy later on the
        // main thread.
        downloads = new ArrayList();
        downloads.addAll((ArrayList) addon.get("downloads"));

        // show download list.
        showDownloadList();

        // The Gson round trip turns the map into an Addon and then adds each download map to it.
        // Any failure is only logged, leaving downloadInfo as it was from an earlier call, or
        // null.
        try {
            Gson gson = new Gson();
            String json = AddonParser.toJson(addon);
            downloadInfo = gson.fromJson(json, Addon.class);
            if (addon.containsKey("downloads")) {
                List downloadItems = (List) addon.get("downloads");
                for (Object deliverable : downloadItems) {
                    if (deliverable instanceof HashMap) {
                        HashMap deliverableMap = (HashMap) deliverable;

                        downloadInfo.parseDownloadItem(deliverableMap);
                    }
                }
                DebugLog.logWarning(DebugLog.getTag(), "Download Items.." + downloadInfo.getDownloadItems());
                if (downloadInfo.getDownloadItems() != null) {
                    DebugLog.logWarning(DebugLog.getTag(), "Download Items.. count : " + downloadInfo.getDownloadItems().size());
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The history row is shown only when "changelogs" exists. Tapping it passes the list, or
        // null if it cannot be converted, to HistoryActivity.
        findViewById(R.id.layout_history).setVisibility(addon.containsKey("changelogs") ? View.VISIBLE : View.GONE);
        if (addon.containsKey("changelogs")) {
            ArrayList histories = TypeConverter.convertOrDefault(addon.get("changelogs"), ArrayList.class, null);
            findViewById(R.id.layout_history).setOnClickListener(v -> startActivity(new Intent(context, HistoryActivity.class).putExtra("EXTRA_HISTORY", histories)));

        }

        /*
         * The first image is the main thumbnail; the rest are shown in the thumbnails area.
         */

        images.remove(0);


        thumbnailsLayout.removeAllViews();
        thumbnailsLayout.setRowSpacing(AddonListAdapter.dpToPx(4));

        for (Object thumbs : images) {
            if (!(thumbs instanceof HashMap)) {
                continue;
            }

            HashMap metainfo = (HashMap) thumbs;
            String url = String.valueOf(metainfo.get("url"));
            // Missing sizes default to -1 and -2, which equal MATCH_PARENT and WRAP_CONTENT when
            // used as a layout size below. The aspect ratio falls back to 1.33 whenever either
            // value is not positive.
            int width = TypeConverter.convertOrDefault(metainfo.get("width"), Integer.class, -1);
            int height = TypeConverter.convertOrDefault(metainfo.get("height"), Integer.class, -2);

            // Entries without "video" or "youtube" become plain image views of full width. Their
            // minimum height is 40 dp, so an image that has not loaded yet still takes up space.
            if (!metainfo.containsKey("video") && !metainfo.containsKey("youtube")) {
                SimpleDraweeView photoView = new SimpleDraweeView(context);
                photoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                photoView.setBackgroundResource(R.drawable.bg_rect_stroke_placeholder);
                photoView.setScaleType(ImageView.ScaleType.FIT_XY);
                photoView.setImageURI(url);
                photoView.setMinimumHeight(AddonListAdapter.dpToPx(40));
                if (width > 0 && height > 0) {
                    photoView.setAspectRatio((width / (float) height));

                } else {
                    photoView.setAspectRatio(1.33f);
                }
                thumbnailsLayout.addView(photoView);
            } else {
                // A "video" entry plays its URL directly. A "youtube" entry turns its id into a
                // watch URL, and the play button below then opens that URL with another app.
                String videoUrl = null;
                if (metainfo.containsKey("video") && (((Map) metainfo.get("video")).get("url") != null)) {
                    videoUrl = ((Map) metainfo.get("video")).get("url").toString();
                } else if (metainfo.containsKey("youtube") && (((Map) metainfo.get("youtube")).get("id") != null)) {
                    videoUrl = "https://www.youtube.com/watch?v=" + ((Map) metainfo.get("youtube")).get("id").toString();
                }
                final boolean isYoutube = videoUrl.contains("www.youtube.com");
                final String videoPath = videoUrl;
                // Each video or youtube entry gets its own view; youtube ones open in a viewer.
                View videoLayout = getLayoutInflater().inflate(R.layout.item_imageview_with_video, null);
                SimpleDraweeView photoImageView = (SimpleDraweeView) videoLayout.findViewById(R.id.item_image);
                VideoView videoView = (VideoView) videoLayout.findViewById(R.id.item_video);
                ImageButton playButton = (ImageButton) videoLayout.findViewById(R.id.item_btn_play);
                ProgressBar videoProgress = (ProgressBar) videoLayout.findViewById(R.id.item_progress);
                try {
                    if (isYoutube) {
                        ((Map) metainfo.get("youtube")).get("id").toString();
                    }
                    // Here height is the raw "height" value used as a layout height in pixels. A
                    // missing value is -2, which is WRAP_CONTENT.
                    photoImageView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

                    photoImageView.setImageResource(R.drawable.bg_rect_stroke_placeholder);
                    photoImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    photoImageView.setImageURI(url);
                    photoImageView.setMinimumHeight(AddonListAdapter.dpToPx(40));
                    if (width > 0 && height > 0) {
                        photoImageView.setAspectRatio((width / (float) height));

                    } else {
                        photoImageView.setAspectRatio(1.33f);
                    }

                    videoProgress.setVisibility(View.GONE);
                    // The first tap on a non-YouTube entry attaches a MediaController, sets the
                    // URI and shows the spinner. The prepared callback starts playback, hides the
                    // spinner and stores the controller as the view's tag. Later taps find the tag
                    // and only call start. The completion listener restarts the clip, so it loops.
                    playButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (isYoutube) {
                                startActivity(new Intent("android.intent.action.VIEW", Uri.parse(videoPath)));
                                return;
                            }
                            videoProgress.setVisibility(View.VISIBLE);
                            videoView.setVisibility(View.VISIBLE);

                            if (videoView.getTag() == null) {
                                final MediaController controller = new MediaController(context);
                                controller.setAnchorView(videoView);
                                Uri video = Uri.parse(videoPath);
                                videoView.setMediaController(controller);
                                videoView.setVideoURI(video);

                                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                                    public void onPrepared(MediaPlayer mp) {
                                        videoView.start();
                                        videoView.setTag(controller);
                                        videoProgress.setVisibility(View.GONE);
                                    }
                                });
                                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    public void onCompletion(MediaPlayer mediaPlayer) {
                                        videoView.start();
                                    }
                                });
                            } else {
                                videoView.start();
                            }
                        }
                    });

                    thumbnailsLayout.addView(videoLayout);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        titleSubText.setText(TypeConverter.convertOrDefault(addon.get("title"), String.class, ""));

        // "ref" must be a map. Missing url, title or type values become empty strings, and an
        // empty type opens the link in WebviewActivity.
        final String refUrl = TypeConverter.convertOrDefault(((HashMap) addon.get("ref")).get("url"), String.class, "");
        final String refTitle = TypeConverter.convertOrDefault(((HashMap) addon.get("ref")).get("title"), String.class, "");
        final String refType = TypeConverter.convertOrDefault(((HashMap) addon.get("ref")).get("type"), String.class, "");
        refText.setClickable(true);
        refText.setPaintFlags(refText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        refText.setText(refTitle);
        refText.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                HashMap refEvent = new HashMap();
                refEvent.put("link", refUrl);
                refEvent.put("title", refTitle);
                AnalyticsTracker.getInstance().logCustomEvent("Open Reference", refEvent);
                DebugLog.logWarning(DebugLog.getTag(), "refType : " + refType);
                // An empty or "default" ref type opens the link in WebviewActivity. Any other type
                // hands the URL to the system.
                if ((refType.length() == 0 || refType.equalsIgnoreCase("default"))) {
                    Intent intent = new Intent(context, WebviewActivity.class);
                    intent.putExtra("WEBVIEW_TITLE", refTitle);
                    intent.putExtra("WEBVIEW_URL", refUrl);
                    startActivity(intent);
                } else {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse(refUrl)));
                }

            }
        });

        showTags(addon);

        showDescription(addon);


        if (addon != null) {
            reviewLayout.setTag(addon);
            reviewLayout.setOnClickListener(reviewClickListener);
        }

        // All counts stay 0 unless present. The rating count and average come from stat.rate. The
        // download count is read only when stat.review.count also exists, so without a review
        // count it stays 0.
        int reviewCount = 0;
        int downloadCount = 0;
        float rateAvg = 0.0f;
        Map reviewInfo;
        if (addon.containsKey("stat")) {
            reviewInfo = (Map) addon.get("stat");
            if (reviewInfo.containsKey("rate")) {
                Map rate = (Map) reviewInfo.get("rate");
                if (rate.containsKey("count")) {
                    reviewCount = ((Integer) TypeConverter.convert(rate.get("count"), Integer.class)).intValue();
                }
                if (rate.containsKey("sum")) {
                    ((Double) TypeConverter.convert(rate.get("sum"), Double.class)).doubleValue();
                }
                if (rate.containsKey("avg")) {
                    rateAvg = ((Float) TypeConverter.convert(rate.get("avg"), Float.class)).floatValue();
                }
            }
            if (reviewInfo.containsKey("review")) {
                Map review = (Map) reviewInfo.get("review");
                if (review.containsKey("count")) {
                    ((Integer) TypeConverter.convert(review.get("count"), Integer.class)).intValue();
                    if (reviewInfo.containsKey("download") && ((Map) reviewInfo.get("download")).containsKey("count")) {
                        downloadCount = ((Integer) TypeConverter.convert(((Map) reviewInfo.get("download")).get("count"), Integer.class)).intValue();
                    }
                }
            }
        }
        // The average from stat.rate.avg sets the stars. The stars also open reviews, with the
        // addon map as their tag.
        updateRatingStars((RelativeLayout) reviewImagesView, rateAvg);
        reviewImagesView.setTag(addon);
        reviewImagesView.setClickable(true);
        reviewImagesView.setOnClickListener(reviewClickListener);
        reviewCountText.setText(AddonUtils.formatCount(reviewCount, true));

        downloadCountText.setText(AddonUtils.formatCount(downloadCount, true));

        // The badge is shown whenever a "badge" key exists, and selected only for type "dark". A
        // badge map without "type" is caught as a NullPointerException and leaves the earlier
        // selected state.
        if (addon.containsKey("badge")) {
            badgeNew.setVisibility(View.VISIBLE);
            try {
                String badgeType = ((Map) addon.get("badge")).get("type").toString();
                if (badgeType.equalsIgnoreCase("dark")) {
                    badgeNew.setSelected(true);
                } else {
                    badgeNew.setSelected(false);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            badgeNew.setVisibility(View.INVISIBLE);
        }

        /*
          DownloadManager listener
         */
        DownloadManager.getInstance().resetDownloadListener();
        // The reset above drops any earlier registration. Only URLs of HashMap entries that have a
        // "url" are registered, so the listener hears only about this addon's files.
        if (this.downloads != null && this.downloads.size() > 0) {
            ArrayList urls = new ArrayList();
            for (Object d : this.downloads) {
                if (d instanceof HashMap) {
                    HashMap download = (HashMap) d;
                    if (download != null && download.containsKey("url")) {
                        urls.add(String.valueOf(download.get("url")));
                    }
                }
            }
            DebugLog.logWarning(DebugLog.getTag(), "DownloadManager set keys " + urls);
            DownloadManager.getInstance().setDownloadListener(urls, this.downloadListener);
        }
        loadSuggestions();
    }

    /**
     * Asks the server for addons like this one and adds a card for each, once, to the column that
     * adjustLayoutForScreen keeps the side views in.
     */
    private void loadSuggestions() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("addonid", addonId);
        AccountManager.getInstance().recommend(params, (success, cursor, data) -> handler.post(() -> {
            // Does nothing after a failure, when the data is not a JSONArray, when cards already
            // exist from an earlier call, or when the activity is closing.
            if (!success || !(data instanceof JSONArray) || !sideViews.isEmpty() || isFinishing()) {
                return;
            }
            // Uses whichever suggestion column adjustLayoutForScreen made visible.
            LinearLayout container = scrollRight.getVisibility() == View.VISIBLE ? subSuggestionContainer : mainSuggestionContainer;
            try {
                for (Object item : AddonParser.parseArray((JSONArray) data)) {
                    FrameLayout card = new FrameLayout(context);
                    // Each card needs its own generated id, because the fragment transaction
                    // places the fragment by container id.
                    card.setId(View.generateViewId());
                    container.addView(card);
                    sideViews.put(((Map) item).get("id"), card);
                    Bundle args = new Bundle();
                    args.putSerializable("ADDON", (HashMap) item);
                    Fragment fragment = new AddonSuggestionFragment();
                    fragment.setArguments(args);
                    // commitAllowingStateLoss lets the fragment be added even when the response
                    // arrives after the activity saved its state.
                    getSupportFragmentManager().beginTransaction().add(card.getId(), fragment).commitAllowingStateLoss();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }));
    }

    /**
     * Returns true only when the download's ad type appears in the comma-separated
     * "disabled_download_ad_formats" config value. The match ignores case and surrounding spaces:
     * "video, banner" and type "Video" give true. No config, no "ad" key, a missing type or an
     * "ad" value that is not a map all give false.
     */
    public boolean isDownloadAdDisabled(HashMap download) {
        if (this.remoteConfig == null) {
            return false;
        }
        String disabledFormats = this.remoteConfig.getValue("disabled_download_ad_formats").asString();
        if (!download.containsKey("ad")) {
            return false;
        }
        try {
            String adType = String.valueOf(((Map) download.get("ad")).get("type"));
            if (adType == null || adType.length() <= 0 || adType.equalsIgnoreCase("null")) {
                return false;
            }
            for (String f : disabledFormats.split(",")) {
                if (adType.toLowerCase().contentEquals(f.trim().toLowerCase())) {
                    return true;
                }
            }
        } catch (ClassCastException e) {
        } catch (NullPointerException e2) {
        }
        return false;
    }

    /**
     * Copies the file to app storage and builds a VIEW intent for it. Returns true when the intent
     * was started or the version confirmation dialog was shown. Returns false when the copy is
     * missing or no app handles it; installAfterDownload then redraws the download list.
     */
    public boolean installAddon(String path) {
        showLoading();
        // The file is copied out before launch, replacing an existing copy with the same name.
        String savedPath = copyToPublicStorage(this, path);
        File file = new File(savedPath);
        if (file.exists()) {
            // Takes the extension with its dot, so "pack.mcpack" gives ".mcpack". On older devices
            // the MIME type becomes "application/.mcpack".
            String format = savedPath.substring(savedPath.lastIndexOf("."));
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri fileUri = FileProvider.getUriForFile(this, "com.dradevik.mcpeaddons.provider", file);
                intent = new Intent("android.intent.action.VIEW");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setData(fileUri);
            } else {
                intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.fromFile(file), "application/" + format);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // The interstitial is requested but not waited on. The install intent is started
            // straight after, whatever the ad does.
            if (AppConfig.adsEnabled) {
                double adFrequency = (remoteConfig != null ? remoteConfig.getValue("ad_fullscreen_ratio_launch").asDouble() : 0.0);
                AdsManager.getInstance().showInterstitial(context, adFrequency, new AdsManager.DismissListener() {
                    @Override
                    public void onDismiss() {
                        DebugLog.logWarning(DebugLog.getTag(), "ADS] [Interstitial] Interstitial Ads dismissed.. launch");
                    }
                });
            }
            dismissLoading();

            // A version warning replaces the direct launch with a confirmation dialog. Continuing
            // starts the same intent, and cancelling only closes the dialog.
            if (!hasVersionWarning) {
                try {
                    startActivity(intent);
                    AnalyticsTracker.getInstance().logCustomEvent("Install Addon", new Gson().fromJson("{'addonid':'" + this.addonId + "'}", Map.class));
                    return true;
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, getString(R.string.error_not_found_mcpe_dir), Toast.LENGTH_LONG).show();
                    AnalyticsTracker.getInstance().logCustomEvent("Install Failed", new Gson().fromJson("{'error':'not found minecraft'}", Map.class));
                }
            } else {

                try {

                    new MaterialDialog.Builder(context)
                            .content(getString(R.string.warnning_installed_version_low))
                            .positiveText(getString(R.string.warnning_installed_version_low_continue))
                            .positiveColorRes(R.color.slate)
                            .negativeText(getString(R.string.warnning_installed_version_low_cancel))
                            .negativeColorRes(R.color.warm_pink)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                    materialDialog.dismiss();
                                    try {
                                        startActivity(intent);
                                        AnalyticsTracker.getInstance().logCustomEvent("Install Addon", new Gson().fromJson("{'addonid':'" + addonId + "'}", Map.class));

                                    } catch (ActivityNotFoundException e) {
                                        Toast.makeText(context, getString(R.string.error_not_found_mcpe_dir), Toast.LENGTH_LONG).show();
                                        AnalyticsTracker.getInstance().logCustomEvent("Install Failed", new Gson().fromJson("{'error':'not found minecraft'}", Map.class));
                                    }
                                }
                            }).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            materialDialog.dismiss();
                        }

                    }).show();
                } catch (MaterialDialog.DialogException e) {
                    e.printStackTrace();
                }
                return true;
            }
        } else {
            Toast.makeText(context, getString(R.string.error_install_not_found), Toast.LENGTH_SHORT).show();
            dismissLoading();
            AnalyticsTracker.getInstance().logCustomEvent("Install Re-download", new Gson().fromJson("{'error':'not found addon'}", Map.class));
        }
        return false;
    }

    /**
     * Handles only downloads whose URL ends in ".png". It returns true once the options dialog is
     * set up, so the caller skips its own download and install flow, and false for any other
     * download.
     */
    public boolean showSkinImageOptions(HashMap download) {
        if (!download.containsKey("url")) {
            return false;
        }
        String url = String.valueOf(download.get("url"));
        if (!url.endsWith(".png")) {
            return false;
        }

        String md5 = null;
        if (download.containsKey("md5")) {
            md5 = download.get("md5").toString();
        }
        final String downloadUrl = url;
        try {
            new MaterialDialog.Builder(context)
                    .items(new String[]{
                            getString(R.string.dialog_skin_option_save_photo),
                            getString(R.string.dialog_skin_option_how_to)

                    })
                    .itemsCallback(new MaterialDialog.ListCallback() {

                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            // "Save" first needs storage access. When a request is started, the
                            // download map is kept and onRequestPermissionsResult opens this
                            // dialog again after a grant. Without a pending request, startDownload
                            // fetches the image with an empty md5 and no progress bar.
                            if (which == 0) {
                                // check permission first.
                                if (requestPermission((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE, 999)) {
                                    DebugLog.logWarning(DebugLog.getTag(), "Permission Requested...");
                                    pendingSkinInfo = download;
                                    return;
                                }
                                startDownload(
                                        addonId,
                                        downloadUrl,
                                        "",
                                        null,
                                        null);
                            } else if (which == 1) {
                                // "How to" opens the tutorial address from remote config in
                                // WebviewActivity. Without remote config, the NullPointerException
                                // is caught and the page opens with an empty URL.
                                Intent intent = new Intent(context, WebviewActivity.class);
                                intent.putExtra("WEBVIEW_TITLE", text.toString());
                                String url = "";
                                try {
                                    DebugLog.logWarning(DebugLog.getTag(), "Fetch..... " + remoteConfig.getValue("skin_import_tutorial_url").asString());
                                    url = remoteConfig.getValue("skin_import_tutorial_url").asString();
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                } catch (ClassCastException e2) {
                                    e2.printStackTrace();
                                } catch (Exception e3) {
                                    e3.printStackTrace();
                                }
                                intent.putExtra("WEBVIEW_URL", url);
                                startActivity(intent);
                            }
                            dialog.dismiss();
                        }
                    })
                    .show();
        } catch (MaterialDialog.DialogException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Runs only for files already downloaded. When the file is gone, the list is redrawn so its
     * row returns to the download state. With storage access granted, the install runs after 500
     * ms behind the spinner. When a request is started instead, the path waits in
     * pendingInstallPath for request 998.
     */
    public void installAfterDownload(String url) {
        if (!DownloadManager.getInstance().isDownloaded(context, addonId, url)) {
            showDownloadList();
            return;
        }
        final String installTargetPath = DownloadManager.getInstance().getDownloadPath(context, addonId, url);
        if (!requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 998)) {
            showLoading();
            handler.postDelayed(new Runnable() {
                public void run() {
                    // A false result means the copied file was missing or no app took the intent,
                    // so the list is redrawn to show the row's real state.
                    if (!installAddon(installTargetPath)) {
                        showDownloadList();
                    }
                    dismissLoading();
                }
            }, 500);
        } else {
            DebugLog.logWarning(DebugLog.getTag(), "Permission Requested...");
            pendingInstallPath = installTargetPath;
        }
    }

    /**
     * Builds one SEND intent per app that accepts plain text, each pinned to that app's package.
     * The first becomes the chooser's main target and the rest go in as EXTRA_INITIAL_INTENTS.
     * Nothing happens when no app accepts text.
     */
    public void shareText(String shareBody) {
        Intent share = new Intent("android.intent.action.SEND");
        share.setType("text/plain");

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(share, 0);
        if (!activityList.isEmpty()) {
            ArrayList targetedShareIntents = new ArrayList();
            for (ResolveInfo app : activityList) {
                String packageName = app.activityInfo.packageName;
                Intent targetedShare = new Intent("android.intent.action.SEND");
                targetedShare.setType("text/plain");
                // && binds tighter than ||, so this reads A || (!B && (C || D)). C or D already
                // rule out B, so the subject is set for package A or either of the two mail
                // package names.
                if ("com.facebook.android".equals(packageName) || !"com.twitter.android".equals(packageName)
                        && ("com.google.android.gm".equals(packageName) || "com.android.email".equals(packageName))) {
                    targetedShare.putExtra(Intent.EXTRA_SUBJECT, "Addons for Minecraft");
                }
                targetedShare.putExtra(Intent.EXTRA_TEXT, shareBody);

                targetedShare.setPackage(packageName);
                targetedShareIntents.add(targetedShare);
            }

            Intent chooserIntent = Intent.createChooser((Intent) targetedShareIntents.remove(0),
                    "Share..");
            // add the rest of the intents
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
            startActivity(chooserIntent);
        }
    }

    /**
     * Builds the menu list. Report is always present, Share is added when shareInfo exists, and
     * Translate is added when the PREF_TRANSLATE_ENABLE pref is on and the device language is not
     * English. Taps are matched by label text, and Translate by prefix, since its label ends with
     * the language name.
     */
    public void showMoreOptions() {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(getLayoutInflater().inflate(R.layout.dialog_more_option, null));
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        menuItems = new String[]{getString(R.string.report)};
        if ((this.shareInfo != null)) {
            ArrayList item = new ArrayList();
            item.addAll(Arrays.asList(menuItems));
            item.add(getString(R.string.share));
            menuItems = (String[]) item.toArray(new String[item.size()]);
        }

        String lang = Locale.getDefault().getLanguage();
        if ((this.prefs != null)) {
            ArrayList item = new ArrayList();
            item.addAll(Arrays.asList(menuItems));
            if (prefs.getBoolean("PREF_TRANSLATE_ENABLE", false) && !lang.equalsIgnoreCase("en")) {
                item.add(getString(R.string.translate) + " to " + Locale.getDefault().getDisplayLanguage());
                menuItems = (String[]) item.toArray(new String[item.size()]);
            }
        }

        ListView list = (ListView) dialog.findViewById(R.id.list);
        final ArrayAdapter adapter = new ArrayAdapter(context, R.layout.item_more_text, menuItems);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String key = (String) adapter.getItem(position);
                DebugLog.logWarning(DebugLog.getTag(), " Option clicked ... ::::" + key);
                if (key.contentEquals(getString(R.string.report))) {
                    if (addonId != null) {
                        Intent intent = new Intent(context, ReportActivity.class);
                        intent.putExtra("ADDON_ID", addonId);
                        startActivity(intent);
                    }
                } else if (key.contentEquals(getString(R.string.share))) {
                    if (addonId != null) {
                        shareAddon();
                    }
                } else if (key.startsWith(getString(R.string.translate))) {
                    // Most language codes are passed as they are, but Chinese is sent as "zh-cn".
                    String code = Locale.getDefault().getLanguage().toLowerCase();
                    if (code.equalsIgnoreCase("zh")) {
                        code = "zh-cn";
                    }
                    DebugLog.logWarning(DebugLog.getTag(), "Translate to.. " + Locale.getDefault().getDisplayLanguage() + " : " + Locale.getDefault().getLanguage() + " :: " + code);
                    translateDescription(code);
                }
                dialog.dismiss();
            }
        });
        // The width is set after setContentView and before show, so the dialog fits its content
        // instead of spanning the screen.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        dialog.show();
    }

    /**
     * Asks the server for a map of phrases to their translations, then replaces each key wherever
     * it occurs in the description as shown. Example: {"Hello":"Hola"} turns "Hello world" into
     * "Hola world". Keys are applied in the map's order, so a later key can also match text
     * produced by an earlier one. Setting a plain string drops the link spans.
     */
    public void translateDescription(final String lang) {
        showLoading();
        new Thread() {
            public void run() {
                AccountManager.getInstance().translate(addonId, lang, new AccountManager.ResponseCallback() {
                    public void onResponse(boolean success, String message, final Object data) {
                        DebugLog.logWarning(DebugLog.getTag(), "TEST " + success + " ] " + data);
                        // Runs on the callback's thread, which is fine because dismissLoading
                        // posts to handler.
                        dismissLoading();
                        if (success) {
                            handler.post(new Runnable() {
                                public void run() {
                                    String conv = String.valueOf(descText.getText());
                                    try {
                                        Map<String, Object> changes = AddonParser.parse((JSONObject) data);
                                        for (Object keyString : changes.keySet()) {
                                            String k = String.valueOf(keyString);
                                            conv = conv.replace(k, String.valueOf(changes.get(k)));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    descText.setText(conv);
                                }
                            });
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * A screen at the root of its task starts MainActivity first, so closing it leaves the user in
     * the app. When a review changed the rating, the stored addon map is returned as UPDATE_INFO
     * with "bookmarked" set to false. Fragments are removed one transaction each before
     * super.finish, followed by the slide-out animation.
     */
    @Override
    public void finish() {
        // to update previous activity

        if (isTaskRoot()) {
            DebugLog.logWarning(DebugLog.getTag(), "Need to start new..");
            Intent intent = new Intent(context, MainActivity.class);
            startActivity(intent);
            resultUpdated = false;
        }

        if (resultUpdated) {
            Intent data = getIntent();
            if (data.getSerializableExtra("EXTRA_INFO") != null && (data.getSerializableExtra("EXTRA_INFO") instanceof HashMap)) {
                HashMap item = (HashMap) data.getSerializableExtra("EXTRA_INFO");
                item.put("bookmarked", false);
                data.putExtra("UPDATE_INFO", item);
                setResult(RESULT_OK, data);
            }
        }
        List<Fragment> list = getSupportFragmentManager().getFragments();
        if (list != null) {
            for (Fragment f : list) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(f);
                transaction.commitAllowingStateLoss();
            }
        }
        super.finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * Rebuilds the download rows on the main thread. Each HashMap with a non-empty "url" gets one
     * row, and its install or download look comes from DownloadManager.isDownloaded. Rows of
     * downloads still running show their progress bar from 0. Each row is stored in downloadViews
     * under md5Hex(url), so later callbacks find it.
     */
    public void showDownloadList() {
        if (this.downloads == null) {
            return;
        }


        handler.post(new Runnable() {
            public void run() {
                downloadContentLayout.removeAllViewsInLayout();
                int i = 0;

                /* show download listinfo  (mcworld, mcpack */
                for (Object d : downloads) {
                    if (d instanceof HashMap) {
                        final HashMap downloadMap = (HashMap) d;
                        View item = getLayoutInflater().inflate(R.layout.item_download, null, false);

                        String url = TypeConverter.convertOrDefault(downloadMap.get("url"), String.class, "");
                        if (url.length() == 0) {
                            continue;
                        }

                        // A hash of the URL, not the file's checksum. This key ties the row to
                        // downloadViews and to the two update methods.
                        final String md5 = AddonUtils.md5Hex(url);
                        String prefix = "(" + TypeConverter.convertOrDefault(downloadMap.get("title"), String.class, "") + ")";

                        String suffix = null;

                        if (downloadMap.containsKey("length")) {
                            // Going through a string and a double accepts both 2048 and 2048.0, as
                            // JSON numbers may be parsed either way.
                            long bytes = (long) Double.parseDouble(String.valueOf(downloadMap.get("length")));
                            suffix = " - " + AddonUtils.formatBytes(bytes, true);
                            prefix = prefix + suffix;
                        }

                        ImageView iconView = item.findViewById(R.id.img_icon);
                        TextView refTypeText = (TextView) item.findViewById(R.id.txt_ref_type);
                        TextView refTitleText = (TextView) item.findViewById(R.id.txt_ref_title);

                        if (DownloadManager.getInstance().isDownloaded(context, addonId, url)) {
                            item.findViewById(R.id.bg).setBackgroundResource(R.drawable.bg_rect_install);
                            iconView.setImageResource(R.drawable.ic_install);
                            refTypeText.setText(getString(R.string.install));
                        } else {
                            item.findViewById(R.id.bg).setBackgroundResource(R.drawable.bg_rect_downlaod);
                            iconView.setImageResource(R.drawable.ic_download);
                            refTypeText.setText(getString(R.string.download));
                        }

                        boolean isDownloading = DownloadManager.getInstance().isRunning(url);
                        ProgressBar progressBar = (ProgressBar) item.findViewById(R.id.progress);
                        progressBar.setVisibility(View.INVISIBLE);
                        progressBar.setTag(url);
                        if (isDownloading) {
                            DebugLog.logWarning(DebugLog.getTag(), "Downloading ::: " + url);
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.setProgress(0);
                        }

                        // show the file size in a smaller font.
                        if (suffix != null) {
                            SpannableString spannableString = new SpannableString(prefix);
                            int idx = prefix.indexOf(suffix);

                            spannableString.setSpan(new RelativeSizeSpan(0.7f), idx, idx + suffix.length(), 0);
                            refTitleText.setText(spannableString, TextView.BufferType.SPANNABLE);
                        } else {
                            refTitleText.setText(prefix);
                        }


                        item.findViewById(R.id.btn_content).setTag(downloadMap);
                        item.findViewById(R.id.btn_content).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                boolean isDownloadRunning = DownloadManager.getInstance().isRunning(url);
                                boolean isExist = DownloadManager.getInstance().isDownloaded(context, addonId, url);
                                DebugLog.logWarning(DebugLog.getTag(), "Download ::: " + v.getTag() + " ::: " + isExist);

                                // A tap on a running download offers to stop it instead of
                                // starting it again.
                                if (isDownloadRunning) {
                                    showStopDownloadDialog(url);
                                    return;
                                } else if (isDownloadRunning && !isExist) {
                                    DebugLog.logWarning(DebugLog.getTag(), "Downloading ::: " + md5);
                                    return;
                                }

                                /**
                                 *  Skin images are handled separately.
                                 * */
                                final HashMap download = (HashMap) v.getTag();
                                if (showSkinImageOptions(download)) {
                                    return;
                                }
                                String downloadedUrl = null;
                                // Before a new download, a download-specific "ad" opens its URL in
                                // WebviewActivity, unless its format is disabled in config.
                                // Otherwise, with ads on, an interstitial is requested; without
                                // config the ratio is 1.0, and 0 when "interruptable" is false. In
                                // every case the download itself starts at once with the server's
                                // md5.
                                if (!isExist) {
                                    /*-------------------------------------------------------------------------------------------------------
                                     * Download (with optional ad support)
                                     --------------------------------------------------------------------------------------------------------*/
                                    boolean isDownloadAdDisabled = isDownloadAdDisabled(download);
                                    if (download.containsKey("ad") && !isDownloadAdDisabled) {
                                        try {
                                            Intent intent = new Intent(context, WebviewActivity.class);
                                            intent.putExtra("WEBVIEW_TITLE", "");
                                            intent.putExtra("WEBVIEW_URL", ((HashMap) download.get("ad")).get("url").toString());
                                            startActivity(intent);
                                        } catch (ClassCastException e) {
                                            e.printStackTrace();
                                        } catch (NullPointerException e) {
                                            e.printStackTrace();
                                        }
                                    } else if (AppConfig.adsEnabled) {
                                        double adFrequency = (remoteConfig != null ? remoteConfig.getValue("ad_fullscreen_ratio_download").asDouble() : 1.0);
                                        if (download.containsKey("interruptable") && !((Boolean) download.get("interruptable")).booleanValue()) {
                                            adFrequency = 0;
                                        }

                                        AdsManager.getInstance().showInterstitial(context, adFrequency, new AdsManager.DismissListener() {
                                            @Override
                                            public void onDismiss() {
                                                DebugLog.logWarning(DebugLog.getTag(), "ADS] [Interstitial] Interstitial Ads dismissed.. download");
                                            }
                                        });
                                    }

                                    String hash = null;
                                    if (download.containsKey("md5")) {
                                        hash = download.get("md5").toString();
                                    }
                                    String downloadUrl = null;
                                    if (download.containsKey("url")) {
                                        downloadUrl = String.valueOf(download.get("url"));
                                    }
                                    startDownload(
                                            addonId,
                                            downloadUrl,
                                            hash,
                                            progressBar,
                                            null);
                                } else {
                                    // A file already on disk goes through downloadWithAd. A notice
                                    // is shown first unless DO_NOT_SHOW_AGAIN is set, and both of
                                    // its buttons continue; the second one also saves the flag
                                    // with a synchronous commit.
                                    if (download.containsKey("url")) {
                                        downloadedUrl = String.valueOf(download.get("url"));
                                    }
                                    if (prefs.getBoolean("DO_NOT_SHOW_AGAIN", false)) {
                                        downloadWithAd(downloadedUrl);
                                    } else {
                                        final String installUrl = downloadedUrl;
                                        try {
                                            new MaterialDialog.Builder(context)
                                                    .content(R.string.dialg_black_out_content)
                                                    .positiveText(R.string.dialg_black_out_btn_ok)
                                                    .positiveColorRes(R.color.slate)
                                                    .negativeText(R.string.dialg_black_out_btn_do_not_show_again)
                                                    .negativeColorRes(R.color.warm_pink)
                                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                        @Override
                                                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                                            materialDialog.dismiss();

                                                            /*
                                                             * Download after watched rewarded ad.
                                                             * */

                                                            downloadWithAd(installUrl);
                                                        }
                                                    }).onNegative(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                                    materialDialog.dismiss();
                                                    prefs.edit().putBoolean("DO_NOT_SHOW_AGAIN", true).commit();

                                                    /*
                                                     * Download after watched rewarded ad.
                                                     * */

                                                    downloadWithAd(installUrl);
                                                }

                                            }).show();
                                        } catch (MaterialDialog.DialogException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }

                            }
                        });
                        downloadViews.put(md5, item);
                        downloadContentLayout.addView(item);
                        i++;

                        // i counts only rows actually added, but it is compared with the full list
                        // size. A spacer follows each row except when the row is last in the list:
                        // three rows give two spacers.
                        if (i < downloads.size()) {
                            View line = new View(context);
                            line.setBackgroundColor(Color.TRANSPARENT);
                            line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MainActivity.dpToPx(16)));

                            downloadContentLayout.addView(line);
                        }

                    }
                }
            }
        });
    }

    /**
     * Safe to call from any thread, since the work is posted to handler. Posts run in order, so a
     * showLoading followed by dismissLoading leaves the dialog closed. Calling this before any
     * showLoading creates the dialog only to dismiss it.
     */
    public void dismissLoading() {
        try {
            handler.post(new Runnable() {
                public void run() {
                    if (loadingDialog == null) {
                        loadingDialog = new ProgressDialog(context, R.style.MyTheme);
                        loadingDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        loadingDialog.setCancelable(false);
                    }
                    loadingDialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * shareInfo must be set; the Share menu item that leads here is only added when it is.
     */
    public void shareAddon() {
        if (shareInfo.containsKey("url")) {
            shareText(String.valueOf(shareInfo.get("url")));
        }

    }

    /**
     * Posts the lazily created non-cancellable spinner. Every showLoading needs a matching
     * dismissLoading, because the dialog cannot be dismissed by the user.
     */
    public void showLoading() {
        try {
            handler.post(new Runnable() {
                public void run() {
                    if (loadingDialog == null) {
                        loadingDialog = new ProgressDialog(context, R.style.MyTheme);
                        loadingDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        loadingDialog.setCancelable(false);
                    }
                    loadingDialog.show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.logWarning(DebugLog.getTag(), "Activity Result..." + data + ", " + requestCode);
        // Only the review result (600) is handled. A returned RATE map replaces stat.rate inside
        // the stored EXTRA_INFO, the screen is populated again, and resultUpdated makes finish
        // send the change back. An addon without "stat" is left as it is.
        if (resultCode == RESULT_OK && requestCode == 600 && data != null) {
            String addonId = null;
            if (data.hasExtra("EXTRA_ADDON_ID")) {
                addonId = data.getStringExtra("EXTRA_ADDON_ID");
            }
            if (addonId != null && addonId.length() != 0) {
                if (data.hasExtra("RATE")) {
                    HashMap rate = (HashMap) data.getSerializableExtra("RATE");
                    Intent intent = getIntent();
                    HashMap addonInfo = (HashMap) intent.getSerializableExtra("EXTRA_INFO");
                    if (addonInfo.containsKey("stat")) {
                        HashMap stat = (HashMap) addonInfo.get("stat");
                        stat.put("rate", rate);
                        addonInfo.put("stat", stat);
                        intent.putExtra("EXTRA_INFO", addonInfo);


                        populateAddon(addonInfo);
                        resultUpdated = true;
                    }
                }
                return;
            }
            DebugLog.logWarning(DebugLog.getTag(), "Update falied... empty addonId " + addonId);
        }
    }

    /**
     * Measures the current display size and lays the columns out again for it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        DebugLog.logWarning(DebugLog.getTag(), "Screen Orientation " + width + ", " + height);
        adjustLayoutForScreen(width, height);
    }


    /*
     * Base callbacks..
     **/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

        setContentView(R.layout.activity_addon_detail);


        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        context = this;

        // Phones are locked to portrait, so only tablets see the landscape two-column layout.
        if (!MyApplication.isTablet(context)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (AdsManager.getInstance().isPlayServicesAvailable(this)) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }


        handler = new Handler(getMainLooper());
        prefs = getSharedPreferences("PREF_MCPE_ADDONS", MODE_PRIVATE);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        initViews();



        // A map passed as EXTRA_INFO is shown right away. Without it, an ADDONID extra is fetched
        // from the server, and missing both closes the screen. Both of those paths return from
        // onCreate, so none of the ad setup below runs for them. A ClassCastException or
        // NullPointerException falls through to the toast and finish, and the ad setup still runs.
        loadInfo:
        {
            try {
                Map addonInfo = (Map) getIntent().getSerializableExtra("EXTRA_INFO");
                if (addonInfo == null) {

                    addonId = getIntent().getStringExtra("ADDONID");
                    if (addonId == null) {
                        Toast.makeText(context, "Failed to load data.. Please try again..", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        loadAddon(addonId);
                    }
                    return;
                }
                populateAddon(addonInfo);

                if (AppConfig.adsEnabled) {
                    AdsManager.getInstance().initInterstitials(context);
                }

                // Leaves the labelled block, skipping the failure toast and finish that follow the
                // try.
                break loadInfo;


            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
            }
            Toast.makeText(context, "Failed to load data.. Please try again..", Toast.LENGTH_SHORT).show();
            finish();

        }


        nativeAdView = (FrameLayout)findViewById(R.id.nativeAdView);

        nativeAdHelper = new NativeAdLoader(1, null);
        nativeAdHelper.setListener(index -> {
            nativeAdHelper.showAd(nativeAdView, index);
        });
        // Unboxed directly, so the store must hold a value for this key.
        Boolean isRemovedAds = PrefsStore.getInstance().get("IS_REMOVED_ADS", Boolean.class);
        if (!isRemovedAds) {
            nativeAdHelper.loadAds(getString(R.string.admob_native_advanced_unit_id));
        }


        // Interstitial

        AdManager.showInterstitial(() -> {
            // Request permission when Interstitial closed.
            if (requestPermission((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE, 999)) {
                // Request 999 is made here with no pending skin, so a grant only shows the
                // "granted" toast.
                DebugLog.logWarning(DebugLog.getTag(), "Permission Requested...");
                Toast.makeText(this,"Permission Requested.", Toast.LENGTH_LONG).show();


            }
        });

        // Show Medium rectangle
        largeBannerAdView =  (FrameLayout) findViewById(R.id.largeBannerAdView);
        // Fills the medium rectangle slot in this layout; the bottom banner is then placed through
        // the activity.
        AdManager.loadMediumRectangleAd(largeBannerAdView);

        // Show Bottom banner
        AdManager.loadBannerAd(this);


    }

    /**
     * Closes a showing spinner so the window is not leaked. The listener reset stops
     * DownloadManager from calling back into this destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        DownloadManager.getInstance().resetDownloadListener();
        DebugLog.logWarning(DebugLog.getTag(), "Download Manager reset " + context.toString());
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // A grant for 999 reopens the skin options with a copy of the saved map and clears it,
            // so the user picks "Save" again rather than the download starting on its own.
            case 999:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();
                    if (pendingSkinInfo != null) {
                        HashMap download = new HashMap();
                        download.putAll(pendingSkinInfo);
                        showSkinImageOptions(download);
                        pendingSkinInfo = null;
                    }
                    return;
                }
                break;
            // A grant for 998 installs the saved path. The path is not cleared here.
            case 998:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();
                    if (pendingInstallPath != null) {
                        installAddon(pendingInstallPath);
                    }
                    return;
                }
                break;
            // Other request codes go to the superclass, so any fragment requests are routed as
            // usual; its exceptions are logged.
            default:
                try {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
        }
        // Reached only when 999 or 998 was denied or cancelled.
        Toast.makeText(context, getString(R.string.error_not_exist_permission), Toast.LENGTH_SHORT).show();
    }

    /**
     * Each resume may show an interstitial at the configured ratio, and at ratio 0 when there is
     * no remote config.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (AppConfig.adsEnabled) {
            double adFrequency = (remoteConfig != null ? remoteConfig.getValue("ad_fullscreen_ratio_resume").asDouble() : 0);
            AdsManager.getInstance().showInterstitial(context, adFrequency, null);
        }
    }


}
