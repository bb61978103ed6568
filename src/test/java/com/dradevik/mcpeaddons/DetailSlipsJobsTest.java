/*
 * Robolectric tests of the addon detail screen, its history list, its download row and the path
 * from the category list to the manage tab. Each test starts a fresh local ApiServer in setUp and
 * stops it in tearDown. Addon records are fetched over HTTP, converted with AddonParser and handed
 * to AddonDetailActivity as an extra, or the screen gets only an id and loads the record itself.
 * Helpers answer the review screen with a result, install a fake package and make view intents
 * resolvable, so each test can drive clicks and then check views, dialogs, toasts and started
 * intents. The DownloadManager singleton is cleared before every test so it never holds another
 * test's context.
 */
package com.dradevik.mcpeaddons;

import static com.dradevik.mcpeaddons.JobsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dradevik.mcpeaddons.adapter.AddonListAdapter;
import com.dradevik.mcpeaddons.adapter.CategoryFragment;
import com.dradevik.mcpeaddons.manage.ManageAddonsActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.RejectedExecutionException;

import apistandin.ApiServer;

/** Detail screen and download slips on good input (issue 10), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DetailSlipsJobsTest {

	/**
	 * Store page for the game package; the update test registers a viewer for this URI first, then
	 * adds the market: URI to see which of the two wins.
	 */
	private static final String PLAY = "https://play.google.com/store/apps/details?id=com.mojang.minecraftpe";
	private ApiServer server;
	private Context app;

	@Before
	public void setUp() throws Exception {
		server = JobsTestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
		// DownloadManager is a process-wide singleton holding the first test's context
		JobsTestSupport.reset(DownloadManager.class, "instance");
		// Grants storage write permission to the application, so download clicks in these tests
		// run with it already held.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private HashMap fetch(String id) throws Exception {
		// The \A delimiter matches only at input start, so next() returns the whole body as one
		// token; its data object is then converted into the HashMap form that EXTRA_INFO takes.
		try (InputStream in = new URL(server.baseUrl() + "/addons?addonid=" + id).openStream()) {
			return (HashMap) AddonParser.parse(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONObject("data"));
		}
	}

	private AddonDetailActivity open(String extra, Serializable value) {
		Intent intent = new Intent(app, AddonDetailActivity.class).putExtra(extra, value);
		// Creates, starts and resumes the screen with a single extra, then waits (limit 250) until
		// the title view has text, so a screen opened by id has finished its load before any
		// assert.
		AddonDetailActivity a = Robolectric.buildActivity(AddonDetailActivity.class, intent).setup().get();
		waitFor(() -> text(a.getWindow().getDecorView(), R.id.txt_title).length() > 0, 250);
		return a;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Taps the review row and hands back what the review screen returns after a post. */
	private static HashMap rate(AddonDetailActivity a, String id, int count) {
		// Clicking the review row starts the review screen; that started intent is then answered
		// with RESULT_OK, the addon id and a rate map whose count is the caller's and whose
		// average is fixed at 4.0.
		a.findViewById(R.id.review_form).performClick();
		HashMap rate = new HashMap();
		rate.put("count", count);
		rate.put("avg", 4.0);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("EXTRA_ADDON_ID", id).putExtra("RATE", rate));
		// The condition is always false, so this call is only a pause (limit 2) that lets the
		// screen apply the result before the caller checks it.
		waitFor(() -> false, 2);
		return rate;
	}

	private static void installMinecraft(String version) {
		// A PackageInfo carrying only a package name and versionName is enough for the shadow
		// package manager to report the package as installed at that version.
		PackageInfo info = new PackageInfo();
		info.packageName = "com.mojang.minecraftpe";
		info.versionName = version;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	private void resolves(String uri) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		// The package name is the URI's scheme plus ".viewer", so each registered URI gets a
		// separate resolver; once checkActivities is on, only URIs registered here can start.
		info.activityInfo.packageName = Uri.parse(uri).getScheme() + ".viewer";
		info.activityInfo.name = "Viewer";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
	}

	@Test
	public void ratingFromAManageTabStartUpdatesScreenAndCaller() throws Exception {
		// Opening with ADDONID makes the screen load record 1002 itself; a review result with
		// count 7 must then appear in the review count view.
		AddonDetailActivity a = open("ADDONID", "1002");
		HashMap rate = rate(a, "1002", 7);
		assertEquals("7", text(a.getWindow().getDecorView(), R.id.txt_review_count));

		// The screen is marked as not the task root before the close tap; the result's UPDATE_INFO
		// must then carry the id and, under stat.rate, the same map the review screen returned.
		shadowOf(a).setIsTaskRoot(false);
		a.findViewById(R.id.btn_close).performClick();
		Map back = (Map) shadowOf(a).getResultIntent().getSerializableExtra("UPDATE_INFO");
		assertEquals("1002", back.get("id"));
		assertEquals(rate, ((Map) back.get("stat")).get("rate"));
	}

	@Test
	public void fillingAgainShowsImagesAndVersionLinesOnce() throws Exception {
		AddonDetailActivity a = open("EXTRA_INFO", fetch("1001"));
		ViewGroup thumbs = a.findViewById(R.id.layout_thumbnails);
		ViewGroup versions = a.findViewById(R.id.layout_checked_versions);
		// Record 1001 gives one thumbnail and two version lines; the same counts after the review
		// result has refilled the screen show that refilling replaces these children rather than
		// adding to them.
		assertEquals(1, thumbs.getChildCount());
		assertEquals(2, versions.getChildCount());

		rate(a, "1001", 3);
		assertEquals("3", text(a.getWindow().getDecorView(), R.id.txt_review_count));
		assertEquals(1, thumbs.getChildCount());
		assertEquals(2, versions.getChildCount());
	}

	@Test
	public void updateMinecraftOpensTheStoreOrElseTheWebPage() throws Exception {
		// An installed version that the addon's version lines warn about makes child 0 of the
		// version list the warning row; its dialog's update button must start exactly one intent.
		installMinecraft("1.16.100");
		AddonDetailActivity a = open("EXTRA_INFO", fetch("1002"));
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		resolves(PLAY);
		View warning = ((ViewGroup) a.findViewById(R.id.layout_checked_versions)).getChildAt(0);

		warning.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_popup_update).performClick();
		// Only the web page resolves at this point, so it is what starts, and the null check shows
		// that no second intent followed.
		assertEquals(PLAY, shadowOf(a).getNextStartedActivity().getDataString());
		assertNull(shadowOf(a).getNextStartedActivity());

		// Once the market: URI resolves as well, the same tap must start it instead of the web
		// page.
		resolves("market://details?id=com.mojang.minecraftpe");
		warning.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_popup_update).performClick();
		assertEquals("market://details?id=com.mojang.minecraftpe", shadowOf(a).getNextStartedActivity().getDataString());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void versionHistoryShowsDatesAndOnlyWhereThereIsOne() throws Exception {
		HashMap addon = fetch("1001");
		((Map) ((List) addon.get("changelogs")).get(1)).put("updated", (int) (System.currentTimeMillis() / 1000 - 2 * 86400));
		AddonDetailActivity a = open("EXTRA_INFO", addon);
		a.findViewById(R.id.layout_history).performClick();
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		ListView list = history.findViewById(R.id.list_review);

		// The expected date uses the same DateFormat and app context as the screen, so the check
		// holds under any test locale.
		String date = DateFormat.getDateFormat(app).format(new Date(1690000000000L));
		assertEquals(date, text(list.getAdapter().getView(0, null, list), R.id.tv_version_date));
		assertEquals("2 days ago", text(list.getAdapter().getView(1, null, list), R.id.tv_version_date));

		// Record 1003 gives a hidden history row, while the first screen's row is still visible.
		AddonDetailActivity b = open("EXTRA_INFO", fetch("1003"));
		assertEquals(View.GONE, b.findViewById(R.id.layout_history).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_history).getVisibility());
	}

	@Test
	public void downloadThatCannotStartSaysSoAndKeepsTheRow() throws Exception {
		// From here on every AsyncTask execute is rejected, which is how a download that cannot be
		// queued shows up.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			throw new RejectedExecutionException();
		});
		AddonDetailActivity a = open("EXTRA_INFO", fetch("1001"));
		View row = a.downloadContentLayout.getChildAt(0);
		row.findViewById(R.id.btn_content).performClick();
		waitFor(() -> false, 5);

		// The refusal must raise the too-many-downloads alert and a failure toast, and the row's
		// label must still read Download.
		assertEquals(a.getString(R.string.error_too_many_downloads_exist), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("Failed to download", ShadowToast.getTextOfLatestToast());
		assertEquals("Download", text(row, R.id.txt_ref_type));
	}

	@Test
	public void listGetButtonKeepsTheRecordForTheManageTab() throws Exception {
		// Play services is absent: the adapter's remote config is set as that check would have set it
		FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
		// A cache age of 0 followed by activateFetched makes the fetched values active at once.
		config.fetch(0);
		config.activateFetched();
		// remoteConfig is a static field, which is why set is called with a null target.
		Field f = AddonListAdapter.class.getDeclaredField("remoteConfig");
		f.setAccessible(true);
		f.set(null, config);
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		CategoryFragment category = show(host, new CategoryFragment());
		// Waits until the fragment's endReached flag turns true; the first item in its adapter
		// must be addon 1002.
		waitFor(() -> category.endReached, 250);
		RecyclerView rows = category.getView().findViewById(R.id.gv_list);
		AddonListAdapter adapter = (AddonListAdapter) rows.getAdapter();
		HashMap item = adapter.getItem(0);
		assertEquals("1002", item.get("id"));

		// Tapping the first row's button downloads the item's first file; the wait ends when the
		// adapter marks the item as downloading and DownloadManager no longer reports that URL as
		// running.
		rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_more).performClick();
		String url = (String) ((Map) ((List) item.get("downloads")).get(0)).get("url");
		waitFor(() -> adapter.isDownloading(item) && !DownloadManager.getInstance().isRunning(url), 250);

		// The manage fragment, added to the same host, must list just this one record, and a tap
		// on it must start a screen with ADDONID 1002.
		ManageAddonsActivity manage = show(host, new ManageAddonsActivity());
		ListView list = manage.getView().findViewById(R.id.list_addons);
		waitFor(() -> list.getAdapter().getCount() == 1, 250);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Modern Furniture", text(row, R.id.txt_addon_title));
		list.performItemClick(row, 0, 0);
		assertEquals("1002", shadowOf(host).getNextStartedActivity().getStringExtra("ADDONID"));
	}

	private static <T extends Fragment> T show(FragmentActivity host, T fragment) {
		// commitNow runs the transaction synchronously; the short pause after it lets work posted
		// while the view was created run before the fragment is returned.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		waitFor(() -> false, 1);
		return fragment;
	}
}
