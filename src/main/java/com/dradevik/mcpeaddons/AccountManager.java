/*
 * Wraps the addon service's HTTP API and the device and user identity values kept in the
 * "NETWORK_PREF" shared preferences. The public request methods check their ids, build a URL from
 * a base URL, and pass it to getJson for GET or to sendRequest for every other verb. Both helpers
 * block the calling thread and report through ResponseCallback, passing a success flag, a cursor
 * and either the response data or an error object. Static fields cache the context, user agent,
 * device token and user id, and fill them lazily from preferences. getInstance also relaxes the
 * StrictMode policy of the calling thread so that these blocking calls can run there.
 */
package com.dradevik.mcpeaddons;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.kayenworks.mcpeaddons.Native;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import utils.DebugLog;

public class AccountManager {

	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static AccountManager instance = null;
	/**
	 * Context used for every preferences lookup. Several methods fill it from
	 * MyApplication.getAppContext() when it is null, and setContext replaces it for all callers.
	 */
	public static Context context = null;
	/**
	 * Built or loaded once, then persisted under PREF_USER_AGENT. resolveUserAgent and
	 * getUserAgent share this cache, so whichever runs first decides the value.
	 */
	private static String userAgent = null;
	/**
	 * loadAppInfo fills these five fields together, and they are joined into the user agent.
	 */
	public static String packageName = null;
	public static String appVersion = null;
	public static String deviceModel = null;
	public static String osName = null;
	public static String osVersion = null;

	/**
	 * ANDROID_ID value, mirrored under PREF_DEVICE_TOKEN.
	 */
	private static String deviceToken = null;
	/**
	 * Read from PREF_USERID and kept once it is non-null. While it is null, each getUserId call
	 * reads the preference again.
	 */
	private static String userId = null;
	
	private AccountManager() {
		if(context == null){
			context = MyApplication.getAppContext();

		}

		DebugLog.logDebug(DebugLog.getTag(), "MyApplication Context " + context);
	}

	/**
	 * Turns a map into an URL-encoded query string. Only String keys are used, and the pair order
	 * follows HashMap iteration. Example: {"lan":"en","q":"a b"} gives "lan=en&q=a+b" or
	 * "q=a+b&lan=en". Any unexpected exception leaves the result empty.
	 */
	private String buildQuery(HashMap map){
		String result = "";
		try{
			Iterator iter=map.keySet().iterator();
			String query = "";
			String key,value;
			while(iter.hasNext()){
				Object keyObject = iter.next();
				try {
					if (keyObject instanceof String) {
						// A null value becomes the text "null" through String.valueOf, so the null
						// check below never sees it.
						value = map.get(keyObject) instanceof String ? map.get(keyObject).toString() : String.valueOf(map.get(keyObject));
						key = keyObject == null ? "" : keyObject.toString();
						key = URLEncoder.encode(key, "UTF-8");
						if (value == null) {
							value = "";
						}
						value = URLEncoder.encode(value, "UTF-8");
						// A pair whose encoded key or value is empty is dropped entirely.
						if (key.length() > 0 && value.length() > 0) {
							query += String.format("&%s=%s", key, value);
						}
					}
				}catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			result = query;
		}catch(Exception e){

		}
		// Every pair was written with a leading "&", so the first one is removed here.
		if( result.startsWith("&") ){ result = result.substring(1, result.length()); }
		return result;
	}

	/**
	 * cursor is the response's "cursor" field, or null. On success, data is the response's "data"
	 * value. On failure, it is the response's "error" object, an errorJson object, or null.
	 */
	public interface ResponseCallback{
		public void onResponse(boolean success, String cursor, Object data);
	}


	
	/**
	 * Prefers the PREF_BASE_URL value written by setBaseUrl, then the system property, then the
	 * default. Only translate and recommend use it, so their URLs are signed by sendRequest only
	 * when they happen to start with getApiBaseUrl().
	 */
	private String getStoredBaseUrl(){
		return context.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE).getString("PREF_BASE_URL", System.getProperty("mcpeaddons.api.url", "https://mcpeapi.example"));
	}


	/**
	 * Returns, in order, the cached value, the stored preference, or a newly built string, and
	 * caches the result.
	 */
	public String resolveUserAgent() {
		if (userAgent == null || userAgent.length()==0) {
			if (context == null) {
				context = MyApplication.getAppContext();
			}

			SharedPreferences preferences = context.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
			userAgent = preferences.getString("PREF_USER_AGENT", null);

			if (userAgent == null) {
				// Package and device info is loaded only when one of the fields is still missing.
				// If the lookup fails, the missing parts show up as "null" in the string.
				if (packageName == null || appVersion == null || deviceModel == null || osName == null || osVersion == null)
					loadAppInfo(context);

				// Result looks like "<package>/<versionName> (<device>; Android <release>)".
				userAgent = String.format("%s/%s (%s; %s %s)", packageName, appVersion, deviceModel, osName, osVersion);
			}

			// Runs whenever the cache was empty, even when the value just came from the
			// preference.
			preferences.edit().putString("PREF_USER_AGENT", userAgent).apply();
		}

		return userAgent;
	}

	/**
	 * Looks up the fixed package name given here, not the context's own package. On
	 * NameNotFoundException the remaining fields keep their previous values, which are null on the
	 * first run.
	 */
	private static void loadAppInfo(Context context){
		PackageInfo packageInfo = null;
		try {
			packageName = "com.kayenworks.mcpeaddons";

			packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			appVersion = packageInfo.versionName;
			deviceModel = deviceName();

			osName = "Android";
			osVersion = Build.VERSION.RELEASE;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Static counterpart of resolveUserAgent that uses the context it is given instead of the
	 * shared field.
	 */
	public static String getUserAgent(Context context) {
		if (userAgent == null || userAgent.length()==0) {
			SharedPreferences preferences = context.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
			userAgent = preferences.getString("PREF_USER_AGENT", null);

			if (userAgent == null) {
				if (packageName == null || appVersion == null || deviceModel == null || osName == null || osVersion == null)
					loadAppInfo(context);

				userAgent = String.format("%s/%s (%s; %s %s)", packageName, appVersion, deviceModel, osName, osVersion);
			}

			preferences.edit().putString("PREF_USER_AGENT", userAgent).apply();
		}

		DebugLog.logDebug(DebugLog.getTag(), "USER AGENT>> " + userAgent);
		return userAgent;
	}



	/**
	 * Avoids repeating the manufacturer in the name. With manufacturer "acme" and model "X1" it
	 * returns "Acme X1". With model "acme X1" it returns "Acme X1", the model alone capitalized.
	 * The prefix check is case-sensitive.
	 */
	private static String deviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Upper-cases only the first character and leaves the rest unchanged. Null or empty input
	 * gives "".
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
	 * Replaces the static context shared by every caller, not just this instance.
	 */
	public void setContext(Context context){
		AccountManager.context = context;
	}

	/**
	 * Applies the policy change below on every call, and only to the thread that calls it.
	 */
	public static AccountManager getInstance(){
		
		if(instance == null){
			instance = new AccountManager();
		}

		// Allows the blocking network calls on the calling thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		return instance;
	}




	/**
	 * Reads the ID fresh on each call through MyApplication's context, not the shared field.
	 * sendRequest sends it as the android_id header.
	 */
	public static String getAndroidId(){
		return Settings.Secure.getString(MyApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);

	}

	/**
	 * The device token is the ANDROID_ID. commit() writes it synchronously before the in-memory
	 * cache is set.
	 */
	public static void storeDeviceToken(){

		if(context == null){
			context = MyApplication.getAppContext();

		}

		String token = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		context.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE).edit().putString("PREF_DEVICE_TOKEN", token).commit();
		deviceToken = token;
	}
	
	/**
	 * Checks memory first, then PREF_DEVICE_TOKEN, and only then reads and stores the ANDROID_ID.
	 */
	public static String getDeviceToken(){

		if(context == null){
			context = MyApplication.getAppContext();

		}

		if(deviceToken == null){
			deviceToken = context.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE).getString("PREF_DEVICE_TOKEN", null);
			if(deviceToken == null){
				storeDeviceToken();
			}
			
		}
		return deviceToken;
	}
	
	/**
	 * Uses only the system property or the default and ignores PREF_BASE_URL. sendRequest compares
	 * URLs against this value to decide whether to sign them.
	 */
	public String getApiBaseUrl(){
		return System.getProperty("mcpeaddons.api.url", "https://mcpeapi.example");
	}




	/**
	 * Falls back to the default URL until setAdmobConsentUrl stores a value.
	 */
	public String getAdmobConsentUrl(){
		SharedPreferences preferences = context.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
		return preferences.getString("admob_consent_url", "https://policy.example/home");
	}
	

	
	public String getPolicyUrl(){
		SharedPreferences preferences = context.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
		return preferences.getString("policy_url", "https://policy.example/home");
	}





	public String getUserId(){
		if(context == null){
			context = MyApplication.getAppContext();
		}

		if(userId == null){
			userId = context.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE).getString("PREF_USERID", null);
		}

		DebugLog.logDebug(DebugLog.getTag(), "GET USER ID :: " + userId);
		return userId;
	}
	
	/**
	 * Changes only getStoredBaseUrl, and so only the translate and recommend requests.
	 */
	public void setBaseUrl(Context context, String url){
		context.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE).edit().putString("PREF_BASE_URL", url).commit();
	}
	
	/**
	 * Null or empty input is ignored, so the stored value stays.
	 */
	public void setAdmobConsentUrl(String url){
		if(url != null && url.length()!=0){
			context.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE).edit().putString("admob_consent_url", url).commit();
		}
	}
	
	public void setPolicyUrl(String url){
		if(url != null && url.length()!=0){
			context.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE).edit().putString("policy_url", url).commit();
		}
	}




	
	
	/**
	 * Builds the JSON as text. For example, (400, "Failed to report") gives {"message":"Failed to
	 * report","code":400}. Returns null if that text fails to parse.
	 */
	private JSONObject errorJson(int code, String message){
		String s = "{\"message\":\"" + message + "\", \"code\":" + code + "}";
		JSONObject result = null;
		try {
			result = new JSONObject(s);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads from the "PREF_MCPE_ADDONS" preferences file, not "NETWORK_PREF".
	 */
	public String getLoginProvider(){
		return MyApplication.getAppContext().getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE).getString("LOGIN_PROVIDER", null);
	}
	
	/**
	 * Returns false only for a null provider, or for "facebook" when no current token exists; that
	 * second case also logs out. Every other provider counts as valid. When a token exists, a
	 * refresh starts asynchronously and is not awaited.
	 */
	private boolean validateFacebookToken(String provider){
		if( provider == null ){ return false; }
		if( provider.equalsIgnoreCase("facebook")){
	    	if( AccessToken.getCurrentAccessToken() == null ){
	    		DebugLog.logDebug(DebugLog.getTag(), "Not valid " + provider + "  Logout!!!!");
	        	LoginManager.getInstance().logOut();
	    		return false;
	    	}else{
	    		AccessToken.refreshCurrentAccessTokenAsync();
	    		DebugLog.logDebug(DebugLog.getTag(), "Refresh Access Token " + provider);
	    	}
		}
		return true;
	}


	
	public boolean isSessionValid(){

		String provider = getLoginProvider();
		DebugLog.logDebug(DebugLog.getTag(), "Valid Session " + provider);
		return validateFacebookToken(provider);
	}
	
	public void connectGoogleApi(GoogleApiClient googleApiClient){

	}
	
	public void logout(){

	}


	
	/**
	 * A network that is still connecting counts as available.
	 */
	public static boolean isNetworkAvailable(final Context context) {
		final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}
	
	/**
	 * Sends at most one successful download count per addon id, tracked as a boolean in the
	 * "DOWNLOADED" preferences. The request runs on a new thread.
	 */
	public void sendDownloadStat(final Context context, final String addonId){
		if(addonId == null){
			return;
		}
		final SharedPreferences prefs = context.getSharedPreferences("DOWNLOADED", Context.MODE_PRIVATE);
		boolean downloaded = prefs.getBoolean(addonId, false);
		DebugLog.logDebug(DebugLog.getTag(), "Send download " + addonId + " : " + downloaded);
		if(!downloaded){
			Thread thread = new Thread() {
		        @Override
				public void run() {
		        	String url = getApiBaseUrl() + String.format("/addon/%s/downloaded", addonId);
		        	sendRequest(null, "POST", url, new AccountManager.ResponseCallback(){

						@Override
						public void onResponse(boolean success, String cursor,
								Object data) {
							// Stores the success flag, so after a failure the flag stays false and
							// a later call sends again.
							prefs.edit().putBoolean(addonId, success).commit();
						}});
		        }
		     };
		     thread.start();
		}
		
	}
	
	/**
	 * Sends DELETE /user/<userId>, adding registration_id as a query parameter when the map
	 * contains it.
	 */
	public void deleteRegistration(HashMap map, ResponseCallback callback){

		String url = getApiBaseUrl() + String.format("/user/%s", getUserId());
		if(map.containsKey("registration_id")){
			String registrationId = map.get("registration_id").toString();
			try {
				url += "?registration_id=" + URLEncoder.encode(registrationId, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		sendRequest(null, "DELETE", url, callback);
	}

	public void ignoreResult(Object result, ResponseCallback callback){

	}

	public void getAddonStats(ResponseCallback responseCallback){
		getJson(getApiBaseUrl() + "/addons/stat", null, responseCallback);
	}

	public void getSearchStats(ResponseCallback responseCallback){
		getJson(getApiBaseUrl() + "/addons/stat/search", null, responseCallback);
	}
	

	/**
	 * Without both an id and a map, the request fails locally with a 400 error object and no
	 * network call is made.
	 */
	public void reportAddon(String addonId, HashMap map, ResponseCallback responseCallback){
		if(addonId == null || map == null){
			responseCallback.onResponse(false, null, errorJson(400, "Failed to report"));
			return;
		}
		String url = getApiBaseUrl() + "/addon/" + addonId + "/report";
		sendRequest(new JSONObject(map), "POST", url, responseCallback);
		
	}
	
	public void reportAddonRequest(String requestId, HashMap map, ResponseCallback responseCallback){
		if(requestId == null || map == null){
			responseCallback.onResponse(false, null, errorJson(400, "Failed to report"));
			return;
		}
		String url = getApiBaseUrl() + "/addon/request/" + requestId + "/report";
		sendRequest(new JSONObject(map), "POST", url, responseCallback);
		
	}
	
	public void replyToReview(String addonId, String reviewId, String reply, ResponseCallback responseCallback){
		if(addonId == null || addonId.length()==0){
			responseCallback.onResponse(false, null, errorJson(400, "Not found addon"));
			return;
		}
		if(reviewId == null || reviewId.length()==0){
			responseCallback.onResponse(false, null, errorJson(400, "Not found review"));
			return;
		}


		String url = getApiBaseUrl() + String.format("/addon/%s/reviewer/%s/reply", addonId, reviewId);
		HashMap params = new HashMap();
		params.put("reply", reply);
		sendRequest(new JSONObject(params), "POST", url, responseCallback);

	}

	/**
	 * Posts or replaces the signed-in user's own review. The answer carries the addon's new
	 * stat.rate under "rate".
	 */
	public void postReview(String addonId, int rate, String text, ResponseCallback responseCallback){
		// The checks here run before any network access, and the callback receives an errorJson
		// object.
		if(addonId == null || addonId.length()==0){
			responseCallback.onResponse(false, null, errorJson(400, "Not found addon"));
			return;
		}
		String url = getApiBaseUrl() + "/addon/" + addonId + "/reviews";
		HashMap params = new HashMap();
		// rate is stored as an Integer, so it is sent as a JSON number.
		params.put("rate", rate);
		params.put("text", text);
		sendRequest(new JSONObject(params), "POST", url, responseCallback);
	}
	
	public void deleteMessage(String messageId, ResponseCallback responseCallback){
		// Needs a signed-in user, otherwise the callback gets (false, null, null).
		if(messageId == null || getUserId() == null){
			responseCallback.onResponse(false, null, null);
			return;
		}

		String urlString = getApiBaseUrl() + String.format("/user/message/read/%s", messageId);
		sendRequest(null, "DELETE", urlString, responseCallback);
		
	}
	
	public void getMessages(ResponseCallback responseCallback){
		if(getUserId() == null){
			responseCallback.onResponse(false, null, null);
			return;
		}
		String url = getApiBaseUrl() + "/user/message";
		getJson(url, null, responseCallback);
	}
	
	public void translate(String addonId, String lan, ResponseCallback responseCallback){
		// Uses the stored base URL, with "lan" and "addonid" as query parameters.
		String url = getStoredBaseUrl() + "/translate";
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("lan", lan);
		map.put("addonid", addonId);
		getJson(url, map, responseCallback);
	}
	
	public void updateUser(HashMap map, ResponseCallback responseCallback){
		if(map == null){
			responseCallback.onResponse(false, null, errorJson(400, "Login failed."));
			return;
		}
		String url = getApiBaseUrl() + "/user";
		sendRequest(new JSONObject(map), "PUT", url, responseCallback);
	}

	/**
	 * Hands a renewed Facebook token of the signed-in user to the server, through PUT /user.
	 */
	public void sendFacebookToken(AccessToken accessToken, ResponseCallback responseCallback){
		// accessToken must be non-null, because its token is read right away.
		HashMap map = new HashMap();
		map.put("provider", "facebook");
		map.put("access_token", accessToken.getToken());
		updateUser(map, responseCallback);
	}
	
	public void recommend(HashMap map, ResponseCallback responseCallback){
		// Uses the stored base URL, like translate.
		String url = getStoredBaseUrl() + "/recommend";
		sendRequest(new JSONObject(map), "POST", url, responseCallback);
	}
	
	public void getAddons(HashMap map, ResponseCallback responseCallback){
		String url = getApiBaseUrl() + "/addons";
		getJson(url, map, responseCallback);
	}




	
	public void postAddonRequest(HashMap map, ResponseCallback responseCallback){
		String url = getApiBaseUrl() + "/addon/request";
		sendRequest(new JSONObject(map), "POST", url, responseCallback);
	}
	
	public void getAddonRequests(HashMap map, ResponseCallback responseCallback){
		String url = getApiBaseUrl() + "/addon/requests";
		getJson(url, map, responseCallback);
	}
	
	/**
	 * PUT updates the request and DELETE removes it. For DELETE, sendRequest writes no body even
	 * when a map is given.
	 */
	public void updateRequest(String requestId, HashMap map, boolean deleteRequest, ResponseCallback responseCallback){
		if(requestId == null){
			responseCallback.onResponse(false, null, errorJson(400, String.format("Failed to %s", deleteRequest?"delete":"update")));
			return;
		}
		String url = getApiBaseUrl() + "/addon/request/" + requestId;
		String method = "PUT";
		if(deleteRequest){
			method = "DELETE";
		}

		sendRequest(map!=null?new JSONObject(map): null, method, url, responseCallback);
	}
	
	public void likeRequest(String requestId, boolean like, ResponseCallback responseCallback){

		// POST adds the like and DELETE removes it.
		String method = "POST";
		if(!like){
			method = "DELETE";
		}
		String url = getApiBaseUrl() + "/addon/request/" + requestId + "/like";
		sendRequest(null, method, url, responseCallback);
	}
	
	public void getReviews(String addonId, HashMap map, ResponseCallback responseCallback){
		// Unlike getAddons, a null map is rejected here.
		if(map == null){
			responseCallback.onResponse(false, null, errorJson(400, "Not found addons"));
			return;
		}
		
		String url = getApiBaseUrl() + "/addon/" + addonId + "/reviews";
		getJson(url,  map, responseCallback);
	}
	
	/**
	 * GET requests skip the network check and carry only the userid header, none of the
	 * android_id, timestamp or token headers that sendRequest adds.
	 */
	private void getJson(String urlString, HashMap map, ResponseCallback responseCallback){
		

		// A null map yields an empty query, so no "?" is appended.
		String params = buildQuery(map==null?new HashMap():map);
		if( params != null && params.length() > 0 ){ urlString = urlString + "?" + params; }
		
		JSONObject jObject = null;
		HttpURLConnection c = null;
		try {
			URL url = new URL(urlString);
			c = (HttpURLConnection)url.openConnection();
			// Only a connect timeout is set, so reads can wait without limit.
			c.setConnectTimeout(10000);
			c.setRequestMethod("GET");
			// Tells the server who asks, e.g. for "me" in the reviews and for the user's messages.
			if(getUserId() != null){
				c.setRequestProperty("userid", getUserId());
			}
			
			// Only 200 and 301 have their bodies parsed as JSON.
			int status = c.getResponseCode();
			switch (status) {
				case 200:
				case 301:
					// Read to the end, so a body sent without Content-Length (gzipped or chunked)
					// is read whole too.
					ByteArrayOutputStream resultData = new ByteArrayOutputStream();
					BufferedInputStream bis = new BufferedInputStream(c.getInputStream());
					byte[] buffer = new byte[1024];
					int readByte;
					while( (readByte = bis.read(buffer)) > 0 ){
						resultData.write(buffer, 0, readByte);
					}
					
					// Decodes with the platform default charset.
					jObject = new JSONObject(new String(resultData.toByteArray()));
					DebugLog.logDebug(DebugLog.getTag(), "Response : " + jObject);
					String cursor = jObject.optString("cursor", null);
					if(jObject.optBoolean("success")){
						responseCallback.onResponse(true, cursor, jObject.opt("data"));
					}else{
						responseCallback.onResponse(false, cursor, jObject.optJSONObject("error"));
					}
					return;
			} 
			
			// Any other status is read off and reported as a failure below
			try {
				// The error body is drained and discarded. getErrorStream may return null, and the
				// NullPointerException that follows is caught below.
				BufferedReader reader = new BufferedReader(new InputStreamReader(c.getErrorStream(), "UTF8"), 1024);
				while(reader.readLine() != null){
				}
				
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NegativeArraySizeException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.disconnect();
			}
		}
		     
		// Reached by every path except the parsed 200 or 301 response.
		responseCallback.onResponse(false, null, null);
	    return;
	}
	
	
	/**
	 * Each missing argument fails locally with the same 400 error.
	 */
	public void reportReview(String addonId, String reviewId, HashMap map, ResponseCallback responseCallback){
		if(map == null ){
			responseCallback.onResponse(false, null, errorJson(400, "Failed to report"));
			return;
		}
		if(addonId == null ){
			responseCallback.onResponse(false, null, errorJson(400, "Failed to report"));
			return;
		}
		if(reviewId == null ){
			responseCallback.onResponse(false, null, errorJson(400, "Failed to report"));
			return;
		}
		
		String url = getApiBaseUrl() + "/addon/" + addonId + "/reviewer/" + reviewId + "/report";
		sendRequest(new JSONObject(map), "POST", url, responseCallback);
	}
	
	public void sendReviewerAction(String addonId, String reviewId, String action, ResponseCallback responseCallback){
		if(reviewId == null){
			responseCallback.onResponse(false, null, errorJson(400, "Not found review"));
			return;
		}
		// action is added as the last path segment without encoding.
		String url = getApiBaseUrl() + String.format("/addon/%s/reviewer/%s/%s", addonId, reviewId, action);
		sendRequest(null, "POST", url, responseCallback);
	}
	
	public void askDeleteReview(String addonId, String reviewId, ResponseCallback responseCallback){
		if(addonId == null || addonId.length()==0){
			responseCallback.onResponse(false, null, errorJson(400, "Not found addon"));
			return;
		}
		if(reviewId == null || reviewId.length()==0){
			responseCallback.onResponse(false, null, errorJson(400, "Not found review"));
			return;
		}
		String url = getApiBaseUrl() + String.format("/addon/%s/reviewer/%s/askdelete", addonId, reviewId);
		sendRequest(null, "POST", url, responseCallback);
	}
	


	


	/**
	 * The POST, PUT and DELETE calls above pass through here. The method checks connectivity, adds
	 * headers, signs API URLs, writes any JSON body, and parses the reply in the same way as
	 * getJson.
	 */
	public void sendRequest(JSONObject payload, String method, String urlString, ResponseCallback responseCallback){


		
		if(!isNetworkAvailable(context)){
			// Offline failures use error code 0, while local argument checks use 400.
			responseCallback.onResponse(false, null, errorJson(0, "Not reachable connection.."));
			return;
		}
		
		String payloadString = null;
		
		HttpURLConnection c = null;
		try {
			URL url = new URL(urlString);
			
			if(payload != null){
				payloadString = payload.toString();
			}
			c = (HttpURLConnection)url.openConnection();
			c.setConnectTimeout(10000); //10 sec
			c.setRequestMethod(method);
			
			if(getUserId() != null){
				c.setRequestProperty("userid", getUserId());
			}

			String result = "";
			// Requests to the API are signed with the path, timestamp, method and user id
			if(urlString.startsWith(getApiBaseUrl())){
				// Unix time in whole seconds, for example 12345678 ms gives "12345".
				String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis()/1000);
				// replaceFirst treats the base URL as a regex. The path keeps any query string,
				// for example "/user/42?registration_id=x".
				String path = urlString.replaceFirst(getApiBaseUrl(), "");
				String token = null;
				if(getUserId() != null){
					// The token covers path, timestamp and method, plus the user id when one is
					// known, matching the userid header above.
					token = Native.getInstance().makeToken(new String[]{path, timestamp, method, getUserId()});
				}else{
					token = Native.getInstance().makeToken(new String[]{path, timestamp, method});
				}
				
			    c.setRequestProperty("timestamp", timestamp);
				c.setRequestProperty("token", token);			    
			}

			// Sent on every request, signed or not.
			c.setRequestProperty("android_id", getAndroidId());
			
			// DELETE sends no body, only this content type.
			if(method.equalsIgnoreCase("DELETE")){
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			}else if(method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT")){
				// The User-Agent header is set only for POST and PUT.
				c.setDoOutput(true);
				c.setDoInput(true);
				c.setRequestProperty("User-Agent", resolveUserAgent());
				if(payloadString != null){
					c.setRequestProperty("Content-Type", "application/json");
					// Length is counted in UTF-8 bytes, so "é" counts as 2.
					c.setRequestProperty("Content-Length", Integer.toString(payloadString.getBytes("UTF-8").length));
					OutputStream os = c.getOutputStream();
					os.write(payloadString.getBytes("UTF-8"));
					os.flush();
				}

			}
			
			// Getting the response code sends the request and waits for the status.
			int status = c.getResponseCode();
			
			switch (status) {
				case 200:
				case 301:
					// Read to the end, so a body sent without Content-Length (gzipped or chunked)
					// is read whole too, however long.
					ByteArrayOutputStream resultData = new ByteArrayOutputStream();
					
					BufferedInputStream bis = new BufferedInputStream(c.getInputStream());
					byte[] buffer = new byte[1024];
					int readByte;
					try {
						while( (readByte = bis.read(buffer)) > 0 ){
							resultData.write(buffer, 0, readByte);
						}
					} catch (Exception e) {
						e.printStackTrace();
						responseCallback.onResponse(false, null, null);
						return;
					}
					
					JSONObject jObject = new JSONObject(new String(resultData.toByteArray()));
					String cursor = jObject.optString("cursor", null);
					if(jObject.optBoolean("success")){
						responseCallback.onResponse(true, cursor, jObject.opt("data"));
					}else{
						responseCallback.onResponse(false, cursor, jObject.optJSONObject("error"));
					}
					return;
			} 
			
			try {
				// Any other status is read into result, which is not used, and reported as a plain
				// failure.
				BufferedReader reader = new BufferedReader(new InputStreamReader(c.getErrorStream(), "UTF8"), 1024);
				String line;
				while((line = reader.readLine()) != null){
					result += line;
				}
				responseCallback.onResponse(false, null, null);
				return;
				
			} catch (NullPointerException e) {
				e.printStackTrace();
				responseCallback.onResponse(false, null, null);
				return;
			}
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.disconnect();
			}
		}
		     
		// Reached after a MalformedURLException, an IOException or a JSONException.
		responseCallback.onResponse(false, null, null);
	    return;
	}
	
}
