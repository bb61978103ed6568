/*
 * Tests the app shell: the splash screen handing on to MainActivity, and MainActivity's separate
 * jobs run on an instance whose onCreate threw AppRuntimeException. It also covers the web page
 * screen, the retention alarm and its notification, consent, and utility classes such as
 * PrefsStore, TypeConverter, TintableImageView, AdManager and TextViewFixTouchConsume. Each test
 * starts ApiServer and gives AccountManager the application context. tearDown also clears the
 * remoteconfig.file property that the remote config tests set. MainActivity's private methods are
 * run through the call helper, which uses reflection.
 */
package com.dradevik.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonParser;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import apistandin.ApiServer;
import utils.AdManager;
import utils.AppRuntimeException;
import utils.ConsentManager;
import utils.NotificationScheduler;
import utils.PrefsStore;
import utils.TextViewFixTouchConsume;
import utils.TintableImageView;
import utils.TypeConverter;
import utils.WebviewActivity;

/**
 * The shell's jobs: the start from the launcher, MainActivity's work (run on an instance whose
 * onCreate stopped at the tamper check, as GUIDE.md says), the web page screen, the retention
 * alarm, consent, and the preference store.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

	private ApiServer server;
	private Context app;

	@Before
	public void setUp() throws Exception {
		server = JobsTestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
		AccountManager.getInstance().setContext(app);
	}

	@After
	public void tearDown() {
		server.stop();
		// The property is global to the JVM and would otherwise carry one test's config file into
		// later tests.
		System.clearProperty("remoteconfig.file");
	}

	/**
	 * Checks the condition first, then idles the main looper and sleeps 20 ms up to 250 times,
	 * about five seconds. Unlike JobsTestSupport.waitFor, it fails the test by assertion if the
	 * condition never holds.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		boolean met = condition.call();
		for (int i = 0; i < 250 && !met; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			met = condition.call();
		}
		assertTrue(met);
	}

	/** MainActivity as its onCreate leaves it when the tamper check refuses: layout, context and handler set. */
	private static MainActivity refusedMain() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		assertThrows(AppRuntimeException.class, controller::create);
		// The returned instance has whatever onCreate set up before it threw, and the tests below
		// build on that state.
		return controller.get();
	}

	private static void call(Object target, String method) throws Exception {
		// getDeclaredMethod looks only at methods declared on the target's own class and takes no
		// parameter types, so the named method must have no arguments.
		Method m = target.getClass().getDeclaredMethod(method);
		m.setAccessible(true);
		m.invoke(target);
	}

	private static void signIn(Context context) {
		JobsTestSupport.signIn(context, "u1", "google");
	}

	@Test
	public void launcherOpensMainScreenWhereTheTamperCheckRefuses() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent[] next = new Intent[1];
		// Polls until the splash screen has started its next activity, and keeps that intent in
		// next[0].
		waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);

		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// no store on the host: billing setup fails, the check stores nothing and the app reads unpaid
		assertFalse(app.getSharedPreferences("my_prefs", Context.MODE_PRIVATE).contains("IS_REMOVED_ADS"));
		// PrefsStore answers false for a boolean key it does not hold, so an unpaid state reads as
		// false here.
		assertFalse(PrefsStore.getInstance().get("IS_REMOVED_ADS", Boolean.class));
		// MainActivity created from the splash screen's own intent still throws at the same check.
		assertThrows(AppRuntimeException.class, () -> Robolectric.buildActivity(MainActivity.class, next[0]).create());
	}

	@Test
	public void tabsShowFourPagesAndFollowTheSelection() throws Exception {
		MainActivity main = refusedMain();
		call(main, "setupTabs");

		ViewPager pager = main.findViewById(R.id.container);
		SmartTabLayout tabs = main.findViewById(R.id.tabs);
		// There are four pages, and a tab's text color follows the pager's current page.
		assertEquals(4, pager.getAdapter().getCount());
		TextView first = tabs.getTabAt(0).findViewById(R.id.custom_tab_text);
		TextView search = tabs.getTabAt(2).findViewById(R.id.custom_tab_text);
		assertEquals("Categories", first.getText().toString());
		assertEquals("Search", search.getText().toString());
		assertEquals(main.selectedTabColor, first.getCurrentTextColor());

		// Setting the page changes the selected position and both tab text colors with no looper
		// step in between.
		pager.setCurrentItem(2);

		assertEquals(2, main.getSelectedPosition());
		assertEquals(main.selectedTabColor, search.getCurrentTextColor());
		assertEquals(main.unselectedTabColor, first.getCurrentTextColor());
	}

	@Test
	public void addonStatsAreStoredForTheRetentionPush() throws Exception {
		// The expected count is the length of the addons array in the seed resource that ApiServer
		// serves.
		int seedAddons = JsonParser.parseReader(new InputStreamReader(getClass().getResourceAsStream("/apistandin/seed.json")))
				.getAsJsonObject().getAsJsonArray("addons").size();
		MainActivity main = refusedMain();
		SharedPreferences prefs = main.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);

		call(main, "syncAddonStats");

		waitFor(() -> prefs.contains("PREF_ADDON_COUNT"));
		assertEquals(seedAddons, prefs.getInt("PREF_ADDON_COUNT", 0));
		// The stored time is in seconds and must lie within a minute of now.
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - prefs.getLong("PREF_LAST_TIME_SEC", 0)) < 60);
	}

	@Test
	public void serverMessageIsShownAndMarkedReadWhenAsked() throws Exception {
		signIn(app);
		MainActivity main = refusedMain();

		main.fetchUserMessage();

		// The wait also covers isFetchingMessage clearing, so the fetch has finished before the
		// dialog is read.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && !main.isFetchingMessage);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Hello Steve, thank you for your reviews!", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		assertEquals("OK", ((TextView) dialog.findViewById(R.id.button)).getText().toString());
		View checkbox = dialog.findViewById(R.id.checkbox);
		// Clicking the checkbox toggles its selected state, and the button then closes the dialog.
		checkbox.performClick();
		assertTrue(checkbox.isSelected());
		dialog.findViewById(R.id.button).performClick();
		assertFalse(dialog.isShowing());

		// the server drops the message once it is read: the next fetch shows nothing
		Boolean[] gone = new Boolean[1];
		// getMessages is called again on every poll until an answer comes back that succeeded and
		// no longer contains a message_id.
		waitFor(() -> {
			AccountManager.getInstance().getMessages((success, cursor, data) -> gone[0] = success && !data.toString().contains("message_id"));
			return Boolean.TRUE.equals(gone[0]);
		});
	}

	@Test
	public void remoteConfigIsAppliedAndANewerVersionOffersTheStore() throws Exception {
		File file = File.createTempFile("config", ".json");
		try (FileWriter w = new FileWriter(file)) {
			// The config sets a newer version, a five-day retention term, a default title and
			// body, translation on and dynamic links off.
			w.write("{\"update_new_version\": \"1.7.0\", \"android_retention_local_notification_day\": 5,"
					+ " \"android_retention_local_notification_default_title\": \"Come back\","
					+ " \"android_retention_local_notification_default_body\": \"New maps today\","
					+ " \"android_translate_enable\": true, \"android_dynamic_link_enable\": false}");
		}
		// The config file is named through the remoteconfig.file system property before fetch
		// reads it.
		System.setProperty("remoteconfig.file", file.getPath());
		MainActivity main = refusedMain();
		main.remoteConfig = FirebaseRemoteConfig.getInstance();
		main.remoteConfig.fetch(0);
		// fetch(0) followed by activateFetched makes the file's values the current ones before
		// applyRemoteConfig reads them.
		main.remoteConfig.activateFetched();

		main.applyRemoteConfig();

		NotificationScheduler scheduler = NotificationScheduler.getInstance();
		// applyRemoteConfig copies the notification values into NotificationScheduler and the two
		// feature switches into PREF_MCPE_ADDONS.
		assertEquals(5, scheduler.getTermDay(main));
		assertEquals("Come back", scheduler.getDefaultTitle(main));
		assertEquals("New maps today", scheduler.getDefaultBody(main));
		SharedPreferences prefs = main.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
		assertTrue(prefs.getBoolean("PREF_TRANSLATE_ENABLE", false));
		assertFalse(prefs.getBoolean("PREF_DYNAMIC_LINK_ENABLE", true));

		MaterialDialog update = (MaterialDialog) ShadowDialog.getLatestDialog();
		// Version 1.7.0 brings up the update dialog, and its positive button starts a market
		// intent for the app's own package.
		assertEquals(main.getString(R.string.new_version_exist), update.getContentView().getText().toString());
		update.getActionButton(DialogAction.POSITIVE).performClick();
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals("market://details?id=com.dradevik.mcpeaddons", store.getDataString());
	}

	@Test
	public void sameOrOlderRemoteVersionOffersNoUpdate() throws Exception {
		// Each version gets its own config file and a fresh MainActivity, and no case may leave a
		// MaterialDialog as the latest dialog.
		for (String version : new String[]{"1.6.6", "1.5.9", "2.0"}) {
			File file = File.createTempFile("config", ".json");
			try (FileWriter w = new FileWriter(file)) {
				w.write("{\"update_new_version\": \"" + version + "\"}");
			}
			System.setProperty("remoteconfig.file", file.getPath());
			MainActivity main = refusedMain();
			main.remoteConfig = FirebaseRemoteConfig.getInstance();
			main.remoteConfig.fetch(0);
			main.remoteConfig.activateFetched();

			main.checkForUpdate();

			// The version is the assertion message, so a failure names the case that produced it.
			assertFalse(version, ShadowDialog.getLatestDialog() instanceof MaterialDialog);
		}
	}

	@Test
	public void pushedNewsUrlOpensInTheWebScreenOnce() {
		MainActivity main = refusedMain();
		// A URL stored under OPEN_WITH_NOTIFICATION is what onResume opens in WebviewActivity with
		// the title News.
		main.getSharedPreferences("OPEN_WITH_NOTIFICATION", Context.MODE_PRIVATE).edit().putString("url", server.baseUrl() + "/news").commit();

		main.onResume();

		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("News", web.getStringExtra("WEBVIEW_TITLE"));
		assertEquals(server.baseUrl() + "/news", web.getStringExtra("WEBVIEW_URL"));
		// The second resume starts nothing, so the stored URL is opened only once.
		main.onResume();
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void backTwiceExits() {
		MainActivity main = refusedMain();

		// The first back press only shows the exit toast, and the second one finishes the
		// activity.
		main.onBackPressed();
		assertEquals(main.getString(R.string.toast_alert_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void webScreenShowsThePageAndHandsOtherSchemesOn() {
		String url = server.baseUrl() + "/help";
		Intent intent = new Intent(app, WebviewActivity.class).putExtra("WEBVIEW_TITLE", "Help").putExtra("WEBVIEW_URL", url);
		WebviewActivity screen = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();

		assertEquals("Help", ((TextView) screen.findViewById(R.id.txt_actionbar_title)).getText().toString());
		WebView web = screen.findViewById(R.id.webview);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		screen.findViewById(R.id.web_refresh).performClick();
		assertEquals(1, shadowOf(web).getReloadInvocations());

		// An http URL returns false, so the WebView loads it itself, while a market URL returns
		// true and goes out as an activity intent instead.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.baseUrl() + "/other"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=x"));
		assertEquals("market://details?id=x", shadowOf(screen).getNextStartedActivity().getDataString());

		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		// Leaving with back reports RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}

	@Test
	public void webScreenWithoutUrlLoadsNothing() {
		WebviewActivity screen = Robolectric.buildActivity(WebviewActivity.class).setup().get();

		// Without extras the title is empty, nothing is loaded, and the back button in the bar
		// does not finish the screen.
		assertEquals("", ((TextView) screen.findViewById(R.id.txt_actionbar_title)).getText().toString());
		assertNull(shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
		screen.findViewById(R.id.web_to_pre).performClick();
		assertFalse(screen.isFinishing());
	}

	@Test
	public void leavingTheAppSchedulesTheRetentionNotificationAndComingBackCancelsIt() {
		NotificationScheduler scheduler = NotificationScheduler.getInstance();
		// A term of 2 days puts the alarm at now plus 2 × 86,400,000 ms, checked to within a
		// minute below.
		scheduler.setTermDay(app, 2);
		scheduler.setDefaultTitle(app, "We miss you");
		scheduler.setDefaultBody(app, "5 new addons");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ActivityController<WebviewActivity> screen = Robolectric.buildActivity(WebviewActivity.class).setup();
		// No alarm is scheduled while the activity is in the foreground.
		assertNull(alarms.peekNextScheduledAlarm());

		// Stopping the activity is what schedules the alarm, and WebviewActivity serves here as
		// the app's activity.
		screen.pause().stop();

		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 2 * 86400000L) < 60000);
		// The scheduler records the trigger time it set, which is read back through getAlarmMs.
		assertEquals(alarm.triggerAtTime, scheduler.getAlarmMs(app));

		// Feeding AlarmReceiver the alarm's saved intent posts a notification with the default
		// title and body set above.
		new AlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("We miss you", shadowOf(shown).getContentTitle().toString());
		assertEquals("5 new addons", shadowOf(shown).getContentText().toString());

		// Coming back cancels the alarm, clears the notification, and resets the stored alarm time
		// to -1.
		screen.start();

		assertNull(alarms.peekNextScheduledAlarm());
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
		assertEquals(-1, scheduler.getAlarmMs(app));
	}

	@Test
	public void noAlarmWithoutATermDayAndNoNotificationForOtherIntents() {
		NotificationScheduler scheduler = NotificationScheduler.getInstance();
		scheduler.setTermDay(app, 0);
		// A term of 0 is stored as -999, and with that value registerNotification schedules no
		// alarm.
		assertEquals(-999, scheduler.getTermDay(app));

		scheduler.registerNotification(app, 0);

		assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
		// An intent that only names AlarmReceiver, without the alarm's own content, posts no
		// notification.
		new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
	}

	@Test
	public void adFreeFlavourRequestsNoAdsAndCallersGoOn() throws Exception {
		// the ad-free flavour is told by its package name
		MyApplication adFree = new HostApplication() {
			@Override
			public String getPackageName() {
				return "com.dradevik.mcpeaddons.amazon.underground";
			}
		};
		adFree.attachBaseContext(RuntimeEnvironment.getApplication().getBaseContext());
		try {
			adFree.onCreate();
			shadowOf(Looper.getMainLooper()).idle();
			java.util.HashMap cache = AdsManager.getInstance().interstitialCache;
			// Neither a null cache nor a cache without this application counts as an ad request.
			assertFalse(cache != null && cache.containsKey(adFree));
			// nor does the main screen's ad setup
			MainActivity main = refusedMain();
			call(main, "initAds");
			cache = AdsManager.getInstance().interstitialCache;
			assertFalse(cache != null && cache.containsKey(main));

			// no ad is rolled, so the caller's next step runs at once
			boolean[] dismissed = {false};
			// Even with a show chance of 1.0, no ad is shown and the callback runs before the call
			// returns.
			MainActivity.showInterstitial(1.0, () -> dismissed[0] = true);
			assertTrue(dismissed[0]);
		} finally {
			// The two AppConfig static flags are set back after the test, pass or fail, so that
			// later tests run with the default flags.
			AppConfig.adsEnabled = true;
			AppConfig.isAmazonBuild = false;
		}
	}

	@Test
	public void consentIsAskedOnceAndDecidesPersonalizedAds() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Ads are not personalized before any consent is given.
		assertFalse(ConsentManager.getInstance().isPersonalized());

		ConsentManager.getInstance().requestConsent(activity);

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains(AccountManager.getInstance().getAdmobConsentUrl()));
		// The dialog's message includes the consent URL, and accepting it turns personalized ads
		// on.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ConsentManager.getInstance().isPersonalized());
		ConsentManager.getInstance().requestConsent(activity);
		// A second request shows no new dialog, so consent is asked only once.
		assertTrue(dialog == ShadowDialog.getLatestDialog());
	}

	@Test
	public void prefsStoreKeepsTypesAndGivesDefaultsForMissingKeys() {
		PrefsStore store = PrefsStore.getInstance();
		store.put("count", 3).put("flag", true).put("name", "x").put("time", 5L).put("ratio", 0.25).put("list", java.util.Arrays.asList("a"));
		// Putting null leaves the earlier "x" in place, as the read below shows.
		store.put("name", null);

		assertEquals(Integer.valueOf(3), store.get("count", Integer.class));
		assertTrue(store.get("flag", Boolean.class));
		assertEquals("x", store.get("name", String.class));
		assertEquals(Long.valueOf(5), store.get("time", Long.class));
		assertEquals(0.25, store.get("ratio", Double.class), 0);
		assertEquals("[a]", store.get("list", java.util.List.class).toString());
		// Missing keys give each type's default: 0, false, the empty string, and null for a Map.
		assertEquals(Integer.valueOf(0), store.get("missing", Integer.class));
		assertFalse(store.get("missing", Boolean.class));
		assertEquals("", store.get("missing", String.class));
		assertNull(store.get("missing", java.util.Map.class));
	}

	@Test
	public void typeConverterConvertsNumbersAndFallsBackToTheDefault() {
		// 3.0 narrows to 3, "12" parses to 12, 7 becomes "7", and null or an unparsable "wide"
		// falls back to the given default. Long strings up to 19 digits parse exactly.
		assertEquals(Integer.valueOf(3), TypeConverter.convert(3.0, int.class));
		assertEquals(Integer.valueOf(12), TypeConverter.convert("12", Integer.class));
		assertEquals("7", TypeConverter.convert(7, String.class));
		assertEquals(Long.valueOf(0), TypeConverter.convertOrDefault(null, long.class, 0));
		assertEquals("Unknown", TypeConverter.convertOrDefault(null, String.class, "Unknown"));
		// An arbitrary Object cannot become a Map, so the result is null.
		assertNull(TypeConverter.convert(new Object(), java.util.Map.class));
		assertEquals(Integer.valueOf(123456789), TypeConverter.convert("123456789", Integer.class));
		assertEquals(Long.valueOf(1700000000123L), TypeConverter.convert("1700000000123", long.class));
		assertEquals(Long.valueOf(1234567890123456789L), TypeConverter.convert("1234567890123456789", long.class));
		assertEquals(Integer.valueOf(-1), TypeConverter.convertOrDefault("wide", Integer.class, -1));
	}

	@Test
	public void tintableImageShowsItsLayoutTintAndClearsIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TintableImageView image = new TintableImageView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff0000").build());
		// The tint attribute #ff0000 becomes a PorterDuffColorFilter with 0xffff0000 in SRC_ATOP
		// mode, and a null ColorStateList clears it.
		assertEquals(new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.SRC_ATOP), image.getColorFilter());

		image.setColorFilter((ColorStateList) null);

		assertNull(image.getColorFilter());
	}

	@Test
	public void interstitialFailuresAreCountedApartFromNativeOnes() throws Exception {
		// The AdManager singleton is cleared so getInstance builds a new one for this application.
		JobsTestSupport.reset(AdManager.class, "instance");
		AdManager ads = AdManager.getInstance(app);
		ads.loadNativeAds();
		shadowOf(Looper.getMainLooper()).idle();
		ads.loadInterstitialAd();
		shadowOf(Looper.getMainLooper()).idle();
		int[] dismissed = {0};
		ads.setListener(() -> dismissed[0]++);

		ads.loadInterstitialAd();
		shadowOf(Looper.getMainLooper()).idle();

		// After a native load and an interstitial load, one more interstitial load leaves the
		// dismiss listener uncalled.
		assertEquals(0, dismissed[0]);
	}

	@Test
	public void linkInATouchFixedTextViewOpensAndOtherTouchesPassThrough() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TextViewFixTouchConsume text = new TextViewFixTouchConsume(activity);
		text.setLayoutParams(new ViewGroup.LayoutParams(400, 100));
		text.setTextViewHTML("plain words <a href=\"https://example.com/a\">link</a>");
		text.setMovementMethod(TextViewFixTouchConsume.LinkTouchMovement.getInstance());
		text.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		// An exact 400 by 100 layout gives the text fixed line positions, so touch coordinates
		// land on known characters.
		text.layout(0, 0, 400, 100);

		// A touch at x 390, y 2 lands on the link at the end of the first line: both down and up
		// are consumed and the link's URL is started.
		assertTrue(text.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 390, 2, 0)));
		assertTrue(text.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 390, 2, 0)));
		assertEquals("https://example.com/a", shadowOf(activity).getNextStartedActivity().getDataString());
		// An up at x 2 falls on plain words, so it is not consumed and nothing is started.
		assertFalse(text.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 2, 2, 0)));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
