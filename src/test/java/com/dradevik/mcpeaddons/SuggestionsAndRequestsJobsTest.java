/*
 * Robolectric tests that drive the More tab's addon-request row through RequestAddonsFormActivity
 * to the local ApiServer, and the suggestion cards built by AddonDetailActivity and
 * AddonSuggestionFragment. setUp starts the server before any screen is built, and tearDown stops
 * it. Each test checks results either in views or by reading them back from the server through
 * requests(). The first test sets the remoteconfig.file system property to hide the row, so
 * tearDown clears it to keep that configuration out of later tests.
 */
package com.dradevik.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dradevik.mcpeaddons.adapter.MoreFragment;
import com.dradevik.mcpeaddons.request.AddonSuggestionFragment;
import com.dradevik.mcpeaddons.request.RequestAddonsFormActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import apistandin.ApiServer;

/** The More tab's addon-request row, and the detail screen's suggestion cards. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionsAndRequestsJobsTest {

	private ApiServer server;
	private Context app;

	@Before
	public void setUp() throws Exception {
		server = JobsTestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("remoteconfig.file");
	}

	/**
	 * Reads the server's request list over HTTP. The Scanner's \A delimiter matches only at the
	 * start of input, so next() returns the whole body as one token, and the parsed object's
	 * "data" array is returned. An empty body makes next() throw instead of returning an empty
	 * array.
	 */
	private JSONArray requests() throws Exception {
		try (InputStream in = new URL(server.baseUrl() + "/addon/requests").openStream()) {
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("data");
		}
	}

	@Test
	public void moreTabRequestRowOpensTheFormThatPostsARequest() throws Exception {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		MoreFragment more = new MoreFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, more).commitNow();
		View row = more.getView().findViewById(R.id.option_request_addon);
		assertEquals(View.VISIBLE, row.getVisibility());
		// signed in after the tab's own Google sign-in step, which needs the absent Play services
		JobsTestSupport.signIn(app, "u1", "google");

		// Counted first so the last check measures only this test's two posts; with, say, 3 seeded
		// requests the list must end at 5.
		int seeded = requests().length();
		for (String title : new String[]{"Castle pack", "Train mod"}) {
			row.performClick();
			// The click only records the intent, so the form is built by hand from that same
			// intent and keeps whatever extras the fragment attached.
			Intent open = shadowOf(host).getNextStartedActivity();
			assertEquals(RequestAddonsFormActivity.class.getName(), open.getComponent().getClassName());
			RequestAddonsFormActivity form = Robolectric.buildActivity(RequestAddonsFormActivity.class, open).setup().get();
			((EditText) form.findViewById(R.id.etxt_title)).setText(title);
			((EditText) form.findViewById(R.id.etxt_desc)).setText("Please");
			((EditText) form.findViewById(R.id.etxt_contact)).setText("me@example.com");
			// Submits the form. The post completes later, so the test polls until the form
			// finishes itself and only then asserts that it did.
			form.findViewById(R.id.btn_right).performClick();
			JobsTestSupport.waitFor(form::isFinishing, 250);
			assertTrue(form.isFinishing());
			assertEquals(app.getString(R.string.toast_success_requst_upload), ShadowToast.getTextOfLatestToast());
			assertTrue(requests().toString().contains("\"title\":\"" + title + "\""));
		}
		assertEquals(seeded + 2, requests().length());

		// the console hides the row
		File file = File.createTempFile("config", ".json");
		// A one-key config file. Pointing remoteconfig.file at it, fetching with a zero cache
		// expiry and activating makes this value the one the fragment reads on its next onResume.
		try (FileWriter w = new FileWriter(file)) {
			w.write("{\"addon_request_hidden\": 1}");
		}
		System.setProperty("remoteconfig.file", file.getPath());
		more.remoteConfig = FirebaseRemoteConfig.getInstance();
		more.remoteConfig.fetch(0);
		more.remoteConfig.activateFetched();
		more.onResume();
		// This is the same row view as before, so GONE shows that onResume hid the existing row.
		assertEquals(View.GONE, row.getVisibility());
	}

	@Test
	public void requestFormOpenedToEditShowsTheSavedContact() {
		// A HashMap is Serializable, so it can travel as the EXTRA_INFO extra; the form fills its
		// title and contact fields from the matching keys.
		HashMap<String, Object> saved = new HashMap<>();
		saved.put("id", "1");
		saved.put("title", "More furniture");
		saved.put("contact", "alex@example.com");
		RequestAddonsFormActivity form = Robolectric.buildActivity(RequestAddonsFormActivity.class,
				new Intent(app, RequestAddonsFormActivity.class).putExtra("EXTRA_INFO", saved)).setup().get();
		assertEquals("More furniture", ((EditText) form.findViewById(R.id.etxt_title)).getText().toString());
		assertEquals("alex@example.com", ((EditText) form.findViewById(R.id.etxt_contact)).getText().toString());
	}

	/**
	 * Collects each suggestion card's trimmed title in child order. It returns an empty list while
	 * the container has no cards yet, which is the state the waits below poll on.
	 */
	private static List<String> cardTitles(AddonDetailActivity detail) {
		ViewGroup cards = detail.findViewById(R.id.main_suggestion_container);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < cards.getChildCount(); i++) {
			titles.add(((TextView) cards.getChildAt(i).findViewById(R.id.txt_title)).getText().toString().trim());
		}
		return titles;
	}

	@Test
	public void detailScreenShowsRecommendedAddonsAsCardsThatOpenTheirScreens() throws Exception {
		AddonDetailActivity furniture = Robolectric.buildActivity(AddonDetailActivity.class,
				new Intent(app, AddonDetailActivity.class).putExtra("ADDONID", "1002")).setup().get();
		// Cards arrive after the detail screen loads, so the test waits for the first one before
		// comparing; addon 1002's only suggestion is Dragon Mobs.
		JobsTestSupport.waitFor(() -> cardTitles(furniture).size() > 0, 250);
		assertEquals(List.of("Dragon Mobs"), cardTitles(furniture));

		AddonDetailActivity castle = Robolectric.buildActivity(AddonDetailActivity.class,
				new Intent(app, AddonDetailActivity.class).putExtra("ADDONID", "1001")).setup().get();
		JobsTestSupport.waitFor(() -> cardTitles(castle).size() > 0, 250);
		assertEquals(List.of("Skyblock Survival"), cardTitles(castle));

		// The single card on addon 1001's screen stands for addon 1003. Its more button opens
		// another detail screen carrying that addon's map, and its review images open a screen
		// keyed by the same id.
		View card = ((ViewGroup) castle.findViewById(R.id.main_suggestion_container)).getChildAt(0);
		card.findViewById(R.id.btn_more).performClick();
		Intent detail = shadowOf(castle).getNextStartedActivity();
		assertEquals(AddonDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1003", ((Map) detail.getSerializableExtra("EXTRA_INFO")).get("id"));
		card.findViewById(R.id.review_images).performClick();
		assertEquals("1003", shadowOf(castle).getNextStartedActivity().getStringExtra("EXTRA_ADDON_ID"));
	}

	@Test
	public void suggestionCardShowsItsCountsAndKeepsTheReviewScreensRating() throws Exception {
		HashMap<String, Object> stat = new HashMap<>();
		stat.put("review", Map.of("count", 7));
		stat.put("download", Map.of("count", 999));
		HashMap<String, Object> addon = new HashMap<>();
		addon.put("id", "1003");
		addon.put("title", "Skyblock Survival");
		addon.put("images", new ArrayList<>());
		addon.put("stat", stat);
		Bundle args = new Bundle();
		args.putSerializable("ADDON", addon);
		AddonSuggestionFragment card = new AddonSuggestionFragment();
		card.setArguments(args);
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, card).commitNow();
		assertEquals("7", ((TextView) card.getView().findViewById(R.id.txt_review_count)).getText().toString());
		assertEquals("999", ((TextView) card.getView().findViewById(R.id.txt_download_count)).getText().toString());

		HashMap<String, Object> rate = new HashMap<>();
		rate.put("avg", 2.0);
		rate.put("count", 3);
		// Simulates the review screen returning request code 600 for id 1003 with a rate of 2.0
		// from 3 votes. The next more click must carry that exact map under stat.rate, which shows
		// the card stored the rate in its addon data.
		card.onActivityResult(600, Activity.RESULT_OK, new Intent().putExtra("EXTRA_ADDON_ID", "1003").putExtra("RATE", rate));
		card.getView().findViewById(R.id.btn_more).performClick();
		Map info = (Map) shadowOf(host).getNextStartedActivity().getSerializableExtra("EXTRA_INFO");
		assertEquals(rate, ((Map) info.get("stat")).get("rate"));
	}
}
