/*
 * Shows a paged list of addons that can be searched, sorted and filtered, next to a row of
 * trending search terms. onCreateView builds the views through initViews and starts loadTrending.
 * Search, reload, the sort dialog, the filter spinner and swipe refresh all reset the paging
 * fields and bump listCount before calling loadAddons. loadAddons sends the request from a
 * background thread and posts the answer to the main-thread handler, which drops it if listCount
 * has changed and otherwise passes it through appendResults to the adapter. Activity results
 * arrive directly or through the event bus subscriber and patch single items.
 */
package com.dradevik.mcpeaddons.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.otto.Subscribe;
import com.dradevik.mcpeaddons.AccountManager;
import com.dradevik.mcpeaddons.ActivityResult;
import com.dradevik.mcpeaddons.AddonParser;
import com.dradevik.mcpeaddons.AddonUtils;
import com.dradevik.mcpeaddons.AppConfig;
import com.dradevik.mcpeaddons.AdsManager;
import com.dradevik.mcpeaddons.MainActivity;
import com.dradevik.mcpeaddons.MainThreadBus;
import com.dradevik.mcpeaddons.R;
import com.dradevik.mcpeaddons.UiUtils;
import com.dradevik.mcpeaddons.layoutmanager.WrapContentGridLayoutManager;
import com.dradevik.mcpeaddons.layoutmanager.WrapContentStaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.AdManager;
import utils.AnalyticsTracker;
import utils.DebugLog;

/**
 * All fields below are read and written on the main thread; background threads only reach them
 * through runnables posted to handler.
 */
public class SearchFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here; the fragment manager adds it to the container itself.
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        context = getContext();
        // remoteConfig stays null when this check fails, and appendResults then uses a native ad
        // ratio of 1.0.
        if (AdsManager.getInstance().isPlayServicesAvailable(context)) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }
        // Bound to the main looper so that network callbacks from worker threads can post UI
        // updates.
        handler = new Handler(Looper.getMainLooper());
        initViews(view);
        // Runs on every view creation, and each run appends its term views to trendingLayout.
        loadTrending();

        AdManager.verifyPackageSignature();

        return view;
    }


    @Override
    public void onDestroy() {
        // Only a dialog that is still on screen is dismissed, before the fragment itself is torn
        // down.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.logDebug(DebugLog.getTag(), "Resume.. search");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so bus results reach this fragment only while it
        // is started.
        MainThreadBus.getInstance().register(subscriber);
    }

    @Override
    public void onStop() {
        super.onStop();
        MainThreadBus.getInstance().unregister(subscriber);
    }

    // Registered with the event bus while the fragment is started
    private Object subscriber = new Object() {
        @Subscribe
        public void onActivityResult(ActivityResult result) {
            // Bus results go through the same handling as results the framework delivers directly.
            SearchFragment.this.onActivityResult(result.requestCode, result.resultCode, result.data);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.logWarningSecondary(DebugLog.getTag(), "Activity Result..." + data + ", " + requestCode);
        // Only OK results for request codes 500 or 600 are handled, and only once both the data
        // and the adapter exist.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 500
                    || requestCode == 600){
                if (data != null && adapter != null) {

                    // UPDATE_INFO is checked first and returns at once, so a result carrying both
                    // UPDATE_INFO and RATE only updates the item.
                    if (data.hasExtra("UPDATE_INFO")){
                        final HashMap<String, Object> info
                                = (HashMap<String, Object>) data.getSerializableExtra("UPDATE_INFO");
                        adapter.updateItem(info);
                        return;
                    }

                    String addonId = null;

                    if (data.hasExtra("EXTRA_ADDON_ID")) {
                        addonId = data.getStringExtra("EXTRA_ADDON_ID");
                    }

                    // A rating update needs an addon id; a missing or empty id ends the handling
                    // here.
                    if (addonId == null || addonId.length() == 0){
                        DebugLog.logDebug(DebugLog.getTag(), "Update falied... empty addonId " + addonId);
                        return;
                    }

                    // With a valid id but no RATE extra, the result changes nothing.
                    if (data.hasExtra("RATE")) {
                        final HashMap<String, Object> rate
                                = (HashMap<String, Object>) data.getSerializableExtra("RATE");
                        adapter.updateRatingStat(addonId, rate);
                    }
                }
            }
        }
    }

    private RecyclerView recyclerView;

    private Spinner filterSpinner;

    public String[] filterLabels;

    /**
     * Position in filterLabels: 0 maps to cat all, 1 to mcworld and 2 to mcpack in loadAddons.
     */
    public int filterIndex;

    public LinearLayout trendingLayout;

    public EditText searchBox;

    public View emptyView;

    public SwipeRefreshLayout swipeRefresh;

    public Context context;

    public ProgressDialog progressDialog;

    private RecyclerView.LayoutManager layoutManager;

    public AddonListAdapter adapter;

    /**
     * Static, so the value from the latest initViews is shared by every instance.
     */
    private static boolean isTablet;

    /**
     * Set once a page comes back with zero addons; loadAddons then stops requesting until a reset
     * clears it.
     */
    public boolean endReached;

    /**
     * True from the moment a request starts until the answer for the current list is handled.
     */
    public boolean loading;

    /**
     * Null until the first search. reload leaves it unchanged, so the last searched text is still
     * sent as q after sorting, filtering or refreshing.
     */
    private String query;

    /**
     * Number of addons received for the current list, ad placeholders not counted; after two pages
     * of 20 it is 40 and is sent as start.
     */
    public int pageOffset;

    // Counts searches and reloads, so an answer to a request made for the old list is dropped.
    private int listCount;

    /**
     * Width of the default display in pixels, used to pick the column count.
     */
    private static int screenWidth;

    public Handler handler;

    private FirebaseRemoteConfig remoteConfig;

    /**
     * Running index given to each ad placeholder. It is never reset, so the numbering continues
     * across reloads.
     */
    private int adCount = 0;

    /**
     * 0 sends sort latest, 1 sort rate and 2 sort download.
     */
    public int sortIndex;

    private String[] sortLabels;

    /**
     * The dialog lists the sort labels with the current choice in the accent colour. Picking one
     * stores its index and reloads the list from the first page.
     */
    public void showSortDialog(){
        final Dialog dialog = new Dialog(context);
        // The title feature has to be requested before setContentView installs the content.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_sort_option, null));
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Rebuilt on every open, in the same order as the sortIndex values.
        sortLabels = new String[]{
                getString(R.string.sort_option_1),
                getString(R.string.sort_option_2),
                getString(R.string.sort_option_3),
        };
        ListView listView = dialog.findViewById(R.id.list);
        final ArrayAdapter<String> sortAdapter = new ArrayAdapter<String>(context, R.layout.item_more_text, sortLabels) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);

                // Labels are in index order, so the row whose position equals sortIndex is the
                // active choice.
                if (position == sortIndex) {
                    textView.setTextColor(ContextCompat.getColor(SearchFragment.this.context, R.color.colorAccent));
                } else {
                    textView.setTextColor(ContextCompat.getColor(SearchFragment.this.context, R.color.text_sub));
                }
                return view;
            }
        };
        listView.setAdapter(sortAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String option = sortAdapter.getItem(position);
                DebugLog.logWarningSecondary(DebugLog.getTag(), " Option clicked ... ::::" + option);
                // The index is found by comparing text with the string resources; given the array
                // order, it equals the clicked position.
                if (option.contentEquals(getString(R.string.sort_option_1))) {
                    sortIndex = 0;
                } else if (option.contentEquals(getString(R.string.sort_option_2))) {
                    sortIndex = 1;
                } else if (option.contentEquals(getString(R.string.sort_option_3))) {
                    sortIndex = 2;
                }
                // reload returns without loading when the fragment is not visible to the user, but
                // the new sortIndex is kept for the next load.
                reload();
                dialog.dismiss();
            }
        });

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // Only the width is changed, so the dialog is as wide as its content rather than the
        // default width.
        wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);
        dialog.show();
    }

    /**
     * Initialize views
     */
    private void initViews(View rootView) {

        // Screen size and width are read before the column count is worked out below.
        isTablet = isLargeScreen(context);

        Display defaultDisplay = getActivity().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getSize(point);
        screenWidth = point.x;

        recyclerView = rootView.findViewById(R.id.gv_list);
        rootView.findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortDialog();
            }
        });

        // On a tablet the column count is the screen width over 300 dp. At a density of 2 the cell
        // is 600 px, so a 1920 px screen gets 3 columns and a 1280 px screen gets 2.
        int cellWidth = dpToPx(300);
        int colCount = screenWidth / cellWidth;
        // Phones, and screens narrower than one cell, always get a single column; the next check
        // caps the count at 3.
        if (!isTablet || colCount <= 0) {
            colCount = 1;
        }
        if (colCount > 3){
            colCount = 3;
        }

        // A single column uses the plain grid manager; two or three columns use the staggered
        // grid.
        if (colCount == 1) {
            layoutManager = new WrapContentGridLayoutManager(context, colCount);
        }else{
            layoutManager = new WrapContentStaggeredGridLayoutManager(colCount, StaggeredGridLayoutManager.VERTICAL);
        }
        recyclerView.setLayoutManager(layoutManager);

        // The adapter calls back when the last item is shown, which asks loadAddons for the next
        // page. Ads are reloaded only while more pages remain and MainActivity's selected position
        // is 2.
        adapter = new AddonListAdapter(context, colCount, new AddonListAdapter.OnLastItemListener() {
            @Override
            public void onLastItemViewed() {
                DebugLog.logDebug(DebugLog.getTag(), "Last Item Viewd..");
                loadAddons();
                if (!endReached && context instanceof MainActivity && ((MainActivity) context).getSelectedPosition() == 2) {
                    DebugLog.logDebug(DebugLog.getTag(), "Last Item Viewed.. Reload Ads Search");
                    AdsManager.getInstance().reloadIfNeeded(context);
                }
            }
        });
        adapter.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(false);


        filterLabels = new String[]{
                getString(R.string.filter_all),
                getString(R.string.filter_mcworld),
                getString(R.string.filter_mcpack),
        };

        filterSpinner = rootView.findViewById(R.id.dd_filter);
        // Labels are given in filterIndex order, so the spinner position is the filter index.
        filterSpinner.setAdapter(new ArrayAdapter(context, R.layout.item_ddl_text, filterLabels));
        filterSpinner.setSelection(0);
        filterIndex = 0;
        // Each selection stores its position and restarts the list through reload.
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                filterIndex = position;
                reload();
                DebugLog.logDebug(DebugLog.getTag(), "Selected... " + filterLabels[filterIndex]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        emptyView = rootView.findViewById(R.id.txt_empty);
        // Shown at first because the list is still empty.
        emptyView.setVisibility(View.VISIBLE);

        swipeRefresh = rootView.findViewById(R.id.refresh);
        // The refresh listener is a field declared below, so it already exists when initViews
        // runs.
        swipeRefresh.setOnRefreshListener(refreshListener);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);

        searchBox = rootView.findViewById(R.id.etxt_search);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setTrendingVisible(searchBox.getText().length() == 0);
                if (searchBox.getText().length() == 0) {
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        setEmptyVisible(adapter.getItemCount() == 0);
                    }
                }
            }
        });
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A null event, sent for soft keyboard actions, searches for any action id. With a
                // key event, only key-down with the search action or the Enter key searches;
                // key-up events return false.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (actionId != EditorInfo.IME_ACTION_SEARCH && event != null && event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                        return false;
                    }
                    DebugLog.logDebug(DebugLog.getTag(), "Search  : event clicked " + event + " : " + actionId);
                    search();
                    return true;
                }
                return false;
            }
        });
        rootView.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button shows an interstitial before searching, and search may show its own
                // search interstitial as well.
                AdManager.showInterstitial(null);
                search();
            }
        });

        trendingLayout = rootView.findViewById(R.id.trending_form);

        // Created up front; showProgress and hideProgress rebuild it if it is ever null.
        progressDialog = new ProgressDialog(context, R.style.MyTheme);
        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        progressDialog.setCancelable(false);

    }

    /**
     * Masks out the screen size bits, so both large and xlarge layouts count as large.
     */
    public static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * An empty query falls back to reload, with no analytics event or search interstitial. A
     * non-empty query clears the list and paging state itself, so it still runs when reload's
     * visibility check would not. The keyboard is hidden in both cases, which needs context to be
     * an Activity.
     */
    public void search() {
        query = searchBox.getText().toString();
        if (query.length() == 0) {
            reload();
        } else {
            AdsManager.getInstance().showSearchInterstitial(getActivity());
            AnalyticsTracker.getInstance().logSearch(query, null, null, null);
            adapter.clear();
            recyclerView.getRecycledViewPool().clear();
            adapter.notifyDataSetChanged();
            endReached = false;
            pageOffset = 0;
            loading = false;
            // Bumping the list counter makes any answer still pending for the old list be ignored.
            listCount++;
            loadAddons();
        }
        AddonUtils.hideKeyboard((Activity) context);
    }

    /**
     * Resets the paging state and loads the first page for the current query, sort and filter.
     * With no adapter it only hides the progress dialog, and when the fragment is not visible to
     * the user it does nothing.
     */
    public void reload() {
        if (adapter == null) {
            hideProgress();
            return;
        }
        if (!getUserVisibleHint()) {
            DebugLog.logDebug(DebugLog.getTag(), "Not visible to user");
            return;
        }
        pageOffset = 0;
        endReached = false;
        loading = false;
        // Any request still pending for the previous list will find listCount changed and be
        // dropped.
        listCount++;
        adapter.clear();
        recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();
        loadAddons();
        // Native ads are refilled after the first page request has been started.
        AdsManager.getInstance().refillNativeAds(context);
    }


    public void loadAddons() {
        // Only one request per list runs at a time. A call made while one is pending just hides
        // the progress dialog.
        if (loading) {
            hideProgress();
            return;
        }
        // When no more pages remain, the refresh spinner and progress dialog are stopped, and the
        // empty view reflects whatever items are already in the adapter.
        if (endReached) {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            hideProgress();
            setEmptyVisible(adapter.getItemCount() == 0);
            return;
        }
        final HashMap<String, Object> params = new HashMap<>();

        // sortIndex and filterIndex map to the sort and cat values; any other index leaves that
        // key out.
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
        // The first page sends no start, and later pages send the count of addons received so far.
        if (pageOffset > 0) {
            params.put("start", pageOffset);
        }
        // q is sent whenever a search has set query, even after the box has been cleared.
        if (query != null) {
            params.put("q", query);
        }


        // loading is set and the list number captured before the thread starts, so a second call
        // made meanwhile returns early.
        loading = true;
        final int requestList = listCount;
        setEmptyVisible(false);
        showProgress();
        new Thread() {
            @Override
            public void run() {
                AccountManager.getInstance().getAddons(params,
                        new AccountManager.ResponseCallback() {
                            @Override
                            public void onResponse(final boolean success, String msg, final Object responseData) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The answer belongs to an older list, so it is ignored.
                                        // loading was already reset by the search or reload that
                                        // bumped listCount.
                                        if (requestList != listCount) {
                                            return;
                                        }
                                        loading = false;
                                        if (swipeRefresh.isRefreshing()) {
                                            swipeRefresh.setRefreshing(false);
                                        }
                                        if (!success) {
                                            // On failure the response data is expected to be a
                                            // JSONObject holding the error.
                                            UiUtils.showError(context, (JSONObject) responseData);
                                        } else
                                            try {
                                            if (responseData instanceof JSONArray) {
                                                List<Object> addons = AddonParser.parseArray((JSONArray) responseData);
                                                appendResults(addons);
                                                // Advanced by the parsed addons only; the ad
                                                // placeholders that appendResults inserts do not
                                                // shift the next start.
                                                pageOffset += addons.size();
                                                DebugLog.logDebug(DebugLog.getTag(), "ITEM::: Count " + pageOffset);
                                                // An empty page marks the end, so later calls from
                                                // the last-item callback stop requesting.
                                                if (addons.size() == 0) {
                                                    endReached = true;
                                                }

                                            }
                                            // Works out the empty view for both a success with no
                                            // items and a failure.
                                            setEmptyVisible(adapter.getItemCount() == 0);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        hideProgress();
                                    }
                                });
                            }
                        });
            }
        }.start();

    }

    /**
     * Fetches the trending search terms once and turns each one into a tappable view in
     * trendingLayout. Tapping a term puts its text in the search box and runs a search.
     */
    private void loadTrending(){

        new Thread(){
            @Override
            public void run() {
                AccountManager.getInstance().getSearchStats(
                        new AccountManager.ResponseCallback() {
                            @Override
                            public void onResponse(final boolean success, String msg, final Object responseData) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!success) {
                                            UiUtils.showError(context, (JSONObject) responseData);
                                        } else
                                            try {
                                                List<Object> stats = AddonParser.parseArray((JSONArray) responseData);
                                                DebugLog.logDebug(DebugLog.getTag(), "Trending..... " + stats);
                                                for (int i = 0; i < stats.size(); i++) {
                                                    try {
                                                        // A NullPointerException, for example from
                                                        // getActivity once the fragment is detached, skips
                                                        // that term and moves on to the next.
                                                        View view = getActivity().getLayoutInflater().inflate(R.layout.item_trending_text, null);
                                                        TextView textView = view.findViewById(R.id.trending_text);
                                                        textView.setText(stats.get(i).toString());
                                                        // The term is kept in the tag so the click handler
                                                        // can read it back without the TextView.
                                                        view.setTag(stats.get(i).toString());
                                                        view.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                searchBox.setText((String) v.getTag());
                                                                search();
                                                            }
                                                        });
                                                        trendingLayout.addView(view);
                                                    }catch (NullPointerException e){
                                                        continue;
                                                    }
                                                }
                                                // setTrendingVisible also clears the result list
                                                // while trending terms exist.
                                                setTrendingVisible(true);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                    }
                                });
                            }
                        });
            }
        }.start();

    }

    /**
     * With no trending views the layout is hidden whatever show is. Showing it also empties the
     * result list and its recycled views.
     */
    public void setTrendingVisible(boolean show) {
        DebugLog.logDebug(DebugLog.getTag(), "Trending VISIBLE :: " + show);
        if (trendingLayout != null) {
            if (trendingLayout.getChildCount() == 0) {
                trendingLayout.setVisibility(View.GONE);
                return;
            }
            if (show) {
                trendingLayout.setVisibility(View.VISIBLE);
                adapter.clear();
                recyclerView.getRecycledViewPool().clear();
                adapter.notifyDataSetChanged();
            } else {
                trendingLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Copies every HashMap in the page, dropping items of any other type, and may mix in native ad
     * placeholders. The mixed list is then appended to the adapter.
     */
    public void appendResults(List<Object> newItems) {

        List<HashMap<String, Object>> toParse = new ArrayList<>();
        for (Object item: newItems) {
            if (item instanceof HashMap) {
                toParse.add(new HashMap<String, Object>((HashMap<String, Object>) item));
            }
        }

        // Remote config decides how often a page gets ads; without it every roll uses a ratio of
        // 1.0.
        final double NATIVE_AD_RECEIVE_RATIO = remoteConfig == null? 1.0 : remoteConfig.getValue("ad_native_ratio_search").asDouble();
        DebugLog.logDebug(DebugLog.getTag(), "DEBUG NATIVE :: Ratio :: " + NATIVE_AD_RECEIVE_RATIO + " :: " + remoteConfig);
        if (AddonListAdapter.rollAdChance(NATIVE_AD_RECEIVE_RATIO)) {
            // The number of ads is the adapter's ratio times the page size, rounded; with a ratio
            // of 0.1 a 20-item page gets 2. When it is 0 the loop below does not run.
            int maxInsert = (int) Math.round(AddonListAdapter.getNativeAdRatio() * toParse.size());
            DebugLog.logDebug(DebugLog.getTag(), "DEBUG NATIVE :: Insert Count ::  " + maxInsert + " :: " + toParse.size());
            for (int i = 0; i < maxInsert; i++) {
                // The page is split into maxInsert slots of size/maxInsert items, with each ad at
                // a random offset inside its slot. With 20 items and 2 ads the slots are 10 wide,
                // so the indices are r and 10+r. Each insert shifts the items after it by one.
                int idx = (toParse.size() / maxInsert) * i + AddonListAdapter.randomIndex(toParse.size() / maxInsert);
                HashMap<String, Object> data = new HashMap<>();
                data.put("ADS", true);
                data.put("IDX", adCount);
                // ID is where the placeholder lands in the whole adapter: the current item count
                // plus its index in this page.
                data.put("ID", adapter.getItemCount() + idx);
                data.put("AD_UNIT_ID", AppConfig.nativeAdUnitId);
                toParse.add(idx, data);
                adCount++;
                DebugLog.logDebug(DebugLog.getTag(), "DEBUG NATIVE :: " + i + " :: " + data);
            }
        }

        DebugLog.logDebug(DebugLog.getTag(), "Parsing.... " + toParse);
        adapter.addItems(toParse);
        recyclerView.getRecycledViewPool().clear();
        // Covers the items just appended, counted back from the new item count.
        adapter.notifyItemRangeChanged(adapter.getItemCount() - toParse.size(), toParse.size());
    }

    /**
     * Posted to the main thread so it can be called from anywhere. A window that is gone raises
     * BadTokenException or IllegalArgumentException, which is caught and logged.
     */
    private void showProgress() {
        handler.post(new Runnable() {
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
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posted like showProgress, so a hide always runs after a show requested earlier on the same
     * thread. A dialog is created first if the field is null, just so that dismiss has something
     * to act on.
     */
    public void hideProgress() {
        handler.post(new Runnable() {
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
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posted to the main thread. If the field is null the view is looked up again from the
     * fragment's root view.
     */
    public void setEmptyVisible(final boolean show) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (emptyView == null) {
                        emptyView = getView().findViewById(R.id.txt_empty);
                    }
                    if (show) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Uses the system display density and truncates; 300 dp at a density of 2.75 gives 825 px.
     */
    public static int dpToPx(int dp){
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The progress dialog appears at once, and after a one-second delay the list is reloaded.
     * loadAddons turns the refresh spinner off when the answer arrives or when no more pages
     * remain.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            progressDialog.show();
            swipeRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                    reload();
                }
            }, 1000);
        }
    };
}
