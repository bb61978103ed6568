/*
 * Exercises AddonDetailActivity, HistoryActivity and the AddonUtils and DownloadManager helpers
 * under Robolectric, against an ApiServer started fresh for each test. An addon reaches the screen
 * either as a HashMap built by fetch from the server's JSON or as a bare id that the screen loads
 * itself. open builds the activity and briefly lets its background work run. The tests then click
 * views and check texts, started intents, toasts, dialogs, preferences and files. setUp clears
 * process-wide caches so state tied to one test's application does not leak into the next.
 */
package com.dradevik.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dradevik.mcpeaddons.JobsTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.nex3z.flowlayout.FlowLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import apistandin.ApiServer;
import utils.WebviewActivity;

/** Jobs of the addon detail screen, its downloads (DownloadManager) and installs, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DetailJobsTest {

	private ApiServer server;
	private Context app;

	@Before
	public void setUp() throws Exception {
		// A new server per test, stopped in tearDown, so a test that raises the download count on
		// it starts from the same data as every other.
		server = JobsTestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
		// DownloadManager is a process-wide singleton holding the first test's context
		JobsTestSupport.reset(DownloadManager.class, "instance");
		Field f;
		// FileProvider caches its roots per authority, from the first test's folders
		f = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		f.setAccessible(true);
		((Map) f.get(null)).clear();
		// Granted before each test so the jobs that write to shared storage, such as saving a skin
		// image, run with the permission already in place.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** One addon as the list screens hand it over: the server's JSON through AddonParser. */
	private HashMap fetch(String id) throws Exception {
		// The "\\A" delimiter makes the Scanner return the whole body as a single token, and only
		// its "data" object is parsed; the cast relies on AddonParser.parse returning a HashMap
		// for it.
		try (InputStream in = new URL(server.baseUrl() + "/addons?addonid=" + id).openStream()) {
			String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			return (HashMap) AddonParser.parse(new JSONObject(body).getJSONObject("data"));
		}
	}

	private AddonDetailActivity open(String extra, java.io.Serializable value) {
		Intent intent = new Intent(app, AddonDetailActivity.class).putExtra(extra, value);
		AddonDetailActivity a = Robolectric.buildActivity(AddonDetailActivity.class, intent).setup().get();
		// The condition never holds, so waitFor spends its whole budget of 2, giving the screen's
		// loading and posted work time to settle before the test looks at it.
		waitFor(() -> false, 2);
		return a;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/**
	 * Tests pair this row with firstDownload, treating row 0 as the addon's first download entry.
	 */
	private static View row(AddonDetailActivity a) {
		return a.downloadContentLayout.getChildAt(0);
	}

	private static Map firstDownload(Map addon) {
		return (Map) ((List) addon.get("downloads")).get(0);
	}

	/**
	 * Registers a Minecraft package with the given versionName in the shadow package manager; the
	 * install tests compare that version with the addon's versions.
	 */
	private static void installMinecraft(String version) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.mojang.minecraftpe";
		info.versionName = version;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	@Test
	public void opensAddonFromMap() throws Exception {
		AddonDetailActivity a = open("EXTRA_INFO", fetch("1001"));

		assertEquals("Castle Adventure", text(a, R.id.txt_title));
		assertEquals(2, ((FlowLayout) a.findViewById(R.id.layout_types)).getChildCount());
		assertEquals("Download", text(row(a), R.id.txt_ref_type));
		assertTrue(text(row(a), R.id.txt_ref_title).startsWith("(World) - "));
		assertEquals("120", text(a, R.id.txt_download_count));
		// Opening the detail screen records the addon in the recent items, newest first, so index
		// 0 must be this addon.
		assertEquals("1001", String.valueOf(((Map) AddonUtils.getRecentItems(a).get(0)).get("id")));
	}

	@Test
	public void versionHistoryOpensFromTheDetailScreen() throws Exception {
		HashMap addon = fetch("1001");
		String changes = "Added the dungeon, three keys to find in it, a gate that opens with them, and a lot of traps on the long way down.";
		((Map) ((List) addon.get("changelogs")).get(1)).put("text", changes);
		AddonDetailActivity a = open("EXTRA_INFO", addon);
		a.findViewById(R.id.layout_history).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, next).setup().get();
		ListView list = history.findViewById(R.id.list_review);

		assertEquals("Version history", text(history, R.id.txt_title));
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("1.0", text(first, R.id.tv_version_string));
		assertEquals("First release", text(first, R.id.tv_version_desc));
		assertEquals(View.GONE, first.findViewById(R.id.tv_more).getVisibility());

		View second = list.getAdapter().getView(1, null, list);
		assertEquals(3, ((TextView) second.findViewById(R.id.tv_version_desc)).getMaxLines());
		second.findViewById(R.id.tv_more).performClick();
		// Rebinding position 1 with the clicked view as convertView checks that the expanded state
		// survives getView: unlimited max lines and the "more" control gone.
		second = list.getAdapter().getView(1, second, list);
		assertEquals(Integer.MAX_VALUE, ((TextView) second.findViewById(R.id.tv_version_desc)).getMaxLines());
		assertEquals(View.GONE, second.findViewById(R.id.tv_more).getVisibility());
	}

	@Test
	public void versionWithoutADateStillShowsItsNotes() throws Exception {
		ArrayList changelogs = (ArrayList) fetch("1001").get("changelogs");
		((Map) changelogs.get(0)).remove("updated");
		Intent intent = new Intent(app, HistoryActivity.class).putExtra("EXTRA_HISTORY", changelogs);
		ListView list = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get().findViewById(R.id.list_review);

		assertEquals("First release", text(list.getAdapter().getView(0, null, list), R.id.tv_version_desc));
	}

	@Test
	public void opensAddonById() throws Exception {
		AddonDetailActivity a = open("ADDONID", "1002");
		// With only an id the screen fetches the addon itself, so the test polls until the title
		// appears instead of relying on open's short wait.
		waitFor(() -> text(a, R.id.txt_title).length() > 0, 250);

		assertEquals(fetch("1002").get("title"), text(a, R.id.txt_title));
		assertEquals("1002", a.addonId);
	}

	@Test
	public void downloadsChecksMd5ThenInstalls() throws Exception {
		installMinecraft("1.16.100");
		HashMap addon = fetch("1001");
		String url = String.valueOf(firstDownload(addon).get("url"));
		AddonDetailActivity a = open("EXTRA_INFO", addon);

		// The first click downloads; the row's label turning to "Install" is the sign that the
		// download finished and passed its hash check.
		row(a).findViewById(R.id.btn_content).performClick();
		waitFor(() -> text(row(a), R.id.txt_ref_type).equals("Install"), 250);

		String path = DownloadManager.getInstance().getDownloadPath(a, "1001", url);
		// The case-insensitive compare accepts the server's hex in either letter case.
		assertTrue(String.valueOf(firstDownload(addon).get("md5")).equalsIgnoreCase(AddonUtils.md5File(path)));
		assertEquals("1001", AddonUtils.loadStoredAddons(a).get(0).getId());
		// Completion is also recorded under the addon id in the DOWNLOADED preferences, polled
		// because that write can land later, and is reported to the server, which raises the count
		// from 120 to 121, as a fresh fetch shows.
		waitFor(() -> app.getSharedPreferences("DOWNLOADED", Context.MODE_PRIVATE).getBoolean("1001", false), 250);
		assertEquals(121, ((Map) ((Map) fetch("1001").get("stat")).get("download")).get("count"));

		// Install: the blackout notice, then Minecraft gets the copy through the FileProvider
		row(a).findViewById(R.id.btn_content).performClick();
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		// The same button now installs; the confirmation dialog must be accepted before the view
		// intent starts, and the poll allows for the copy made before it.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 100);

		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The URI goes through the app's provider authority and points at the public copy; the
		// flags must be exactly the read grant and nothing more.
		assertEquals("content://com.dradevik.mcpeaddons.provider/addons/castle-adventure.mcworld", view.getData().toString());
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
		assertTrue(new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "MCPEAddons/castle-adventure.mcworld").exists());
	}

	@Test
	public void savesSkinImageToPhotos() throws Exception {
		HashMap addon = fetch("1001");
		// A single png download with an empty md5 replaces the addon's list, so the row offers the
		// skin options instead of an install.
		HashMap skin = new HashMap();
		skin.put("url", server.baseUrl() + "/img/1001-1.png");
		skin.put("md5", "");
		skin.put("title", "Skin");
		addon.put("downloads", new ArrayList(List.of(skin)));
		AddonDetailActivity a = open("EXTRA_INFO", addon);

		row(a).findViewById(R.id.btn_content).performClick();
		MaterialDialog options = (MaterialDialog) ShadowDialog.getLatestDialog();
		// Selects option 0 by calling the dialog's item callback directly with that option's text.
		options.onItemSelected(options, new View(a), 0, a.getString(R.string.dialog_skin_option_save_photo), false);
		waitFor(() -> a.getString(R.string.toast_save_to_photo_done).equals(ShadowToast.getTextOfLatestToast()), 250);

		assertEquals(a.getString(R.string.toast_save_to_photo_done), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "MCPE Addons/1001-1.png").length() > 0);
		// Saving to photos does not mark the addon as downloaded, so the row still offers
		// Download.
		assertEquals("Download", text(row(a), R.id.txt_ref_type));
	}

	/**
	 * btn_right opens the options dialog: position 0 is Report and 1 is Share, and
	 * translatesDescription shows a third item at 2 once translation is enabled with a Korean
	 * locale.
	 */
	private ListView moreOptions(AddonDetailActivity a) {
		a.findViewById(R.id.btn_right).performClick();
		return ShadowDialog.getLatestDialog().findViewById(R.id.list);
	}

	@Test
	public void reportsAddon() throws Exception {
		AddonDetailActivity a = open("EXTRA_INFO", fetch("1001"));
		ListView list = moreOptions(a);
		list.performItemClick(null, 0, 0);

		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ReportActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1001", next.getStringExtra("ADDON_ID"));
	}

	@Test
	public void sharesAddonLink() throws Exception {
		ResolveInfo gmail = new ResolveInfo();
		gmail.activityInfo = new ActivityInfo();
		gmail.activityInfo.packageName = "com.google.android.gm";
		gmail.activityInfo.name = "Compose";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), gmail);
		AddonDetailActivity a = open("EXTRA_INFO", fetch("1001"));
		ListView list = moreOptions(a);
		assertEquals("Share", list.getAdapter().getItem(1));
		list.performItemClick(null, 1, 1);

		// The started activity wraps the send intent, which is read back from EXTRA_INTENT; its
		// package is the one registered above, so the app targets the resolved handler.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://example.com/addon/1001", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Addons for Minecraft", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("com.google.android.gm", send.getPackage());
	}

	@Test
	public void translatesDescription() throws Exception {
		Locale saved = Locale.getDefault();
		// The default locale is process-wide, hence the restore in finally so later tests keep
		// their own.
		Locale.setDefault(Locale.KOREAN);
		try {
			// commit writes synchronously, so the flag is stored before the activity reads it at
			// creation.
			app.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE).edit().putBoolean("PREF_TRANSLATE_ENABLE", true).commit();
			AddonDetailActivity a = open("EXTRA_INFO", fetch("1001"));
			ListView list = moreOptions(a);
			assertEquals(3, list.getAdapter().getCount());
			list.performItemClick(null, 2, 2);
			waitFor(() -> a.descText.getText().toString().contains("[ko] "), 250);

			// Each line of the description comes back with the target language as a prefix, "[ko]
			// ", which marks the text as translated.
			assertEquals("[ko] A big castle map with dungeons.\n[ko] Find the three keys to open the gate.", a.descText.getText().toString());
		} finally {
			Locale.setDefault(saved);
		}
	}

	@Test
	public void opensReviewsAndTakesNewRating() throws Exception {
		AddonDetailActivity a = open("EXTRA_INFO", fetch("1001"));
		a.findViewById(R.id.review_form).performClick();
		Intent review = shadowOf(a).getNextStartedActivity();
		assertEquals(ReviewActivity.class.getName(), review.getComponent().getClassName());
		assertEquals("1001", review.getStringExtra("EXTRA_ADDON_ID"));

		HashMap rate = new HashMap();
		rate.put("count", 1);
		rate.put("avg", 3.5);
		// Hands back the result a finished ReviewActivity would: count 1 and an average of 3.5.
		shadowOf(a).receiveResult(review, Activity.RESULT_OK, new Intent().putExtra("EXTRA_ADDON_ID", "1001").putExtra("RATE", rate));
		waitFor(() -> false, 2);

		RelativeLayout stars = a.findViewById(R.id.review_images);
		// An average of 3.5 selects and enables the star at index 3 and leaves index 4 unselected;
		// the review count shows the 1 from the result.
		assertTrue(stars.getChildAt(3).isSelected() && stars.getChildAt(3).isEnabled());
		assertFalse(stars.getChildAt(4).isSelected());
		assertEquals("1", text(a, R.id.txt_review_count));
	}

	@Test
	public void opensReferenceAndDescriptionLinks() throws Exception {
		AddonDetailActivity a = open("EXTRA_INFO", fetch("1001"));
		// The reference line opens the in-app web view with the author's page URL and title as
		// extras.
		a.findViewById(R.id.txt_ref).performClick();
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("https://example.com/kayla", web.getStringExtra("WEBVIEW_URL"));
		assertEquals("Kayla's maps", web.getStringExtra("WEBVIEW_TITLE"));

		Spanned desc = (Spanned) a.descText.getText();
		ClickableSpan[] links = desc.getSpans(0, desc.length(), ClickableSpan.class);
		// Links in the description are ClickableSpans; the first covers the word "keys", and
		// clicking it starts an intent whose data is its URL.
		assertEquals("keys", desc.subSequence(desc.getSpanStart(links[0]), desc.getSpanEnd(links[0])).toString());
		links[0].onClick(a.descText);
		assertEquals("https://example.com/castle/keys", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void closesWithOk() throws Exception {
		AddonDetailActivity a = open("EXTRA_INFO", fetch("1001"));
		a.findViewById(R.id.btn_close).performClick();

		assertTrue(a.isFinishing());
		// Closing sets RESULT_OK before finishing.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	// ---- rules and error paths the jobs rest on

	@Test
	public void downloadFailingMd5IsRemovedNotOfferedForInstall() throws Exception {
		HashMap addon = fetch("1002");
		firstDownload(addon).put("md5", "00000000000000000000000000000000");
		String url = String.valueOf(firstDownload(addon).get("url"));
		AddonDetailActivity a = open("EXTRA_INFO", addon);

		row(a).findViewById(R.id.btn_content).performClick();
		// A hash mismatch shows the invalid-hash toast, deletes the file and leaves the row on
		// Download.
		waitFor(() -> a.getString(R.string.error_invalid_hash).equals(ShadowToast.getTextOfLatestToast()), 250);

		assertEquals(a.getString(R.string.error_invalid_hash), ShadowToast.getTextOfLatestToast());
		assertFalse(DownloadManager.getInstance().isDownloaded(a, "1002", url));
		assertEquals("Download", text(row(a), R.id.txt_ref_type));
	}

	@Test
	public void downloadLinkWithAQuoteCompletes() throws Exception {
		Map download = firstDownload(fetch("1001"));
		// The query holds single quotes; the path comes from a plain URL with the same file name,
		// so only the quoted URL is under test.
		String url = download.get("url") + "?from='list'";
		String path = DownloadManager.getInstance().getDownloadPath(app, "1001", "x/castle-adventure.mcworld");
		// An array gives the anonymous listener a slot it can write to; null means no result yet.
		Boolean[] done = new Boolean[1];
		DownloadManager.DownloadListener listener = new DownloadManager.DownloadListener() {
			@Override
			public void onProgress(String key, Integer progress) {
			}

			@Override
			public void onResult(boolean isSuccess, String key, String file) {
				done[0] = isSuccess;
			}
		};
		DownloadManager.getInstance().setDownloadListener(List.of(url), listener);
		DownloadManager.getInstance().startDownload(url, path, String.valueOf(download.get("md5")), listener);
		// Waits for both the result and the manager no longer reporting the URL as running.
		waitFor(() -> done[0] != null && !DownloadManager.getInstance().isRunning(url), 250);

		assertEquals(Boolean.TRUE, done[0]);
	}

	@Test
	public void storedAddonsCutShortReadAsNone() throws Exception {
		// a write broken off leaves half a list behind
		Files.write(new File(app.getFilesDir(), "storedAddons.json").toPath(), "[{\"id\":\"1001\",".getBytes("UTF-8"));
		// Truncated JSON must read as an empty list rather than throwing.
		assertTrue(AddonUtils.loadStoredAddons(app).isEmpty());
	}

	@Test
	public void installWithOlderMinecraftAsksFirst() throws Exception {
		installMinecraft("1.14.60");
		AddonDetailActivity a = open("EXTRA_INFO", fetch("1001"));
		TextView versionLine = (TextView) ((android.view.ViewGroup) a.findViewById(R.id.layout_checked_versions)).getChildAt(0);
		// The line shows the version the addon was checked against, 1.16.0, which is newer than
		// the installed 1.14.60.
		assertTrue(versionLine.getText().toString().contains("1.16.0"));

		File file = new File(DownloadManager.getInstance().getDownloadPath(a, "1001", "x/castle-adventure.mcworld"));
		// An empty file at the download path is enough: installAddon is called directly, returns
		// true, shows a dialog, and starts nothing until its positive button is pressed.
		assertTrue(file.createNewFile());
		assertTrue(a.installAddon(file.getPath()));
		MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertNull(shadowOf(a).getNextStartedActivity());
		ask.getActionButton(DialogAction.POSITIVE).performClick();
		assertNotNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void installCopiesOverAnOlderFileOfTheSameName() throws Exception {
		// two addons whose downloads share a file name, installed one after the other
		String copy = null;
		// Both ids map to the same name, pack.mcpack; each writes its id as content and then
		// copies, so a final copy reading "1002" proves the second copy replaced the first.
		for (String id : new String[] {"1001", "1002"}) {
			File file = new File(DownloadManager.getInstance().getDownloadPath(app, id, "x/pack.mcpack"));
			Files.write(file.toPath(), id.getBytes("UTF-8"));
			copy = AddonDetailActivity.copyToPublicStorage(app, file.getPath());
		}
		assertEquals("1002", new String(Files.readAllBytes(new File(copy).toPath()), "UTF-8"));
	}

	@Test
	public void unknownOrMissingAddonIsReported() throws Exception {
		// The server does not know 9999, so a "Not found addon" toast follows the load.
		AddonDetailActivity a = open("ADDONID", "9999");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 250);
		assertEquals("Not found addon", ShadowToast.getTextOfLatestToast());

		// An intent with neither extra fails at once, with no wait needed, and the screen
		// finishes.
		AddonDetailActivity b = open("NOTHING", "");
		assertEquals("Failed to load data.. Please try again..", ShadowToast.getTextOfLatestToast());
		assertTrue(b.isFinishing());
	}

	@Test
	public void recentItemsKeepFiveNewestFirst() {
		// Ids 1 to 6 leave 6,5,4,3,2 with 1 dropped; saving 3 again moves it to the front instead
		// of adding a second entry, giving 3,6,5,4,2.
		for (int i = 1; i <= 6; i++) {
			HashMap item = new HashMap();
			item.put("id", String.valueOf(i));
			AddonUtils.saveRecentItem(app, item);
		}
		HashMap again = new HashMap();
		again.put("id", "3");
		AddonUtils.saveRecentItem(app, again);

		List ids = new ArrayList();
		for (Object item : AddonUtils.getRecentItems(app)) {
			ids.add(((Map) item).get("id"));
		}
		assertEquals(List.of("3", "6", "5", "4", "2"), ids);
	}

	@Test
	public void versionRules() {
		// Versions compare number by number: 1.16.1 beats 1.16, 1.16.0 ties with 1.16 as a missing
		// part counts as 0, and 1.9 loses to 1.16 because 9 is less than 16, unlike plain string
		// order.
		assertTrue(AddonUtils.isVersionGreater("1.16.1", "1.16"));
		assertFalse(AddonUtils.isVersionGreater("1.16.0", "1.16"));
		assertFalse(AddonUtils.isVersionGreater("1.9", "1.16"));
		assertEquals("1.2.1", AddonUtils.newerVersion("1.2", "1.2.1"));
		assertEquals("1.2", AddonUtils.olderVersion("1.2", "1.2.1"));
		// The range applies the same rule, giving min 1.2 and max 1.16.100 whatever the input
		// order.
		Map range = AddonUtils.getVersionRange(List.of("1.14.0", "1.16.100", "1.2"));
		assertEquals("1.2", range.get("min"));
		assertEquals("1.16.100", range.get("max"));
	}
}
