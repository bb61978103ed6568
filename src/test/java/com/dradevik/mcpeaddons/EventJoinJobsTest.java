/*
 * Robolectric tests of joining an invite event, each against a fresh local ApiServer and with the
 * current time taken in Unix seconds. device() imitates a separate install: it clears the static
 * fields of EventManager and AccountManager and the EVENT_PREF file, signs one user in and loads
 * an event ending three days on through event(). event() writes the event JSON to a temp file,
 * points the remoteconfig.file property at it, fetches and activates remote config and passes the
 * parsed value to EventManager. The tests then drive the ranking screen's share link, an opened
 * link handled by DynamicLinkHelper, detail-screen downloads and the More tab, and read the
 * ranking counts back from the server over HTTP.
 */
package com.dradevik.mcpeaddons;

import static com.dradevik.mcpeaddons.JobsTestSupport.reset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dradevik.mcpeaddons.adapter.MoreFragment;
import com.dradevik.mcpeaddons.event.EventActivity;
import com.dradevik.mcpeaddons.event.EventManager;
import com.dradevik.mcpeaddons.event.EventRankingActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import apistandin.ApiServer;
import utils.AppRuntimeException;
import utils.DynamicLinkHelper;

/** Joining an event without a saved link, the inviter from an opened link, an ended event's results and the More tab's event row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class EventJoinJobsTest {

	/**
	 * One day in seconds, to match the seconds-based now, from and to values.
	 */
	private static final long DAY = 86400;

	private ApiServer server;
	private Context app;
	private long now;

	@Before
	public void setUp() throws Exception {
		server = JobsTestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
		now = System.currentTimeMillis() / 1000;
	}

	@After
	public void tearDown() {
		server.stop();
		// Cleared so later tests do not pick up this test's temp event file.
		System.clearProperty("remoteconfig.file");
	}

	private static void waitFor(BooleanSupplier done) {
		// Every wait in this class uses a limit of 250.
		JobsTestSupport.waitFor(done, 250);
	}

	/** The event until `to`, as the console's remote config holds it, read the way MainActivity reads it. */
	private EventManager event(long to) throws Exception {
		// from is one day back, so the event has already started, and to is the caller's end time.
		JSONObject info = new JSONObject().put("enabled", true).put("event_code", "EVENT1").put("title", "Invite Event")
				.put("link", "Share your link").put("from", now - DAY).put("to", to);
		// The file is deleted when the JVM exits; its path goes into the remoteconfig.file
		// property before the fetch below reads the config.
		File file = File.createTempFile("remote", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), new JSONObject().put("event_infomation", info).toString().getBytes("UTF-8"));
		System.setProperty("remoteconfig.file", file.getPath());
		FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
		remoteConfig.fetch(0);
		remoteConfig.activateFetched();
		// The config value is a JSON string, which is parsed again into a map for setEvent; the
		// returned manager is the same singleton.
		EventManager.getInstance().setEvent(AddonParser.parse(new JSONObject(remoteConfig.getValue("event_infomation").asString())));
		return EventManager.getInstance();
	}

	/** A device of its own where userId signed in earlier (a new process: the singletons start again), with the event running. */
	private EventManager device(String userId) throws Exception {
		// Clearing these fields makes the next getInstance calls build new managers for the new
		// user, and wiping EVENT_PREF stops anything the previous device saved from carrying over.
		for (String field : new String[]{"instance", "appContext"}) reset(EventManager.class, field);
		for (String field : new String[]{"instance", "context", "userId"}) reset(AccountManager.class, field);
		app.getSharedPreferences("EVENT_PREF", Context.MODE_PRIVATE).edit().clear().commit();
		JobsTestSupport.signIn(app, userId, "google");
		return event(now + 3 * DAY);
	}

	private EventRankingActivity rankingScreen(EventManager events) {
		Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The ranking is opened from a plain host, the intent it starts becomes a visible
		// EventRankingActivity, and the wait needs more than two rows, that is, participants
		// beyond the link row and the header.
		events.openRankingActivity(host);
		EventRankingActivity ranking = Robolectric.buildActivity(EventRankingActivity.class, shadowOf(host).getNextStartedActivity()).setup().visible().get();
		RecyclerView list = ranking.findViewById(R.id.gv_list);
		waitFor(() -> list.getChildCount() > 2);
		return ranking;
	}

	/** The user's first join, from the ranking screen's link row: the link the share sheet gets. */
	private String join(EventManager events) {
		EventRankingActivity ranking = rankingScreen(events);
		((RecyclerView) ranking.findViewById(R.id.gv_list)).getChildAt(0).findViewById(R.id.btn_link).performClick();
		waitFor(() -> shadowOf(ranking).peekNextStartedActivity() != null);
		String link = shadowOf(ranking).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
		// the reloaded ranking shows the own row, and the link saved is the one the server stored
		waitFor(() -> ranking.findViewById(R.id.my_rank).getVisibility() == View.VISIBLE);
		assertEquals(link, events.getSavedLink());
		assertTrue(link, link.startsWith("https://share.example/a"));
		return link;
	}

	private JSONObject get(String path) throws Exception {
		try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}

	private int count(String username) throws Exception {
		// Looks the user up by name in the server's EVENT1 ranking; -1 for no row lets a poll tell
		// a missing user from a count of zero.
		JSONArray ranking = get("/events/EVENT1").getJSONObject("data").getJSONArray("ranking");
		for (int i = 0; i < ranking.length(); i++) {
			if (ranking.getJSONObject(i).getString("username").equals(username)) return ranking.getJSONObject(i).getInt("count");
		}
		return -1;
	}

	/** Downloads the addon's first file from its detail screen. */
	private void download(String id) throws Exception {
		// Reset so the download singleton is built with this test's context; the wait ends when
		// the DOWNLOADED preference holds true under the addon id.
		reset(DownloadManager.class, "instance");
		HashMap addon = (HashMap) AddonParser.parse(get("/addons?addonid=" + id).getJSONObject("data"));
		AddonDetailActivity a = Robolectric.buildActivity(AddonDetailActivity.class, new Intent(app, AddonDetailActivity.class).putExtra("EXTRA_INFO", addon)).setup().get();
		a.downloadContentLayout.getChildAt(0).findViewById(R.id.btn_content).performClick();
		waitFor(() -> app.getSharedPreferences("DOWNLOADED", Context.MODE_PRIVATE).getBoolean(id, false));
	}

	private static String shown(View root) {
		// Joins the text of every non-empty TextView under root, depth first, one per line; hidden
		// views are included.
		StringBuilder out = new StringBuilder();
		if (root instanceof TextView && ((TextView) root).length() > 0) out.append(((TextView) root).getText()).append('\n');
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) out.append(shown(((ViewGroup) root).getChildAt(i)));
		return out.toString();
	}

	@Test
	public void eachUsersFirstJoinPostsSavesAndSharesALinkOfItsOwn() throws Exception {
		// Two devices with different users must end up with different links.
		String first = join(device("u1"));
		String second = join(device("u5"));
		assertNotEquals(first, second);
	}

	@Test
	public void anOpenedLinkStoresTheInviterWhomADownloadCreditsOnce() throws Exception {
		// u1 joins first, so the server holds u1's link; u2's device then opens that link.
		String link = join(device("u1"));
		EventManager events = device("u2");
		// the tracking id that the Play-services lookup would store
		app.getSharedPreferences("EVENT_PREF", Context.MODE_PRIVATE).edit().putString("EVENT_ADID", "device-2").commit();
		// opened from A's link: MainActivity stops at the tamper check; its Play-services branch runs from behind it
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		// create must throw AppRuntimeException, so the activity's intent is passed to
		// DynamicLinkHelper directly.
		assertThrows(AppRuntimeException.class, main::create);
		DynamicLinkHelper.getInstance().handleIntent(main.get().getIntent());
		// The inviter is stored asynchronously; it must be u1, whose link was opened.
		waitFor(() -> events.getHostUserId() != null);
		assertEquals("u1", events.getHostUserId());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The first download must raise Steve's count to 1, and a second addon downloaded after a
		// pause must leave it at 1.
		download("1001");
		waitFor(() -> {
			try {
				return count("Steve") == 1;
			} catch (Exception e) {
				return false;
			}
		});
		download("1002");
		JobsTestSupport.waitFor(() -> false, 10);
		assertEquals(1, count("Steve"));
	}

	@Test
	public void rankingRefreshedAfterTheEventEndedShowsTheResults() throws Exception {
		// The screen opens while the event runs; event() then replaces the event with one that
		// ended an hour ago, and reload must show the results dialog with masked winners, prizes
		// and u3's rank of 2.
		EventRankingActivity ranking = rankingScreen(device("u3"));
		event(now - 3600);
		ranking.reload();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		String text = shown(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(text, text.contains("A***\n$300\nKa***\n$200\nGrie***\n$100\nCongratulation! You ranked on 2"));
	}

	@Test
	public void afterAPostponeTheMoreTabShowsNoEventRowThatOpensNothing() throws Exception {
		EventManager events = device("u1");
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// the event popup: "don't show again today", then OK
		events.open(host);
		EventActivity popup = Robolectric.buildActivity(EventActivity.class, shadowOf(host).getNextStartedActivity()).setup().visible().get();
		// Pause so the popup is fully laid out before its check box and OK button are tapped.
		JobsTestSupport.waitFor(() -> false, 5);
		popup.findViewById(R.id.btn_check).performClick();
		popup.findViewById(R.id.btn_ok).performClick();

		MoreFragment more = new MoreFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, more).commitNow();
		// The config is assigned directly and onResume is called, so the fragment reads the event
		// again; the event stays active, but its row must be gone after the postpone.
		more.remoteConfig = FirebaseRemoteConfig.getInstance();
		more.onResume();
		assertTrue(events.isActive());
		assertEquals(View.GONE, more.getView().findViewById(R.id.option_event).getVisibility());
	}
}
