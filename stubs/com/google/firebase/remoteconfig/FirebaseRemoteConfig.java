// Stand-in for Firebase Remote Config, pre-v20 API (not served by Maven Central). fetch reads the
// parameters that stand for the console's from a JSON object file: the file named by the system
// property "remoteconfig.file", else the class path resource remote_config.json beside this class.
// activateFetched makes them active; getValue answers from the active values only.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

public class FirebaseRemoteConfig {

	private static FirebaseRemoteConfig instance;

	private FirebaseRemoteConfigSettings settings;
	private Map<String, String> fetched;
	private Map<String, String> active = new HashMap<>();
	private long fetchTime;

	public static synchronized FirebaseRemoteConfig getInstance() {
		if (instance == null) {
			instance = new FirebaseRemoteConfig();
		}
		return instance;
	}

	public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
		this.settings = settings;
	}

	/**
	 * Values fetched less than cacheExpirationSeconds ago are kept; otherwise the file is read again.
	 */
	public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
		if (fetchTime > 0 && System.currentTimeMillis() - fetchTime < cacheExpirationSeconds * 1000) {
			return Tasks.forResult(null);
		}
		try {
			String file = System.getProperty("remoteconfig.file");
			InputStream in = file != null ? new FileInputStream(file) : FirebaseRemoteConfig.class.getResourceAsStream("remote_config.json");
			if (in == null) {
				throw new FileNotFoundException("remote_config.json");
			}
			String text;
			try (Scanner scanner = new Scanner(in, "UTF-8")) {
				text = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
			}
			JSONObject json = new JSONObject(text);
			Map<String, String> values = new HashMap<>();
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				values.put(key, json.getString(key));
			}
			fetched = values;
			fetchTime = System.currentTimeMillis();
			return Tasks.forResult(null);
		} catch (Exception e) {
			return Tasks.forException(e);
		}
	}

	/**
	 * Returns false when nothing has been fetched since the last activation.
	 */
	public synchronized boolean activateFetched() {
		if (fetched == null) {
			return false;
		}
		active = fetched;
		fetched = null;
		return true;
	}

	public synchronized FirebaseRemoteConfigValue getValue(String key) {
		return new FirebaseRemoteConfigValue(active.get(key));
	}

	public String getString(String key) {
		return getValue(key).asString();
	}

	public double getDouble(String key) {
		return getValue(key).asDouble();
	}

	public boolean getBoolean(String key) {
		return getValue(key).asBoolean();
	}
}
