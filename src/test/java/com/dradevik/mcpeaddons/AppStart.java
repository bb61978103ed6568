/*
 * Drives the app from its launcher activity the way a launcher tap would and makes no assertions.
 * It starts an ApiServer, builds each activity through Robolectric with the intent the previous
 * one started, and prints the visible text of each screen. The loop ends when an activity starts
 * nothing within the polling window or when building one throws. The finally block stops the
 * server whichever way the loop ends.
 */
package com.dradevik.mcpeaddons;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import apistandin.ApiServer;

/**
 * The start: runs the stand-in API server and opens the launcher activity under Robolectric as a
 * launcher tap would, follows each activity it starts, and prints what each screen shows and where
 * it stopped. Run it with the README's start command (it is not part of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		ApiServer server = JobsTestSupport.startServer();
		System.out.println("API stand-in server: " + server.baseUrl());
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.dradevik.mcpeaddons", SplashActivity.class.getName());
		try {
			while (intent != null) {
				// The next class comes from the intent's component name, so only intents that name
				// an explicit component can be followed; asSubclass throws ClassCastException when
				// that class is not an Activity.
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				System.out.println("== opening " + type.getSimpleName());
				Activity activity;
				try {
					activity = Robolectric.buildActivity(type, intent).setup().get();
				} catch (RuntimeException e) {
					// Walks to the innermost cause so the printed line names the underlying error
					// rather than the exceptions wrapping it.
					Throwable cause = e;
					while (cause.getCause() != null) {
						cause = cause.getCause();
					}
					System.out.println("stopped in " + type.getSimpleName() + ": " + cause);
					return;
				}
				intent = null;
				// Polls up to 100 times, idling the main looper and then checking for a started
				// activity, with 50 ms sleeps between misses, so background work gets roughly five
				// seconds to end in a startActivity call.
				for (int i = 0; i < 100 && intent == null; i++) {
					shadowOf(Looper.getMainLooper()).idle();
					intent = shadowOf(activity).getNextStartedActivity();
					if (intent == null) {
						Thread.sleep(50);
					}
				}
				System.out.println("screen of " + type.getSimpleName() + ":");
				print(activity.getWindow().getDecorView(), "  ");
				System.out.println(intent == null ? "stopped: " + type.getSimpleName() + " started nothing more"
						: type.getSimpleName() + " started " + intent.getComponent().getShortClassName()
						+ (activity.isFinishing() ? " and finished" : ""));
			}
		} finally {
			server.stop();
		}
	}

	/**
	 * Skips a whole subtree when its root is not VISIBLE and prints only TextViews with non-empty
	 * text; children keep the same indent, so the output is a flat list.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
