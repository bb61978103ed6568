/*
 * Sends each analytics event to two backends, Crashlytics Answers and Firebase Analytics, building
 * an Answers event and a Firebase Bundle with the same keys and values side by side. One shared
 * instance comes from getInstance, and its constructor takes the Firebase instance from
 * MyApplication's context, so that context must be set before the first call. Firebase event names
 * get a "custom_" prefix. Every method catches any exception and only prints its stack trace, so a
 * logging failure never reaches the caller.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.SearchEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dradevik.mcpeaddons.AccountManager;
import com.dradevik.mcpeaddons.MyApplication;

import java.util.Map;

public class AnalyticsTracker {
    private FirebaseAnalytics firebaseAnalytics;
    private static AnalyticsTracker instance = null;

    /**
     * Being static synchronized, the method already holds the class lock, so the inner block
     * re-enters the same monitor and only one thread can create the instance.
     */
    public static synchronized AnalyticsTracker getInstance() {
        synchronized (AnalyticsTracker.class) {
            if (instance == null) {
                instance = new AnalyticsTracker();
            }
            return instance;
        }
    }

    public AnalyticsTracker() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(MyApplication.getAppContext());
    }

    /**
     * Reports whether the user has a valid session at most once per app data. The "checked" flag
     * in the LOGIN_EVENT_TRACK preferences is written only after both events are logged, so an
     * exception before that leaves it false and the next call tries again. Both backends get valid
     * as "true" or "false", plus the login provider when the session is valid.
     */
    public void trackValidLogin(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("LOGIN_EVENT_TRACK", Context.MODE_PRIVATE);
            boolean isAlreadyChecked = prefs.getBoolean("checked", false);

            if (!isAlreadyChecked) {
                CustomEvent customEvent = new CustomEvent("Valid Login");
                if (AccountManager.getInstance().isSessionValid()) {
                    String loginProvider = AccountManager.getInstance().getLoginProvider();
                    customEvent.putCustomAttribute("valid", "true");
                    customEvent.putCustomAttribute("provider", loginProvider);
                } else {
                    customEvent.putCustomAttribute("valid", "false");
                }
                Answers.getInstance().logCustom(customEvent);

                Bundle params = new Bundle();
                if (AccountManager.getInstance().isSessionValid()) {
                    params.putString("provider", AccountManager.getInstance().getLoginProvider());
                    params.putString("valid", "true");
                } else {
                    params.putString("valid", "false");
                }
                firebaseAnalytics.logEvent("custom_valid_login", params);

                prefs.edit().putBoolean("checked", true).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null filter, sort or domain, or one equal to "null" in any letter case, is left out of
     * both events. The keyword is skipped only when null, so the text "null" is still sent as a
     * query.
     */
    public void logSearch(String keyword, String filter, String sort, String domain) {
        try {
            final Bundle params = new Bundle();
            final SearchEvent event = new SearchEvent();
            if (keyword != null) {
                event.putQuery(keyword);
                params.putString("keyword", keyword);
            }

            if (filter != null && !filter.equalsIgnoreCase("null")) {
                event.putCustomAttribute("filter", filter);
                params.putString("filter", filter);
            }

            if (sort != null && !sort.equalsIgnoreCase("null")) {
                event.putCustomAttribute("sort", sort);
                params.putString("sort", sort);
            }

            if (domain != null && !domain.equalsIgnoreCase("null")) {
                event.putCustomAttribute("domain", domain);
                params.putString("domain", domain);
            }

            Answers.getInstance().logSearch(event);

            firebaseAnalytics.logEvent("custom_search", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The Firebase name is derived from eventName, so "Item Opened" becomes "custom_item_opened",
     * and only spaces are replaced. Each map entry goes to both backends under the same key, and a
     * null map sends events with no parameters.
     */
    public void logCustomEvent(String eventName, Map<String, String> eventParams) {
        try {
            Bundle params = new Bundle();
            CustomEvent event = new CustomEvent(eventName);
            if (eventParams != null) {
                for (Map.Entry<String, String> entry : eventParams.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    event.putCustomAttribute(key, value);
                    params.putString(key, value);
                }
            }

            firebaseAnalytics.logEvent("custom_" + eventName.replaceAll(" ", "_").toLowerCase(), params);
            Answers.getInstance().logCustom(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same behavior as logCustomEvent, down to the event name and the order of the two backends.
     */
    public void logTrackedEvent(String eventName, Map<String, String> eventParams) {
        try {
            Bundle params = new Bundle();
            CustomEvent event = new CustomEvent(eventName);
            if (eventParams != null) {
                for (Map.Entry<String, String> entry : eventParams.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    event.putCustomAttribute(key, value);
                    params.putString(key, value);
                }
            }

            firebaseAnalytics.logEvent("custom_" + eventName.replaceAll(" ", "_").toLowerCase(), params);
            Answers.getInstance().logCustom(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
