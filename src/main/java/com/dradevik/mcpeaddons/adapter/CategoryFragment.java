/*
 * Shows a paged list of addons that the user can sort and filter, in a RecyclerView, with
 * native-ad rows mixed into each page. Picking a sort option in the dialog or a filter in the
 * spinner sets sortIndex or filterIndex and calls reload, which clears the list and resets paging.
 * loadItems then builds the request from those indexes and the running offset, fetches a page on a
 * background thread and appends it. Scrolling to the last row calls loadItems again, until an
 * empty page or a failed request sets endReached. Answers are applied on the main thread through
 * handler, and activity results reach onActivityResult through the bus subscriber to update single
 * rows.
 */
package com.dradevik.mcpeaddons.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import com.squareup.otto.Subscribe;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.dradevik.mcpeaddons.AccountManager;
import com.dradevik.mcpeaddons.ActivityResult;
import com.dradevik.mcpeaddons.AddonParser;
import com.dradevik.mcpeaddons.AppConfig;
import com.dradevik.mcpeaddons.AdsManager;
import com.dradevik.mcpeaddons.MainActivity;
import com.dradevik.mcpeaddons.MainThreadBus;
import com.dradevik.mcpeaddons.R;
import com.dradevik.mcpeaddons.layoutmanager.WrapContentGridLayoutManager;
import com.dradevik.mcpeaddons.layoutmanager.WrapContentStaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import utils.AssetJsonReader;
import utils.AdManager;
import utils.DebugLog;

public class CategoryFragment extends Fragment {
	/**
	 * Static, so these three values are shared by every instance of this fragment; initViews sets
	 * them from the screen size class and pixel width.
	 */
	private static boolean tablet;
	private static int columnCount;
	private static int screenWidth;
	/**
	 * True while a page request is out; loadItems returns early while it is set.
	 */
	public boolean loading;
	public Handler handler;
	/**
	 * Set once an empty page arrives or the bundled fallback data has been shown; after that,
	 * loadItems sends no further requests until reload clears it.
	 */
	public boolean endReached;
	/**
	 * Count of addon items received since the last reload, sent as "start"; ad rows are not
	 * counted because only the parsed list size is added.
	 */
	public int offset;
	public ProgressDialog progressDialog;
	public SwipeRefreshLayout swipeRefresh;
	public String[] filterOptions;
	public int filterIndex;
	public Context context;
	public View emptyView;
	public int sortIndex;
	private Spinner filterSpinner;
	private RecyclerView recyclerView;
	private String[] sortOptions;
	private RecyclerView.LayoutManager layoutManager;
	private AddonListAdapter adapter;
	/**
	 * Receives ActivityResult events from MainThreadBus while registered between onStart and
	 * onStop, and passes them to this fragment's onActivityResult.
	 */
	private Object subscriber = new Object() {
		@Subscribe
		public void onActivityResult(ActivityResult result) {
			CategoryFragment.this.onActivityResult(result.requestCode, result.resultCode, result.data);
		}
	};
	private int adIndex = 0;
	// Counts reloads, so an answer to a request made before the last reload is dropped.
	private int reloadCount = 0;
	/**
	 * Shows the progress dialog right away, then waits 1000 ms before it marks the layout as
	 * refreshing and reloads.
	 */
	private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			progressDialog.show();
			showProgress();
			swipeRefresh.postDelayed(new Runnable() {
				@Override
				public void run() {
					swipeRefresh.setRefreshing(true);
					reload();
				}
			}, 1000);
		}
	};

	/**
	 * Uses the system display density and truncates the result, e.g. 300 dp at density 2.625 gives
	 * 787 px.
	 */
	public static int dpToPx(int dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}

	private void initViews(View v) {
		tablet = isLargeScreen(context);
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		recyclerView = v.findViewById(R.id.gv_list);
		View btnRight = v.findViewById(R.id.btn_right);

		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdManager.showInterstitial(null);
				showSortDialog();
			}
		});

		// One column per 300 dp of width, e.g. 1600 px at density 2 gives 1600 / 600 = 2 columns.
		columnCount = screenWidth / dpToPx(300);
		// Screens below the large size class always get one column, and so does a large screen
		// narrower than 300 dp.
		if (!tablet || columnCount <= 0) {
			columnCount = 1;
		}

		// Capped, so 2400 px at density 1 (8 columns by width) still shows 3.
		if (columnCount > 3) {
			columnCount = 3;
		}
		// One column uses the grid manager; two or three use the staggered grid so rows of
		// different heights pack together.
		if (columnCount == 1) {
			layoutManager = new WrapContentGridLayoutManager(context, columnCount);
		} else {
			layoutManager = new WrapContentStaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);
		}
		recyclerView.setLayoutManager(layoutManager);
		// When the last row is viewed, the next page is requested; if pages remain and the
		// activity's selected position is 0, native ads are also reloaded.
		adapter = new AddonListAdapter(context, columnCount, new AddonListAdapter.OnLastItemListener() {
			@Override
			public void onLastItemViewed() {
				DebugLog.logDebug(DebugLog.getTag(), "Last Item Viewd..");
				loadItems();
				if (!endReached && context instanceof MainActivity) {
					if (((MainActivity) context).getSelectedPosition() == 0) {
						DebugLog.logDebug(DebugLog.getTag(), "Last Item Viewed.. Reload Ads category");
						AdsManager.getInstance().reloadIfNeeded(context);

					}
				}
			}
		});
		adapter.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		recyclerView.setHasFixedSize(false);


		// The order here is the one loadItems maps to "cat": 0 all, 1 mcworld, 2 mcpack.
		filterOptions = new String[]{getString(R.string.filter_all), getString(R.string.filter_mcworld),
				getString(R.string.filter_mcpack)};
		filterSpinner = v.findViewById(R.id.dd_filter);
		ArrayAdapter filterAdapter = new ArrayAdapter(context, R.layout.item_ddl_text, filterOptions);
		filterSpinner.setAdapter(filterAdapter);
		filterSpinner.setSelection(0);
		filterIndex = 0;
		if (filterSpinner.getOnItemClickListener() == null) {
			filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position,
						long id) {
					// A new filter restarts paging from the first page through reload.
					filterIndex = position;
					reload();
					DebugLog.logDebug(DebugLog.getTag(), "Selected... " + filterOptions[filterIndex]);
					AdManager.showInterstitial(null);
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
				}
			});
		}
		emptyView = v.findViewById(R.id.txt_empty);
		emptyView.setVisibility(View.GONE);
		swipeRefresh = v.findViewById(R.id.refresh);
		swipeRefresh.setOnRefreshListener(this.refreshListener);
		swipeRefresh.setColorSchemeResources(R.color.colorAccent);
		// Not cancelable, so it stays up until dismissProgress closes it.
		progressDialog = new ProgressDialog(context, R.style.MyTheme);
		progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
		progressDialog.setCancelable(false);
	}

	/**
	 * Copies each HashMap in the parsed page, dropping other entries, then puts an ad map before
	 * every item at an odd index of the page. With items A B C D, the ad for i=1 goes to index 1
	 * and the ad for i=3 to index 4, giving A ad B C ad D. IDX comes from adIndex, which keeps
	 * counting across pages until the fragment is recreated.
	 */
	private void addAds(List parsedItems) {

		ArrayList<HashMap> itemList = new ArrayList<>();
		for (Object obj : parsedItems) {
			if (obj instanceof HashMap) {
				itemList.add(new HashMap((HashMap) obj));
			}

		}

		int size = itemList.size();
		int offsetCounter = 0;
		for (int i = 0; i < size; i++) {

			if ((i % 2 == 1) && (i > 0)) {
				HashMap mapAd = new HashMap();
				mapAd.put("ADS", true);
				mapAd.put("IDX", adIndex);
				mapAd.put("ID", adapter.getItemCount() + 1);
				mapAd.put("AD_UNIT_ID", AppConfig.nativeAdUnitId);
				// offsetCounter moves each insert past the ads already added, so the positions
				// stay tied to the original items.
				itemList.add(i + offsetCounter, mapAd);
				offsetCounter++;
				adIndex++;
			}
		}
		if (itemList.size() > 0) {
			adapter.addItems(itemList);
			recyclerView.getRecycledViewPool().clear();
			// The range starts at the first new row, since the item count already includes the
			// rows just added.
			adapter.notifyItemRangeChanged(adapter.getItemCount() - itemList.size(), itemList.size());

		}
	}

	public static boolean isLargeScreen(Context context) {
		// Size constants rise with screen size, so both large and xlarge layouts count as large.
		return ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
	}

	/**
	 * Posted to the main thread so it can be called from any thread; the view is looked up again
	 * if the field is null.
	 */
	private void setEmptyViewVisible(final boolean visible) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Check if View is null, then find it and set visibility
					// State
					if (emptyView == null)
						emptyView = getView().findViewById(R.id.txt_empty);
					if (visible)
						emptyView.setVisibility(View.VISIBLE);
					else
						emptyView.setVisibility(View.GONE);

					return;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					return;
				}
			}
		});

	}

	public void loadItems() {
		// While a request is out, a second call only dismisses the progress dialog and sends
		// nothing.
		if (loading) {
			dismissProgress();
			return;
		}
		// At the end of the list no request is made; the empty view is shown only when the adapter
		// has no rows at all.
		if (endReached) {
			if (swipeRefresh.isRefreshing()) {
				swipeRefresh.setRefreshing(false);
			}
			dismissProgress();
			setEmptyViewVisible(adapter.getItemCount() == 0);
			return;
		}
		loading = true;
		if (!swipeRefresh.isRefreshing()) {
			showProgress();
		}
		final HashMap params = new HashMap();
		// The reload count when the request is made; the answer is applied only if no reload
		// happened since.
		final int requestReload = reloadCount;
		// A sortIndex outside 0 to 2 sends no "sort" key; the same holds for "cat" with
		// filterIndex.
		if (sortIndex == 0) {
			params.put("sort", "latest");
		} else if (sortIndex == 1) {
			params.put("sort", "rate");
		} else if (sortIndex == 2) {
			params.put("sort", "download");
		}
		if (filterIndex == 0) {
			params.put("cat", "all");
		} else if (filterIndex == 1) {
			params.put("cat", "mcworld");
		} else if (filterIndex == 2) {
			params.put("cat", "mcpack");
		}
		// The first page after a reload has offset 0 and sends no "start".
		if (offset > 0)
			params.put("start", offset);

		DebugLog.logDebug(DebugLog.getTag(), "Load Item... " + params);
		// Without a network, loading is cleared so that Retry can call loadItems again; the other
		// button opens the device settings screen.
		if (!AccountManager.isNetworkAvailable(context)) {
			dismissProgress();
			loading = false;
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

			alertDialogBuilder.setTitle(context.getResources().getString(R.string.no_network));

			alertDialogBuilder
					.setMessage(context.getResources().getString(R.string.open_network_setting))
					.setCancelable(false)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Intent showNetworkSetting = new Intent("android.settings.SETTINGS");
									showNetworkSetting.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(showNetworkSetting);
								}
							});
			alertDialogBuilder
					.setNegativeButton("Retry",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									loadItems();
								}
							});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		} else {

			// The request runs on a new thread; its callback posts to the main-looper handler, so
			// fields and views change only on the main thread.
			new Thread() {
				@Override
				public void run() {
					AccountManager.getInstance().getAddons(params, new AccountManager.ResponseCallback() {
						@Override
						public void onResponse(boolean result, String msg, Object data) {
							CategoryFragment.this.handler.post(() -> {
								if (requestReload != CategoryFragment.this.reloadCount) {
									return;
								}
								// A page is loading until its answer arrives, so the last-row
								// callback can't request the same start twice.
								CategoryFragment.this.loading = false;
								CategoryFragment.this.dismissProgress();
								if (CategoryFragment.this.swipeRefresh.isRefreshing()) {
									CategoryFragment.this.swipeRefresh.setRefreshing(false);
								}

								try {
									List returnList;
									// On success with a JSONArray, an empty page marks the end. A
									// successful answer of another type adds nothing and leaves
									// endReached unchanged.
									if (result) {
										if (data instanceof JSONArray) {
											returnList = AddonParser.parseArray((JSONArray) data);
											CategoryFragment.this.addAds(returnList);
											CategoryFragment.this.offset = CategoryFragment.this.offset + returnList.size();
											if (returnList.size() == 0) {
												CategoryFragment.this.endReached = true;
											}
										}
									} else {
										// Fall back to the bundled data when the request fails. It is
										// shown once, as the whole list.
										returnList = AddonParser.parseArray(new JSONArray(
												AssetJsonReader.readAssetText(CategoryFragment.this.context, "data.json")));
										CategoryFragment.this.addAds(returnList);
										CategoryFragment.this.offset = CategoryFragment.this.offset + returnList.size();
										CategoryFragment.this.endReached = true;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							});
						}
					});
				}

			}.start();
		}
	}

	/**
	 * Opens a dialog with the three sort options; the current one is shown in the accent color,
	 * and picking one sets sortIndex and reloads.
	 */
	public void showSortDialog() {
		final Dialog dialog = new Dialog(context);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View contentView = inflater.inflate(R.layout.dialog_sort_option, null);
		dialog.setContentView(contentView);
		dialog.findViewById(R.id.cancel)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		sortOptions = new String[]{getString(R.string.sort_option_1),
				getString(R.string.sort_option_2), getString(R.string.sort_option_3)};
		ListView listview = dialog.findViewById(R.id.list);
		final ArrayAdapter sortAdapter = new ArrayAdapter<String>(context,
				R.layout.item_more_text, sortOptions) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View tv = super.getView(position, convertView, parent);
				TextView txtView = tv.findViewById(android.R.id.text1);
				if (position == sortIndex)
					txtView.setTextColor(ContextCompat.getColor(context,
							R.color.colorAccent));
				else
					txtView.setTextColor(ContextCompat.getColor(context,
							R.color.text_sub));
				return tv;
			}

		};
		listview.setAdapter(sortAdapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The choice is matched by its label against the three option strings, so the
				// labels must stay distinct; no match leaves sortIndex unchanged but still
				// reloads.
				String selected = (String) sortAdapter.getItem(position);
				if (selected
						.contentEquals(getString(R.string.sort_option_1))) {
					sortIndex = 0;
				} else if (selected
						.contentEquals(getString(R.string.sort_option_2))) {
					sortIndex = 1;
				} else if (selected
						.contentEquals(getString(R.string.sort_option_3))) {
					sortIndex = 2;
				}
				reload();
				dialog.dismiss();
				AdManager.showInterstitial(null);
			}
		});

		// Only the width is set to wrap content, so the dialog is no wider than its list.
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(wlp);
		dialog.show();
	}

	/**
	 * Posted to the main thread; the dialog is created if it is null, and dismissed only while the
	 * fragment has an activity and the dialog is showing.
	 */
	public void dismissProgress() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(context, R.style.MyTheme);
						progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
						progressDialog.setCancelable(false);
					}
					if (getActivity() != null
							&& progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					return;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					return;
				}
			}
		});
	}

	public void reload() {
		// Before initViews has run there is no list to reload, so only the progress dialog is
		// closed.
		if (adapter == null) {
			dismissProgress();
			return;
		}

		// A fragment hidden from the user keeps its current list and state; a progress dialog that
		// is already showing is left as is.
		boolean visibleToUser = getUserVisibleHint();
		if (!visibleToUser) {
			DebugLog.logDebug(DebugLog.getTag(), "Not visible to user");
			return;
		}

		// Offset and endReached are reset before loadItems, so loading starts again from the first
		// page. A request still out belongs to the old list: its answer is dropped.
		offset = 0;
		endReached = false;
		loading = false;
		reloadCount++;
		adapter.clear();
		recyclerView.getRecycledViewPool().clear();
		adapter.notifyDataSetChanged();
		loadItems();
		// Native ads are refilled on every reload that reaches this point.
		AdsManager.getInstance().refillNativeAds(context);
	}

	/**
	 * Same as dismissProgress, but shows the dialog when it is not already showing.
	 */
	public void showProgress() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(context, R.style.MyTheme);
						progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
						progressDialog.setCancelable(false);
					}
					if (getActivity() != null
							&& !progressDialog.isShowing()) {
						progressDialog.show();
					}
					return;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					return;
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		DebugLog.logWarning(DebugLog.getTag(), "Activity Result..." + data + ", " + requestCode);
		// Only successful results are handled.
		if(resultCode != Activity.RESULT_OK)
			return;
		// For request codes 500 and 600, UPDATE_INFO replaces a row and returns; otherwise a
		// rating needs a non-empty EXTRA_ADDON_ID, and a missing id returns with nothing updated.
		if(requestCode == 500 || requestCode == 600) {
			if (data != null && adapter != null) {
				if(data.hasExtra("UPDATE_INFO")){
					adapter.updateItem((HashMap) data.getSerializableExtra("UPDATE_INFO"));
					return;
				}
				String addonId = null;
				if ((data.hasExtra("EXTRA_ADDON_ID"))) {
					addonId = data.getStringExtra("EXTRA_ADDON_ID");
				}

				if (addonId != null && addonId.length() != 0) {
					if (data.hasExtra("RATE")) {
						adapter.updateRatingStat(addonId, (HashMap) data.getSerializableExtra("RATE"));
					}

				} else {
					DebugLog.logDebug(DebugLog.getTag(), "Update falied... empty addonId " + addonId);
					return;
				}
			}
		}

		// Reached for other request codes, when data or the adapter is null, or after a rating
		// update.
		AdManager.verifyPackageSignature();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Stored for views and dialogs; the fragment lifecycle calls onAttach before onCreateView,
		// so initViews can use it.
		this.context = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_category, container, false);

		if (AdsManager.getInstance().isPlayServicesAvailable(getActivity())) {
			FirebaseRemoteConfig.getInstance();

		}
		// Must exist before initViews, since the progress and empty-view helpers post to it.
		handler = new Handler(Looper.getMainLooper());

		DebugLog.logDebug(DebugLog.getTag(), "Created Category");

		initViews(v);
		return v;
	}

	@Override
	public void onDestroy() {
		// Closes a dialog still on screen when the fragment is destroyed, so its window does not
		// outlive the fragment.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		DebugLog.logDebug(DebugLog.getTag(), "Resume.. category");
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered only while started, so results posted while stopped are not delivered here.
		MainThreadBus.getInstance().register(subscriber);
	}

	@Override
	public void onStop() {
		super.onStop();
		MainThreadBus.getInstance().unregister(subscriber);
	}
}
