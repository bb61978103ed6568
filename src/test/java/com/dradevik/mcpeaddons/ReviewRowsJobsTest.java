/*
 * Checks review rows in ReviewActivity's list, which loads in pages and reuses row views, against
 * reviews posted to ApiServer in setUp. Twenty reviews are posted for addon 1003 over HTTP, each
 * from its own user id, with rates cycling from 1 to 5 and every third text eight lines long.
 * openReviews takes the activity past its failing onCreate by running initViews and loadNextPage
 * itself. scrollThrough then moves the list one row at a time so that paging is triggered, and
 * hands each visible row and its adapter item to a check.
 */
package com.dradevik.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.function.BiConsumer;

import apistandin.ApiServer;
import utils.AppRuntimeException;

/** Review rows on a list that pages and reuses its rows, with reviews made on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ReviewRowsJobsTest {

	private ApiServer server;

	@Before
	public void setUp() throws Exception {
		server = JobsTestSupport.startServer();
		AccountManager.getInstance().setContext(RuntimeEnvironment.getApplication());
		// u1 (Steve) has a picture; the new users have none. Every third text has eight lines.
		for (int i = 0; i < 20; i++) {
			// Review 0 comes from u1 and the rest from new1 to new19, so exactly one user has a
			// profile picture.
			String user = i == 0 ? "u1" : "new" + i;
			String text = user + (i % 3 == 2 ? " long\n2\n3\n4\n5\n6\n7\n8" : " short");
			HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/addon/1003/reviews").openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("userid", user);
			// The rate is 1 + i % 5, so i = 0 gives 1, i = 4 gives 5 and i = 5 gives 1 again.
			c.getOutputStream().write(new JSONObject().put("rate", 1 + i % 5).put("text", text).toString().getBytes("UTF-8"));
			assertEquals(200, c.getResponseCode());
		}
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** ReviewActivity from behind its tamper check, on screen with its first page. */
	private ReviewActivity openReviews() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReviewActivity.class).putExtra("EXTRA_ADDON_ID", "1003");
		ActivityController<ReviewActivity> controller = Robolectric.buildActivity(ReviewActivity.class, intent);
		assertThrows(AppRuntimeException.class, controller::create);
		ReviewActivity activity = controller.get();
		// addonId is assigned directly so that the page load just below asks for addon 1003.
		activity.addonId = "1003";
		Method initViews = ReviewActivity.class.getDeclaredMethod("initViews");
		initViews.setAccessible(true);
		initViews.invoke(activity);
		activity.loadNextPage();
		// Starting, resuming and showing the activity attaches its window so the ListView lays out
		// rows.
		controller.start().resume().visible();
		JobsTestSupport.waitFor(() -> activity.adapter.getCount() > 0, 250);
		return activity;
	}

	/** Scrolls down row by row, as far as the list pages, and hands each row on screen with its review. */
	private static void scrollThrough(ReviewActivity activity, BiConsumer<View, Map> check) {
		ListView list = activity.findViewById(R.id.list_review);
		for (int p = 0; p < 20; p++) {
			list.setSelection(p);
			int position = p;
			// setSelection does not make a row visible at once, so the loop polls until position p
			// lies between the first and last visible positions.
			JobsTestSupport.waitFor(() -> list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition(), 50);
			// The ListView holds only the rows on screen, so the child index is p minus the first
			// visible position.
			check.accept(list.getChildAt(p - list.getFirstVisiblePosition()), activity.adapter.getItem(p));
		}
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void everyRowShowsItsOwnUserStarsTimeAndText() throws Exception {
		ReviewActivity activity = openReviews();
		scrollThrough(activity, (row, review) -> {
			assertEquals(((Map) review.get("user")).get("username"), text(row, R.id.txt_username));
			assertEquals(review.get("text"), text(row, R.id.txt_review_desc));
			int stars = 0;
			for (int star : new int[] {R.id.img_review_1, R.id.img_review_2, R.id.img_review_3, R.id.img_review_4, R.id.img_review_5}) {
				stars += row.findViewById(star).isSelected() ? 1 : 0;
			}
			assertEquals(review.get("rate"), stars);
			// The expected time is now plus the review's time field times 1000, so that field is
			// read as seconds offset from the current time.
			assertEquals(AddonUtils.formatTimestamp(activity, System.currentTimeMillis() + (Integer) review.get("time") * 1000L), text(row, R.id.txt_time));
		});
		assertEquals(20, activity.adapter.getCount());

		// one row bound to every review in turn, twice round: a user without a picture shows none
		View row = null;
		for (int p = 0; p < 40; p++) {
			// Passing the last row back as convertView makes the adapter rebind one view to every
			// item. Forty steps cover all 20 reviews twice, so the view bound to u1 is later bound
			// to users without a picture.
			row = activity.adapter.getView(p % 20, row, activity.findViewById(R.id.list_review));
			// the picture request shows in the drawee controller's description
			String picture = String.valueOf(((SimpleDraweeView) row.findViewById(R.id.img_profile)).getController());
			// The controller's string includes its image request, and only u1's row should mention
			// /img/u1.png.
			assertEquals(((Map) activity.adapter.getItem(p % 20).get("user")).containsKey("profile_picture"), picture.contains("/img/u1.png"));
		}
	}

	@Test
	public void textsOverFiveLinesShowFiveLinesAndMoreAfterPagingAndRefresh() throws Exception {
		ReviewActivity activity = openReviews();
		BiConsumer<View, Map> collapsed = (row, review) -> {
			// A text counts as tall when it splits into more than five lines, which holds for the
			// eight-line texts.
			boolean tall = review.get("text").toString().split("\n").length > 5;
			// Integer.MAX_VALUE is the max lines a TextView has when not limited, so short texts
			// must be left unlimited even in reused rows.
			assertEquals(tall ? 5 : Integer.MAX_VALUE, ((TextView) row.findViewById(R.id.txt_review_desc)).getMaxLines());
			assertEquals(tall ? View.VISIBLE : View.GONE, row.findViewById(R.id.btn_review_desc_more).getVisibility());
		};
		scrollThrough(activity, collapsed);

		Field refresh = ReviewActivity.class.getDeclaredField("refreshListener");
		refresh.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) refresh.get(activity)).onRefresh();
		// The list first empties and then refills, and waiting for both makes the second pass
		// check freshly loaded rows.
		JobsTestSupport.waitFor(() -> activity.adapter.getCount() == 0, 100);
		JobsTestSupport.waitFor(() -> activity.adapter.getCount() > 0, 250);
		scrollThrough(activity, collapsed);
	}
}
