/*
 * Hosts the app's four main pages in a ViewPager driven by a SmartTabLayout, and on creation
 * starts push handling, Firebase remote config, ads, a stats sync, a Facebook re-auth check and a
 * user-message fetch. Work that leaves the main thread (stats, messages, deleting a message) runs
 * on plain threads, and each response is posted back through the shared handler before it touches
 * views or preferences. A successful remote-config fetch calls applyRemoteConfig, which pushes the
 * values into preferences and helper singletons and may show the update dialog. onCreate sets
 * context and handler first because almost every later step reads them. The static interstitial
 * fields and adDismissListener form app-wide state used by showInterstitial.
 */
package com.dradevik.mcpeaddons;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.amazon.device.ads.InterstitialAd;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.dradevik.mcpeaddons.adapter.AddonListAdapter;
import com.dradevik.mcpeaddons.adapter.CategoryFragment;
import com.dradevik.mcpeaddons.adapter.MoreFragment;
import com.dradevik.mcpeaddons.adapter.SearchFragment;
import com.dradevik.mcpeaddons.event.EventManager;
import com.dradevik.mcpeaddons.manage.ManageAddonsActivity;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.AdManager;
import utils.AnalyticsTracker;
import utils.ConsentManager;
import utils.DebugLog;
import utils.DynamicLinkHelper;
import utils.NotificationScheduler;
import utils.PrefsStore;
import utils.WebviewActivity;

public class MainActivity extends AppCompatActivity {

    /**
     * Shared interstitial slots read by showInterstitial; the Amazon one is tried before the AdMob
     * one, and a null or not-yet-ready slot is simply skipped.
     */
    public static InterstitialAd amazonInterstitial = null;
    public static com.google.android.gms.ads.InterstitialAd admobInterstitial = null;
    /**
     * Holds the listener from the last showInterstitial call whose roll passed; it is replaced on
     * every such call and cleared at once when no ad was ready to show.
     */
    public static AdDismissListener adDismissListener = null;
    /**
     * Created on the main thread in onCreate; every background callback posts through it, so it
     * must exist before syncAddonStats, fetchUserMessage, showProgress or hideProgress run.
     */
    public Handler handler;

    public SmartTabLayout tabLayout;
    public FirebaseRemoteConfig remoteConfig;
    public ProgressDialog progressDialog;
    public Context context;
    /**
     * Both colours are resolved in setupTabs before any tab view is built, because the tab
     * provider and onPageSelected tint with them.
     */
    public int selectedTabColor;
    public int unselectedTabColor;
    /**
     * The tab view currently tinted with selectedTabColor, kept so the next page change can revert
     * it; setupTabs sets it to the view of position 0.
     */
    public View selectedTabView;
    public int selectedPosition;
    /**
     * Guards fetchUserMessage: set before the worker thread starts and reset on the main thread
     * after the response, so a second call made meanwhile does nothing.
     */
    public boolean isFetchingMessage = false;
    /**
     * True for 2000 ms after a first back press; a second press inside that window leaves the
     * activity.
     */
    public boolean exitPending = false;
    /**
     * Created by initFacebookCallback, which checkFacebookReauth calls during onCreate, so
     * onActivityResult can forward results to it afterwards.
     */
    private CallbackManager callbackManager;
    private ViewPager viewPager;
    /**
     * Kept so onDestroy can dismiss the update dialog if it is still on screen.
     */
    private MaterialDialog updateDialog;
    /**
     * Checked by showUserMessage so that only one user message is on screen at a time.
     */
    Dialog messageDialog;
    /**
     * Recolours the tabs on each page change, logs the chosen tab to analytics and hides the
     * keyboard whenever a swipe changes scroll state.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            // restore the previously selected tab to the unselected colour
            if (selectedTabView != null) {
                // selectedTabView holds the tab that was highlighted before this change, so its
                // icon and text go back to the unselected colour before the new tab is tinted.
                ImageView icon = selectedTabView.findViewById(R.id.custom_tab_icon);
                TextView text = selectedTabView.findViewById(R.id.custom_tab_text);
                text.setTextColor(unselectedTabColor);
                icon.setColorFilter(unselectedTabColor, PorterDuff.Mode.SRC_ATOP);
            }

            DebugLog.logWarningSecondary(DebugLog.getTag(), "Page selected : " + position);

            // getTabAt returns the view built by the custom tab provider in setupTabs, so the same
            // custom_tab_text and custom_tab_icon ids are found here.
            TextView text = tabLayout.getTabAt(position).findViewById(R.id.custom_tab_text);
            ImageView icon = tabLayout.getTabAt(position).findViewById(R.id.custom_tab_icon);
            text.setTextColor(selectedTabColor);
            icon.setColorFilter(selectedTabColor, PorterDuff.Mode.SRC_ATOP);
            // Remembering the new view and index lets the next change revert it and lets
            // getSelectedPosition report it.
            selectedTabView = tabLayout.getTabAt(position);
            selectedPosition = position;

            // The title is placed in a single-quoted JSON-like string that Gson reads leniently
            // into a Map; a tab titled Search yields {'tab':'Search'} and so the map {tab=Search}.
            AnalyticsTracker.getInstance().logTrackedEvent("TAB Selected", new Gson().fromJson("{'tab':'" + text.getText() + "'}", Map.class));

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // The cast works because context is this activity, set in onCreate.
            AddonUtils.hideKeyboard((Activity) context);
        }
    };

    /**
     * Shows an interstitial only when rollAdChance passes for adChance. When the roll fails, the
     * listener is called right away and not stored.
     */
    public static void showInterstitial(double adChance, AdDismissListener listener) {

        // Amazon is preferred over AdMob; only an ad that reports ready or loaded is shown, and
        // the listener is left in adDismissListener while it is on screen.
        if (AddonListAdapter.rollAdChance(adChance)) {

            DebugLog.logWarn(DebugLog.getTag(), "Ads Show..");

            adDismissListener = listener;

            if (amazonInterstitial != null && amazonInterstitial.isReady()) {

                DebugLog.logWarn(DebugLog.getTag(), "Amazon Interstitial Show..");
                amazonInterstitial.showAd();
            } else if (admobInterstitial != null && admobInterstitial.isLoaded()) {

                DebugLog.logWarn(DebugLog.getTag(), "Admob Interstitial Show..");
                admobInterstitial.show();
            } else {

                // no ad ready: notify the listener right away
                if (adDismissListener != null) {
                    adDismissListener.onDismiss();
                    adDismissListener = null;
                }

            }


        } else if (listener != null) {
            // A failed roll calls the listener directly without touching the shared
            // adDismissListener field.
            listener.onDismiss();
        }
    }

    /**
     * Uses the system display density and truncates toward zero; for example 3 dp at density 1.5
     * gives 4.5, returned as 4, and 16 dp at density 2.0 gives 32.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }

    /**
     * Opens a URL that the push-notification handler in onCreate saved; called from onResume, so a
     * tapped notification leads to the web view once the activity is back in front.
     */
    private void openNotificationUrl() {

        SharedPreferences sharedPreferences = getSharedPreferences("OPEN_WITH_NOTIFICATION", Context.MODE_PRIVATE);
        String url = sharedPreferences.getString("url", null);

        if (url != null) {

            // The key is removed before the web view starts so the same URL is not opened again on
            // the next resume; commit writes it synchronously.
            sharedPreferences.edit().remove("url").commit();

            Intent webIntent = new Intent(context, WebviewActivity.class);
            webIntent.putExtra("WEBVIEW_TITLE", "News");
            webIntent.putExtra("WEBVIEW_URL", url);
            startActivity(webIntent);
        }

    }

    /**
     * Offers to renew Facebook data access only when the login provider is facebook (any case),
     * the user has not chosen to stop being asked, and the current token exists and has expired
     * data access.
     */
    private void checkFacebookReauth() {

        String provider = AccountManager.getInstance().getLoginProvider();

        DebugLog.logWarn(DebugLog.getTag(), "Login Provider : " + provider);

        // The callback manager must exist before any re-auth flow starts, because the result
        // arrives through onActivityResult, which forwards it to callbackManager.
        if (callbackManager == null) {
            initFacebookCallback();
        }

        if (provider != null && provider.equalsIgnoreCase("facebook")) {

            boolean notAskReauth = getSharedPreferences("PREF_MCPE_ADDONS", MODE_PRIVATE).getBoolean("NOT_ASK_FACEBOOK_RE_AUTH", false);

            if (!notAskReauth) {

                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                // isExpired is already false for a null token, so the check below repeats the null
                // test only for clarity of the condition.
                boolean isExpired = accessToken != null && accessToken.isDataAccessExpired();

                if (accessToken != null && isExpired) {
                    final Dialog dialog = new Dialog(context);
                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(((Activity) context).getLayoutInflater().inflate(R.layout.dialog_popup_facebook_data_expired, null));
                    TextView description = dialog.findViewById(R.id.textView);
                    description.setText(context.getString(R.string.dialog_reauth_description));
                    dialog.findViewById(R.id.dialog_popup_reauth).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Starts the Facebook re-auth flow; its outcome reaches the callbacks
                            // registered in initFacebookCallback.
                            LoginManager.getInstance().reauthorizeDataAccess((Activity) context);
                            dialog.dismiss();
                        }
                    });
                    dialog.findViewById(R.id.dialog_popup_no).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Toast.makeText(context, context.getString(R.string.dialog_reauth_set_description), Toast.LENGTH_LONG).show();
                            // Choosing no saves the opt-out flag so later checks skip the dialog;
                            // choosing later only dismisses it, so the question returns on the
                            // next onCreate.
                            getSharedPreferences("PREF_MCPE_ADDONS", MODE_PRIVATE).edit().putBoolean("NOT_ASK_FACEBOOK_RE_AUTH", true).commit();
                            dialog.dismiss();
                        }
                    });
                    dialog.findViewById(R.id.dialog_popup_later).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    // Not cancelable, so the user has to pick one of the three buttons to close
                    // it.
                    dialog.setCancelable(false);
                    dialog.show();
                }

            }

        }

    }

    /**
     * Returns the installed versionName, or null when the package lookup throws
     * NameNotFoundException.
     */
    private String getAppVersionName() {

        String appVersionName = null;
        try {
            appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return appVersionName;
    }

    /**
     * When ads have been removed, the native unit id is not read and AppConfig.nativeAdUnitId is set to
     * an empty string instead.
     */
    private void initAds() {

        String adUnitId = "";
        boolean removedAds = PrefsStore.getInstance().get("IS_REMOVED_ADS", Boolean.class);

        if (!removedAds) {
            adUnitId = getString(R.string.admob_native_advanced_unit_id);
        }

        // The unit id, real or empty, is stored before the AdsManager calls below in either
        // branch.
        AppConfig.nativeAdUnitId = adUnitId;
        // The ad-free flavour requests no ads.
        if (AppConfig.adsEnabled) {
            // Interstitials, native ads and the fullscreen native unit are prepared in this order,
            // each through the AdsManager singleton with this activity as context.
            AdsManager.getInstance().initInterstitials(context);
            AdsManager.getInstance().loadNativeAds(context, null);
            AdsManager.getInstance().prepareFullscreenNative(context);
        }
    }

    /**
     * Registers callbacks on the LoginManager singleton; a successful login sends the new token to
     * the server with a progress dialog shown until the reply, a cancel shows the same hint as the
     * no button, and an error shows the exception text.
     */
    private void initFacebookCallback() {

        callbackManager = CallbackManager.Factory.create();


        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        DebugLog.logWarn(DebugLog.getTag(), "FACEBOOK] success..");

                        // showProgress and hideProgress post to the handler, so they can be called
                        // from the AccountManager callback whatever thread it runs on.
                        showProgress();

                        AccountManager.getInstance().sendFacebookToken(loginResult.getAccessToken(), new AccountManager.ResponseCallback() {
                            @Override
                            public void onResponse(boolean success, String cursor, Object data) {

                                DebugLog.logWarn(DebugLog.getTag(), "Re-auth result " + success);

                                hideProgress();
                                Toast.makeText(context, success ? context.getString(R.string.dialog_reauth_success) : context.getString(R.string.dialog_reauth_failed), Toast.LENGTH_SHORT).show();

                            }
                        });

                    }

                    @Override
                    public void onCancel() {

                        DebugLog.logWarn(DebugLog.getTag(), "FACEBOOK] canceled..");
                        Toast.makeText(context, context.getString(R.string.dialog_reauth_set_description), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(final FacebookException exception) {
                        DebugLog.logWarn(DebugLog.getTag(), "FACEBOOK] error..");

                        String message = exception.getMessage();
                        // Falls back to the generic failure text when the exception has no message
                        // or an empty one.
                        if (message == null || message.length() == 0)
                            message = context.getString(R.string.dialog_reauth_failed);

                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

                    }
                });


    }

    /**
     * Fetches add-on stats on a new thread and, on the main thread, stores the returned count and
     * the current time in seconds in PREF_MCPE_ADDONS; a failed response changes nothing.
     */
    private void syncAddonStats() {

        new Thread() {
            @Override
            public void run() {

                AccountManager.getInstance().getAddonStats(new AccountManager.ResponseCallback() {
                    @Override
                    public void onResponse(final boolean success, String cursor, final Object data) {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                if (success) {

                                    try {

                                        // The response is expected to be a JSONObject with a count
                                        // entry; parse errors are printed and the preferences are
                                        // left as they were.
                                        Map<String, Object> statMap = AddonParser.parse((JSONObject) data);

                                        SharedPreferences prefs = context.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);

                                        prefs.edit().putInt("PREF_ADDON_COUNT", (Integer) statMap.get("count")).commit();
                                        // Milliseconds are divided down to whole seconds, so
                                        // 12345678 ms is stored as 12345.
                                        prefs.edit().putLong("PREF_LAST_TIME_SEC", System.currentTimeMillis() / 1000).commit();

                                        DebugLog.logWarn(DebugLog.getTag(), "STAT :::: " + prefs.getInt("PREF_ADDON_COUNT", 0) + " :: " + prefs.getLong("PREF_LAST_TIME_SEC", 0));

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }

                            }
                        });

                    }
                });

            }
        }.start();

    }

    /**
     * Builds one page per title, using a custom tab view with icon, text and a hidden badge;
     * position 0 starts tinted as selected because the pager opens on the first page.
     */
    private void setupTabs() {

        selectedTabColor = ContextCompat.getColor(context, R.color.tab_selected);
        unselectedTabColor = ContextCompat.getColor(context, R.color.text_sub);

        viewPager = findViewById(R.id.container);
        tabLayout = findViewById(R.id.tabs);

        final LayoutInflater inflater = LayoutInflater.from(tabLayout.getContext());

        tabLayout.setCustomTabView(new SmartTabLayout.TabProvider() {
            @Override
            public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {

                RelativeLayout tabView = (RelativeLayout) inflater.inflate(R.layout.custom_tab_icon_and_text, container, false);

                TextView tabTitleTextView = tabView.findViewById(R.id.custom_tab_text);
                // Titles, icons and fragment classes are parallel arrays indexed by position, so
                // all three must keep the same length and order, currently four entries each.
                tabTitleTextView.setText(getString(getTabTitles()[position]));

                ImageView icon = tabView.findViewById(R.id.custom_tab_icon);
                icon.setImageDrawable(ContextCompat.getDrawable(context, getTabIcons()[position]));

                TextView badgeTextView = tabView.findViewById(R.id.custom_tab_badge);
                badgeTextView.setVisibility(View.INVISIBLE);

                if (position == 0) {
                    tabTitleTextView.setTextColor(selectedTabColor);
                    icon.setColorFilter(selectedTabColor, PorterDuff.Mode.SRC_ATOP);
                    // Seeding selectedTabView with the first tab lets the first onPageSelected
                    // revert it.
                    selectedTabView = tabView;
                } else {
                    tabTitleTextView.setTextColor(unselectedTabColor);
                    icon.setColorFilter(unselectedTabColor, PorterDuff.Mode.SRC_ATOP);
                }

                return tabView;
            }
        });
        FragmentPagerItems pages = new FragmentPagerItems(context);

        int index = 0;
        int[] tabTitles = getTabTitles();
        // index walks getTabFragmentClasses in step with the titles, so page n gets title n and
        // class n.
        for (int titleId : tabTitles
        ) {

            // The cast is unchecked, so each entry in getTabFragmentClasses has to be a Fragment
            // subclass for the adapter to build its page.
            pages.add(FragmentPagerItem.of(getString(titleId), (Class<? extends Fragment>) getTabFragmentClasses()[index], new Bundle()));
            index++;
        }


        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), pages);
        viewPager.setAdapter(adapter);
        // A limit equal to the page count (four) keeps every page alive once created instead of
        // rebuilding it on swipes.
        viewPager.setOffscreenPageLimit(getTabTitles().length);
        tabLayout.setViewPager(viewPager);
        // SmartTabLayout takes the pager listener here and passes page events to
        // pageChangeListener.
        tabLayout.setOnPageChangeListener(pageChangeListener);

    }

    /**
     * Order must match getTabTitles and getTabIcons: categories, manage add-ons, search, more.
     */
    private static Object[] getTabFragmentClasses() {
        return new Object[]{CategoryFragment.class, ManageAddonsActivity.class, SearchFragment.class, MoreFragment.class};
    }

    public static int[] getTabIcons() {
        return new int[]{R.drawable.tab_categories, R.drawable.tab_bookmark, R.drawable.tab_search, R.drawable.tab_more};
    }

    public static int[] getTabTitles() {
        return new int[]{R.string.tab_1, R.string.manage_addons, R.string.tab_3, R.string.tab_4};
    }

    /**
     * Shows a server message only when no message dialog is on screen and messageId is not null;
     * title is the user name that replaces [USERNAME], and a null button keeps the layout's label.
     */
    public void showUserMessage(String title, String message, String button, final String messageId) {

        if (messageDialog == null || !messageDialog.isShowing()) {

            if (messageId != null) {

                try {

                    messageDialog = new Dialog(context);
                    messageDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    messageDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    messageDialog.setContentView(((Activity) context).getLayoutInflater().inflate(R.layout.dialog_popup_user_message, null));

                    final ImageButton checkbox = messageDialog.findViewById(R.id.checkbox);
                    checkbox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The checkbox is an ImageButton whose selected state acts as the
                            // checked flag read by the main button.
                            checkbox.setSelected(!checkbox.isSelected());
                        }
                    });
                    messageDialog.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {


                            // When checked, the message is deleted on the server from a new
                            // thread; the dialog closes at once either way without waiting for the
                            // reply.
                            if (checkbox.isSelected()) {

                                new Thread() {
                                    @Override
                                    public void run() {
                                        AccountManager.getInstance().deleteMessage(messageId, new AccountManager.ResponseCallback() {
                                            @Override
                                            public void onResponse(boolean success, String cursor, Object data) {
                                                DebugLog.logWarn(DebugLog.getTag(), "USER MESSAGE Message Read :: " + data);
                                            }
                                        });
                                    }
                                }.start();
                            }

                            messageDialog.dismiss();
                        }
                    });

                    Spannable highlightedMessage = null;

                    // highlight the inserted user name
                    if (message.contains("[USERNAME]")) {
                        if (title != null) {
                            message = message.replace("[USERNAME]", title);
                            highlightedMessage = new SpannableString(message);

                            // The span covers the first occurrence of the name; with message Hi
                            // [USERNAME]! and title Player1 the text becomes Hi Player1! and
                            // characters 3 to 10 are coloured.
                            highlightedMessage.setSpan(new ForegroundColorSpan(Color.parseColor("#267505")),
                                    message.indexOf(title),
                                    message.indexOf(title) + title.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {

                            // With no user name the placeholder is simply removed and the text is
                            // shown without a highlight.
                            message = message.replace("[USERNAME]", "");

                        }
                    }


                    TextView messageView = messageDialog.findViewById(R.id.message);


                    if (highlightedMessage != null) {
                        messageView.setText(highlightedMessage, TextView.BufferType.SPANNABLE);
                    } else {
                        messageView.setText(message);
                    }

                    TextView viewButton = messageDialog.findViewById(R.id.button);

                    if (button != null)
                        viewButton.setText(button);

                    messageDialog.show();


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

    }

    /**
     * Fetches a pending message only for a signed-in user and only when no fetch is running; the
     * reply is parsed on the main thread and handed to showUserMessage.
     */
    public void fetchUserMessage() {

        if (AccountManager.getInstance().getUserId() != null) {

            if (!isFetchingMessage) {

                isFetchingMessage = true;

                new Thread() {
                    @Override
                    public void run() {

                        AccountManager.getInstance().getMessages(new AccountManager.ResponseCallback() {
                            @Override
                            public void onResponse(final boolean success, String cursor, final Object data) {

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        DebugLog.logWarn(DebugLog.getTag(), "USER MESSAGE : " + data);

                                        if (success) {

                                            try {
                                                Map<String, Object> messageMap = AddonParser.parse((JSONObject) data);

                                                String title = null;
                                                String messageText = null;
                                                String button = null;
                                                String messageId = null;

                                                // Each field is optional; missing keys stay null,
                                                // and present values are turned into strings with
                                                // String.valueOf, so a JSON null becomes the text
                                                // null.
                                                if (messageMap.containsKey("username"))
                                                    title = String.valueOf(messageMap.get("username"));

                                                if (messageMap.containsKey("message"))
                                                    messageText = String.valueOf(messageMap.get("message"));

                                                if (messageMap.containsKey("button"))
                                                    button = String.valueOf(messageMap.get("button"));

                                                if (messageMap.containsKey("message_id"))
                                                    messageId = String.valueOf(messageMap.get("message_id"));

                                                showUserMessage(title, messageText, button, messageId);

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // Reset on the main thread after every response,
                                        // successful or not, so the next call can fetch again.
                                        isFetchingMessage = false;

                                    }
                                });

                            }
                        });

                    }
                }.start();
            }
        }

    }

    /**
     * Skipped when the market_place string names Amazon; otherwise compares the installed version
     * with the remote update_new_version and offers the store page when the remote one is newer.
     */
    public void checkForUpdate() {

        String marketPlace = getString(R.string.market_place);
        if (marketPlace == null || !marketPlace.toUpperCase().contains("AMAZON")) {

            if (remoteConfig != null) {
                String remoteVersionName = remoteConfig.getValue("update_new_version").asString();


                String remoteParts[] = remoteVersionName.split("\\.");

                // Only a remote version of exactly three dot-separated numbers is compared;
                // anything else skips the check.
                if (remoteParts.length == 3) {

                    int arrayIndex = 0;
                    boolean needUpdate = false;

                    // compare the installed version with the remote one part by part
                    String appVersion = getAppVersionName();
                    // Parts are compared left to right: local 1.2.3 against remote 1.3.0 matches
                    // at 1, then 2 < 3 sets needUpdate; local 1.4.0 against 1.3.9 stops at 4 > 3
                    // with no update.
                    for (String part : appVersion.split("\\.")
                    ) {

                        int thisPart = Integer.parseInt(part);

                        DebugLog.logWarn(DebugLog.getTag(), "this " + thisPart + " : " + remoteParts[arrayIndex]);
                        // At the third part a larger local value does not break, but the next test
                        // also fails, so 1.2.5 against 1.2.4 still ends with no update.
                        if (thisPart > Integer.parseInt(remoteParts[arrayIndex]) && arrayIndex < 2) {
                            break;
                        }

                        if (thisPart < Integer.parseInt(remoteParts[arrayIndex])) {
                            needUpdate = true;
                            break;
                        }
                        arrayIndex++;
                    }

                    if (needUpdate) {

                        try {
                            updateDialog = new MaterialDialog.Builder(context)
                                    .content(R.string.new_version_exist)
                                    .positiveColorRes(R.color.colorAccent)
                                    .positiveText("Update")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                            try {
                                                // Tries the market: scheme first and falls back to
                                                // the web store page when no app can handle it.
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                                            } catch (ActivityNotFoundException anfe) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                                            }

                                            dialog.dismiss();
                                        }
                                    })
                                    .negativeColorRes(R.color.slate_two)
                                    .negativeText("Later")
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        } catch (MaterialDialog.DialogException e) {
                            e.printStackTrace();
                            // If the dialog cannot be shown the reference is dropped, so onDestroy
                            // has nothing to dismiss.
                            updateDialog = null;
                        }
                    }
                }
            }
        }

    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Posted to the main thread; if no progress dialog exists yet one is created only to be
     * dismissed, so later calls always find a dialog.
     */
    public void hideProgress() {

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }

                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Runs after a fetched config is activated and copies its values into the app: tag
     * definitions, policy and consent URLs, the update check, retention notification settings,
     * consent request, feature flags in preferences and event data.
     */
    public void applyRemoteConfig() {

        if (remoteConfig != null) {

            //---- load tag definition ----//
            String tags = remoteConfig.getValue("tags_definition_json").asString();
            AddonUtils.loadTagDefinitions(tags);

            //---- load privacy policy url ------//
            String policy = remoteConfig.getValue("privacy_policy_url").asString();
            AccountManager.getInstance().setPolicyUrl(policy);
            String consentForm = remoteConfig.getValue("admob_consent_form_url").asString();
            AccountManager.getInstance().setAdmobConsentUrl(consentForm);


            checkForUpdate();
            //--------------- RETENTION PREVENTION CONFIG START -------------------//
            try {
                // The retention block is wrapped so a bad value skips the rest of the block
                // without stopping the later steps.
                int retentionDays = (int) remoteConfig.getValue("android_retention_local_notification_day").asLong();
                String retentionUrl = null;
                String retentionDefaultTitle = null;
                String retentionDefaultBody = null;

                // A day count of zero or less leaves the scheduler's term unchanged; empty strings
                // below likewise leave each setting as it was.
                if (retentionDays > 0)
                    NotificationScheduler.getInstance().setTermDay(context, retentionDays);

                retentionUrl = remoteConfig.getValue("android_retention_local_notification_server_url").asString();
                if (retentionUrl != null && retentionUrl.length() > 0)
                    AccountManager.getInstance().setBaseUrl(context, retentionUrl);

                retentionDefaultTitle = remoteConfig.getValue("android_retention_local_notification_default_title").asString();
                if (retentionDefaultTitle != null && retentionDefaultTitle.length() > 0)
                    NotificationScheduler.getInstance().setDefaultTitle(context, retentionDefaultTitle);

                retentionDefaultBody = remoteConfig.getValue("android_retention_local_notification_default_body").asString();
                if (retentionDefaultBody != null && retentionDefaultBody.length() > 0)
                    NotificationScheduler.getInstance().setDefaultBody(context, retentionDefaultBody);


                DebugLog.logWarn(DebugLog.getTag(), "RETENTION : [" + retentionDays + "] day");
                DebugLog.logWarn(DebugLog.getTag(), "RETENTION : [" + retentionUrl + "]");
                DebugLog.logWarn(DebugLog.getTag(), "RETENTION : [" + retentionDefaultTitle + "]");
                DebugLog.logWarn(DebugLog.getTag(), "RETENTION : [" + retentionDefaultBody + "]");

            } catch (Exception e) {
                e.printStackTrace();
            }
            //--------------- RETENTION PREVENTION CONFIG END -------------------//


            //---- check tag ----//
            tags = remoteConfig.getValue("tags_definition_json").asString();
            AddonUtils.loadTagDefinitions(tags);


            DebugLog.logWarn(DebugLog.getTag(), "Consent check : " + remoteConfig.getValue("android_ask_eea_consent_enable").asBoolean());

            // Consent is requested only when android_ask_eea_consent_enable reads as true.
            if (remoteConfig.getValue("android_ask_eea_consent_enable").asBoolean()) {
                DebugLog.logWarn(DebugLog.getTag(), "Consent check..");
                ConsentManager.getInstance().requestConsent(context);
            }

            DebugLog.logWarn(DebugLog.getTag(), "DynamicLink enable.." + remoteConfig.getValue("android_dynamic_link_enable").asString() + "::" + (remoteConfig.getValue("android_dynamic_link_enable").asString().equalsIgnoreCase("1")) + "::" + remoteConfig.getValue("android_dynamic_link_enable").asBoolean());
            try {
                // The flag is written synchronously with commit so readers of PREF_MCPE_ADDONS see
                // it right after this call.
                getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("PREF_DYNAMIC_LINK_ENABLE",
                                remoteConfig.getValue("android_dynamic_link_enable").asBoolean())
                        .commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            //---- translate enable -----//
            try {
                getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("PREF_TRANSLATE_ENABLE",
                                remoteConfig.getValue("android_translate_enable").asBoolean())
                        .commit();
            } catch (Exception e) {
                e.printStackTrace();
            }


            //----------- Event Config Start -------------//
            try {

                // The event_infomation value must be a JSON object; it is parsed into a map, given
                // to EventManager and the event is opened, and any parse error is printed and
                // skipped.
                Map<String, Object> map = AddonParser.parse(new JSONObject(remoteConfig.getValue("event_infomation").asString()));


                EventManager.getInstance().setData(map);
                EventManager.getInstance().openEvent(context);


            } catch (Exception e) {
                e.printStackTrace();
            }
            //----------- Event Config End -------------//
        }

    }

    /**
     * Posted to the main thread; the dialog is created once with a small spinner and no cancel,
     * then reused on later calls.
     */
    public void showProgress() {

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {

                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }

                    progressDialog.show();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        DebugLog.logWarningSecondary(DebugLog.getTag(), "Activity Result : " + requestCode + ", " + resultCode + ", " + data);

        // The result is first posted on the main-thread bus as an ActivityResult for any
        // listeners, then given to the Facebook callback manager, which onCreate has already
        // created.
        MainThreadBus.getInstance().postToMainThread(new ActivityResult(requestCode, resultCode, data));
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // Two presses within 2000 ms close the activity; the first only shows a toast and arms
        // exitPending.
        if (exitPending) {
            super.onBackPressed();
        } else {
            exitPending = true;
            Toast.makeText(context, getString(R.string.toast_alert_exit), Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // context and handler are assigned before anything else because the helpers and callbacks
        // below use them.
        context = this;
        handler = new Handler();

        // Phones are locked to portrait; tablets keep whatever orientation the manifest gives.
        if (!MyApplication.isTablet(context))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        AdManager.verifyPackageSignature();


        AdManager.loadBannerAd(MainActivity.this);


        AccountManager.getInstance().setContext(context);
        // OneSignal shows notifications even while the app is in focus; opening one with a url in
        // its extra data stores that url for openNotificationUrl to use on the next resume.
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .setNotificationOpenedHandler(new OneSignal.NotificationOpenedHandler() {
                    @Override
                    public void notificationOpened(OSNotificationOpenResult result) {
                        try {

                            // A notification without extra data leaves data null, and the
                            // resulting exception is caught below.
                            JSONObject data = result.notification.payload.additionalData;

                            DebugLog.logWarn(DebugLog.getTag(), "PUSH HANDLER : " + data.toString());

                            // remember the url so it is opened on the next resume
                            if (data.has("url")) {
                                getSharedPreferences("OPEN_WITH_NOTIFICATION", Context.MODE_PRIVATE).edit().putString("url", data.getString("url")).commit();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNotificationReceivedHandler(new OneSignal.NotificationReceivedHandler() {
                    @Override
                    public void notificationReceived(OSNotification notification) {

                    }
                })
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();


        // Firebase setup runs only when Google Play services report SUCCESS; otherwise only the
        // status code is logged.
        if (GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {


            // FirebaseApp is initialised explicitly only on API 17 and below.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1)
                FirebaseApp.initializeApp(context);
            DynamicLinkHelper.getInstance().handleIntent(getIntent());

            //firebase topic publish//
            FirebaseMessaging.getInstance().subscribeToTopic("android");

            //get iid token//
            DebugLog.logWarn(DebugLog.getTag(), "IID_TOKEN " + (FirebaseInstanceId.getInstance().getToken() != null ? "available" : "null"));


            try {

                if (AdsManager.getInstance().isPlayServicesAvailable(context)) {

                    remoteConfig = FirebaseRemoteConfig.getInstance();
                    FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                            .setDeveloperModeEnabled(false)
                            .build();
                    remoteConfig.setConfigSettings(configSettings);

                    // fetch(60) reuses cached values younger than 60 seconds; on success the
                    // fetched values are activated before applyRemoteConfig reads them, and on
                    // failure the defaults stay.
                    remoteConfig.fetch(60)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {

                                    remoteConfig.activateFetched();

                                    applyRemoteConfig();

                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {

                                    e.printStackTrace();

                                    DebugLog.logWarn(DebugLog.getTag(), "Firebase Fetch Failed");
                                }
                            });

                }

            } catch (NullPointerException e) {
                e.printStackTrace();

            }

        } else {

            DebugLog.logWarn(DebugLog.getTag(), "Google Play Service.... " + GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(context));
        }


        // These steps run whether or not Play services were available, so ads, tabs and the stats
        // sync start in both cases.
        initAds();


        setupTabs();
        syncAddonStats();

        AnalyticsTracker.getInstance().trackValidLogin(context);

        // Besides the dialog, this call creates callbackManager, which onActivityResult needs.
        checkFacebookReauth();

        fetchUserMessage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the update dialog if still on screen, then clears native ads and cancels every
        // download task.
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }

        DebugLog.logWarn(DebugLog.getTag(), "Destroy Activity");
        AdsManager.getInstance().resetNativeAds();

        DownloadManager.getInstance().cancelAllTasks();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_info) {

            Intent webIntent = new Intent(context, WebviewActivity.class);
            webIntent.putExtra("WEBVIEW_TITLE", "Help");
            String infoUrl = null;
            try {
                DebugLog.logWarn(DebugLog.getTag(), "Fetch..... " + remoteConfig.getValue("info_url").asString());
                infoUrl = remoteConfig.getValue("info_url").asString();
            } catch (NullPointerException e) {
                infoUrl = "https://storage.bhs3.cloud.ovh.net/v1/AUTH_YOUR_PROJECT_ID/minecraft/help.html";
                e.printStackTrace();
            } catch (ClassCastException e) {
                infoUrl = "https://storage.bhs3.cloud.ovh.net/v1/AUTH_YOUR_PROJECT_ID/minecraft/help.html";
                e.printStackTrace();
            }
            webIntent.putExtra("WEBVIEW_URL", infoUrl);
            startActivity(webIntent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Native ads are refilled and any URL saved from a tapped notification is opened on every
        // return to the foreground.
        AdsManager.getInstance().refillNativeAds(context);

        openNotificationUrl();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The application's ready flag is true only between onStart and onStop of this activity.
        MyApplication.getInstance().ready = true;

    }

    @Override
    protected void onStop() {
        super.onStop();

        MyApplication.getInstance().ready = false;
    }

    /**
     * Callback passed to showInterstitial; it is called once the ad path is finished, or at once
     * when no ad is shown.
     */
    public interface AdDismissListener {
        void onDismiss();
    }
}
