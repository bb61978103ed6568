// Stand-in for Firebase Remote Config, pre-v20 API (not served by Maven Central): one parameter's
// value. An absent parameter reads as "", 0 or false.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {

	private final String value;

	FirebaseRemoteConfigValue(String value) {
		this.value = value != null ? value : "";
	}

	public String asString() {
		return value;
	}

	public long asLong() {
		return value.isEmpty() ? 0L : Long.parseLong(value.trim());
	}

	public double asDouble() {
		return value.isEmpty() ? 0.0 : Double.parseDouble(value.trim());
	}

	/**
	 * "1", "true", "t", "yes", "y" and "on" (any case) are true; anything else is false.
	 */
	public boolean asBoolean() {
		switch (value.trim().toLowerCase(java.util.Locale.US)) {
			case "1": case "true": case "t": case "yes": case "y": case "on":
				return true;
			default:
				return false;
		}
	}
}
