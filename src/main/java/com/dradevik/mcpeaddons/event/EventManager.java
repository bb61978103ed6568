/*
 * Runs one time-limited in-app event: it keeps the event description from setData, decides from
 * its from/to window and a stored show time whether the event is active or should be shown, and
 * talks to a JSON backend to join the event with an invitation link, report actions and fetch the
 * ranking. Requests go through httpGet or sendRequest, which add user, device and User-Agent
 * headers and, for base-URL requests, a timestamp and a token from Native. Both pass the
 * response's success flag, cursor and data or error to a ResultCallback. Per-event state lives in
 * the EVENT_PREF preferences under keys built from the event code, so it only reads or writes
 * while the event is active. setData must run before most public methods, since they read the
 * event data.
 */
package com.dradevik.mcpeaddons.event;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.gson.Gson;
import com.kayenworks.mcpeaddons.Native;
import com.dradevik.mcpeaddons.MyApplication;
import com.dradevik.mcpeaddons.R;
import com.dradevik.mcpeaddons.AddonUtils;
import com.dradevik.mcpeaddons.AddonParser;
import utils.DebugLog;
import com.dradevik.mcpeaddons.AccountManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.DynamicLinkHelper;

/**
 * Singleton reached through getInstance(); the constructor is private, and all callers share one
 * instance and its preferences.
 */
public class EventManager {

    /**
     * Created on the first getInstance() call.
     */
    private static EventManager instance;
    /**
     * Filled from MyApplication when it is first needed, by the constructor, getUserAgent or
     * getUserId.
     */
    private static Context appContext;
    /**
     * Overwritten from AccountManager on every getUserId() call, so it only holds the last value
     * read.
     */
    private String userId;
    /**
     * Built once per process, or read from NETWORK_PREF, by getUserAgent().
     */
    private String userAgent;
    /**
     * Holder that the background lookup in initTrackingId fills; its id can still be null just
     * after creation.
     */
    public TrackingId trackingId;
    /**
     * EVENT_PREF store. It holds the show time, the host user id, the cached advertising id and
     * the per-event action flags and link.
     */
    public SharedPreferences prefs;
    /**
     * Current event, null until setData(); the methods that read its fields without a null check
     * need setData() first.
     */
    private EventInfo eventData;
    /**
     * These five fields are filled by loadAppInfo and only feed the built User-Agent string.
     */
    public String packageName;
    public String versionName;
    public String deviceName;
    public String osName;
    public String osVersion;

    /**
     * prefs must be assigned before initTrackingId(), because its background task writes
     * EVENT_ADID through it.
     */
    private EventManager() {
        if(appContext == null) {
            appContext = MyApplication.getAppContext();
        }
        DebugLog.logDebug(DebugLog.getTag(), "MyApplication Context " + appContext);
        prefs = appContext.getSharedPreferences("EVENT_PREF",
                Context.MODE_PRIVATE);
        initTrackingId();
    }

    /**
     * Builds {"message":..., "code":...} by string concatenation. It returns null when the result
     * does not parse, for example when the message holds a double quote; callers here pass fixed
     * texts.
     */
    private JSONObject errorJson(int code, String message) {
        try {
            return new JSONObject("{\"message\":\"" + message + "\", \"code\":" + code + "}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * success tells the outcome. cursor is the response's optional "cursor" field. data is the
     * response "data" value on success, and on failure an error JSONObject, a plain String message
     * or null.
     */
    public interface ResultCallback {
        void onResult(boolean success, String cursor, Object data);
    }

    /**
     * Starts a new thread that asks DynamicLinkHelper for a short link built from the user id. A
     * usable link goes on to resolveLink; any other outcome reports failure with a String message.
     */
    private void createInvitationLink(final ResultCallback callback) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                DynamicLinkHelper.getInstance().createShortLink(getUserId(), new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(Task<ShortDynamicLink> task) {
                        String error = null;
                        if (task.isSuccessful()) {
                            // Short link created
                            Uri shortLink = task.getResult().getShortLink();
                            Uri flowchartLink = task.getResult().getPreviewLink();
                            DebugLog.logDebug(DebugLog.getTag(), "Short Link " + shortLink);
                            DebugLog.logDebug(DebugLog.getTag(), "Flowchart Link " + flowchartLink);
                            // A successful task can still give a null short link; that falls
                            // through to the generic failure message.
                            if (shortLink != null) {
                                String link = shortLink.toString();
                                String prefix = "https://invite.links.example/";
                                if (link.contains(prefix)) {
                                    link = link.replace(prefix, "https://share.example/a");
                                    resolveLink(link, callback);
                                    return;
                                }
                            }
                            // Reached when the link is null or does not contain the expected
                            // prefix.
                            error = "Failed to create invitation link";
                        } else {
                            // The message comes from the task's exception; a failed task is
                            // expected to carry one.
                            error = task.getException().getMessage();
                            DebugLog.logDebug(DebugLog.getTag(), "Short Link Failed " + error);
                        }
                        // The failure data here is a String, not the error JSONObject that the
                        // HTTP paths return.
                        if (callback != null) {
                            callback.onResult(false, null, error);
                        }
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Runs synchronously on the calling thread and reports through callback, which must be
     * non-null because it is called without a check. params become the query string, and the
     * response JSON is split into success, cursor and data or error.
     */
    private void httpGet(String urlStr, Map params, final ResultCallback callback) {
        // An unreachable network fails at once with code 0 and no request is made.
        if (!isNetworkAvailable(appContext)) {
            callback.onResult(false, null, errorJson(0, "Connect : Network is unreachable"));
            return;
        }
        if (params == null) {
            params = new HashMap();
        }
        // For example, {"page":"2"} gives ".../events/E1?page=2"; an empty query leaves the URL
        // unchanged.
        String query = buildQuery(params);
        if (query != null && query.length() > 0) {
            urlStr += "?" + query;
        }
        DebugLog.logDebug(DebugLog.getTag(), "GetData URL : " + urlStr);
        HttpURLConnection con = null;
        try {
            URL url = new URL(urlStr);
            con = (HttpURLConnection) url.openConnection();

            con.setConnectTimeout(10000);
            con.setRequestMethod("GET");
            if (getUserId() != null) {
                con.setRequestProperty("userid", getUserId());
            }
            // Only requests to the base URL get timestamp and token headers. pathAndQuery drops
            // the base, so base + "/events/E1?page=2" yields "/events/E1?page=2".
            if (urlStr.startsWith(getBaseUrl())) {
                // Whole epoch seconds: 12345678 ms gives "12345".
                long now = Calendar.getInstance().getTimeInMillis();
                String timestamp = Long.toString(now / 1000L);
                String pathAndQuery = urlStr.replaceFirst(getBaseUrl(), "");
                String token = null;
                if (getUserId() != null) {
                    // The token inputs are path plus query, timestamp, method and, only when
                    // signed in, the user id.
                    token = Native.getInstance().makeToken(new String[]{pathAndQuery, timestamp, "GET", getUserId()});
                } else {
                    token = Native.getInstance().makeToken(new String[]{pathAndQuery, timestamp, "GET"});
                }
                con.setRequestProperty("timestamp", timestamp);
                con.setRequestProperty("token", token);
            }
            con.setRequestProperty("android_id", getAndroidId());
            con.setDoInput(true);
            con.setRequestProperty("User-Agent", getUserAgent());
            // getResponseCode() sends the request, so every header must be set above this line.
            int response = con.getResponseCode();
            // A 301 is handled like 200: its body is parsed as the JSON reply.
            if (response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_MOVED_PERM) {
                int total = con.getContentLength();
                // Unknown length (chunked or compressed body) starts with a fixed-size buffer
                if (total < 0) {
                    // The body is read into one array sized by Content-Length, or 8192 bytes when
                    // the length is unknown. A body longer than the array grows it.
                    total = 8192;
                }
                byte[] data = new byte[total];
                BufferedInputStream bis = new BufferedInputStream(con.getInputStream());
                byte[] buffer = new byte[1024];
                int offset = 0;
                int bytes = 0;
                while ((bytes = bis.read(buffer)) > 0) {
                    if (offset + bytes > data.length) {
                        // Growth example: an 8192-byte array with offset 8000 and a 1024-byte read
                        // needs 9024, so the array becomes max(16384, 9024) = 16384. With a
                        // declared length of 0, doubling gives 0, so the array grows to exactly
                        // the bytes read.
                        data = Arrays.copyOf(data, Math.max(data.length * 2, offset + bytes));
                    }
                    System.arraycopy(buffer, 0, data, offset, bytes);
                    offset += bytes;
                }
                bis.close();
                // The whole array is decoded with the platform default charset, which is UTF-8 on
                // Android.
                String sJson = new String(data);
                JSONObject json = new JSONObject(sJson);
                DebugLog.logDebug(DebugLog.getTag(), "Response : " + json);
                // A missing "cursor" gives null, and a missing "success" counts as false.
                String cursor = json.optString("cursor", null);
                boolean success = json.optBoolean("success");
                if (success) {
                    callback.onResult(true, cursor, json.opt("data"));
                } else {
                    callback.onResult(false, cursor, json.optJSONObject("error"));
                }
                return;
            }
            // For any other status the error body is read only for the log, and the callback gets
            // null data. getErrorStream() may return null; the resulting NullPointerException is
            // caught, and the text stays "Unknown.. ".
            String result = "Unknown.. ";
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getErrorStream(), StandardCharsets.UTF_8), 1024);
                result = "";
                String line;
                while ((line = br.readLine()) != null) {
                    result += line;
                }
                br.close();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            DebugLog.logDebug(DebugLog.getTag(), "FAIL : " + result);
            callback.onResult(false, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onResult(false, null, null);
        } finally {
            // Closes the connection's streams on every path, a read error's too.
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Same flow as httpGet, but synchronous with a chosen method. Only POST and PUT write a JSON
     * body and set User-Agent; DELETE only gets a form Content-Type; other methods send headers
     * alone. callback must be non-null.
     */
    private void sendRequest(JSONObject json, String method, String urlStr, final ResultCallback callback) {
        if (!isNetworkAvailable(appContext)) {
            callback.onResult(false, null, errorJson(0, "Not reachable connection.."));
            return;
        }
        String sBody = null;
        HttpURLConnection con = null;
        try {
            URL url = new URL(urlStr);
            if (json != null) {
                sBody = json.toString();
                // The char count and UTF-8 byte count differ for non-ASCII text; for example "é"
                // is 1 char and 2 bytes.
                DebugLog.logDebug(DebugLog.getTag(), "BODY " + sBody + "LENGTH : " + sBody.length() + ", " + sBody.getBytes(StandardCharsets.UTF_8).length);
            }
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(10000);
            // An unknown method name makes setRequestMethod throw, which the outer catch reports
            // as a failure with null data.
            con.setRequestMethod(method);
            DebugLog.logDebug(DebugLog.getTag(), method + "] URL : " + urlStr);
            if (getUserId() != null) {
                con.setRequestProperty("userid", getUserId());
            }
            // Signing matches httpGet, except that the given method, not "GET", is one of the
            // token inputs.
            if (urlStr.startsWith(getBaseUrl())) {
                long now = Calendar.getInstance().getTimeInMillis();
                String timestamp = Long.toString(now / 1000L);
                String pathAndQuery = urlStr.replaceFirst(getBaseUrl(), "");
                String token = null;
                if (getUserId() != null) {
                    token = Native.getInstance().makeToken(new String[]{pathAndQuery, timestamp, method, getUserId()});
                } else {
                    token = Native.getInstance().makeToken(new String[]{pathAndQuery, timestamp, method});
                }
                con.setRequestProperty("timestamp", timestamp);
                con.setRequestProperty("token", token);
            }
            con.setRequestProperty("android_id", getAndroidId());
            if (method.equalsIgnoreCase("DELETE")) {
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            } else if (method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT")) {
                con.setDoOutput(true);
                con.setDoInput(true);
                con.setRequestProperty("User-Agent", getUserAgent());
                if (sBody != null) {
                    con.setRequestProperty("Content-Type", "application/json");
                    // Content-Length must count UTF-8 bytes, not chars, or a non-ASCII body would
                    // be cut or padded.
                    con.setRequestProperty("Content-Length", Integer.toString(sBody.getBytes(StandardCharsets.UTF_8).length));
                    // getOutputStream() connects, so the headers above must already be set.
                    OutputStream os = con.getOutputStream();
                    os.write(sBody.getBytes(StandardCharsets.UTF_8));
                    os.flush();
                    os.close();
                }
            }
            int response = con.getResponseCode();
            // As in httpGet, 200 and 301 are both read as a JSON reply.
            if (response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_MOVED_PERM) {
                int total = con.getContentLength();
                if (total < 0) {
                    total = 8192;
                }
                byte[] data = new byte[total];
                BufferedInputStream bis = new BufferedInputStream(con.getInputStream());
                byte[] buffer = new byte[1024];
                int offset = 0;

                int bytes = 0;
                // A read error is reported here as a failure with null data. A body longer than
                // the array grows it.
                try {
                    while ((bytes = bis.read(buffer)) > 0) {
                        if (offset + bytes > data.length) {
                            data = Arrays.copyOf(data, Math.max(data.length * 2, offset + bytes));
                        }
                        System.arraycopy(buffer, 0, data, offset, bytes);
                        offset += bytes;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(false, null, null);
                    return;
                }
                bis.close();
                // Decoded with the platform default charset, as in httpGet.
                String sJson = new String(data);
                JSONObject jsonRes = new JSONObject(sJson);
                DebugLog.logDebug(DebugLog.getTag(), "Response : " + jsonRes);
                String cursor = jsonRes.optString("cursor", null);
                boolean success = jsonRes.optBoolean("success");
                if (success) {
                    callback.onResult(true, cursor, jsonRes.opt("data"));
                } else {
                    callback.onResult(false, cursor, jsonRes.optJSONObject("error"));
                }
                return;
            }
            // Non-success status: the error body is only logged and the caller gets failure with
            // null data.
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getErrorStream(), StandardCharsets.UTF_8), 1024);

                String result = "";
                String line;
                while ((line = br.readLine()) != null) {
                    result += line;
                }
                br.close();
                DebugLog.logDebug(DebugLog.getTag(), "FAIL : " + result);
                callback.onResult(false, null, null);
            } catch (NullPointerException npe) {
                npe.printStackTrace();
                callback.onResult(false, null, null);
            }
        } catch (Exception e) {
            // Covers URL, connection, write and JSON errors, all reported with null data.
            e.printStackTrace();
            callback.onResult(false, null, null);
        } finally {
            // Closes the connection's streams on every path, a read error's too.
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Joins "key=value" pairs with "&" in the map's iteration order, which a HashMap does not fix.
     * Keys that are not Strings are skipped, and a pair is dropped when its encoded key or value
     * is empty. For example, {"a":"x y","b":""} gives "a=x+y".
     */
    private String buildQuery(Map params) {
        String result = "";
        try {
            for (Object key : params.keySet()) {
                try {
                    String skey = null;
                    if (key instanceof String) {
                        String value;
                        if (params.get(key) instanceof String) {
                            value = params.get(key).toString();
                        } else {
                            // String.valueOf sends a null value as the text "null", and a number
                            // such as 5 as "5".
                            value = String.valueOf(params.get(key));
                        }
                        // URLEncoder uses form encoding, so a space becomes "+".
                        skey = URLEncoder.encode(key == null ? "" : key.toString(), "UTF-8");
                        if (value == null) {
                            value = "";
                        }
                        String svalue = URLEncoder.encode(value, "UTF-8");
                        if (skey.length() > 0 && svalue.length() > 0) {
                            result += "&" + skey + "=" + svalue;
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {

        }
        // Removes only the "&" in front of the first pair.
        return result.startsWith("&") ? result.substring(1) : result;
    }

    /**
     * Fills the fields used for the User-Agent. If the package lookup fails, the fields after
     * packageName keep their old values, which may be null.
     */
    private void loadAppInfo(Context context) {
        try {
            this.packageName = context.getPackageName();
            this.versionName = context.getPackageManager().getPackageInfo(
                    this.packageName, 0).versionName;
            this.deviceName = getDeviceName();
            this.osName = "Android";
            this.osVersion = Build.VERSION.RELEASE;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uppercases only the first char, so "maker" becomes "Maker"; null or empty input gives "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * A network that is still connecting counts as available.
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * The flag key is "EVENT_<code>_<actionId>", for example "EVENT_E1_download"; outside the
     * active window the answer is always false.
     */
    private boolean isActionDone(String actionId) {
        String eventCode = getEventCode();
        if (eventCode == null) return false;
        return prefs.contains("EVENT_" + eventCode + "_" + actionId);
    }

    /**
     * Epoch seconds truncated to int; postponeShow and shouldShow compare the stored show time
     * against it.
     */
    private int nowSeconds() {
        long now = Calendar.getInstance().getTimeInMillis();
        return (int) (now / 1000L);
    }

    /**
     * A system property can replace the default base URL. It has no trailing slash, so the paths
     * added to it start with "/".
     */
    private String getBaseUrl() {
        return System.getProperty("mcpeaddons.event.api.url", "https://api.backend.example");
    }

    /**
     * startsWith is case-sensitive. Manufacturer "maker" with model "maker M1" gives "Maker M1",
     * and with model "M1" gives "Maker M1".
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Lazily creates the instance; this is not synchronized.
     */
    public static EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }
        // Every call relaxes StrictMode on the calling thread. That lets the synchronous httpGet
        // and sendRequest run there without the platform's network-on-main-thread check.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // With no id in memory or in prefs, each call starts a fresh lookup and replaces the
        // holder.
        if(instance.getTrackingId() == null) {
            instance.initTrackingId();
        }
        return instance;
    }

    /**
     * Sent as the "android_id" header on every request.
     */
    public static String getAndroidId() {
        return Settings.Secure.getString(MyApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Replaces trackingId with an empty holder at once, then fills it on AsyncTask's background
     * executor. The id comes from the advertising id when ad tracking is not limited, and from
     * AddonUtils.getDeviceId() when it is.
     */
    private void initTrackingId() {
        trackingId = new TrackingId();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // getAdvertisingIdInfo blocks and may not run on the main thread, which is why
                    // this runs on a background executor.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(MyApplication.getAppContext());
                    final String id;
                    if (!adInfo.isLimitAdTrackingEnabled()) {
                        // This logs the holder before setId, so the logged id is still the old
                        // value.
                        DebugLog.logDebug(DebugLog.getTag(), "Tracking ID ENABLED" + trackingId.getId());
                        // With tracking allowed but a null advertising id, nothing is set, and
                        // getTrackingId falls back to the stored EVENT_ADID.
                        if (adInfo.getId() != null) {
                            id = adInfo.getId();
                            trackingId.setId(id);
                        }
                    } else {
                        id = AddonUtils.getDeviceId();
                        DebugLog.logDebug(DebugLog.getTag(), "Tracking ID Generated " + id);
                        trackingId.setId(id);
                    }
                    // Persisting the id lets a later launch report actions before its own lookup
                    // finishes.
                    if (trackingId.getId() != null) {
                        prefs.edit().putString("EVENT_ADID", trackingId.getId()).commit();
                    }
                    DebugLog.logDebug(DebugLog.getTag(), "Tracking ID " + trackingId.getId() + " :: " + getTrackingId());
                } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Any days value of 0 or less makes the event showable again at once.
     */
    public void postponeShow(int days) {
        // The show time is in seconds. For example, 2 days gives now + 172800. shouldShow()
        // hides the event until that time.
        prefs.edit().putInt("EVENT_SHOW_TS", nowSeconds() + days * 60 * 60 * 24).commit();
    }

    /**
     * Mutable box shared with the background lookup, so the id can arrive after the holder is
     * handed out.
     */
    class TrackingId {
        String id;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

    /**
     * A null link falls back to the saved link of the active event; with neither, nothing is
     * shared.
     */
    public void shareLink(Activity activity, String link) {
        if (link == null) {
            link = getSavedLink();
        }
        if (link == null) {
            DebugLog.logDebug(DebugLog.getTag(), "Share link is null");
            return;
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, link);

        // The chooser lets the user pick the app that receives the plain-text link.
        Intent shareIntent = Intent.createChooser(sendIntent, "Share..");
        activity.startActivity(shareIntent);
    }

    /**
     * Opens the event screen, which openEventActivity gates on shouldShow().
     */
    public void openEvent(Context context) {
        openEventActivity(context, false);
    }

    /**
     * Same as openEvent.
     */
    public void open(Context context) {
        openEvent(context);
    }

    /**
     * Checks run in order: ended, then inactive, then signed out. The ended case only shows a
     * toast and never calls the callback.
     */
    public void openEventOrJoin(Context context, final EventManager.ResultCallback callback) {
        if (isEventEnded()) {
            Toast.makeText(context, "Event Ended", Toast.LENGTH_SHORT).show();
            return;
        } else if (!isEventActive()) {
            Toast.makeText(context, "Not available", Toast.LENGTH_SHORT).show();
            if(callback != null) {
                callback.onResult(false, null, null);
            }
            return;
        } else if (getUserId() == null) {
            if (callback != null) {
                callback.onResult(false, null, "Login first");
            }
            return;
        }
        // A saved link means the event was already joined, so resolveLink reports success without
        // a request. Otherwise a new link is created first; either way the callback may run on
        // another thread.
        String link = getSavedLink();
        if (link == null) {
            createInvitationLink(callback);
        } else {
            resolveLink(link, callback);
        }
    }

    /**
     * Does nothing unless the event has ended. context must be an Activity. rank needs a "ranking"
     * list with at least three Map entries, each carrying an Integer "n" or a "prize".
     */
    public void showRankingDialog(Context context, Map rank) {
        if (isEventEnded()) {
            final Dialog dialog = new Dialog(context);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setContentView(((Activity) context).getLayoutInflater().inflate(R.layout.dialog_event_ended, null));

            dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            // The three rows find their grade image, name and description children by the tags
            // "1", "2" and "3".
            ArrayList<LinearLayout> userViews = new ArrayList<>();
            userViews.add((LinearLayout) dialog.findViewById(R.id.user_1));
            userViews.add((LinearLayout) dialog.findViewById(R.id.user_2));
            userViews.add((LinearLayout) dialog.findViewById(R.id.user_3));
            List rankList = (List) rank.get("ranking");
            int maxIdx = 0;
            int maxLen = 0;
            int idx = 0;
            for (LinearLayout userLay : userViews) {
                ImageView imgGrade = (ImageView) userLay.findViewWithTag(String.valueOf(1));
                TextView txtName = (TextView) userLay.findViewWithTag(String.valueOf(2));
                TextView txtDescription = (TextView) userLay.findViewWithTag(String.valueOf(3));
                // Rows are filled by position, so row 1 shows list entry 0.
                Map entry = (Map) rankList.get(idx);
                DebugLog.logDebug(DebugLog.getTag(), "RANK :: RESULT :: " + entry);
                if (entry.containsKey("n")) {
                    // The grade image is set only for n from 1 to 3; other values keep the
                    // layout's image.
                    int n = (Integer) entry.get("n");

                    if (n == 1) {
                        imgGrade.setImageResource(R.drawable.grade_1);
                    } else if (n == 2) {
                        imgGrade.setImageResource(R.drawable.grade_2);
                    } else if (n == 3) {
                        imgGrade.setImageResource(R.drawable.grade_3);
                    }
                }
                // A missing username arrives here as the text "null".
                String username = String.valueOf(entry.get("username"));
                if (username.length() == 0) {
                    username = "Unknown";
                } else if (username.length() == 1) {
                    // a single character is shown unmasked
                } else {
                    // Masking keeps the masked name at its original length. Examples: 2 chars "ab"
                    // becomes "a*"; 4 chars keep 1 ("a***"); 5 chars keep 2 ("ab***"); 6 keep 3
                    // ("abc***"); 8 or more keep 5 ("abcdefgh" becomes "abcde***"). A missing name
                    // arrives as the text "null" and is shown as "n***".
                    int leaveLen = username.length() - 3;
                    // Clamping keeps at least 1 and at most 5 leading chars visible.
                    if (leaveLen < 1) {
                        leaveLen = 1;
                    }
                    if (leaveLen > 5) {
                        leaveLen = 5;
                    }
                    // Equal to the chars removed, so the masked name keeps the original length.
                    int eraseLen = username.length() - leaveLen;
                    username = username.substring(0, leaveLen);
                    for (int i = 0; i < eraseLen; i++) {
                        username += "*";
                    }
                }

                txtName.setText(username);
                // Tracks the row with the longest shown name; because the test is strictly
                // greater, ties keep the earlier row.
                if (maxLen < username.length()) {
                    maxLen = username.length();
                    maxIdx = idx;
                }
                // Without a "prize", the text falls back by rank, and then "n" must be present.
                if (entry.containsKey("prize")) {
                    txtDescription.setText(String.valueOf(entry.get("prize")));
                } else {
                    int n = (Integer) entry.get("n");
                    if (n == 1) {
                        txtDescription.setText("$300");
                    } else if (n == 2) {
                        txtDescription.setText("$200");
                    } else if (n == 3) {
                        txtDescription.setText("$100");
                    }
                }
                idx++;
            }
            DebugLog.logDebug(DebugLog.getTag(), "MAX LENGTH IDX : " + maxIdx + " :: " + maxLen);
            // Layout align
            LinearLayout maxView = userViews.get(maxIdx);
            // The other rows take the widest row's left and right edges. The widest row drops both
            // rules so its own width sets the column.
            idx = 0;
            for (LinearLayout userLay : userViews) {
                RelativeLayout.LayoutParams rowParams
                        = (RelativeLayout.LayoutParams) userLay.getLayoutParams();
                if (idx == maxIdx) {
                    rowParams.removeRule(RelativeLayout.ALIGN_LEFT);
                    rowParams.removeRule(RelativeLayout.ALIGN_RIGHT);
                } else {
                    rowParams.addRule(RelativeLayout.ALIGN_LEFT, maxView.getId());
                    rowParams.addRule(RelativeLayout.ALIGN_RIGHT, maxView.getId());
                }
                userLay.setLayoutParams(rowParams);

                idx++;
            }
            // my rank
            TextView rankOnText = (TextView) dialog.findViewById(R.id.txt_rank_on);
            // Without a "me" entry, the rank text keeps its layout value.
            if (rank.containsKey("me")) {
                Map me = (Map) rank.get("me");
                DebugLog.logDebug(DebugLog.getTag(), "MY RANK :: " + me);
                // n above 30 means not ranked, 1 to 30 means ranked, and 0 or below means not
                // joined.
                int n = (Integer) me.get("n");
                if (n > 30) {
                    String text = eventData.endNotRanked;
                    // eventData texts override the built-in messages; "[COUNT]" becomes
                    // AddonUtils.formatCount(n, false).
                    if (text == null) {
                        text = "Your rank was below 30. May be nex time :)";
                    }
                    if (text.contains("[COUNT]")) {
                        text = text.replace("[COUNT]", AddonUtils.formatCount(n, false));
                    }
                    rankOnText.setText(text);
                } else if (n > 0) {
                    // The ranked text can also hold "[PRIZE]", which becomes me.prize or "" when
                    // that is absent.
                    String text = "Congratulation! You ranked on " + n;
                    if (eventData.endRankedOn != null) text = eventData.endRankedOn;
                    if (text.contains("[COUNT]")) {
                        text = text.replace("[COUNT]", AddonUtils.formatCount(n, false));
                    }
                    if (text.contains("[PRIZE]")) {
                        text = text.replace("[PRIZE]", me.containsKey("prize") ? String.valueOf(me.get("prize")) : "");
                    }
                    rankOnText.setText(text);
                } else {
                    // Used for n of 0 or less, with no placeholder replacement.
                    String text = eventData.endNotJoined;
                    if (text == null) {
                        text = "You are not joined this event.";
                    }
                    rankOnText.setText(text);
                }
            }
            // The dialog is only shown for an ended event, after all rows are filled.
            dialog.show();
        }
    }

    /**
     * The event data travels to the screen as a Gson JSON string under "DATA".
     */
    public void openEventActivity(Context context, boolean fromDetail) {
        if (shouldShow()) {
            Intent intent = new Intent(context, EventActivity.class);
            intent.putExtra("DATA", new Gson().toJson(eventData));
            intent.putExtra("FROM_DETAIL", fromDetail);
            context.startActivity(intent);
        }
    }

    /**
     * Stores a true flag that isActionDone checks; it does nothing outside the active window.
     */
    public void markActionDone(String actionId) {
        String eventCode = getEventCode();
        if (eventCode != null) {
            prefs.edit().putBoolean("EVENT_" + eventCode + "_" + actionId, true).commit();
        }
    }

    public void resolveLink(final String link, final EventManager.ResultCallback callback) {
        // Once a link is saved for the current event, the callback reports success without posting
        // again. Otherwise the link is posted on a new thread and saved once the post succeeds, so
        // the first join can share it; the callback runs on that thread.
        if(getSavedLink() != null) {
            if(callback != null) {
                callback.onResult(true, null, null);
            }
            return;
        }
        Thread thread = new Thread() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("link", link);
                postEvent(params, new EventManager.ResultCallback() {
                    @Override
                    public void onResult(boolean success, String cursor, Object data) {
                        // The link is saved before the caller's callback runs, so getSavedLink()
                        // already returns it there. saveLink still skips the save if the event is
                        // no longer active.
                        if (success) saveLink(link);
                        if (callback != null) callback.onResult(success, cursor, data);
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Replaces any earlier event with a new EventInfo built from the map.
     */
    public void setData(Map data) {
        DebugLog.logDebug(DebugLog.getTag(), "Data :: " + data);
        eventData = new EventInfo(data);
    }

    /**
     * Same as setData.
     */
    public void setEvent(Map data) {
        setData(data);
    }

    /**
     * Reports one action once per event. Checks run in order: signed in, active, host id, tracking
     * id, each failing with code -1. An action already marked done succeeds with null data and
     * sends nothing.
     */
    public void reportAction(Map params, final ResultCallback callback) {
        if (getUserId() == null) {
            if (callback != null) {
                callback.onResult(false, null, errorJson(-1, "Login first"));
            }
            return;
        }
        if (!isEventActive()) {
            if (callback != null) {
                callback.onResult(false, null, errorJson(-1, "Not available"));
            }
            return;
        }
        if(getHostUserId() == null) {
            if (callback != null) {
                callback.onResult(false, null, errorJson(-1, "No Host ID"));
            }
            return;
        }
        if (getTrackingId() == null) {
            if (callback != null) {
                callback.onResult(false, null, errorJson(-1, "No Tracking ID"));
            }
            return;
        }
        // Copying keeps the caller's map unchanged; params must be non-null.
        Map<String, Object> newParams = new HashMap<>(params);
        newParams.put("event_code", eventData.eventCode);
        newParams.put("trackingid", getTrackingId());
        // "download" is the default action when the caller names none.
        if(!newParams.containsKey("action_id")) {
            newParams.put("action_id", "download");
        }
        if(getHostUserId() != null && !newParams.containsKey("host_userid")) {
            newParams.put("host_userid", getHostUserId());
        }
        // For example, base + "/events/E1/actions/download".
        String urlStr = getBaseUrl() + "/events/" + eventData.eventCode + "/actions/" + newParams.get("action_id");
        if(isActionDone(String.valueOf(newParams.get("action_id")))) {
            if(callback != null) {
                callback.onResult(true, null, null);
            }
            return;
        }
        DebugLog.logDebug(DebugLog.getTag(), "Event Action Params :: " + newParams + " :: " + getUserId());
        JSONObject json = new JSONObject(newParams);
        sendRequest(json, "POST", urlStr, new EventManager.ResultCallback() {
            @Override
            public void onResult(boolean success, String cursor, Object data) {
                // Only a success with data marks the action done, using the "action"."id" from the
                // reply.
                if(success && data != null) {
                    try {
                        Map dataMap = AddonParser.parse((JSONObject)data);
                        if(dataMap.containsKey("action")) {
                            Map actionMap = (Map)dataMap.get("action");
                            if(actionMap.containsKey("id")) {
                                markActionDone(String.valueOf(actionMap.get("id")));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // If the reply cannot be parsed, the requested action_id is marked done
                        // instead.
                        markActionDone(String.valueOf(newParams.get("action_id")));
                    }
                }
                if(callback != null) {
                    callback.onResult(success, cursor, data);
                }
            }
        });
    }

    /**
     * Needs setData() first. A disabled event never counts as ended, and ended means its "to" time
     * has passed.
     */
    public boolean isEventEnded() {
        if (!eventData.enabled) return false;
        return (eventData.to < nowSeconds());
    }

    /**
     * Returns null outside the active window, so the per-event key helpers read and write nothing
     * then.
     */
    public String getEventCode() {
        if(!isEventActive()) {
            return null;
        }
        return eventData.eventCode;
    }

    /**
     * The ranking screen gets the same Gson "DATA" extra and opens only while the event is active.
     */
    public void openRankingActivity(Context context) {
        if(isEventActive()) {
            Intent intent = new Intent(context, EventRankingActivity.class);
            intent.putExtra("DATA", new Gson().toJson(eventData));
            context.startActivity(intent);
        }
    }

    public void saveLink(String link) {
        String eventCode = getEventCode();
        // A null link removes the saved key, and a non-null one replaces it.
        if (eventCode != null) {
            ((link == null) ? prefs.edit().remove("EVENT_" + eventCode + "_LINK") : prefs.edit().putString("EVENT_" + eventCode + "_LINK", link)).commit();
        }
    }

    /**
     * POSTs params as a JSON body to base + "/events/<code>", synchronously on the calling thread;
     * resolveLink calls it from its own thread.
     */
    public void postEvent(Map params, final ResultCallback callback) {
        if (getUserId() == null) {
            if (callback != null) {
                callback.onResult(false, null, errorJson(-1, "Login first"));
            }
        } else if (isEventActive()) {
            String urlStr = getBaseUrl() + "/events/" + eventData.eventCode;
            JSONObject json = new JSONObject(params);
            sendRequest(json, "POST", urlStr, callback);
        } else {
            if (callback != null) {
                callback.onResult(false, null, errorJson(-1, "Not available"));
            }
        }
    }

    /**
     * Null outside the active window or when no link was saved.
     */
    public String getSavedLink() {
        String eventCode = getEventCode();
        if (eventCode == null) return null;
        return prefs.getString("EVENT_" + eventCode + "_LINK", null);
    }

    /**
     * Kept once for all events; null removes it.
     */
    public void setHostUserId(String hostUserId) {
        ((hostUserId != null) ? prefs.edit().putString("EVENT_HOST_USERID", hostUserId) : prefs.edit().remove("EVENT_HOST_USERID")).commit();
    }

    /**
     * The active check only applies when params is non-null. With null params the request is sent
     * whenever event data exists, and setData() is still needed.
     */
    public void fetchRanking(Map params, final EventManager.ResultCallback callback) {
        if (params != null && !isEventActive()) {
            if (callback != null) {
                callback.onResult(false, null, errorJson(-1, "Not avaliable"));
            }
            return;
        }
        // Same path as postEvent, read with GET and params as the query.
        String urlStr = getBaseUrl() + "/events/" + eventData.eventCode;
        httpGet(urlStr, params, new EventManager.ResultCallback() {
            @Override
            public void onResult(boolean success, String cursor, Object data) {
                if (success && data != null) {
                    DebugLog.logDebug(DebugLog.getTag(), "Rank :: " + data);
                    try {
                        Map dataMap = AddonParser.parse((JSONObject)data);
                        if(dataMap.containsKey("me")) {
                            // myRank is written on the thread that runs httpGet.
                            myRank = (Map)dataMap.get("me");
                            DebugLog.logDebug(DebugLog.getTag(), "Rank ME :: " + myRank);
                            // A reply "me" without a link clears the saved link, but only while
                            // the event is active.
                            if(myRank.containsKey("link")) {
                                saveLink(String.valueOf(myRank.get("link")));
                                DebugLog.logDebug(DebugLog.getTag(), "Rank My Link :: " + getSavedLink());
                            } else {
                                saveLink(null);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if(callback != null) {
                    callback.onResult(success, cursor, data);
                }
            }
        });
    }

    /**
     * Null outside the active window.
     */
    public String getTitle() {
        if(!isEventActive()) {
            return null;
        }
        return this.eventData.title;
    }

    /**
     * Set by setHostUserId; reportAction requires it.
     */
    public String getHostUserId() {
        return prefs.getString("EVENT_HOST_USERID", null);
    }

    /**
     * Last "me" map from fetchRanking, null until a ranking reply carries one.
     */
    public Map myRank;

    /**
     * Uses the in-memory id first, then the id stored by an earlier lookup; it can be null on
     * first launch until the lookup finishes.
     */
    public String getTrackingId() {
        if(trackingId == null) {
            initTrackingId();
        }
        String tid = trackingId.getId();
        if(tid == null) {
            tid = prefs.getString("EVENT_ADID", null);
        }

        return tid;
    }

    /**
     * Looks first in memory, then in NETWORK_PREF, then builds the text from app info, for example
     * "pkg/1.2 (Maker M1; Android 13)". A stored value is reused as it is.
     */
    public String getUserAgent() {
        if (userAgent == null || userAgent.length() == 0) {
            if (appContext == null) {
                appContext = MyApplication.getAppContext();
            }
            SharedPreferences networkPrefs = appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
            userAgent = networkPrefs.getString("PREF_USER_AGENT", null);
            if (userAgent == null) {
                if (this.packageName == null
                        || this.versionName == null
                        || this.deviceName == null
                        || this.osName == null
                        || this.osVersion == null) {
                    loadAppInfo(appContext);
                }
                userAgent = this.packageName + "/" + this.versionName
                        + " (" + this.deviceName
                        + "; " + this.osName
                        + " " + this.osVersion + ")";
            }
            // The value is stored back every time the cache is empty, including after a read from
            // prefs.
            networkPrefs.edit().putString("PREF_USER_AGENT", userAgent).commit();
        }
        return userAgent;
    }

    /**
     * Asks AccountManager on every call, so a sign-in or sign-out is seen at once.
     */
    public String getUserId() {
        if (appContext == null) {
            appContext = MyApplication.getAppContext();
        }
        userId = AccountManager.getInstance().getUserId();
        DebugLog.logDebug(DebugLog.getTag(), "GET USER ID :: " + userId);
        return userId;
    }

    /**
     * True when event data exists and is enabled, whatever the time window.
     */
    public boolean hasEventData() {
        if(eventData == null) return false;
        return eventData.enabled;
    }

    /**
     * The window is open at both ends: with from=100 and to=200, now=100 is inactive, 150 is
     * active and 200 is inactive.
     */
    public boolean isEventActive() {
        if (eventData == null) return false;
        if (!eventData.enabled) return false;
        long now = Calendar.getInstance().getTimeInMillis() / 1000;
        return (eventData.from < now && eventData.to > now);
    }

    /**
     * Same as isEventActive.
     */
    public boolean isActive() {
        return isEventActive();
    }

    /**
     * The stored show time defaults to 0, so an active event shows until postponeShow() moves the
     * time ahead.
     */
    public boolean shouldShow() {
        if (!isEventActive()) return false;
        return (prefs.getInt("EVENT_SHOW_TS", 0) <= nowSeconds());
    }

}
