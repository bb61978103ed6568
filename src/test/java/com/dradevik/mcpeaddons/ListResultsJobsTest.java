/*
 * Checks that results from screens opened from a list row come back into that same row, and that
 * the Search tab's sort choice reorders the results. Fragments are added to a bare
 * FragmentActivity that records the activities its rows start for a result. Each result is then
 * handed to MainActivity.onActivityResult on the instance that mainBehindCheck builds, and that
 * method posts it on to the tabs. Rows are read from the RecyclerView after a forced layout, and
 * loading is awaited by polling each fragment's endReached flag.
 */
package com.dradevik.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dradevik.mcpeaddons.adapter.AddonListAdapter;
import com.dradevik.mcpeaddons.adapter.CategoryFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import apistandin.ApiServer;
import utils.AppRuntimeException;

/**
 * Results of the detail and review screens opened from a list row reach that row: the screens are
 * started on the host activity, whose onActivityResult (MainActivity's, run from behind its tamper
 * check) posts them on the bus to the tabs. And the Search tab's sort dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ListResultsJobsTest {

	private ApiServer server;
	/**
	 * Rows start their screens on this activity, so the request codes are read from its shadow.
	 */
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

	/** MainActivity as its onCreate leaves it at the tamper check, with the Facebook callback that onCreate makes. */
	private static MainActivity mainBehindCheck() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		// create() is expected to throw AppRuntimeException, yet controller.get() still returns
		// the instance as far as onCreate got.
		assertThrows(AppRuntimeException.class, controller::create);
		// checkFacebookReauth is private and is called by reflection to add the callback that
		// onCreate would have made.
		Method reauth = MainActivity.class.getDeclaredMethod("checkFacebookReauth");
		reauth.setAccessible(true);
		reauth.invoke(controller.get());
		return controller.get();
	}

	private <T extends Fragment> T show(T fragment) {
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		shadowOf(Looper.getMainLooper()).idle();
		return fragment;
	}

	private static View row(Fragment fragment, int position) {
		RecyclerView list = fragment.getView().findViewById(R.id.gv_list);
		// A RecyclerView only creates view holders during layout, so it is measured and then laid
		// out at 1080 by 5000 before the holder for a position is looked up.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 5000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static int selectedStars(View row) {
		ViewGroup stars = row.findViewById(R.id.review_images);
		int selected = 0;
		for (int i = 0; i < stars.getChildCount(); i++) {
			// Counts selected star views, so a row showing four stars gives 4 and one showing none
			// gives 0.
			selected += stars.getChildAt(i).isSelected() ? 1 : 0;
		}
		return selected;
	}

	private static List<String> addonIds(AddonListAdapter adapter) {
		List<String> ids = new ArrayList<>();
		for (HashMap item : adapter.items) {
			// Entries keyed "ADS" are skipped so that only addon ids are compared.
			if (!item.containsKey("ADS")) {
				ids.add(String.valueOf(item.get("id")));
			}
		}
		return ids;
	}

	@Test
	public void reviewPostedFromACategoryRowShowsItsNewRatingThere() throws Exception {
		CategoryFragment category = show(new CategoryFragment());
		JobsTestSupport.waitFor(() -> category.endReached, 250);
		View row = row(category, 0);
		// The first category row starts at four selected stars, which comes from the server's
		// data.
		assertEquals(4, selectedStars(row));

		row.findViewById(R.id.review_images).performClick();
		ShadowActivity.IntentForResult review = shadowOf(host).getNextStartedActivityForResult();
		// 600 is the request code the review screen is started with, while the detail screen
		// further down uses 500.
		assertEquals(600, review.requestCode);
		HashMap<String, Object> rate = new HashMap<>();
		rate.put("avg", 2.0);
		rate.put("count", 3);
		// The result names addon 1002 and a RATE map of avg 2.0 and count 3, and the row then
		// shows 2 selected stars.
		mainBehindCheck().onActivityResult(600, Activity.RESULT_OK,
				new Intent().putExtra("EXTRA_ADDON_ID", "1002").putExtra("RATE", rate));

		// the rating is applied, then the fragment's own tamper check refuses (it stays in force)
		RuntimeException refused = assertThrows(RuntimeException.class, () -> shadowOf(Looper.getMainLooper()).idle());
		// The thrown exception can wrap others, so the cause chain is followed to its root before
		// the type is checked.
		Throwable cause = refused;
		while (cause.getCause() != null) {
			cause = cause.getCause();
		}
		assertTrue(cause instanceof AppRuntimeException);
		assertEquals(2, selectedStars(row(category, 0)));
	}

	@Test
	public void detailScreensUpdatedStatsReachTheSearchRow() throws Exception {
		TabsJobsTest.SearchBehindCheck search = show(new TabsJobsTest.SearchBehindCheck());
		search.searchBox.setText("castle");
		// IME_ACTION_SEARCH runs the search just as the keyboard's search key would.
		search.searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		JobsTestSupport.waitFor(() -> search.endReached, 250);
		((View) row(search, 0).findViewById(R.id.img_thumbnail).getParent()).performClick();
		assertEquals(500, shadowOf(host).getNextStartedActivityForResult().requestCode);

		Map<String, Object> stat = new HashMap<>();
		stat.put("review", Map.of("count", 7));
		stat.put("download", Map.of("count", 999));
		HashMap<String, Object> info = new HashMap<>();
		info.put("id", "1001");
		info.put("stat", stat);
		// UPDATE_INFO carries id 1001 with a review count of 7 and a download count of 999, and
		// the row then shows these numbers in place of its own.
		mainBehindCheck().onActivityResult(500, Activity.RESULT_OK, new Intent().putExtra("UPDATE_INFO", info));
		shadowOf(Looper.getMainLooper()).idle();

		View row = row(search, 0);
		assertEquals("7", ((TextView) row.findViewById(R.id.txt_review_count)).getText().toString());
		assertEquals("999", ((TextView) row.findViewById(R.id.txt_download_count)).getText().toString());
	}

	@Test
	public void searchSortDialogReordersTheResultsAtOnce() throws Exception {
		TabsJobsTest.SearchBehindCheck search = show(new TabsJobsTest.SearchBehindCheck());
		search.searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		JobsTestSupport.waitFor(() -> search.endReached, 250);
		// The default search returns the four seeded addons in this order: 1002, 1003, 1001, 1004.
		assertEquals(List.of("1002", "1003", "1001", "1004"), addonIds(search.adapter));

		search.showSortDialog();
		ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.list);
		// Picks the third sort option (position 2). The results reload and are awaited again,
		// giving 1004, 1002, 1001, 1003.
		options.performItemClick(null, 2, 2);
		JobsTestSupport.waitFor(() -> search.endReached, 250);

		assertEquals(List.of("1004", "1002", "1001", "1003"), addonIds(search.adapter));
	}
}
