/*
 * Converts org.json trees into plain Java values by mutual recursion: parse and parseArray pass
 * each member to toValue, which calls back into them for nested objects and arrays, so the whole
 * tree is converted depth first. toJson goes the other way through Gson.
 */
package com.dradevik.mcpeaddons;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Turns the server's JSON into plain maps and lists: objects become HashMap, arrays ArrayList,
 * whole numbers that fit Integer, JSON null null.
 */
public class AddonParser {

	public static Map<String, Object> parse(JSONObject json) throws JSONException {
		Map<String, Object> map = new HashMap<>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// json.get does not return Java null for a present key; a JSON null arrives as
			// JSONObject.NULL, and toValue stores it as a null map value.
			map.put(key, toValue(json.get(key)));
		}
		return map;
	}

	public static List<Object> parseArray(JSONArray json) throws JSONException {
		List<Object> list = new ArrayList<>();
		for (int i = 0; i < json.length(); i++) {
			list.add(toValue(json.get(i)));
		}
		return list;
	}

	public static String toJson(Object value) throws JSONException {
		return new Gson().toJson(value);
	}

	private static Object toValue(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			return parse((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			return parseArray((JSONArray) value);
		}
		if (value == JSONObject.NULL) {
			return null;
		}
		// The long is cast to int and compared back, so 42L becomes Integer 42 while 3000000000L,
		// which wraps on the cast, stays a Long.
		if (value instanceof Long && (Long) value == ((Long) value).intValue()) {
			return ((Long) value).intValue();
		}
		return value;
	}
}
