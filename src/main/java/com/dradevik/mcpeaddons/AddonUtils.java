/*
 * Static helpers that format counts, byte sizes and timestamps, compare dotted version strings,
 * and handle device, package, keyboard, media-scan and hashing tasks. Stored addons live as one
 * JSON array in storedAddons.json under the app's files directory. The save, remove, load and
 * clear methods each read the whole file through readFileText, change the list in memory and
 * rewrite it through writeFileText. Recent items are a JSON list in SharedPreferences, newest
 * first. Tag definitions are cached in the static tagDefinitions map, which addTagView reads to
 * colour and label each inflated tag view.
 */
package com.dradevik.mcpeaddons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nex3z.flowlayout.FlowLayout;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.AssetJsonReader;
import utils.DebugLog;

public class AddonUtils {

	/**
	 * Shared cache of tag definitions keyed by tag name. getTagDefinitions fills it lazily from
	 * the asset file, and loadTagDefinitions replaces it from a JSON string; it stays null until
	 * one of them succeeds.
	 */
	public static HashMap tagDefinitions = null;

	/**
	 * The result depends only on ANDROID_ID, so the same id gives the same string on every call.
	 * The id is hashed with SHA-1, and the digest is turned into a name-based UUID. When the id
	 * equals the ANDROID_EMULATOR constant, a fresh random UUID is returned on each call instead.
	 * Any exception makes the method return null.
	 */
	public static String getDeviceId() {
		String androidId = Settings.Secure
				.getString(FacebookSdk.getApplicationContext().getContentResolver(), "android_id");
		try {
			String ANDROID_EMULATOR = "9774d56d682e549c";
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			if (!ANDROID_EMULATOR.equals(androidId)) {
				byte[] data = sha1.digest(androidId.getBytes("UTF-8"));
				if (data != null) {
					UUID universallyUniqueId = UUID.nameUUIDFromBytes(data);

					try {
						DebugLog.logDebug(DebugLog.getTag(), "ANDROID ID : [" + androidId + "] UUID [" + universallyUniqueId.toString() + "]");
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (universallyUniqueId != null) {
						return universallyUniqueId.toString();
					}
				}

				StringBuilder sb = new StringBuilder();
				for (byte x : data) {
					sb.append(String.format("%02X", x));
				}
				return sb.toString();
			} else {
				String uuid = UUID.randomUUID().toString();
				DebugLog.logDebug(DebugLog.getTag(), "ANDROID ID : RANDOM UUID[" + uuid + "]");
				return uuid;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String formatCount(int count, boolean compact) {
		return formatCount((long) count, compact);
	}

	/**
	 * With compact set, the count is cut to one decimal, not rounded. For example, 1,234,567 gives
	 * "1.2M", 1,999 gives "1.9K", 45,000 gives "45K" and 999 gives "999". Without compact, 1234567
	 * gives "1,234,567" using US grouping.
	 */
	public static String formatCount(long num, boolean compact) {
		// Negative counts are clamped to zero, so -5 is formatted as "0".
		num = num >= 0 ? num : 0;
		if (compact) {
			// Each unit first checks for ten or more whole units and prints the integer with no
			// decimal, so 45,000 gives "45K". Otherwise it truncates to one decimal. The decimal
			// separator in %.1f follows the default locale, unlike the fixed US grouping used
			// below.
			long trillions = num / 1000000000000L;
			if (trillions > 9) {
				return String.format("%dT", trillions);
			}
			if (trillions > 0) {
				return String.format("%.1fT", ((float) ((int) (num / 100000000000L) * 100000000000L)) / 1000000000000F);
			}
			long billions = num / 1000000000L;
			if (billions > 9) {
				return String.format("%dB", billions);
			}
			if (billions > 0) {
				return String.format("%.1fB", ((float) ((int) (num / 100000000L) * 100000000L)) / 1000000000F);
			}
			long millions = num / 1000000L;
			if (millions > 9) {
				return String.format("%dM", millions);
			}
			if (millions > 0) {
				return String.format("%.1fM", ((float) ((int) (num / 100000L) * 100000)) / 1000000F);
			}
			long thousands = num / 1000L;
			if (thousands > 9) {
				return String.format("%dK", thousands);
			}
			if (thousands > 0) {
				return String.format("%.1fK", ((float) ((int) (num / 100) * 100)) / 1000F);
			}
		}
		// Reached for counts under 1,000 in compact mode, and for every count otherwise.
		return NumberFormat.getNumberInstance(Locale.US).format(num);
	}

	/**
	 * Returns the versionName of the installed package named on the next line, or null when that
	 * package is not installed. The versionCode is only logged.
	 */
	public static String getMcVersion(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName = "com.mojang.minecraftpe";
		try {
			PackageInfo info = pm.getPackageInfo(packageName, 0);
			DebugLog.logDebug(DebugLog.getTag(), "MCVERSION Installed " + info.versionName);
			DebugLog.logDebug(DebugLog.getTag(), "MCVERSION Installed " + info.versionCode);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			DebugLog.logDebug(DebugLog.getTag(), "MCVERSION Installed Exception.. ");
			return null;
		}
	}

	/**
	 * A timestamp within the last 24 hours whose day of month is not earlier than today's shows as
	 * relative time if under an hour old (45 minutes gives "45 mins ago"), or as a locale time of
	 * day otherwise. Everything else shows as a locale date.
	 */
	public static String formatTimestamp(Context context, long ts) {
		Date date = new Date(ts);
		// if the message was created today, don't include the date
		if (!isEarlierDayOfMonth(ts) &&
				(System.currentTimeMillis() - ts <= (24 * 60 * 60 * 1000))) {
			if (System.currentTimeMillis() - ts < (60 * 60 * 1000)) {
				return timeAgo(System.currentTimeMillis() - ts);
			}
			return DateFormat.getTimeFormat(context).format(date);
		}
		return DateFormat.getDateFormat(context).format(date);
	}

	/**
	 * Within days days of now, relative time is used; otherwise the date is shown.
	 */
	public static String formatRecentTime(Context context, long ts, long days) {
		Date date = new Date(ts);
		// within the given number of days, show the relative time
		if ((System.currentTimeMillis() - ts < (days * 24 * 60 * 60 * 1000)))
			return timeAgo(System.currentTimeMillis() - ts);
		return DateFormat.getDateFormat(context).format(date);
	}

	/**
	 * Lines are joined with no separator, so newlines are dropped; this is harmless for JSON
	 * content. Returns null if the file is missing or unreadable, and callers treat null as having
	 * no stored data.
	 */
	private static String readFileText(File file) {
		try {
			FileInputStream fileInputStream = new FileInputStream(file);

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(fileInputStream));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			fileInputStream.close();
			return sb.toString();
		} catch (FileNotFoundException e) {
			DebugLog.logDebug(DebugLog.getTag(), "File not found: " + e.toString());
		} catch (IOException e) {
			DebugLog.logDebug(DebugLog.getTag(), "Can not read file: " + e.toString());
		}
		return null;
	}

	/**
	 * Matching ignores case, so "MCPACK" gives "McPack". Any other type gives an empty string, and
	 * a null type throws.
	 */
	public static String getAddonTypeLabel(String addonType) {
		if (addonType.toLowerCase().contentEquals("mcpack")) {
			return "McPack";
		}
		else if (addonType.toLowerCase().contentEquals("mcworld")) {
			return "McWorld";
		}
		else if (addonType.toLowerCase().contentEquals("other")) {
			return "Other";
		}
		return "";
	}

	/**
	 * Parts are compared numerically from left to right, so "1.2" against "1.10" gives "1.10"
	 * because 2 < 10. If every shared part is equal, the version with extra parts wins: "1.2.1"
	 * against "1.2" returns "1.2.1". Equal versions return postVersion. Returns null if either
	 * side is empty, and a non-numeric part throws NumberFormatException.
	 */
	public static String newerVersion(String preVersion, String postVersion) {
		if (preVersion == null || preVersion.length() == 0) {
			return null;
		}
		if (postVersion == null || postVersion.length() == 0) {
			return null;
		}
		String[] preParts = preVersion.split("\\.");
		String[] postParts = postVersion.split("\\.");
		int partCount = Math.max(preParts.length, postParts.length);
		for (int i = 0; i < partCount; i++) {
			if (i <= preParts.length - 1) {
				if (i > postParts.length - 1) {
					return preVersion;
				}
				int intPre = Integer.parseInt(preParts[i]);
				int intPost = Integer.parseInt(postParts[i]);
				if (intPre < intPost) {
					return postVersion;
				}
				if (intPre > intPost) {
					return preVersion;
				}
			} else {
				return postVersion;
			}
		}
		return postVersion;
	}

	/**
	 * Entries that are not Strings are skipped. A list holding only non-String items therefore
	 * yields an empty map, while an empty list yields null.
	 */
	public static Map getVersionRange(List versions) {
		Map map = new HashMap();
		if (versions.size() == 0) {
			return null;
		}
		if (versions.size() < 2 && versions.get(0) instanceof String) {
			map.put("min", String.valueOf(versions.get(0)));
			map.put("max", String.valueOf(versions.get(0)));
			return map;
		}
		String old = null;
		String newer = null;
		for (Object item : versions) {
			if (item instanceof String) {
				String value = String.valueOf(item);
				// The first String seeds both bounds. olderVersion and newerVersion then compare
				// it with itself and return it unchanged, and each later value narrows min or
				// widens max.
				if (old == null) {
					if (newer == null) {
						old = value;
						newer = old;
					}
					old = value;
				}
				old = olderVersion(value, old);
				newer = newerVersion(value, newer);
			}
		}
		if (old != null) {
			map.put("min", old);
		}
		if (newer != null) {
			map.put("max", newer);
		}
		return map;
	}

	/**
	 * The keyboard is dismissed through the focused view's window token, so nothing happens when
	 * no view has focus.
	 */
	public static void hideKeyboard(Activity activity) {
		if (activity != null && activity.getCurrentFocus() != null) {
			InputMethodManager inputMethodManager =
					(InputMethodManager) activity.
							getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (inputMethodManager != null) {
				inputMethodManager.hideSoftInputFromWindow(
						activity.getCurrentFocus().getWindowToken(), 0);
			}
		}
	}

	/**
	 * Adds the addon or replaces it. An entry whose id matches, ignoring case, is removed, and the
	 * new addon is appended at the end. If the file holds malformed JSON, the list starts empty
	 * and the rewrite drops the old contents.
	 */
	public static void saveStoredAddon(Context context, Addon addon) {
		if (addon == null) {
			return;
		}
		File filesDir = context.getFilesDir();
		if (!filesDir.exists()) {
			filesDir.mkdirs();
		}
		File storedAddons = new File(filesDir, "storedAddons.json");
		String fileContent = readFileText(storedAddons);
		Gson gson = new Gson();
		List<Addon> items = new ArrayList<>();

		if (fileContent != null) {
			List<Map<String, Object>> entries = null;
			try {
				// With the raw List class, Gson produces a list of maps, which the Addon(Map)
				// constructor turns back into addons.
				entries = gson.fromJson(fileContent, List.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
			if (entries != null) {
				for (Map<String, Object> item : entries) {
					items.add(new Addon(item));
				}
			}
		}
		// Remove an existing entry with the same id
		for (Object item : items) {
			DebugLog.logDebug(DebugLog.getTag(), "ITEMS... dup check "+ item.getClass());
			if (item instanceof Addon) {
				if (((Addon) item).getId().equalsIgnoreCase(addon.getId())) {
					items.remove(item);
					// Stopping right after the removal avoids a ConcurrentModificationException
					// from the for-each iterator. It also means only the first matching id is
					// removed.
					break;
				}
			}
		}
		items.add(addon);
		String jsonString = gson.toJson(items);
		writeFileText(storedAddons, jsonString);
	}

	@SuppressWarnings("unchecked")
	public static void saveRecentItem(Context context, Map info) {
		SharedPreferences prefs = context.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
		List<HashMap> items = getRecentItems(context);
		ArrayList newItems = new ArrayList<>();
		if (items != null) {
			newItems.addAll(items);
			int index = 0;
			for (Object item : items) {
				if (item instanceof HashMap) {
					HashMap hashMap = (HashMap) item;
					if (String.valueOf(info.get("id")).equalsIgnoreCase(String.valueOf(hashMap.get("id")))) {
						// index is an int, so this removes by index. The index matches because newItems
						// is a copy of items in the same order. The break keeps index from being used
						// after the removal.
						newItems.remove(index);
						break; // exit
					}
				}
				index++;
			}
		}
		if (newItems.size() >= 5) {
			newItems.remove(newItems.size() - 1);
		}
		newItems.add(0, info);
		for (HashMap item : (ArrayList<HashMap>) newItems) {
			DebugLog.logDebug(DebugLog.getTag(), item.get("id") + "] " + item.get("title"));
		}
		String json = new Gson().toJson(newItems);
		// Deletes the singular "RECENT_ITEM" key before writing the list under "RECENT_ITEMS".
		prefs.edit().remove("RECENT_ITEM").commit();
		prefs.edit().putString("RECENT_ITEMS", json).commit();
	}

	@SuppressWarnings("unchecked")
	public static void addTagView(Context context, Map info, FlowLayout flowLayout) {
		if (info == null) {
			DebugLog.logWarn(DebugLog.getTag(), "Info is null");
			return;
		}
		String tag = null;
		String display = null;
		String color = null;
		if (info.containsKey("tag")) {
			tag = String.valueOf(info.get("tag"));
			if (tag == null || tag.length() == 0) {
				DebugLog.logWarn(DebugLog.getTag(), "tag is null");
				return;
			}
			Map tagDefs = getTagDefinitions();
			if (tagDefs.containsKey(tag)) {
				Map tagDefInfo = (Map) tagDefs.get(tag);
				display = String.valueOf(tagDefInfo.get("display"));
				color = String.valueOf(tagDefInfo.get("color"));

				if (info.containsKey("display")) {
					display = String.valueOf(info.get("display"));
				}

				if (info.containsKey("color")) {
					color = String.valueOf(info.get("color"));
				}
				// validate
				if (display == null || color == null) {
					DebugLog.logWarn(DebugLog.getTag(), "display or color is null " + display + " : " + color);
				}
				// at this point have the display and color
				if (color.length() <= 6)
					color = "#" + color;
				View itemType = LayoutInflater
						.from(context)
						.inflate(R.layout.item_tag_type, null);
				TextView txtType = itemType.findViewById(R.id.txt_type);
				// SRC_ATOP tints the background drawable with the tag colour while keeping the
				// drawable's shape.
				txtType.getBackground().setColorFilter(new PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP));
				txtType.setText(display);
				flowLayout.addView(itemType);
				return;
			}
		}
		DebugLog.logWarn(DebugLog.getTag(), "display or color is null " + display + " : " + color);
	}

	/**
	 * FileWriter truncates the file, so the content replaces whatever was stored. Failures are
	 * only logged.
	 */
	private static void writeFileText(File file, String content) {
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			bw.write(content);
			bw.close();
		} catch (FileNotFoundException e) {
			DebugLog.logDebug(DebugLog.getTag(), "File not found: " + e.toString());
		} catch (IOException e) {
			DebugLog.logDebug(DebugLog.getTag(), "Can not write file: " + e.toString());
		}
	}

	/**
	 * The scan broadcast is sent whether or not the file exists. The return value only reports
	 * whether the path exists at the time of the call.
	 */
	public static boolean scanMediaFile(Context context, String imgPath) {
        File newFile = new File(imgPath + "");
        Uri imageUri = Uri.fromFile(newFile);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
        return newFile.exists();
    }

	/**
	 * The month name follows the default locale. The 11, 12 and 13 cases are tested first so that
	 * "March 11" gets "th" rather than "st", while "March 21" gets "March 21st" and "March 22"
	 * gets "March 22nd".
	 */
	public static String formatOrdinalDate(long ts) {
		try {
			String date = new SimpleDateFormat("MMMM d").format(new Date(ts));
			if (date.endsWith("11") || date.endsWith("12") || date.endsWith("13")) {
				return date + "th";
			}
			if (date.endsWith("1")) {
				return date + "st";
			}
			if (date.endsWith("2")) {
				return date + "nd";
			}
			if (date.endsWith("3")) {
				return date + "rd";
			}
			return date + "th";
		} catch (Exception e) {
			return "xx";
		}
	}

	/**
	 * The exponent is the integer part of the logarithm in the chosen base. For 1536 binary bytes
	 * it is 1, giving "Ki" and "1.5 KiB"; for 1500 SI bytes it gives "1.5 kB". Values below one
	 * unit, including negatives, print as plain bytes.
	 */
	public static String formatBytes(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit) return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * Matching ignores case, and any unknown status falls back to "Requesting".
	 */
	public static String getStatusLabel(String status) {
		if (status.toLowerCase().contentEquals("requesting")) {
			return "Requesting";
		}
		else if (status.toLowerCase().contentEquals("completed")) {
			return "Completed";
		}
		else if (status.toLowerCase().contentEquals("inprogress")) {
			return "In Progress";
		}
		else if (status.toLowerCase().contentEquals("duplicate")) {
			return "Duplicate";
		}
		else if (status.toLowerCase().contentEquals("onhold")) {
			return "On Hold";
		}
		return "Requesting";
	}

	/**
	 * Mirrors newerVersion. If all shared parts are equal, the version with fewer parts is the
	 * older one, so "1.2" against "1.2.1" returns "1.2". Equal versions return postVersion.
	 */
	public static String olderVersion(String preVersion, String postVersion) {

		if (preVersion == null || preVersion.length() == 0) {
			return null;
		}
		if (postVersion == null || postVersion.length() == 0) {
			return null;
		}
		String[] preParts = preVersion.split("\\.");
		String[] postParts = postVersion.split("\\.");
		int partCount = Math.max(preParts.length, postParts.length);
		for (int i = 0; i < partCount; i++) {
			if (i > preParts.length - 1) {
				return preVersion;
			}
			if (i > postParts.length - 1) {
				return postVersion;
			}
			int intPre = Integer.parseInt(preParts[i]);
			int intPost = Integer.parseInt(postParts[i]);

			if (intPre < intPost) {
				return preVersion;
			} else if (intPre > intPost) {
				return postVersion;
			}
		}
		return postVersion;
	}

	/**
	 * Returns null both when nothing has been saved and when the stored JSON fails to parse.
	 */
	public static List getRecentItems(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
		String json = prefs.getString("RECENT_ITEMS", null);
		if (json == null) {
			return null;
		}
		try {
			return AddonParser.parseArray(new JSONArray(json));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Loads the asset only while the cache is null. A parse failure leaves it null, so the next
	 * call tries again.
	 */
	public static Map getTagDefinitions() {
		Context context = MyApplication.getAppContext();
		if (tagDefinitions == null) {
			try {
				tagDefinitions = new HashMap(AddonParser.parse(AssetJsonReader.loadJsonObject(context, "tags/tags-defs.json")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return tagDefinitions;
	}

	/**
	 * Bytes come from the platform default charset, and the digest is written as lowercase hex.
	 * md5File writes uppercase, so the two results are not directly comparable as strings.
	 */
	public static String md5Hex(String message) {
		try {
			MessageDigest md =
					MessageDigest.getInstance("MD5");
			md.update(message.getBytes());
			byte[] digest = md.digest();
			StringBuffer sb = new StringBuffer();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Rewrites the file without every entry whose id matches, ignoring case. Nothing happens if
	 * the file does not exist.
	 */
	public static void removeStoredAddon(Context context, String id) {
		if (id == null) {
			return;
		}
		File filesDir = context.getFilesDir();
		if (!filesDir.exists()) {
			filesDir.mkdirs();
		}
		File storedAddons = new File(filesDir, "storedAddons.json");
		if (!storedAddons.exists()) {
			return;
		}
		String fileContent = readFileText(storedAddons);
		Gson gson = new Gson();
		List<Addon> items = new ArrayList<>();

		if (fileContent != null) {
			List<Map<String, Object>> entries = gson.fromJson(fileContent, List.class);
			if (entries != null) {
				for (Map<String, Object> item : entries) {
					Addon addon = new Addon(item);
					if (id.equalsIgnoreCase(addon.getId())) {
						// remove this item..
						continue;
					}
					items.add(addon);
				}
			}
		}
		String jsonString = gson.toJson(items);
		writeFileText(storedAddons, jsonString);
	}

	/**
	 * Replaces the cached definitions only when the string parses. Empty or invalid JSON leaves
	 * the previous cache in place.
	 */
	public static void loadTagDefinitions(String fileJson) {
		if (fileJson == null || fileJson.length() == 0) {
			DebugLog.logDebug(DebugLog.getTag(), "Tag Info is empty..");
			return;
		}
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(fileJson);
			tagDefinitions = new HashMap(AddonParser.parse(jsonObject));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ordered from largest to smallest and paired by index with timeUnitNames. A month counts as
	 * 30 days and a year as 365.
	 */
	public static final List<Long> timeUnitMillis = Arrays.asList(
			TimeUnit.DAYS.toMillis(365),
			TimeUnit.DAYS.toMillis(30),
			TimeUnit.DAYS.toMillis(1),
			TimeUnit.HOURS.toMillis(1),
			TimeUnit.MINUTES.toMillis(1),
			TimeUnit.SECONDS.toMillis(1));

	static {
		// Short unit labels; currently unused
		Arrays.asList(
				"Y", "M", "D", "h", "m", "s");
	}

	/**
	 * Paired by index with timeUnitMillis, and timeAgo adds a plural "s".
	 */
	public static final List<String> timeUnitNames = Arrays.asList(
			"year", "month", "day", "hour", "min", "sec");

	/**
	 * Reports only the largest unit that fits at least once, truncated. For example, 5,400,000 ms
	 * is under a day, and dividing by one hour gives 1, so the result is "1 hour ago"; three days
	 * gives "3 days ago". Differences under one second, or negative ones, produce "now".
	 */
	public static String timeAgo(long timeDifferenceMilliseconds) {
		StringBuffer res = new StringBuffer();
		for (int i = 0; i < timeUnitMillis.size(); i++) {
			long current = timeDifferenceMilliseconds / timeUnitMillis.get(i);
			if (current > 0) {
				res.append(current).append(" ").append(timeUnitNames.get(i))
						.append(current > 1 ? "s" : "").append(" ago");
				break;
			}
		}
		if ("".equals(res.toString())) {
			return "now";
		} else {
			return res.toString();
		}
	}

	/**
	 * Streams the file through a 1024-byte buffer, so large files are not loaded into memory. Any
	 * failure returns an empty string.
	 */
	public static String md5File(String filePath) {
		byte[] digest;
		byte[] buffer = new byte[1024];
		MessageDigest createdDigest = null;
		try {
			createdDigest = MessageDigest.getInstance("MD5");
			FileInputStream inputStream = new FileInputStream(filePath);
			int len;
			BufferedInputStream bufferedInput = new BufferedInputStream(inputStream);
			while ((len = bufferedInput.read(buffer)) > 0) {
				createdDigest.update(buffer, 0, len);
			}
			bufferedInput.close();
			digest = createdDigest.digest();
			StringBuffer hexString = new StringBuffer();
			for (byte element : digest) {
				hexString.append(String.format("%02X", element & 0xFF));
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Deletes the whole store; a later loadStoredAddons then returns an empty list.
	 */
	public static void clearStoredAddons(Context context) {
		File filesDir = context.getFilesDir();
		if (!filesDir.exists()) {
			filesDir.mkdirs();
		}
		File storedAddons = new File(filesDir, "storedAddons.json");
		if (storedAddons.exists()) {
			storedAddons.delete();
		}
	}

	/**
	 * Never returns null. A missing, unreadable or malformed file gives an empty list.
	 */
	public static List<Addon> loadStoredAddons(Context context) {
		File filesDir = context.getFilesDir();
		if (!filesDir.exists()) {
			filesDir.mkdirs();
		}
		List<Addon> items = new ArrayList<>();
		File storedAddons = new File(filesDir, "storedAddons.json");
		if (!storedAddons.exists()) {
			return items;
		}
		String fileContent = readFileText(storedAddons);
		if (fileContent == null) {
			return items;
		}

		Gson gson = new Gson();
		List<Map<String, Object>> entries;
		try {
			entries = gson.fromJson(fileContent, List.class);
		} catch (JsonSyntaxException e) {
			return items;
		}
		if (entries != null) {
			for (Map<String, Object> item : entries) {
				items.add(new Addon(item));
			}
		}
		return items;
	}

	/**
	 * Only day-of-month numbers in the default time zone are compared, so the month and year play
	 * no part. For example, with today the 15th, a time on the 14th gives true.
	 */
	public static boolean isEarlierDayOfMonth(long date) {
		Calendar now = Calendar.getInstance();
		int currentDay = now.get(Calendar.DAY_OF_MONTH);
		now.setTimeInMillis(date);
		int dateDay = now.get(Calendar.DAY_OF_MONTH);
		return dateDay < currentDay;
	}

	/**
	 * Compares only across the parts of newVersion, and missing old parts count as 0. "1.3"
	 * against "1.2.5" is true because 3 > 2. "1.2.1" against "1.2" is true because 1 > 0. "1.2"
	 * against "1.2.1" is false once the loop ends.
	 */
	public static boolean isVersionGreater(String newVersion, String oldVersion) {
		if (null == newVersion || newVersion.length() == 0) {
			return false;
		}

		if (null == oldVersion || oldVersion.length() == 0) {
			return false;
		}

		String[] oldParts = oldVersion.split("\\."); // Splitting the version names into its numerals
		String[] newParts = newVersion.split("\\.");
		int i = 0;
		for (String newPart : newParts) {
			int newValue = Integer.parseInt(newPart);
			int oldValue = 0;
			if (oldParts.length - 1 >= i) {
				oldValue = Integer.parseInt(oldParts[i]);
			}
			DebugLog.logDebug(DebugLog.getTag(), "MCVERSION Version check this "+ newValue +" : "+ oldValue);
			if (newValue > oldValue) {  //compares and returns on the basis of which version is greater
				return true;
			} else if (newValue < oldValue) {
				return false;
			}
			i++;
		}
		// After all parts are equal, a longer new version counts as greater only when its last
		// part is nonzero. For example, "1.2.0" against "1.2" is false.
		if (oldParts.length < newParts.length) {
			if (Integer.parseInt(newParts[newParts.length - 1]) != 0) {
				return true;
			}
		}
		return false;
	}

}
