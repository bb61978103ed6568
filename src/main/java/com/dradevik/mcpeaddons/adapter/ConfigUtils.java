package com.dradevik.mcpeaddons.adapter;

/**
 * Reads remote config numbers as switches.
 */
public class ConfigUtils {

	/**
	 * Any value other than 0 counts as on, so 1.0 hides and 0.0 (an absent value) does not.
	 */
	public static boolean toBoolean(double value) {
		return value != 0;
	}
}
