// Stand-in for Crashlytics Answers (Fabric; not served by Maven Central): there is no analytics service here,
// so logged events are written to the Android log only.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

	private static final Answers instance = new Answers();

	public static Answers getInstance() {
		return instance;
	}

	public void logCustom(CustomEvent event) {
		Log.d("Answers", "custom " + event);
	}

	public void logSearch(SearchEvent event) {
		Log.d("Answers", "search " + event);
	}
}
