/*
 * Drives the Manage screen's Installed tab against pack folders created on external storage. setUp
 * writes three folders under games/com.mojang, two behavior packs and one resource pack, each
 * holding an empty manifest.json. It then attaches ManageAddonsActivity to a bare
 * FragmentActivity, switches to the Installed tab and waits until the list shows three rows. The
 * tests read rows back through the adapter's getView and act on the search box, the filter spinner
 * and a row's uninstall button. ApiServer is started first so the app's API URLs point at it, and
 * it is stopped after each test.
 */
package com.dradevik.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dradevik.mcpeaddons.manage.ManageAddonsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import apistandin.ApiServer;

/** The Manage tab's Installed tab: the game's behavior and resource packs, listed, filtered and uninstalled. */
@RunWith(RobolectricTestRunner.class)
public class InstalledPacksJobsTest {

	private ApiServer server;
	private ManageAddonsActivity manage;
	private ListView list;
	/**
	 * The Dragons BP folder is kept so the uninstall test can check that the folder itself, not
	 * just its manifest, is removed.
	 */
	private File dragons;

	@Before
	public void setUp() throws Exception {
		server = JobsTestSupport.startServer();
		pack("behavior_packs/Castle BP");
		dragons = pack("behavior_packs/Dragons BP");
		pack("resource_packs/Castle RP");
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		manage = new ManageAddonsActivity();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, manage).commitNow();
		list = manage.getView().findViewById(R.id.list_addons);
		manage.getView().findViewById(R.id.tab_installed).performClick();
		// The scan does not finish within setup, so the list is polled up to 100 steps of 20 ms,
		// about two seconds, before any test asserts on it.
		JobsTestSupport.waitFor(() -> list.getAdapter().getCount() == 3, 100);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static File pack(String path) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/" + path);
		dir.mkdirs();
		// Only the file's existence matters here: an empty manifest.json is enough for the folder
		// to be listed, as the three rows in setUp show.
		new FileOutputStream(new File(dir, "manifest.json")).close();
		return dir;
	}

	/** Row names and categories as the list shows them. */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A fresh row is built for each position, with no view to reuse, so each row shows its
			// own item's name and category.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.txt_addon_name)).getText() + "/"
					+ ((TextView) row.findViewById(R.id.txt_addon_type)).getText());
		}
		// Sorting makes the comparison independent of the order in which the adapter returns
		// packs.
		rows.sort(null);
		return rows;
	}

	@Test
	public void installedTabListsSearchesAndUninstallsPacks() throws Exception {
		assertEquals(List.of("Castle BP/behavior", "Castle RP/resource", "Dragons BP/behavior"), rows());

		((EditText) manage.getView().findViewById(R.id.etxt_search)).setText("dragons");
		// The search runs on the button click, not on typing, and shrinks the list from three rows
		// to one.
		manage.getView().findViewById(R.id.btn_search).performClick();
		JobsTestSupport.waitFor(() -> list.getAdapter().getCount() == 1, 100);
		assertEquals(List.of("Dragons BP/behavior"), rows());

		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Uninstall", ((TextView) row.findViewById(R.id.btn_uninstall)).getText().toString());
		// The click only opens a confirmation dialog, so the manifest is still on disk until the
		// dialog's positive action is pressed.
		row.findViewById(R.id.btn_uninstall).performClick();
		assertTrue(new File(dragons, "manifest.json").exists());
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		assertFalse(dragons.exists());
		// After the confirmed uninstall the folder is gone and the filtered list is empty at once,
		// with no wait.
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void installedTabFiltersBehaviorAndResourcePacks() {
		Spinner filter = manage.getView().findViewById(R.id.dd_filter);
		// Spinner positions, as the assertions show: 1 keeps the two behavior packs, 2 keeps the
		// one resource pack, and 0 shows all three again.
		filter.setSelection(1);
		JobsTestSupport.waitFor(() -> list.getAdapter().getCount() == 2, 50);
		assertEquals(List.of("Castle BP/behavior", "Dragons BP/behavior"), rows());
		filter.setSelection(2);
		JobsTestSupport.waitFor(() -> list.getAdapter().getCount() == 1, 50);
		assertEquals(List.of("Castle RP/resource"), rows());
		filter.setSelection(0);
		JobsTestSupport.waitFor(() -> list.getAdapter().getCount() == 3, 50);
		assertEquals(3, rows().size());
	}
}
