/*
 * Robolectric tests of the event screens and the addon request form, each with a fresh local
 * ApiServer and with the static fields of EventManager and AccountManager cleared, so no context
 * or user leaks between tests. event() writes a full event, with how-to steps and terms, to a temp
 * file, points the remoteconfig.file property at it, activates it in remote config and hands the
 * parsed map to EventManager. The tests then use that manager to drive the event popup, the
 * ranking screen and its refresh, a long ranking sent in chunks, an EventInfo parcel round trip,
 * download credit, the ended-event dialog and the suggestion card. Screens are checked through
 * shown(), which joins visible text one line per view.
 */
package com.dradevik.mcpeaddons;

import static com.dradevik.mcpeaddons.JobsTestSupport.reset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dradevik.mcpeaddons.event.EventActivity;
import com.dradevik.mcpeaddons.event.EventInfo;
import com.dradevik.mcpeaddons.event.EventManager;
import com.dradevik.mcpeaddons.event.EventRankingActivity;
import com.dradevik.mcpeaddons.request.AddonSuggestionFragment;
import com.dradevik.mcpeaddons.request.RequestAddonsFormActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import apistandin.ApiServer;

/** Jobs of the event screens (EventManager, EventActivity, EventRankingActivity) and the addon request form and suggestion card. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class EventsJobsTest {

	private static final long DAY = 86400;

	private ApiServer server;
	private Context app;
	private long now;

	@Before
	public void setUp() throws Exception {
		server = JobsTestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
		// Seconds, to match the event's from and to fields.
		now = System.currentTimeMillis() / 1000;
		// a new process: the singletons keep the first test's context and user
		reset(EventManager.class, "instance");
		reset(EventManager.class, "appContext");
		reset(AccountManager.class, "instance");
		reset(AccountManager.class, "context");
		reset(AccountManager.class, "userId");
	}

	@After
	public void tearDown() {
		server.stop();
		// Cleared so the temp event file of one test is not read by later ones.
		System.clearProperty("remoteconfig.file");
	}

	private void signIn(String userId) {
		JobsTestSupport.signIn(app, userId, "google");
	}

	/** The event as the console's remote config holds it, read the way MainActivity and MoreFragment read it. */
	private EventManager event(long from, long to) throws Exception {
		// The caller picks from and to, so running and ended events can both be built; howto and
		// terms are JSON arrays.
		JSONObject info = new JSONObject().put("enabled", true).put("event_code", "EVENT1").put("title", "Invite Event")
				.put("description", "Invite friends and win $300").put("prize", "$300").put("link", "Share your link")
				.put("from", from).put("to", to)
				.put("howto", new JSONArray().put("Share your link").put("A friend downloads an addon"))
				.put("terms", new JSONArray().put("One prize per person"));
		File file = File.createTempFile("remote", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), new JSONObject().put("event_infomation", info).toString().getBytes("UTF-8"));
		System.setProperty("remoteconfig.file", file.getPath());
		FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
		remoteConfig.fetch(0);
		remoteConfig.activateFetched();
		EventManager.getInstance().setEvent(AddonParser.parse(new JSONObject(remoteConfig.getValue("event_infomation").asString())));
		return EventManager.getInstance();
	}

	private static void waitFor(BooleanSupplier done) {
		// Every wait in this class uses a limit of 150.
		JobsTestSupport.waitFor(done, 150);
	}

	/** Every text shown under root, one per line. */
	private static String shown(View root) {
		StringBuilder out = new StringBuilder();
		// A view that is not VISIBLE adds nothing for itself or its subtree, so text in hidden
		// rows never matches.
		if (root.getVisibility() == View.VISIBLE) {
			if (root instanceof TextView && ((TextView) root).length() > 0) {
				out.append(((TextView) root).getText()).append('\n');
			}
			if (root instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
					out.append(shown(((ViewGroup) root).getChildAt(i)));
				}
			}
		}
		return out.toString();
	}

	private JSONObject get(String path) throws Exception {
		try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}

	private static String started(Activity activity) {
		// Removes the next started intent from the queue and returns its component's class name;
		// getNextStartedActivity gives null when nothing was started, so getComponent then throws.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void remoteConfigEventIsShownAndOpened() throws Exception {
		// Starting an hour ago and ending three days on, the event must be both active and due to
		// be shown.
		EventManager events = event(now - 3600, now + 3 * DAY);
		assertTrue(events.isActive());
		assertTrue(events.shouldShow());
		assertEquals("Invite Event", events.getTitle());

		Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		events.open(host);
		Intent intent = shadowOf(host).getNextStartedActivity();
		// Opening from a host must pass FROM_DETAIL as false; the default of true means a missing
		// extra also fails the check.
		assertFalse(intent.getBooleanExtra("FROM_DETAIL", true));
		EventActivity screen = Robolectric.buildActivity(EventActivity.class, intent).setup().visible().get();
		JobsTestSupport.waitFor(() -> false, 5);
		String text = shown(screen.getWindow().getDecorView());
		// The how-to steps are numbered, so the second step must follow a 2 on its own line.
		for (String part : new String[]{"Invite Event", "Invite friends and win $300", "Share your link", "2\nA friend downloads an addon", "One prize per person", "See Ranking"}) {
			assertTrue(part + " in " + text, text.contains(part));
		}

		// "don't show again today" then OK: the event popup waits a day, and the ranking opens
		screen.findViewById(R.id.btn_check).performClick();
		screen.findViewById(R.id.btn_ok).performClick();
		// After the postpone shouldShow is false while the event stays active; OK must start the
		// ranking and finish the popup.
		assertFalse(events.shouldShow());
		assertTrue(events.isActive());
		assertEquals(EventRankingActivity.class.getName(), started(screen));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void rankingScreenLoadsFromServer() throws Exception {
		// u2 is the user whose own row must show as Alex with 12.
		signIn("u2");
		EventManager events = event(now - 3600, now + 3 * DAY);
		Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		events.openRankingActivity(host);
		EventRankingActivity ranking = Robolectric.buildActivity(EventRankingActivity.class, shadowOf(host).getNextStartedActivity()).setup().visible().get();
		RecyclerView list = ranking.findViewById(R.id.gv_list);
		// Five items are the link row, the header and three participants; the second wait makes
		// sure all five are laid out as child views.
		waitFor(() -> list.getAdapter().getItemCount() == 5);
		waitFor(() -> list.getChildCount() == 5);

		// link row, header, then the participants by count with masked names
		String text = shown(list);
		assertTrue(text, text.contains("Share your link\nRanking\nA***\n12\nKa***\n7\nGrie***\n3"));
		// The end is just under three days away by the time the screen counts, so the countdown
		// may show 3 or 2 days.
		assertTrue(shown(ranking.findViewById(R.id.txt_duration)).matches("[23] days left\n"));
		assertEquals("https://share.example/a/u2", events.getSavedLink());
		// one result a load: no error toast after a good answer
		assertNull(ShadowToast.getLatestToast());
		// the own row, with the unmasked name
		assertEquals("Alex\n12\n", shown(ranking.findViewById(R.id.my_rank)));

		// refresh: the list is built again, not appended to
		ranking.reload();
		// reload empties the adapter at once; after the refill, a further pause must not add a
		// second copy of the rows.
		assertEquals(0, list.getAdapter().getItemCount());
		waitFor(() -> list.getAdapter().getItemCount() == 5);
		JobsTestSupport.waitFor(() -> false, 5);
		assertEquals(5, list.getAdapter().getItemCount());

		// the link row shares the user's invitation link
		list.getChildAt(0).findViewById(R.id.btn_link).performClick();
		waitFor(() -> shadowOf(ranking).peekNextStartedActivity() != null);
		Intent share = shadowOf(ranking).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://share.example/a/u2", share.getStringExtra(Intent.EXTRA_TEXT));

		// details: the event screen, told it comes from the ranking
		ranking.findViewById(R.id.btn_left).performClick();
		// The details button must pass FROM_DETAIL as true, the opposite of opening from the host.
		assertTrue(shadowOf(ranking).getNextStartedActivity().getBooleanExtra("FROM_DETAIL", false));
	}

	@Test
	public void longRankingSentInChunksLoadsAndItsScreenKeepsRowsAndCountdownRight() throws Exception {
		signIn("u2");
		EventManager events = event(now - 3600, now + 3 * DAY);
		// a server answering in chunks (no length), more than 8 KB: 300 ranked users
		JSONArray rows = new JSONArray();
		// 300 rows with counts from 999 down to 700, so rank follows n.
		for (int n = 1; n <= 300; n++) rows.put(new JSONObject().put("n", n).put("username", "Player" + n).put("count", 1000 - n));
		byte[] body = new JSONObject().put("success", true).put("data", new JSONObject().put("ranking", rows)).toString().getBytes("UTF-8");
		// The body must be over 8192 bytes, so the client has to read it across several chunks.
		assertTrue(body.length > 8192);
		HttpServer chunked = JobsTestSupport.answeringServer(body);
		// Points the event API at the chunked server for the rest of the test.
		System.setProperty("mcpeaddons.event.api.url", "http://127.0.0.1:" + chunked.getAddress().getPort());
		try {
			Object[] posted = new Object[1];
			// The assert right after this call needs the callback to have run by the time
			// postEvent returns.
			events.postEvent(new HashMap(), (success, cursor, data) -> posted[0] = success);
			assertEquals(Boolean.TRUE, posted[0]);

			Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
			events.openRankingActivity(host);
			ActivityController<EventRankingActivity> controller = Robolectric.buildActivity(EventRankingActivity.class, shadowOf(host).getNextStartedActivity()).setup().visible();
			RecyclerView list = controller.get().findViewById(R.id.gv_list);
			// 302 items: the link row and the header plus 300 participants.
			waitFor(() -> list.getAdapter().getItemCount() == 302);
			assertEquals(302, list.getAdapter().getItemCount());

			// a row that showed rank 5, reused on scrolling back up for rank 1: the medal, and no number
			RecyclerView.Adapter adapter = list.getAdapter();
			// Position 6 holds rank 5, since positions 0 and 1 are the link row and the header;
			// binding the same holder to position 2, rank 1, must leave the grade text empty.
			RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(6));
			TextView grade = row.itemView.findViewById(R.id.txt_grade);
			adapter.bindViewHolder(row, 6);
			assertEquals("5", grade.getText().toString());
			adapter.bindViewHolder(row, 2);
			assertEquals("", grade.getText().toString());

			// a closed screen's countdown stops
			TextView duration = controller.get().findViewById(R.id.txt_duration);
			// After destroy the text is set by hand, and three seconds of main-looper time must
			// leave it alone; a countdown still scheduled would overwrite it.
			controller.pause().stop().destroy();
			duration.setText("closed");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			assertEquals("closed", duration.getText().toString());
		} finally {
			// Stopped with no delay inside finally, so the port is freed even when an assert
			// fails.
			chunked.stop(0);
		}
	}

	@Test
	public void eventFieldsOfTheWrongKindTakeTheirDefaultsAndAllFieldsCrossAParcel() throws Exception {
		// A string stands where a boolean, a time and a list belong; EventInfo must fall back to
		// false, 0 and null for those while keeping the string event code.
		HashMap<String, Object> odd = new HashMap<>();
		odd.put("enabled", "yes");
		odd.put("event_code", "EVENT1");
		odd.put("from", "soon");
		odd.put("howto", "none");
		EventInfo loose = new EventInfo(odd);
		assertFalse(loose.enabled);
		assertEquals(0, loose.from);
		assertNull(loose.howTo);
		assertEquals("EVENT1", loose.eventCode);

		EventInfo info = new EventInfo(AddonParser.parse(new JSONObject().put("enabled", true).put("event_code", "EVENT1").put("title", "Invite Event")
				.put("from", now).put("to", now + DAY).put("howto", new JSONArray().put("Share your link")).put("terms", new JSONArray().put("One prize per person"))
				.put("end_not_joined", "Not joined").put("end_ranked_on", "Ranked on [COUNT]")));
		// Writes every field to a Parcel, rewinds to position 0 and reads it back; equal Gson JSON
		// for both objects shows every field crossed the Parcel.
		Parcel parcel = Parcel.obtain();
		info.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertEquals(new Gson().toJson(info), new Gson().toJson(EventInfo.CREATOR.createFromParcel(parcel)));
		parcel.recycle();
	}

	@Test
	public void downloadCreditGoesToTheInvitingUserOnce() throws Exception {
		signIn("u1");
		EventManager events = event(now - 3600, now + 3 * DAY);
		// The device id is stored under EVENT_ADID before any report is made.
		app.getSharedPreferences("EVENT_PREF", Context.MODE_PRIVATE).edit().putString("EVENT_ADID", "device-1").commit();
		Map<String, Object> result = new HashMap<>();
		// The callback folds success and data into one string, so the checks can search either.
		EventManager.ResultCallback callback = (success, cursor, data) -> result.put("r", success + " " + data);
		HashMap<String, Object> params = new HashMap<>();
		params.put("action_id", "download");

		// no one invited this user: nothing is sent
		events.reportAction(params, callback);
		assertTrue(result.get("r").toString(), result.get("r").toString().contains("No Host ID"));

		// With u3 as the inviter both reports succeed, yet the server counts only one: Kayla,
		// second in the ranking, goes from 7 to 8, not 9.
		events.setHostUserId("u3");
		for (int i = 0; i < 2; i++) {
			result.clear();
			events.reportAction(params, callback);
			assertTrue(String.valueOf(result.get("r")), String.valueOf(result.get("r")).startsWith("true"));
		}
		JSONArray ranking = get("/events/EVENT1").getJSONObject("data").getJSONArray("ranking");
		assertEquals("Kayla", ranking.getJSONObject(1).getString("username"));
		assertEquals(8, ranking.getJSONObject(1).getInt("count"));
	}

	@Test
	public void endedEventShowsTheResultDialog() throws Exception {
		signIn("u3");
		// Ten days ago to an hour ago, so the event has ended and is not active.
		EventManager events = event(now - 10 * DAY, now - 3600);
		assertFalse(events.isActive());
		assertTrue(events.isEventEnded());
		Map<String, Object> result = new HashMap<>();
		// The ranking comes back as JSON data, which is parsed into a map for the results dialog.
		events.fetchRanking(null, (success, cursor, data) -> result.put("data", data));
		waitFor(() -> result.containsKey("data"));
		Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		events.showRankingDialog(host, AddonParser.parse((JSONObject) result.get("data")));
		String text = shown(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(text, text.contains("A***\n$300\nKa***\n$200\nGrie***\n$100\nCongratulation! You ranked on 2"));

		// an ended event opens nothing
		events.open(host);
		events.openRankingActivity(host);
		// Neither open call may start an activity for an ended event.
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void suggestionCardShowsAnAddonAndOpensItsScreens() throws Exception {
		// Record 1002 comes from the server and goes to the card as its ADDON argument.
		JSONObject addon = get("/addons?addonid=1002").getJSONObject("data");
		AddonSuggestionFragment card = new AddonSuggestionFragment();
		android.os.Bundle args = new android.os.Bundle();
		args.putSerializable("ADDON", (HashMap) AddonParser.parse(addon));
		card.setArguments(args);
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, card).commitNow();

		View view = card.getView();
		assertEquals(addon.getString("title"), shown(view.findViewById(R.id.txt_title)).trim());
		int reviews = addon.getJSONObject("stat").getJSONObject("review").getInt("count");
		assertTrue(reviews > 0);
		// Counts pass through AddonUtils.formatCount with the same flag the card uses, so the
		// check follows its format; 340 is the download count expected for 1002.
		assertEquals(AddonUtils.formatCount(reviews, true), shown(view.findViewById(R.id.txt_review_count)).trim());
		assertEquals(AddonUtils.formatCount(340, true), shown(view.findViewById(R.id.txt_download_count)).trim());

		// The more button must open the detail screen with the whole record as EXTRA_INFO, and the
		// review images must open ReviewActivity with only the id.
		view.findViewById(R.id.btn_more).performClick();
		Intent detail = shadowOf(host).getNextStartedActivity();
		assertEquals(AddonDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1002", ((Map) detail.getSerializableExtra("EXTRA_INFO")).get("id"));
		view.findViewById(R.id.review_images).performClick();
		Intent review = shadowOf(host).getNextStartedActivity();
		assertEquals(ReviewActivity.class.getName(), review.getComponent().getClassName());
		assertEquals("1002", review.getStringExtra("EXTRA_ADDON_ID"));
	}

	private RequestAddonsFormActivity form(String title) {
		// Fills title, description and contact, picks the first category, pauses so the selection
		// settles, then taps send; each caller checks what follows.
		RequestAddonsFormActivity form = Robolectric.buildActivity(RequestAddonsFormActivity.class).setup().get();
		((EditText) form.findViewById(R.id.etxt_title)).setText(title);
		((EditText) form.findViewById(R.id.etxt_desc)).setText("A castle with towers");
		((EditText) form.findViewById(R.id.etxt_contact)).setText("me@example.com");
		((Spinner) form.findViewById(R.id.dd_category)).setSelection(0);
		JobsTestSupport.waitFor(() -> false, 5);
		form.findViewById(R.id.btn_right).performClick();
		return form;
	}

	@Test
	public void requestFormPostsARequest() throws Exception {
		signIn("u1");
		RequestAddonsFormActivity form = form("Castle pack");
		waitFor(form::isFinishing);
		assertTrue(form.isFinishing());
		assertEquals(app.getString(R.string.toast_success_requst_upload), ShadowToast.getTextOfLatestToast());

		JSONObject saved = get("/addon/requests").getJSONArray("data").getJSONObject(0);
		assertEquals("Castle pack", saved.getString("title"));
		// The first category in the list is sent as mcworld.
		assertEquals("mcworld", saved.getString("category"));
		assertEquals("me@example.com", saved.getString("contact"));
		assertEquals("u1", saved.getString("userid"));
	}

	@Test
	public void requestFormRefusalsAndServerErrors() throws Exception {
		// not signed in: the tap sends nothing
		RequestAddonsFormActivity form = form("Castle pack");
		JobsTestSupport.waitFor(() -> false, 5);
		assertFalse(form.isFinishing());
		// The server's request list still holds its one starting entry, so nothing was posted.
		assertEquals(1, get("/addon/requests").getJSONArray("data").length());

		// the server's refusal is shown and the form stays
		signIn("u1");
		// Once signed in, an empty title is sent; the server's message must appear as a toast, and
		// the form must stay open.
		form = form("");
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("A title is needed", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
	}
}
