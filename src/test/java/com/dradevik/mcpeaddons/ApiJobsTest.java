/*
 * Runs review, report, push, ad and AccountManager flows through the app's real activities and
 * services under Robolectric, against a local HTTP server started for each test. Network results
 * are polled with await, which idles the main looper between sleeps. Toasts, dialogs,
 * notifications and started intents are read back from Robolectric shadows. ReviewActivity is
 * assembled step by step in openReviews because its onCreate throws, and private members are
 * reached by reflection. Some tests open small servers that always give one answer, and point
 * requests at them through setBaseUrl or the mcpeaddons.api.url system property.
 */
package com.dradevik.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dradevik.mcpeaddons.fcm.MyFirebaseMessagingService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import apistandin.ApiServer;
import utils.AppRuntimeException;
import utils.WebviewActivity;

/**
 * The api group's jobs (reviews, reports, history, push, ads, AccountManager requests), through the
 * app's own classes against the stand-in API server.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiJobsTest {

	private ApiServer server;
	private Context app;

	@Before
	public void setUp() throws Exception {
		server = JobsTestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
		// AccountManager keeps its context and the user id once read; a new test has a new application
		AccountManager.getInstance().setContext(app);
		JobsTestSupport.reset(AccountManager.class, "userId");
	}

	@After
	public void tearDown() {
		// Stops only the main server; the one-answer servers that some tests open are stopped in
		// those tests' own finally blocks.
		server.stop();
	}

	/** What a login leaves behind (GUIDE.md, Sign-in). */
	private void signIn(String userId) {
		JobsTestSupport.signIn(app, userId, "google");
	}

	/**
	 * Polls up to 300 times with a 20 ms sleep, about six seconds in all, and idles the main
	 * looper each round so callbacks posted there can run. The final idle and assertTrue make a
	 * timeout fail the test instead of passing unnoticed.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}

	private static Object call(Object target, String name) throws Exception {
		// getDeclaredMethod searches only the target's own class, so the name must be a
		// no-argument method declared there rather than inherited; setAccessible lets private
		// methods run.
		Method method = target.getClass().getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(target);
	}

	/**
	 * ReviewActivity's tamper check refuses with this package name (it stays in force); the rest of
	 * onCreate then runs from behind it, in its own order.
	 */
	private ReviewActivity openReviews(String addonId, List creators) throws Exception {
		Intent intent = new Intent(app, ReviewActivity.class).putExtra("EXTRA_ADDON_ID", addonId);
		ActivityController<ReviewActivity> controller = Robolectric.buildActivity(ReviewActivity.class, intent);
		try {
			// create is expected to throw; reaching the next line means onCreate completed, and
			// the test counts that as a failure.
			controller.create();
			throw new AssertionError("the tamper check let ReviewActivity through");
		} catch (RuntimeException e) {
			// The thrown exception may be wrapped, so the cause chain is followed to its root
			// before the check for AppRuntimeException.
			Throwable cause = e;
			while (cause.getCause() != null) {
				cause = cause.getCause();
			}
			assertTrue(cause instanceof AppRuntimeException);
		}
		ReviewActivity activity = controller.get();
		activity.addonId = addonId;
		Field field = ReviewActivity.class.getDeclaredField("creators");
		// creators is set through reflection; passing null leaves the addon with no creators, so
		// every user gets the reader's options.
		field.setAccessible(true);
		field.set(activity, creators);
		call(activity, "initViews");
		// Signed in, the user's own review is loaded, which is what prefills the input; signed
		// out, the next page of reviews is loaded.
		call(activity, AccountManager.getInstance().isSessionValid() ? "loadMyReview" : "loadNextPage");
		// Returns only once the adapter holds at least one row, so callers can read rows
		// immediately.
		await(() -> activity.adapter.getCount() > 0);
		return activity;
	}

	private static View row(ReviewActivity activity, int position) {
		ListView list = activity.findViewById(R.id.list_review);
		// Passing null as convertView makes the adapter inflate and bind a fresh row on every
		// call, so any position can be read whether or not the list has laid it out.
		return activity.adapter.getView(position, null, list);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Taps a review row and returns the labels of the option dialog it opens. */
	private static ListView openOptions(ReviewActivity activity, int position) {
		ListView list = activity.findViewById(R.id.list_review);
		// performItemClick with a null view still reaches the list's click listener. The options
		// dialog it opens is the latest shadow dialog, and that dialog's R.id.list holds the
		// labels.
		list.performItemClick(null, position, position);
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog.findViewById(R.id.list);
	}

	private static List<Object> labels(ListView options) {
		List<Object> labels = new ArrayList<>();
		for (int i = 0; i < options.getAdapter().getCount(); i++) {
			labels.add(options.getAdapter().getItem(i));
		}
		return labels;
	}

	private static void choose(ListView options, String label) {
		// label must be one of the shown options; its index in the adapter is the position that
		// gets clicked.
		int position = labels(options).indexOf(label);
		options.performItemClick(null, position, position);
	}

	private static void awaitToast(String text) throws InterruptedException {
		// This compares against the latest toast's exact text, so an earlier toast with the same
		// text already satisfies it.
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void reviewsListShowsTheAddonsReviewsNewestFirst() throws Exception {
		ReviewActivity activity = openReviews("1001", null);

		assertEquals(3, activity.adapter.getCount());
		assertEquals("Griefer", text(row(activity, 0), R.id.txt_username));
		View alex = row(activity, 1);
		assertEquals("Alex", text(alex, R.id.txt_username));
		assertEquals("Nice dungeons, hard keys.", text(alex, R.id.txt_review_desc));
		// Stars are read through isSelected: a selected fourth image with an unselected fifth
		// means a rating of 4.
		assertTrue(alex.findViewById(R.id.img_review_4).isSelected());
		assertFalse(alex.findViewById(R.id.img_review_5).isSelected());
		assertEquals(View.VISIBLE, alex.findViewById(R.id.developer_response).getVisibility());
		assertEquals("Creator Response", text(alex, R.id.txt_username_developer));
		assertEquals("Thanks! Hint: look under the bridge.", text(alex, R.id.txt_review_desc_developer));
		assertEquals(View.GONE, activity.findViewById(R.id.blocked_view).getVisibility());
	}

	@Test
	public void signedInUserFindsOwnReviewPrefilled() throws Exception {
		signIn("u1");
		ReviewActivity activity = openReviews("1001", null);

		// Signed in as u1, openReviews took the loadMyReview path, which fills the input and the
		// rating while the list still holds the three reviews.
		assertEquals("Great map!", ((EditText) activity.findViewById(R.id.etxt_review)).getText().toString());
		assertEquals(5, activity.rating);
		assertEquals(3, activity.adapter.getCount());
	}

	@Test
	public void ownReviewIsPostedAndTheNewRateGoesBack() throws Exception {
		signIn("u2");
		ReviewActivity activity = openReviews("1002", null);
		// Sending with no star chosen must be refused with this toast; the star tap below is what
		// makes the second send go through.
		activity.findViewById(R.id.btn_send).performClick();
		awaitToast("Choose a rating from 1 to 5");

		activity.findViewById(R.id.img_star_5).performClick();
		((EditText) activity.findViewById(R.id.etxt_review)).setText("Comfy chairs.");
		activity.findViewById(R.id.btn_send).performClick();
		awaitToast("Your review was posted");
		// A count of 2 with Alex's text on row 0 shows that the list was reloaded with the posted
		// review on top.
		await(() -> activity.adapter.getCount() == 2);
		assertEquals("Alex", text(row(activity, 0), R.id.txt_username));
		assertEquals("Comfy chairs.", text(row(activity, 0), R.id.txt_review_desc));

		activity.finish();
		// The result intent is read after finish; its RATE map must hold the new count 2 and
		// average 4.5.
		HashMap rate = (HashMap) shadowOf(activity).getResultIntent().getSerializableExtra("RATE");
		assertEquals(2, rate.get("count"));
		assertEquals(4.5, (Double) rate.get("avg"), 0.001);
	}

	@Test
	public void helpfulVoteIsSentForAReview() throws Exception {
		signIn("u1");
		ReviewActivity activity = openReviews("1001", null);
		ListView options = openOptions(activity, 1);

		// A signed-in user who is not among the addon's creators gets these three options.
		assertEquals(Arrays.asList("Report", "Helpful", "Not helpful"), labels(options));
		choose(options, "Helpful");
		awaitToast("Thank you!");
	}

	@Test
	public void reviewIsReportedThroughReportActivity() throws Exception {
		signIn("u1");
		ReviewActivity activity = openReviews("1001", null);
		choose(openOptions(activity, 0), "Report");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Report starts ReportActivity with the id of the reviewer of row 0, who is u4.
		assertEquals("u4", intent.getStringExtra("REVIEWER_USERID"));

		ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
		// A review report offers five types, one more than the four of the addon report below.
		assertEquals(5, ((Spinner) report.findViewById(R.id.dd_type)).getAdapter().getCount());
		((EditText) report.findViewById(R.id.etxt_address)).setText("me@example.com");
		((EditText) report.findViewById(R.id.etxt_message)).setText("rude");
		report.findViewById(R.id.btn_right).performClick();
		awaitToast("Reported. Thank you!");
		// A successful report closes the screen.
		assertTrue(report.isFinishing());
	}

	@Test
	public void creatorRepliesToAReview() throws Exception {
		signIn("u3");
		HashMap<String, Object> creator = new HashMap<>();
		creator.put("userid", "u3");
		// roles is a list of role names; with reply and delete, the options become Response and
		// Delete instead of the reader's three.
		creator.put("roles", new ArrayList<>(Arrays.asList("reply", "delete")));
		ReviewActivity activity = openReviews("1001", new ArrayList<>(Arrays.asList(creator)));
		ListView options = openOptions(activity, 2);
		assertEquals(Arrays.asList("Response", "Delete"), labels(options));

		choose(options, "Response");
		// Choosing Response hides the review form, shows the response input, and shows the right
		// button that sends it.
		assertEquals(View.VISIBLE, activity.rightButton.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.input_form).getVisibility());
		assertEquals(View.VISIBLE, activity.developerResponseInput.getVisibility());
		activity.developerResponseInput.setText("Glad you like it");
		activity.rightButton.performClick();

		awaitToast("Your response was posted");
		// The count stays 3, because the response is attached to row 2 rather than added as a new
		// row.
		await(() -> activity.adapter.getCount() == 3);
		View reviewed = row(activity, 2);
		assertEquals("Glad you like it", text(reviewed, R.id.txt_review_desc_developer));
		// After posting, the review form comes back and the right button is hidden again.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.input_form).getVisibility());
		assertEquals(View.INVISIBLE, activity.rightButton.getVisibility());
	}

	@Test
	public void addonIsReported() throws Exception {
		// Without REVIEWER_USERID, the report concerns the addon itself.
		Intent intent = new Intent(app, ReportActivity.class).putExtra("ADDON_ID", "1002");
		ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
		Spinner types = report.findViewById(R.id.dd_type);
		assertEquals(4, types.getAdapter().getCount());
		assertEquals("Report", text(report.getWindow().getDecorView(), R.id.txt_title));

		((EditText) report.findViewById(R.id.etxt_address)).setText("me@example.com");
		// Only the address is filled here; an addon report goes through with an empty message.
		report.findViewById(R.id.btn_right).performClick();
		awaitToast(app.getString(R.string.reported));
		assertTrue(report.isFinishing());
	}

	/**
	 * keysAndValues must hold an even number of strings, key then value, and each pair becomes a
	 * string entry of the message data. The service is built by Robolectric and given the message
	 * directly.
	 */
	private MyFirebaseMessagingService push(String... keysAndValues) {
		Bundle data = new Bundle();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			data.putString(keysAndValues[i], keysAndValues[i + 1]);
		}
		MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).get();
		service.onMessageReceived(new RemoteMessage(data));
		return service;
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void pushMessageWithAUrlShowsANotificationOpeningThePage() {
		// The count "5" replaces [COUNT] in message_format, which gives the expected text "5 new
		// addons".
		push("url", "https://example.com/news", "title", "Weekly news", "message_format", "[COUNT] new addons", "count", "5");

		assertEquals(1, notifications().size());
		Notification notification = notifications().get(0);
		assertEquals("Weekly news", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("5 new addons", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
		// The content intent can carry several intents; the page that opens is the last of them.
		Intent page = opened[opened.length - 1];
		assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("https://example.com/news", page.getStringExtra("WEBVIEW_URL"));
	}

	@Test
	public void adsNeverFillAndTheNoAdPathsRun() throws Exception {
		// A bare FragmentActivity hosts the ads, so no app screen takes part.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		AdsManager ads = AdsManager.getInstance();
		ads.initInterstitials(host);
		shadowOf(Looper.getMainLooper()).idle();
		// Resetting the native ads and zeroing failedCount start the batch from a clean count. The
		// await then waits for its failures, and batch records how many there were.
		ads.resetNativeAds();
		ads.failedCount = 0;
		ads.loadNativeAds(host, null);
		await(() -> ads.failedCount > 0);
		int batch = ads.failedCount;
		assertNull(ads.getNativeAdInfo(host, 0));

		// no ad loaded, or a roll that shows none: the caller goes on at once
		int[] dismissed = {0};
		// Neither call shows anything, so both callbacks run right away and the count reaches 2.
		// showSearchInterstitial must not open a dialog or an activity either.
		ads.showInterstitial(host, 1.0, () -> dismissed[0]++);
		ads.showInterstitial(host, 0.0, () -> dismissed[0]++);
		ads.showSearchInterstitial(host);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(host).getNextStartedActivity());
		assertEquals(2, dismissed[0]);
		// a shown ad, once closed, lets the caller of its show go on
		Field closeHandler = InterstitialAd.class.getDeclaredField("adListener");
		closeHandler.setAccessible(true);
		((AdListener) closeHandler.get(((HashMap) ads.interstitialCache.get(host)).get("admob"))).onAdClosed();
		assertEquals(3, dismissed[0]);

		// the whole batch failed: the next refill asks again
		ads.refillNativeAds(host);
		assertEquals(0, ads.failedCount);
		await(() -> ads.failedCount == batch);
	}

	// ---- rules and error paths the jobs rest on ----

	@Test
	public void creatorAsksToDeleteAReviewAndHearsHowItWent() throws Exception {
		signIn("u3");
		HashMap<String, Object> creator = new HashMap<>();
		creator.put("userid", "u3");
		creator.put("roles", new ArrayList<>(Arrays.asList("reply", "delete")));
		ReviewActivity activity = openReviews("1001", new ArrayList<>(Arrays.asList(creator)));
		choose(openOptions(activity, 0), "Delete");
		awaitToast("Asked to delete the review");
		// The successful delete must leave nothing logged under the Error tag.
		assertTrue(ShadowLog.getLogsForTag("Error").isEmpty());

		// a refusal without a message is still told as an error
		HttpServer refusing = JobsTestSupport.answeringServer("{\"success\":false,\"error\":{\"code\":403}}".getBytes("UTF-8"));
		// The property sends the next delete to the refusing server. The finally block stops that
		// server with no delay even when the toast check fails.
		System.setProperty("mcpeaddons.api.url", "http://127.0.0.1:" + refusing.getAddress().getPort());
		try {
			choose(openOptions(activity, 0), "Delete");
			awaitToast("Unknown error.");
		} finally {
			refusing.stop(0);
		}
	}

	@Test
	public void reviewOptionsNeedASessionAndFollowTheCreatorsRoles() throws Exception {
		ReviewActivity signedOut = openReviews("1001", null);
		choose(openOptions(signedOut, 1), "Helpful");
		// This is checked without await, so the sign-in refusal toast must appear during the tap
		// itself.
		assertEquals(app.getString(R.string.rate_not_sign_in), ShadowToast.getTextOfLatestToast());

		// a user who is not among the addon's creators gets the reader's options
		signIn("u1");
		HashMap<String, Object> creator = new HashMap<>();
		creator.put("userid", "u3");
		// Here u3 holds only the reply role and u1 is the one signed in, so u1 is not a creator.
		creator.put("roles", new ArrayList<>(Arrays.asList("reply")));
		ReviewActivity reader = openReviews("1001", new ArrayList<>(Arrays.asList(creator)));
		assertEquals(Arrays.asList("Report", "Helpful", "Not helpful"), labels(openOptions(reader, 0)));
	}

	@Test
	public void blockedUserIsToldUntilWhen() throws Exception {
		signIn("u4");
		ReviewActivity activity = openReviews("1001", null);

		assertEquals(View.VISIBLE, activity.findViewById(R.id.blocked_view).getVisibility());
		// Only the start of the banner text is compared, against the error_blocked_until string.
		assertTrue(text(activity.findViewById(R.id.blocked_view), R.id.blocked_text).startsWith(app.getString(R.string.error_blocked_until)));
	}

	@Test
	public void reportErrorsAreShownAndKeepTheForm() throws Exception {
		Intent intent = new Intent(app, ReportActivity.class).putExtra("ADDON_ID", "1001").putExtra("REVIEWER_USERID", "nobody");
		ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
		report.findViewById(R.id.btn_right).performClick();
		// An empty form is refused at once, without await, and no request is needed to show
		// error_empty_feedback.
		assertEquals(app.getString(R.string.error_empty_feedback), ShadowToast.getTextOfLatestToast());

		((EditText) report.findViewById(R.id.etxt_address)).setText("me@example.com");
		report.findViewById(R.id.btn_right).performClick();
		// The reviewer id "nobody" brings back the server's "Not found review" message, and the
		// form stays open.
		awaitToast("Not found review");
		assertFalse(report.isFinishing());

		// With no active network, the next send fails with the connection message and again leaves
		// the form open.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		report.findViewById(R.id.btn_right).performClick();
		awaitToast("Not reachable connection..");
		assertFalse(report.isFinishing());
	}

	@Test
	public void retentionPushCountsNewAddonsOnlyForInactiveUsers() {
		// Times are in seconds. The last visit was 100 s ago, inside the 3600 s
		// retention_interval, so the user still counts as active and no notification is posted.
		long now = System.currentTimeMillis() / 1000;
		app.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE).edit()
				.putLong("PREF_LAST_TIME_SEC", now - 100).putInt("PREF_ADDON_COUNT", 115).commit();
		String[] retention = {"retention_interval", "3600", "addons_count", "120", "message_format", "[COUNT] new addons", "message_format_version", "1.0"};
		push(retention);
		assertEquals(0, notifications().size());

		// At 7200 s ago the interval has passed. The 120 in the push minus the stored 115 gives
		// the 5 in "5 new addons".
		app.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE).edit().putLong("PREF_LAST_TIME_SEC", now - 7200).commit();
		push(retention);
		assertEquals(1, notifications().size());
		assertEquals("5 new addons", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// any other message is shown as it comes
		push("message", "Hello");
		assertEquals("Hello", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void pushesWithoutTheirTextCountOrVersionStillEndWell() {
		// a page push with a title but no text
		push("url", "https://example.com/news", "title", "Weekly news");
		assertEquals(1, notifications().size());
		assertEquals("Weekly news", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		// a retention push without a count: no new addons, nothing replaces the last notification
		push("retention_interval", "3600", "message_format", "[COUNT] new addons", "message_format_version", "1.0");
		assertEquals("Weekly news", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		// without a format version its message is shown as it comes
		push("retention_interval", "3600", "addons_count", "120", "message", "Come back");
		assertEquals("Come back", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void failedRequestsEndInTheCallback() throws Exception {
		// Single-element arrays let the lambdas store results. Each assertion comes right after
		// its call, so the callback must have run before the call returned.
		Object[] result = new Object[1];
		// a status other than 200 (here 404) is a failure, not silence
		AccountManager.getInstance().setBaseUrl(app, server.baseUrl() + "/missing");
		AccountManager.getInstance().translate("1001", "de", (success, cursor, data) -> result[0] = success);
		assertEquals(Boolean.FALSE, result[0]);

		// a user's messages need a signed-in user; no request is made without one
		result[0] = null;
		// Without a signed-in user, getMessages reports failure through the callback.
		AccountManager.getInstance().getMessages((success, cursor, data) -> result[0] = success);
		assertEquals(Boolean.FALSE, result[0]);

		signIn("u1");
		AccountManager.getInstance().getMessages((success, cursor, data) -> result[0] = data);
		assertNotNull(result[0]);
		// Once u1 is signed in, the returned data is checked through its string form for "Steve".
		assertTrue(result[0].toString().contains("Steve"));
	}

	@Test
	public void getAnswerWithoutContentLengthIsReadWhole() throws Exception {
		// a chunked answer, as a gzipping or streaming server sends it, has no Content-Length
		HttpServer chunked = JobsTestSupport.answeringServer(("{\"success\":true,\"data\":{\"title\":\"Burg" + "g".repeat(9000) + "\"}}").getBytes("UTF-8"));
		try {
			Object[] result = new Object[2];
			// translate uses the base URL set here, and reportAddon uses the property set below;
			// both point at the chunked server.
			AccountManager.getInstance().setBaseUrl(app, "http://127.0.0.1:" + chunked.getAddress().getPort());
			AccountManager.getInstance().translate("1001", "de", (success, cursor, data) -> {
				result[0] = success;
				result[1] = data;
			});
			assertEquals(Boolean.TRUE, result[0]);
			assertTrue(String.valueOf(result[1]).contains("Burg"));
			// a POST's answer longer than 8 KB, too
			result[0] = null;
			System.setProperty("mcpeaddons.api.url", "http://127.0.0.1:" + chunked.getAddress().getPort());
			// Map.of gives an immutable map, so it is copied into a HashMap before being passed.
			AccountManager.getInstance().reportAddon("1001", new HashMap<>(Map.of("reason", "spam")), (success, cursor, data) -> result[0] = success);
			assertEquals(Boolean.TRUE, result[0]);
		} finally {
			chunked.stop(0);
		}
	}
}
