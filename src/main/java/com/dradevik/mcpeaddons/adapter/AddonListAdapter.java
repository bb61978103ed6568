/*
 * Feeds a RecyclerView from a list of HashMap records, in two kinds of rows. Rows carrying an
 * "ADS" key show a native ad fetched from AdsManager; all other rows show an addon card with
 * thumbnail, title, tags, rating stars, counts, badge and an action button. Each holder looks its
 * views up once and stores them by string key, and onBindViewHolder fills them from the row map.
 * When the remote config flag for direct download is on, the button starts a download or installs
 * a downloaded file. A DownloadManager listener then feeds progress back through the main-thread
 * handler into two url-keyed maps and the row's progress ring. Callers add or clear rows and must
 * notify the adapter themselves, and must set the layout manager for live progress updates.
 */
package com.dradevik.mcpeaddons.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.amazon.device.ads.AdLayout;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.dradevik.mcpeaddons.AccountManager;
import com.dradevik.mcpeaddons.Addon;
import com.dradevik.mcpeaddons.AddonDetailActivity;
import com.dradevik.mcpeaddons.AddonUtils;
import com.dradevik.mcpeaddons.AdsManager;
import com.dradevik.mcpeaddons.AppConfig;
import com.dradevik.mcpeaddons.DownloadManager;
import com.dradevik.mcpeaddons.R;
import com.dradevik.mcpeaddons.ReviewActivity;
import com.dradevik.mcpeaddons.UiUtils;
import com.nex3z.flowlayout.FlowLayout;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import utils.AnalyticsTracker;
import utils.DebugLog;
import utils.TypeConverter;

/**
 * Row data lives in plain maps, so every field read goes through containsKey checks, casts and
 * TypeConverter instead of a typed model.
 */
public class AddonListAdapter extends RecyclerView.Adapter<AddonListAdapter.ItemViewHolder> {

	/**
	 * Download progress in percent, keyed by download url. startDirectDownload seeds an entry at
	 * 0, onProgress overwrites it and onResult removes it. Bind reads it through
	 * getDownloadProgress, where a missing entry means no ring is shown.
	 */
	final HashMap<String, Integer> downloadProgress = new HashMap<String, Integer>();
	/**
	 * Maps a download url to the addon id that started it, so listener callbacks can find the row.
	 * Only startDirectDownload adds entries, and only a successful result removes them.
	 */
	final HashMap<String, String> pendingDownloadAddonIds = new HashMap<String, String>();
	/**
	 * Listener callbacks and dialog changes are all posted through this handler, so the maps and
	 * views are only touched on the main looper.
	 */
	final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Registered with DownloadManager in the constructor, and only if direct download is enabled
	 * at that moment.
	 */
	final DownloadManager.DownloadListener downloadListener = new DownloadManager.DownloadListener() {
		@Override
		public void onProgress(final String url, final Integer progress) {
			// The map write and the view update run later on the main thread, not on the caller's
			// thread.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					downloadProgress.put(url, progress);
					// Urls that were not started from this adapter only get their percentage
					// stored; no row is updated for them.
					if (pendingDownloadAddonIds.containsKey(url)) {
						updateDownloadProgress(pendingDownloadAddonIds.get(url), progress);
					}
				}
			});
		}

		@Override
		public void onResult(final boolean result, final String url, String path) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// On failure the stored progress is dropped, so the next bind hides the ring.
					// The url-to-id entry is kept.
					if (!result) {
						Toast.makeText(context, "Direct Download] Failed to download", Toast.LENGTH_SHORT).show();
						downloadProgress.remove(url);
						return;
					}

					// The progress entry is removed before the rebind below is requested, so
					// getDownloadProgress returns -1 and the ring is hidden when the row redraws.
					if (downloadProgress.containsKey(url)) {
						downloadProgress.remove(url);
					}

					if (pendingDownloadAddonIds.containsKey(url)) {
						// A value of 100 makes updateDownloadProgress call notifyItemChanged. The
						// row is rebound and can switch its button to "Open".
						updateDownloadProgress(pendingDownloadAddonIds.get(url), 100);
						pendingDownloadAddonIds.remove(url);
					}
				}
			});
		}
	};

	/**
	 * Holds a row's child views under string keys registered in onCreateViewHolder. A lookup for a
	 * key that was never registered returns null.
	 */
	public static class ItemViewHolder extends RecyclerView.ViewHolder {

		private Hashtable<String, View> views;

		public ItemViewHolder(View v) {
			super(v);
			views = new Hashtable<>();
		}

		public View getView(String key) {
			return views.get(key);
		}

		/**
		 * Class.cast passes a null view through and throws ClassCastException if the stored view
		 * is of another type.
		 */
		public <T> T getTypedView(String key, Class<T> type) {
			return type.cast(getView(key));
		}

		public void setView(String key, View view) {
			views.put(key, view);
		}
	}

	/**
	 * Without a layout manager, updateDownloadProgress returns at once and the ring only changes
	 * on the next rebind.
	 */
	private RecyclerView.LayoutManager layoutManager;
	public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}

	/**
	 * Called from onBindViewHolder each time the last position is bound, so it can fire repeatedly
	 * for the same row.
	 */
	public interface OnLastItemListener {
		void onLastItemViewed();
	}
	OnLastItemListener lastItemListener;

	public final Context context;
	/**
	 * Number of grid columns. It splits the screen width for thumbnail heights and picks tablet
	 * margins.
	 */
	private int spanCount;
	private final ArrayList<HashMap> originalItems;
	private final LayoutInflater inflater;
	public final ArrayList<HashMap> items;
	/**
	 * Pixel width of the display, read once in the constructor.
	 */
	private int screenWidth;
	private int horizontalMargin;

	/**
	 * chance is a fraction. For example, 0.1 is compared as randomPercent() < 10, so about one
	 * call in ten returns true. The result is always false when ads are disabled.
	 */
	public static boolean rollAdChance(double chance) {
		if (!AppConfig.adsEnabled) {
			return false;
		}

		return randomPercent() < (100 * chance);

	}

	/**
	 * Returns a uniform value in [0, 100), using a fresh Random seeded from System.nanoTime on
	 * each call.
	 */
	public static double randomPercent() {
		double max = 100, min = 0;
		Random r = new Random(System.nanoTime());
		return min + (max - min) * r.nextDouble();
	}

	/**
	 * Returns a value in [0, max) for positive max, truncated by the int cast. For example, max 5
	 * gives 0 to 4, and max 0 always gives 0.
	 */
	public static int randomIndex(int max) {
		int min = 0;
		Random r = new Random(System.nanoTime());
		int result = (int) (min + (max - min) * r.nextDouble());
		DebugLog.logDebug(DebugLog.getTag(), "Idx " + max + ", " + result);
		return result;
	}

	/**
	 * Static, so it is shared by every adapter instance. It is set only when Play Services are
	 * available. While it is null, direct download is off and interstitial chances are 0.
	 */
	private static FirebaseRemoteConfig remoteConfig;
	/**
	 * The tag is the row map set during bind. With direct download on, a file DownloadManager
	 * reports as downloaded is installed. A row with exactly one download entry starts that
	 * download. Any other case, or an exception while starting, falls through to the detail screen
	 * with request code 500.
	 */
	private View.OnClickListener moreClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final HashMap info = (HashMap) v.getTag();
			if (isDirectDownloadEnabled()) {
				String addonId = String.valueOf(info.get("id"));
				if (isDownloading(info)) {
					downloadAddon(info);
					return;
				}

				if (info.containsKey("downloads") && info.get("downloads") instanceof ArrayList &&
						((List) info.get("downloads")).size() == 1) {
					try {
						startDownload(addonId, (Map)((List)info.get("downloads")).get(0));
						// The full refresh rebinds every row, so this row shows its ring from the
						// 0 entry seeded by startDirectDownload.
						AddonListAdapter.this.notifyDataSetChanged();
						return;
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			Intent intent = new Intent(context, AddonDetailActivity.class);
			intent.putExtra("EXTRA_INFO", info);
			((Activity) context).startActivityForResult(intent, 500);
			AnalyticsTracker.getInstance().logTrackedEvent("Open Detail Addon", new Gson().<Map>fromJson("{'from':'item click more'}", Map.class));
		}
	};
	/**
	 * Static default of 0.10; getNativeAdRatio resets it and may replace it with the remote value.
	 */
	private static double nativeAdRatio;
	/**
	 * Opens the review screen with request code 600 for the row in the tag, passing its creators
	 * when present. A view with no tag does nothing.
	 */
	private View.OnClickListener reviewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getTag() != null) {
				Map info = (Map) v.getTag();

				String addonId = String.valueOf(info.get("id"));
				Intent intent = new Intent(context, ReviewActivity.class);
				intent.putExtra("EXTRA_ADDON_ID", addonId);
				if (info.containsKey("creators")) {
					intent.putExtra("EXTRA_CREATOR", (Serializable) info.get("creators"));
				}
				((Activity) context).startActivityForResult(intent, 600);
				AnalyticsTracker.getInstance().logTrackedEvent("Open Review", new Gson().<Map>fromJson("{'from':'adodn item direct'}", Map.class));
			}
		}
	};
	/**
	 * Attached to the thumbnail's parent, so tapping the image always opens the detail screen,
	 * whatever the download flag says.
	 */
	private View.OnClickListener detailClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final HashMap info = (HashMap) v.getTag();
			Intent intent = new Intent(context, AddonDetailActivity.class);
			intent.putExtra("EXTRA_INFO", info);
			((Activity) context).startActivityForResult(intent, 500);
			AnalyticsTracker.getInstance().logTrackedEvent("Open Detail Addon", new Gson().<Map>fromJson("{'from':'item click more'}", Map.class));
		}
	};

	/**
	 * context must be an Activity: it is cast for the window manager here and for
	 * startActivityForResult in the click listeners. A null listener leaves lastItemListener null,
	 * so the last-item callback is skipped.
	 */
	public AddonListAdapter(Context context, int spanCnt, OnLastItemListener listener) {

		super();

		if (listener != null) {
			lastItemListener = listener;
		}

		this.context = context;

		// When Play Services are missing, the static field keeps whatever value an earlier
		// instance set, which is null if none did.
		if (AdsManager.getInstance()
				.isPlayServicesAvailable(this.context)) {
			remoteConfig = FirebaseRemoteConfig.getInstance();
		}

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = new ArrayList<>();
		originalItems = new ArrayList<>();
		spanCount = spanCnt;

		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		// getDimension returns pixels, and the next line converts the value to dp.
		horizontalMargin = (int) this.context.getResources().getDimension(R.dimen.activity_horizontal_margin);
		horizontalMargin = pxToDp(horizontalMargin);

		nativeAdRatio = 0.10;

		// The flag is read once here, so if it turns on later this adapter still gets no progress
		// callbacks.
		if (isDirectDownloadEnabled()) {
			DownloadManager.getInstance()
					.addAdapterListener(this, downloadListener);
		}
	}

	/**
	 * Linear scan comparing the string form of each row's "id". The first match wins when ids
	 * repeat, and the method returns -1 for a null id or no match.
	 */
	private int findItemPosition(String id) {
		if (id == null) {
			return -1;
		}

		int idx = 0;

		for (HashMap item : items) {
			if (item.containsKey("id")) {
				if (item.get("id").toString().contentEquals(id)) {
					return idx;
				}
			}

			idx += 1;
		}

		return -1;
	}

	/**
	 * Clearing the tag ends any poll that loadAd left on this container. An Amazon ad layout is
	 * added as it is; otherwise the AdMob UnifiedNativeAd under "ADMOB_ITEM" is inflated into the
	 * unified layout and filled by AdsManager.
	 */
	private void showAdInContainer(ViewGroup vwContainer, Map chosenAd) {
		vwContainer.setTag(null);
		vwContainer.setVisibility(View.VISIBLE);
		vwContainer.removeAllViews();

		final Object adItem = chosenAd.get("ADMOB_ITEM");

		if (chosenAd.containsKey("AMAZONADS_ITEM")) {
			AdLayout adItemViewUnifiedNative = (AdLayout) chosenAd.get("AMAZONADS_ITEM");
			vwContainer.addView(adItemViewUnifiedNative);
			DebugLog.logWarningSecondary(DebugLog.getTag(), "ADS] AmazonNativeAds added ");
		}
		else {
			// Unified Native Ad
			UnifiedNativeAd adItemUnifiedNative = (UnifiedNativeAd) adItem;
			UnifiedNativeAdView adItemViewUnifiedNative = (UnifiedNativeAdView) inflater.inflate(R.layout.item_admob_native_unified, null);
			DebugLog.logDebug(DebugLog.getTag(), "DBG NATIVE ADS (Unified Ad)" + adItem + " :: " + adItemViewUnifiedNative);
			if (adItemViewUnifiedNative != null) {
				AdsManager.getInstance().populateAdView(adItemUnifiedNative, adItemViewUnifiedNative);
				vwContainer.addView(adItemViewUnifiedNative);
			}
		}

		// In tablet grids the ad view gets a 4dp margin on every side, matching addon cards. The
		// cast assumes FrameLayout params, and failures are only logged.
		if (isTablet(context) && spanCount > 1) {
			try {
				int padding = dpToPx(4);
				DebugLog.logDebug(DebugLog.getTag(), "Ads Params " + vwContainer.getChildAt(0).getLayoutParams());
				((FrameLayout.LayoutParams) vwContainer.getChildAt(0).getLayoutParams()).setMargins(padding, padding, padding, padding);
			} catch (ClassCastException ce) {
				ce.printStackTrace();
			}
			catch (NullPointerException ne) {
				ne.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * True for the large and xlarge screen size buckets.
	 */
	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Uses the system display density and truncates the result. For example, 32 px at density 2.0
	 * gives 16.
	 */
	public static int pxToDp(int px) {
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		return (int) (px / displayMetrics.density);
	}

	/**
	 * Truncates as well. For example, 4 dp at density 2.75 gives 11 px.
	 */
	public static int dpToPx(int dp) {
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		return (int) (dp * displayMetrics.density);
	}

	/**
	 * Throws IndexOutOfBoundsException for positions out of range, including -1 from
	 * findItemPosition.
	 */
	public HashMap getItem(int idx) {
		return items.get(idx);
	}

	/**
	 * Does not notify the RecyclerView; the caller must.
	 */
	public void clear() {
		items.clear();
		originalItems.clear();
	}

	/**
	 * Bind hides the container before calling this. showAdInContainer makes it visible again once
	 * an ad arrives for idx.
	 */
	public void loadAd(final ViewGroup vwContainer, final int idx) {
		Map foundAd = AdsManager.getInstance().getNativeAdInfo(context, idx);
		if (foundAd == null) {
			// Retries every second with no limit until AdsManager has an ad for this index. The
			// container's tag names its one live poll, so a rebind or recycle ends the older one.
			Runnable poll = new Runnable() {
				@Override
				public void run() {
					if (vwContainer.getTag() == this) {
						loadAd(vwContainer, idx);
					}
				}
			};
			vwContainer.setTag(poll);
			new Handler(Looper.getMainLooper()).postDelayed(poll, 1000);
		}
		else {
			showAdInContainer(vwContainer, foundAd);
		}
	}

	/**
	 * Only logs and forwards; a null listener makes this a no-op.
	 */
	private void notifyLastItemViewed() {
		if (lastItemListener != null) {
			DebugLog.logDebug(DebugLog.getTag(), "Last Item viewd...... listener called..");
			lastItemListener.onLastItemViewed();
		}
	}

	/**
	 * Walks the ImageView children in order, subtracting 1 from the rating per star. A star is
	 * selected while the remainder is above 0, and enabled only for a partial remainder between 0
	 * and 1. For example, 2.5 gives stars at 2.5 and 1.5 selected, 0.5 selected and enabled, and
	 * -0.5 cleared.
	 */
	private void setRatingStars(ItemViewHolder holder, final float rating) {
		RelativeLayout formReviewStarsRating = holder.getTypedView("form_review", RelativeLayout.class);
		float delta = rating;
		for (int idx = 0; idx < formReviewStarsRating.getChildCount(); idx ++) {
			if (formReviewStarsRating.getChildAt(idx) instanceof ImageView) {
				ImageView ivStar = (ImageView) formReviewStarsRating.getChildAt(idx);
				if (delta <= 0 || delta >= 1) {
					ivStar.setEnabled(false);
				}
				else {
					ivStar.setEnabled(true);
				}

				ivStar.setSelected(!(delta <= 0));
				delta -= 1;
			}
		}
	}

	@Override
	public void onBindViewHolder(final ItemViewHolder holder, int position) {
		// Fires when the bound position is the last one (position + 1 >= count).
		if (getItemCount() <= position + 1) {
			notifyLastItemViewed();
		}

		HashMap item = getItem(position);

		int viewType = getItemViewType(position);
		switch (viewType) {
			// An ad row's "IDX" value, 0 by default, picks which native ad AdsManager returns. The
			// cast needs an Integer.
			case 2:
				// Native Ad Layout
                int idx = 0;
                if (item.containsKey("IDX")) {
                    idx = (int) item.get("IDX");
                }
                Map foundAd = AdsManager.getInstance().getNativeAdInfo(context, idx);
				// No ad is ready yet, so the row collapses until loadAd's poll finds one.
				if (foundAd == null) {
                	FrameLayout vwContainer = holder.getTypedView("ads_container", FrameLayout.class);
                	vwContainer.setVisibility(View.GONE);

                	loadAd(vwContainer, idx);
                }
				else {
                	ViewGroup vwContainer = holder.getTypedView("ads_container", FrameLayout.class);
                	showAdInContainer(vwContainer, foundAd);
				}
                break;
			// Every view on the card is reset on each bind, because holders are recycled between
			// rows.
			default:
				// Addon Item Layout
				try {
					SimpleDraweeView simpleDraweeView = holder.getTypedView("img_thumbnail", SimpleDraweeView.class);

					simpleDraweeView.setClickable(false);

					RelativeLayout.LayoutParams matchLP = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);

					LinearLayout.LayoutParams linearLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					// Tablet grids get margins on all sides; phones and single columns get
					// vertical margins only.
					int padding = dpToPx(4);
					if (isTablet(context) && spanCount > 1) {
						linearLP.setMargins(padding, padding, padding, padding);
					}
					else {
						linearLP.setMargins(0, padding, 0, padding);
					}
					((LinearLayout) simpleDraweeView.getParent().getParent().getParent()).setLayoutParams(linearLP);

					simpleDraweeView.setLayoutParams(matchLP);
					((RelativeLayout) simpleDraweeView.getParent()).setClickable(true);
					((RelativeLayout) simpleDraweeView.getParent()).setTag(item);
					((RelativeLayout) simpleDraweeView.getParent()).setOnClickListener(detailClickListener);
					// These defaults give a 3:1 ratio when the first image lacks a width or
					// height.
					int imageWidth = screenWidth;
					int imageHeight = screenWidth / 3;
					if (((ArrayList) item.get("images")).size() > 0) {
						Map image = (Map) ((ArrayList) item.get("images")).get(0);

						imageWidth = (Integer) TypeConverter.convertOrDefault(image.get("width"), Integer.class, imageWidth);
						imageHeight = (Integer) TypeConverter.convertOrDefault(image.get("height"), Integer.class, imageHeight);

						// Height follows the image ratio across one column. For example, a 1080 px
						// screen at density 2.0, 2 columns and an 800x400 image give (1080 - 64) /
						// 2 - 16 = 492 px wide and round(492 / 2) = 246 px tall.
						float ratio = (float) imageWidth / imageHeight;
						float columnWidth = ((float) screenWidth - AddonListAdapter.dpToPx(32));
						columnWidth = columnWidth / spanCount - AddonListAdapter.dpToPx(8);
						int height = Math.round(columnWidth / ratio);

						simpleDraweeView.setMinimumHeight(height);
						DebugLog.logDebug(DebugLog.getTag(), "Item.. " + columnWidth + ", " + height);
					}
					// A missing images list or url throws NullPointerException, and an empty list
					// IndexOutOfBoundsException, which the catch below absorbs. The thumbnail is then
					// left as it was.
					String imageUrl = ((Map) ((ArrayList) item.get("images")).get(0)).get("url").toString();

					DebugLog.logDebug(DebugLog.getTag(), "Load Image URL (AFTER): " + imageUrl);
					simpleDraweeView.setImageURI(imageUrl);

				}
				catch (NullPointerException | IndexOutOfBoundsException ne) {
					ne.printStackTrace();
				}
				// String.valueOf shows "null" for a row without a title.
				holder.getTypedView("txt_title", TextView.class).setText(String.valueOf(item.get("title")));
				// The single type label is used when that view is registered; otherwise the flow
				// layout of tags is filled.
				if (holder.getView("txt_kind") != null) {
					holder.getTypedView("txt_kind", TextView.class).setText(AddonUtils.getAddonTypeLabel(String.valueOf(item.get("type"))));
				}
				else if (holder.getView("layout_types") != null) {
					populateTags(item, holder.getTypedView("layout_types", FlowLayout.class));
				}
				// The default "More" state is set first, and the direct download branch below may
				// replace it.
				holder.getTypedView("btn_more", Button.class).setOnClickListener(moreClickListener);
				holder.getTypedView("btn_more", Button.class).setTag(item);
				holder.getTypedView("btn_more", Button.class).setText("More");

				if (holder.getView("btn_more_icon") != null) {
					holder.getTypedView("btn_more_icon", ImageView.class).setImageResource(R.drawable.ic_more);
				}
				if (holder.getView("btn_more_bg") != null) {
					holder.getView("btn_more_bg").setBackgroundResource(R.drawable.bg_rect);
				}

				// The ring is hidden by default and shown again only for a download in progress.
				if (holder.getView("progress_download") != null) {
					holder.getView("progress_download").setVisibility(View.GONE);
				}

				// Direct download applies only to rows with exactly one download entry, the same
				// test used by the click listener and getDownloadProgress.
				if (isDirectDownloadEnabled() && item.containsKey("downloads") && item.get("downloads") instanceof ArrayList &&
						((ArrayList) item.get("downloads")).size() == 1) {

					if (holder.getView("progress_download") != null) {
						DonutProgress downloadProgressView = holder.getTypedView("progress_download", DonutProgress.class);
						int progress = getDownloadProgress(item);
						// -1 means no download is stored and 100 means finished, so the ring shows
						// only values from 0 to 99.
						if (progress >= 0 && progress != 100) {
							downloadProgressView.setProgress(progress);
							downloadProgressView.setVisibility(View.VISIBLE);
						}
						else {
							downloadProgressView.setVisibility(View.GONE);
							downloadProgressView.setProgress(-1);
						}
					}


					Button btnMore = holder.getTypedView("btn_more", Button.class);
					// DownloadManager's isDownloaded result decides between "Open", which
					// installs, and "Get", which downloads.
					if (isDownloading(item)) {
						btnMore.setText("Open");
						if (holder.getView("btn_more_icon") != null) {
							holder.getTypedView("btn_more_icon", ImageView.class).setImageResource(R.drawable.ic_open);
						}
						if (holder.getView("btn_more_bg") != null) {
							holder.getView("btn_more_bg").setBackgroundResource(R.drawable.bg_open);
						}

						if (holder.getView("progress_download") != null) {
							holder.getView("progress_download").setVisibility(View.GONE);
						}
					}
					else {
						btnMore.setText("Get");
						if (holder.getView("btn_more_icon") != null) {
							holder.getTypedView("btn_more_icon", ImageView.class).setImageResource(R.drawable.ic_download);
						}
						if (holder.getView("btn_more_bg") != null) {
							holder.getView("btn_more_bg").setBackgroundResource(R.drawable.bg_download);
						}
					}
				}

				// Missing stat maps leave these at 0. Stars use stat.rate.avg, and the counts use
				// stat.review.count and stat.download.count.
				Integer likeCount = 0;
				Integer reviewCount = 0;
				Integer downloadCount = 0;
				Double sumCount = 0.0;
				Float rateAvg = 0.0f;
				if (item.containsKey("stat")) {
					Map stat = (Map) item.get("stat");
					if (stat != null) {
						if (stat.containsKey("rate")) {
							Map rate = (Map) stat.get("rate");
							if (rate != null) {
								if (rate.containsKey("count")) {
									Integer count = (Integer) TypeConverter.convert(rate.get("count"), Integer.class);
									likeCount = count.intValue();
								}
								if (rate.containsKey("sum")) {
									Double sum = (Double) TypeConverter.convert(rate.get("sum"), Double.class);
									sumCount = sum.doubleValue();
								}

								if (rate.containsKey("avg")) {
									Float avg = (Float) TypeConverter.convert(rate.get("avg"), Float.class);
									rateAvg = avg;
								}
							}
						}
						if (stat.containsKey("review")) {
							Map rate = (Map) stat.get("review");
							if (rate != null && rate.containsKey("count")) {
								Integer count = (Integer) TypeConverter.convert(rate.get("count"), Integer.class);
								reviewCount = count.intValue();

								// The download count is read only inside the review branch, so a
								// row without a review count shows 0 downloads.
								if (stat.containsKey("download")) {
									Map downloadStat = (Map) stat.get("download");
									if (downloadStat != null && downloadStat.containsKey("count")) {
										downloadCount = ((Integer) TypeConverter.convert(downloadStat.get("count"), Integer.class)).intValue();
									}
								}
							}
						}
					}
				}
				// The star block becomes the review button for this row, carrying the row map as
				// its tag.
				setRatingStars(holder, rateAvg);
				RelativeLayout formReviewStarsRating = holder.getTypedView("form_review", RelativeLayout.class);
				formReviewStarsRating.setClickable(true);
				formReviewStarsRating.setOnClickListener(reviewClickListener);
				formReviewStarsRating.setTag(item);

				holder.getTypedView("txt_review_count", TextView.class).setText(AddonUtils.formatCount(reviewCount, true));
				holder.getTypedView("txt_download_count", TextView.class).setText(AddonUtils.formatCount(downloadCount, true));

				// The badge shows whenever the key exists, and is selected when its type is
				// "dark", compared without case. A missing type is caught and leaves the badge
				// unselected.
				if (item.containsKey("badge")) {
					holder.getTypedView("img_badge", ImageView.class).setVisibility(View.VISIBLE);
					try {
						Map badge = (Map) item.get("badge");
						holder.getView("img_badge").setSelected(badge.get("type").toString().equalsIgnoreCase("dark"));
					}
					catch (NullPointerException ne) {
						ne.printStackTrace();
					}
				}
				else {
					// INVISIBLE keeps the badge's space in the layout, unlike GONE.
					holder.getTypedView("img_badge", ImageView.class).setVisibility(View.INVISIBLE);
				}

				break;
		}
	}

	/**
	 * Uses the url of a single download entry to look up the stored percentage. It returns -1 when
	 * there is no such entry or no stored value.
	 */
	private int getDownloadProgress(Map info) {
		String url = null;
		if (info.containsKey("downloads") && info.get("downloads") instanceof ArrayList &&
				((List) info.get("downloads")).size() == 1) {
			try {
				Map download = (Map)((List)info.get("downloads")).get(0);
				if (download.containsKey("url")) {
					url = String.valueOf(download.get("url"));
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (url != null && downloadProgress != null && downloadProgress.containsKey(url)) {
			return downloadProgress.get(url);
		}

		return -1;
	}

	/**
	 * Reset to 0.10 on each call and replaced by the remote "ad_native_ratio_count" value whenever
	 * remote config exists.
	 */
	public static double getNativeAdRatio() {
		nativeAdRatio = 0.10;
		if (remoteConfig != null) {
			DebugLog.logDebug(DebugLog.getTag(), "Native Ads 111 ... get Ratio Count :: " + "ad_native_ratio_count" + " :: " + remoteConfig.getDouble("ad_native_ratio_count"));
			nativeAdRatio = remoteConfig.getValue("ad_native_ratio_count").asDouble();
		}

		return nativeAdRatio;
	}

	/**
	 * A "tags" list adds one view per HashMap entry, skipping other elements. A row without tags
	 * but with a "type" gets one grey type chip, using localized names for mcpack and mcworld. A
	 * row with neither hides the layout.
	 */
	private void populateTags(Map item, FlowLayout layout) {
		layout.removeAllViewsInLayout();
		layout.setVisibility(View.VISIBLE);

		if (item.containsKey("tags")) {
			DebugLog.logDebug(DebugLog.getTag(), "Tag Make " + item.get("tags"));
			if (item.get("tags") instanceof ArrayList) {
				Iterator itTags = ((ArrayList) item.get("tags")).iterator();

				while(itTags.hasNext()) {
					Object tagItem = itTags.next();
					if (tagItem instanceof HashMap) {
						AddonUtils.addTagView(context, (HashMap) tagItem, layout);
					}
				}
			}
		}
		else if (item.containsKey("type")) {
			View child = LayoutInflater.from(context).inflate(R.layout.item_tag_type, null);
			TextView tvTagType = child.findViewById(R.id.txt_type);

			tvTagType.getBackground().setColorFilter(new PorterDuffColorFilter(Color.parseColor("#9b9b9b"), PorterDuff.Mode.SRC_ATOP));
			String type = String.valueOf(item.get("type"));
			if (item.get("type").toString().contentEquals("mcpack")) {
				type = context.getString(R.string.mcpack);
			}
			else if (item.get("type").toString().contentEquals("mcworld")) {
				type = context.getString(R.string.mcworld);
			}
			tvTagType.setText(type);

			layout.addView(child);
		}
		else {
			layout.setVisibility(View.GONE);
		}
	}

	/**
	 * The id is the position, so ids change when rows are inserted or removed.
	 */
	@Override
	public long getItemId(int idx) {
		return idx;
	}

	/**
	 * 100 rebinds the row through notifyItemChanged. Other values update the ring on the visible
	 * view directly, with no full rebind. An off-screen row gives a null view, and the exception
	 * is caught and logged.
	 */
	public void updateDownloadProgress(String id, Integer progress) {
		if (id == null || layoutManager == null) {
			return;
		}

		try {
			int pos = findItemPosition(id);
			if (progress == 100) {
				notifyItemChanged(pos);
				return;
			}


			View v = layoutManager.findViewByPosition(pos);
			if (v.findViewById(R.id.progress_download) != null) {
				DonutProgress downloadProgressView = v.findViewById(R.id.progress_download);
				downloadProgressView.setProgress(progress);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the "rate" map inside the first matching row's stat map, then refreshes every row.
	 * The row's existing "stat" must be a HashMap.
	 */
	public void updateRatingStat(String id, HashMap newStat) {
		if (id == null || !(newStat instanceof HashMap)) {
			return;
		}

		for (HashMap item : items) {
			if (!item.containsKey("id")) {
				DebugLog.logDebug(DebugLog.getTag(), "ITEM ::: " + item);
				continue;
			}
			if (item.get("id").toString().contentEquals(id)) {
				HashMap itemStat = (HashMap) item.get("stat");
				itemStat.put("rate", newStat);
				item.put("stat", itemStat);
				DebugLog.logDebug(DebugLog.getTag(), "Update Raview Form...INFO :: " + item + " :: " + item.containsKey("stat"));
				notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * The interstitial is offered first, using the remote "ad_fullscreen_ratio_download" chance,
	 * or 0 without config. This happens even when url or md5 is missing and the download is
	 * refused.
	 */
	private void startDirectDownload(String addonId, String url, String md5, ProgressBar progressBar, String fileName) {
		DebugLog.logDebug(DebugLog.getTag(), "Direct Download] start " + addonId + " : " + url + " : " + md5);
		AdsManager.getInstance()
				.showInterstitial(context, (remoteConfig != null ? remoteConfig.getValue("ad_fullscreen_ratio_download").asDouble() : 0.0), null);
		if (md5 == null || url == null) {
			Toast.makeText(context, context.getString(R.string.error_invalid_hash), Toast.LENGTH_LONG).show();
		}
		else {
			String downloadDir = DownloadManager.getInstance().getDirectory(context, "Download");
			// The file name is the text after the last slash; for example, "a/b/pack.mcaddon"
			// gives "pack.mcaddon". An explicit fileName overrides it.
			String urlFileName = url.substring(url.lastIndexOf("/")).replace("/", "");
			String targetName = (fileName == null ? urlFileName : fileName);
			// The target is the download directory with a folder per addon id, so each addon's
			// files stay apart.
			String targetDir = (!downloadDir.endsWith("/") ? downloadDir + "/" : downloadDir) + "/" + addonId + "/";
			boolean started = DownloadManager.getInstance().startDownload(url, targetDir + targetName, md5, null);
			DebugLog.logDebug(DebugLog.getTag(), "Direct Download] started ? " + addonId + " : " + started);
			// DownloadManager returns false when it will not take another download, which is
			// reported as too many downloads in progress.
			if (!started) {
				UiUtils.showDialog(context, context.getString(R.string.error_too_many_downloads_exist));
				AnalyticsTracker.getInstance().logCustomEvent("Download Failed In List", new Gson().<Map>fromJson("{'error':'Too many downloads are already in progress..'}", Map.class));
			}
			else {
				AccountManager.getInstance().sendDownloadStat(context, addonId);
				// The addon must be in items: findItemPosition returning -1 would make getItem
				// throw. The row map is round-tripped through Gson into an Addon record, its first
				// download entry is parsed, and the record is saved.
				HashMap item = getItem(findItemPosition(addonId));
				Addon record = new Gson().fromJson(new Gson().toJson(item), Addon.class);
				record.parseDownloadItem((Map) ((List) item.get("downloads")).get(0));
				record.save(context);
				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(0);
				}
				// Seeding 0 and the url-to-id entry lets the next bind show the ring and lets
				// listener callbacks find this row.
				downloadProgress.put(url, 0);
				pendingDownloadAddonIds.put(url, addonId);
				Map<String, String> event = new HashMap<>();
				event.put("addonid", addonId);
				event.put("url", url);
				event.put("md5", md5);
				AnalyticsTracker.getInstance().logCustomEvent("Download Start In List", event);
			}
		}
	}

	/**
	 * A missing url or md5 stays null, so startDirectDownload refuses it.
	 */
	public void startDownload(String id, Map download) {
		// Objects.toString with a null default keeps absent keys as null instead of the text
		// "null".
		startDirectDownload(id, Objects.toString(download.get("url"), null), Objects.toString(download.get("md5"), null), null, null);
	}

	/**
	 * Matches rows by the string form of "id" and copies only "bookmarked" and "stat" into the
	 * first match. Rows without an id throw inside the loop, and the exception is caught. found
	 * and pos compare maps by content and are only logged.
	 */
	public void updateItem(HashMap item) {
		if (!(item instanceof HashMap)) {
			return;
		}

		boolean found = items.contains(item);
		int pos = items.indexOf(item);

		DebugLog.logDebug(DebugLog.getTag(), "UPDATE..." + found + " :: " + pos);
		for (HashMap addonItem : items) {
			try {
				if (addonItem.get("id").toString().contentEquals(item.get("id").toString())) {
					if (item.containsKey("bookmarked")) {
						addonItem.put("bookmarked", item.get("bookmarked"));
					}
					if (item.containsKey("stat") ) {
						addonItem.put("stat", item.get("stat"));
					}

					DebugLog.logDebug(DebugLog.getTag(), "UPDATE...INFO :: " + addonItem);
					notifyDataSetChanged();
					break;
				}
			}
			catch (NullPointerException ne) {
				ne.printStackTrace();
			}
		}
	}

	/**
	 * Rows are appended to both lists without notifying; callers refresh the view.
	 */
	public void addItems(List<? extends HashMap> list) {
		items.addAll(list);
		originalItems.addAll(list);
	}

	/**
	 * Copies the downloaded file to public storage and asks the system to open it. On API 24 and
	 * later it uses a FileProvider content URI with read permission; before that, a file URI with
	 * a type built from the extension after the last dot. Returns true only when an activity was
	 * started.
	 */
	public boolean installAddon(String path, String addonId) {

		String targetPath = AddonDetailActivity.copyToPublicStorage(context, path);
		File targetFile = new File(targetPath);

		AnalyticsTracker tracker;
		Map event;
		String eventName;

		if (targetFile.exists()) {
			String ext = targetPath.substring(targetPath.lastIndexOf("."));

			Intent openFile = null;
			if (Build.VERSION.SDK_INT >= 24) {
				Uri contentUri = FileProvider.getUriForFile(context, "com.dradevik.mcpeaddons.provider", targetFile);
				openFile = new Intent(Intent.ACTION_VIEW, contentUri);
				openFile.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				openFile = new Intent(Intent.ACTION_VIEW);
				openFile.setDataAndType(Uri.fromFile(targetFile), "application/" + ext);
				openFile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}

			// The launch interstitial is offered before opening the file, with the remote
			// "ad_fullscreen_ratio_launch" chance, or 0 without config.
			if (AppConfig.adsEnabled) {
				double adChance = (remoteConfig != null ? remoteConfig.getValue("ad_fullscreen_ratio_launch").asDouble() : 0.0);
				AdsManager.getInstance()
						.showInterstitial(context, adChance, new AdsManager.DismissListener() {
					@Override
					public void onDismiss() {
						DebugLog.logDebug(DebugLog.getTag(), "ADS] [Interstitial] Interstitial Ads dismissed.. launch");
					}
				});
			}
			try {
				context.startActivity(openFile);

				Map<String, String> installEvent = new HashMap<>();
				installEvent.put("addonid", addonId);
				AnalyticsTracker.getInstance().logCustomEvent("Install Addon in List", installEvent);
				return true;
			}
			catch (ActivityNotFoundException ae) {
				// No app handles the file, so the user gets an error and the failure is logged
				// below.
				Toast.makeText(context, context.getString(R.string.error_not_found_mcpe_dir), Toast.LENGTH_LONG).show();
				tracker = AnalyticsTracker.getInstance();
				event = new Gson().<Map>fromJson("{'error':'not found minecraft'}", Map.class);
				eventName = "Install Failed in List";
			}
		}
		else {
			// The copied file is missing, which is logged as a re-download case.
			Toast.makeText(context, context.getString(R.string.error_install_not_found), Toast.LENGTH_SHORT).show();
			tracker = AnalyticsTracker.getInstance();
			event = new Gson().<Map>fromJson("{'error':'not found addon'}", Map.class);
			eventName = "Install Re-download";
		}

		// Both failure paths reach here with their own event and return false.
		tracker.logCustomEvent(eventName, event);
		return false;
	}

	/**
	 * False whenever remote config is unavailable.
	 */
	public boolean isDirectDownloadEnabled() {
		boolean isEnabled = false;
		if (remoteConfig != null) {
			isEnabled = remoteConfig.getBoolean("enable_direct_download_button_in_list");
		}

		return isEnabled;
	}

	/**
	 * Despite the name, this returns DownloadManager's isDownloaded for the row's id and the url
	 * of its single download entry. The url is null when the row has no single entry.
	 */
	public boolean isDownloading(Map item) {

		String addonId = String.valueOf(item.get("id"));

		String url = null;
		if (item.containsKey("downloads") && item.get("downloads") instanceof ArrayList &&
				((List) item.get("downloads")).size() == 1) {
			try {
				Map download = (Map)((List)item.get("downloads")).get(0);
				if (download.containsKey("url")) {
					url = String.valueOf(download.get("url"));
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		return DownloadManager.getInstance()
				.isDownloaded(context, addonId, url);
	}

	/**
	 * Resolves the local file path for the row. When requestPermission returns true, a permission
	 * request was made and the user is asked to retry. Otherwise a dialog is shown and
	 * installation runs 500 ms later on the main thread.
	 */
	public void downloadAddon(Map item) {

		final String addonId = String.valueOf(item.get("id"));

		String url = null;
		if (item.containsKey("downloads") && item.get("downloads") instanceof ArrayList &&
				((List) item.get("downloads")).size() == 1) {
			try {
				Map download = (Map)((List)item.get("downloads")).get(0);
				if (download.containsKey("url")) {
					url = String.valueOf(download.get("url"));
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		final String addonPath = DownloadManager.getInstance()
				.getDownloadPath(context, addonId, url);

		if (AddonDetailActivity.requestPermission(((Activity) context), Manifest.permission.WRITE_EXTERNAL_STORAGE, 998)) {
			DebugLog.logDebug(DebugLog.getTag(), "Permission Requested...");
			Toast.makeText(context, "Please retry after permission granted", Toast.LENGTH_SHORT).show();
		}
		else {
			showProgressDialog();
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					installAddon(addonPath, addonId);
					dismissProgressDialog();
				}
			}, 500);
		}
	}

	/**
	 * Created lazily and shared by show and dismiss. Both post to the main handler, so the show is
	 * queued before the delayed install and dismiss.
	 */
	public ProgressDialog progressDialog;
	/**
	 * Creates the dialog if needed, so dismiss always has a target; IllegalArgumentException from
	 * dismiss is caught.
	 */
	public void dismissProgressDialog() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(context, R.style.MyTheme);
						progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
						progressDialog.setCancelable(false);
					}
					progressDialog.dismiss();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void showProgressDialog() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(context, R.style.MyTheme);
						progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
						progressDialog.setCancelable(false);
					}
					progressDialog.show();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Type 2 marks ad rows by the presence of the "ADS" key, and every other row is type 0.
	 */
	@Override
	public int getItemViewType(int position) {
		int itemType = 0; // Normal row
		HashMap row = items.get(position);
		if (row.containsKey("ADS")) {
			itemType = 2; // Ads row

		}

		return itemType;
	}

	/**
	 * case 0 builds the addon card. Any other view type falls to the default branch and gets the
	 * native ad layout.
	 */
	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		ItemViewHolder holder;

		switch (viewType) {
			default:
				final View nativeAdLayout = inflater.inflate(R.layout.item_admob_native_advanced, parent, false);
				holder = new ItemViewHolder(nativeAdLayout);
				holder.setView("ads_container", nativeAdLayout.findViewById(R.id.ads_container));
				return holder;
			case 0:
				final View addonItemLayout = inflater.inflate(R.layout.item_addon, parent, false);
				holder = new ItemViewHolder(addonItemLayout);
				holder.setView("img_thumbnail", addonItemLayout.findViewById(R.id.img_thumbnail));
				holder.setView("txt_title", addonItemLayout.findViewById(R.id.txt_title));
				holder.setView("layout_types", addonItemLayout.findViewById(R.id.layout_types));
				holder.setView("btn_more", addonItemLayout.findViewById(R.id.btn_more));
				holder.setView("btn_more_icon", addonItemLayout.findViewById(R.id.btn_more_icon));
				holder.setView("btn_more_bg", addonItemLayout.findViewById(R.id.btn_more_bg));
				holder.setView("progress_download", addonItemLayout.findViewById(R.id.progress_download));
				holder.setView("form_review", addonItemLayout.findViewById(R.id.review_images));
				holder.setView("txt_review_count", addonItemLayout.findViewById(R.id.txt_review_count));
				holder.setView("txt_download_count", addonItemLayout.findViewById(R.id.txt_download_count));
				holder.setView("img_badge", addonItemLayout.findViewById(R.id.badge_new));
				return holder;
		}
	}

	/**
	 * A recycled ad row stops waiting for its ad. Binding it again starts a new wait.
	 */
	@Override
	public void onViewRecycled(ItemViewHolder holder) {
		// Only ad holders register this key. Clearing the tag makes a pending loadAd poll stop on
		// its next check.
		if (holder.getView("ads_container") != null) {
			holder.getView("ads_container").setTag(null);
		}
	}
}
