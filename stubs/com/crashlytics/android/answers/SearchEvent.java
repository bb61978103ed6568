// Stand-in for Crashlytics Answers (Fabric; not served by Maven Central): a search, its query and attributes.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class SearchEvent {

	private String query;
	private final Map<String, String> attributes = new LinkedHashMap<>();

	public SearchEvent putQuery(String query) {
		this.query = query;
		return this;
	}

	public SearchEvent putCustomAttribute(String key, String value) {
		attributes.put(key, value);
		return this;
	}

	@Override
	public String toString() {
		return query + " " + attributes;
	}
}
