/*
 * Robolectric tests for the app's four tabs, each added as a fragment to a bare FragmentActivity
 * host while a local ApiServer answers their requests. show() commits a fragment and drains the
 * main looper, and waitFor() keeps draining it while loads finish. listOf() and rows() turn a
 * tab's AddonListAdapter into ids and AD markers for comparison. select() and nextStarted() let
 * tests pick spinner entries and read the intents the host was asked to start. The server is
 * started before and stopped after every test, and one test stops it early.
 */
package com.dradevik.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dradevik.mcpeaddons.adapter.AddonListAdapter;
import com.dradevik.mcpeaddons.adapter.CategoryFragment;
import com.dradevik.mcpeaddons.adapter.MoreFragment;
import com.dradevik.mcpeaddons.adapter.SearchFragment;
import com.dradevik.mcpeaddons.event.EventActivity;
import com.dradevik.mcpeaddons.manage.ManageAddonsActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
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
 * The four tabs as fragments in a FragmentActivity host, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class TabsJobsTest {

	private ApiServer server;
	private FragmentActivity host;

	@Before
	public void setUp() throws Exception {
		server = JobsTestSupport.startServer();
		host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** SearchFragment whose view creation is run from behind the tamper check, which refuses. */
	public static class SearchBehindCheck extends SearchFragment {
		/**
		 * Set instead of failing when the parent's view creation throws AppRuntimeException, so
		 * the search test can assert that the check ran.
		 */
		boolean refused;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			try {
				return super.onCreateView(inflater, container, savedInstanceState);
			} catch (AppRuntimeException e) {
				refused = true;
				// Depends on the parent having assigned searchBox before it threw. The box's root
				// view then serves as the fragment's view, so the rest of the tab keeps working.
				return searchBox.getRootView();
			}
		}
	}

	/**
	 * Polls up to 250 times, idling the main looper and sleeping 20 ms between checks, which gives
	 * up after about 5 seconds without failing. The final idle runs whatever the last finished
	 * load posted, and the assertions that follow catch a timeout.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends Fragment> T show(T fragment) {
		// commitNow creates the view synchronously, and the idle that follows runs anything the
		// fragment posted while starting.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		shadowOf(Looper.getMainLooper()).idle();
		return fragment;
	}

	private static AddonListAdapter listOf(Fragment fragment) {
		return (AddonListAdapter) ((RecyclerView) fragment.getView().findViewById(R.id.gv_list)).getAdapter();
	}

	/** Addon ids in list order, "AD" for an ad row. */
	private static List<String> rows(AddonListAdapter adapter) {
		List<String> ids = new ArrayList<>();
		for (HashMap row : adapter.items) {
			// Ad rows are told apart only by an ADS key; every other id is turned into a String so
			// it compares equal to the expected text.
			ids.add(row.containsKey("ADS") ? "AD" : String.valueOf(row.get("id")));
		}
		return ids;
	}

	private static void select(Fragment fragment, int position) {
		Spinner spinner = fragment.getView().findViewById(R.id.dd_filter);
		// Calls the listener directly with a null view and the position doubling as the id, so the
		// selection handler runs at once without going through the spinner's own selection.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
	}

	private Intent nextStarted() {
		return shadowOf(host).getNextStartedActivity();
	}

	@Test
	public void categoryTabLoadsTheCataloguePageByPage() throws Exception {
		CategoryFragment category = show(new CategoryFragment());
		waitFor(() -> category.endReached);

		// Newest first, an ad row before every second addon; the empty second page ends the list.
		assertEquals(List.of("1002", "AD", "1003", "1001", "AD", "1004"), rows(listOf(category)));
		// offset counts only addons: four were added, and the two ad rows are not counted.
		assertEquals(4, category.offset);
	}

	@Test
	public void categoryTabFiltersAndSorts() throws Exception {
		CategoryFragment category = show(new CategoryFragment());
		waitFor(() -> category.endReached);

		// a filter picked while the last one's first page is still out: that answer is dropped;
		// the last row firing again while the new first page is out asks for nothing more
		select(category, 2);
		select(category, 1);
		category.loadItems();
		waitFor(() -> category.endReached);
		// Filter 1 leaves two addons with one ad row between them, and no rows from the dropped
		// filter-2 page.
		assertEquals(List.of("1003", "AD", "1001"), rows(listOf(category)));

		category.showSortDialog();
		ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.list);
		// Picks the third sort option, which lists the same two addons in the opposite order.
		options.performItemClick(null, 2, 2);
		waitFor(() -> category.endReached);
		assertEquals(List.of("1001", "AD", "1003"), rows(listOf(category)));
	}

	@Test
	public void categoryTabFallsBackToTheBundledAddonsOnce() throws Exception {
		// Stopped before the tab exists, so its first request fails and the bundled addons fill
		// the list: three addons and one ad row.
		server.stop();
		CategoryFragment category = show(new CategoryFragment());
		waitFor(() -> category.endReached);

		assertEquals(List.of("1001", "AD", "1002", "1003"), rows(listOf(category)));
		// A second load after the fallback adds nothing, so the count stays at 4.
		category.loadItems();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, listOf(category).getItemCount());
	}

	@Test
	public void categoryTabOfflineAsksForNetworkAndRetries() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		CategoryFragment category = show(new CategoryFragment());

		// The latest dialog is the progress one; the question is the dialog before it.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals("No network connection", shadowOf(dialog).getTitle().toString());
		assertEquals(0, listOf(category).getItemCount());

		shadowOf(cm).setActiveNetworkInfo(network);
		// With the network info restored, the negative button retries the load. It ends with the
		// same six rows as the online first page: four addons and two ads.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> category.endReached);
		assertEquals(6, listOf(category).getItemCount());
	}

	@Test
	public void addonRowShowsItsDataAndOpensDetailAndReviews() throws Exception {
		CategoryFragment category = show(new CategoryFragment());
		waitFor(() -> category.endReached);
		RecyclerView list = category.getView().findViewById(R.id.gv_list);
		View row = list.findViewHolderForAdapterPosition(0).itemView;

		assertEquals("Modern Furniture", ((TextView) row.findViewById(R.id.txt_title)).getText().toString());
		assertEquals("340", ((TextView) row.findViewById(R.id.txt_download_count)).getText().toString());

		((View) row.findViewById(R.id.img_thumbnail).getParent()).performClick();
		ShadowActivity.IntentForResult detail = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(500, detail.requestCode);
		assertEquals(AddonDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
		assertEquals("1002", ((Map) detail.intent.getSerializableExtra("EXTRA_INFO")).get("id"));

		row.findViewById(R.id.review_images).performClick();
		Intent reviews = nextStarted();
		assertEquals(ReviewActivity.class.getName(), reviews.getComponent().getClassName());
		assertEquals("1002", reviews.getStringExtra("EXTRA_ADDON_ID"));
	}

	@Test
	public void listRowsBindWithoutPicturesAndAdRowsWaitOnlyWhileBound() throws Exception {
		CategoryFragment category = show(new CategoryFragment());
		waitFor(() -> category.endReached);
		AddonListAdapter adapter = listOf(category);
		ViewGroup parent = new FrameLayout(host);

		// an addon whose images list is empty
		adapter.getItem(0).put("images", new ArrayList<>());
		AddonListAdapter.ItemViewHolder addon = adapter.onCreateViewHolder(parent, 0);
		adapter.onBindViewHolder(addon, 0);
		assertEquals("Modern Furniture", ((TextView) addon.itemView.findViewById(R.id.txt_title)).getText().toString());

		// two ad rows bound with no ad ready, one of them recycled before the ad comes
		AddonListAdapter.ItemViewHolder waiting = adapter.onCreateViewHolder(parent, 2);
		AddonListAdapter.ItemViewHolder recycled = adapter.onCreateViewHolder(parent, 2);
		adapter.onBindViewHolder(waiting, 1);
		adapter.onBindViewHolder(recycled, 4);
		adapter.onViewRecycled(recycled);
		// The shared AdsManager list is swapped for a one-element list holding null. After the
		// looper runs, the original list is put back so later tests see it unchanged.
		ArrayList ads = AdsManager.getInstance().nativeAds;
		AdsManager.getInstance().nativeAds = new ArrayList<>(Arrays.asList((Object) null));
		// Advances the main looper clock by two seconds so the delayed work the ad rows posted
		// runs while the swapped list is in place. Only the row still bound shows its ad
		// container.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AdsManager.getInstance().nativeAds = ads;
		assertEquals(View.VISIBLE, waiting.itemView.findViewById(R.id.ads_container).getVisibility());
		assertEquals(View.GONE, recycled.itemView.findViewById(R.id.ads_container).getVisibility());
	}

	@Test
	public void listDownloadsAnAddonAndInstallsItOncePermitted() throws Exception {
		CategoryFragment category = show(new CategoryFragment());
		waitFor(() -> category.endReached);
		AddonListAdapter list = listOf(category);
		HashMap item = list.getItem(0);
		Map download = (Map) ((List) item.get("downloads")).get(0);

		assertFalse(list.isDownloading(item));
		list.startDownload("1002", download);
		// Done when the adapter reports the item as downloading, the DownloadManager no longer
		// runs its url, and the DOWNLOADED preference has 1002 set. isDownloading stays true after
		// completion, as the next assertion checks.
		waitFor(() -> list.isDownloading(item) && !DownloadManager.getInstance().isRunning((String) download.get("url"))
				&& host.getSharedPreferences("DOWNLOADED", 0).getBoolean("1002", false));
		assertTrue(list.isDownloading(item));
		assertTrue(host.getSharedPreferences("DOWNLOADED", 0).getBoolean("1002", false));

		// Without WRITE_EXTERNAL_STORAGE the install attempt only shows a retry toast. Once the
		// permission is granted, the second attempt starts a VIEW intent after 600 ms of looper
		// time, with a data uri on the app's provider authority.
		list.downloadAddon(item);
		assertEquals("Please retry after permission granted", ShadowToast.getTextOfLatestToast());
		shadowOf(host.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		list.downloadAddon(item);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Intent open = nextStarted();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("com.dradevik.mcpeaddons.provider", open.getData().getAuthority());
	}

	@Test
	public void searchTabShowsTrendingAndFindsAddons() throws Exception {
		SearchBehindCheck search = show(new SearchBehindCheck());
		// The tamper check refused during view creation, yet the tab still loads three trending
		// terms, the first being castle, and clicking one runs that search.
		assertTrue(search.refused);
		waitFor(() -> search.trendingLayout.getChildCount() == 3);
		assertEquals("castle", ((TextView) search.trendingLayout.getChildAt(0)).getText().toString());

		search.trendingLayout.getChildAt(0).performClick();
		waitFor(() -> search.endReached);
		assertEquals(List.of("1001"), rows(search.adapter));

		EditText box = search.searchBox;
		box.setText("dragon");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> search.endReached);
		assertEquals(List.of("1004"), rows(search.adapter));

		// a search submitted while the one before is still out shows only its own results
		box.setText("castle");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		box.setText("dragon");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> search.endReached);
		assertEquals(List.of("1004"), rows(search.adapter));
	}

	@Test
	public void manageTabListsFiltersSearchesAndRemovesDownloads() throws Exception {
		// Files on disk are the list's source: one addon under Download/1001 with a stored Addon
		// record, and one loose mcpack with no record.
		File dir = new File(host.getFilesDir(), "Download/1001");
		dir.mkdirs();
		File castle = new File(dir, "castle-adventure.mcworld");
		new FileOutputStream(castle).close();
		new FileOutputStream(new File(host.getFilesDir(), "Download/loose.mcpack")).close();
		Map<String, String> record = new HashMap<>();
		record.put("id", "1001");
		record.put("title", "Castle Adventure");
		new Addon(record).save(host);

		ManageAddonsActivity manage = show(new ManageAddonsActivity());
		ListView list = manage.getView().findViewById(R.id.list_addons);
		// Both files are listed. Row 0 takes its title from the stored record and its name from
		// the file name without its extension.
		waitFor(() -> list.getAdapter().getCount() == 2);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Castle Adventure", ((TextView) row.findViewById(R.id.txt_addon_title)).getText().toString());
		assertEquals("castle-adventure", ((TextView) row.findViewById(R.id.txt_addon_name)).getText().toString());

		list.performItemClick(row, 0, 0);
		assertEquals("1001", nextStarted().getStringExtra("ADDONID"));

		// Picks the spinner position whose label is mcpack, which leaves only the loose pack.
		select(manage, Arrays.asList(manage.filterLabels).indexOf("mcpack"));
		assertEquals(1, list.getAdapter().getCount());

		// a search that matches no file keeps the stored addon records
		((EditText) manage.getView().findViewById(R.id.etxt_search)).setText("tower");
		manage.getView().findViewById(R.id.btn_search).performClick();
		waitFor(() -> list.getAdapter().getCount() == 0);
		assertEquals(1, AddonUtils.loadStoredAddons(host).size());

		((EditText) manage.getView().findViewById(R.id.etxt_search)).setText("castle");
		manage.getView().findViewById(R.id.btn_search).performClick();
		waitFor(() -> list.getAdapter().getCount() == 1);
		// Uninstalling the one castle match deletes its file and its stored record, and empties
		// the list.
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_uninstall).performClick();
		assertFalse(castle.exists());
		assertTrue(AddonUtils.loadStoredAddons(host).isEmpty());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void moreTabOpensItsMenuItems() throws Exception {
		MoreFragment more = show(new MoreFragment());
		View view = more.getView();
		// The version row and the event row are checked before any click; the event row stays
		// hidden until a remote config event is active.
		assertEquals("1.6.6", ((TextView) view.findViewById(R.id.version_string)).getText().toString());
		assertEquals(View.GONE, view.findViewById(R.id.option_event).getVisibility());

		view.findViewById(R.id.option_help).performClick();
		Intent help = nextStarted();
		assertEquals(WebviewActivity.class.getName(), help.getComponent().getClassName());
		assertEquals("https://storage.example/minecraft/help.html", help.getStringExtra("WEBVIEW_URL"));
		view.findViewById(R.id.option_tutorial).performClick();
		assertEquals("Tutorial", nextStarted().getStringExtra("WEBVIEW_TITLE"));

		// Notifications opens a screen that forwards straight to the system's app notification
		// settings for this package and then finishes itself.
		view.findViewById(R.id.option_notifications).performClick();
		Intent notifications = nextStarted();
		NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class, notifications).setup().get();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
		assertEquals("com.dradevik.mcpeaddons", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void moreTabShowsAndOpensTheRemoteConfigEvent() throws Exception {
		MoreFragment more = show(new MoreFragment());
		// Fetching with a zero cache expiry and activating, then assigning the config and calling
		// onResume, makes the fragment re-read it. The event row then shows its title and opens
		// EventActivity.
		FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
		config.fetch(0);
		config.activateFetched();
		more.remoteConfig = config;
		more.onResume();

		View event = more.getView().findViewById(R.id.option_event);
		assertEquals(View.VISIBLE, event.getVisibility());
		assertEquals("Invite friends", ((TextView) event.findViewById(R.id.option_event_title)).getText().toString());
		event.performClick();
		assertEquals(EventActivity.class.getName(), nextStarted().getComponent().getClassName());
	}
}
