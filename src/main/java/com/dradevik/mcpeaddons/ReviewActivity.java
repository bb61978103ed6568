/*
 * Shows an addon's reviews in a paged, pull-to-refresh list. The signed-in user can rate with
 * stars and post their own review. Listed creators can reply to or delete reviews, and other users
 * can report reviews or vote on them. Each network call runs on a new background thread through
 * AccountManager, and its callback is posted back to the main thread via mainHandler, where
 * results update the shared fields loading, reviewOffset, allLoaded, pendingSelection and
 * rateResult. onCreate sets up context, mainHandler and the views before the first load. A
 * signed-in user first gets loadMyReview, which then chains into loadNextPage; reload resets
 * paging and refetches after a review or reply is posted.
 */
package com.dradevik.mcpeaddons;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.AdManager;
import utils.AnalyticsTracker;
import utils.DebugLog;
import utils.TypeConverter;

/**
 * The worker threads only build parameters and call AccountManager. Field and view updates from
 * their results happen in runnables posted to mainHandler, alongside click and scroll handlers on
 * the same thread.
 */
public class ReviewActivity extends Activity {
    /**
     * Read from the EXTRA_ADDON_ID intent extra in onCreate and passed to every AccountManager
     * call. It is null when the extra is absent, which the report option checks before opening
     * ReportActivity.
     */
    public String addonId;



    /**
     * Wires all views once from onCreate. It must run after context is set and before loadMyReview
     * or loadNextPage, because those use adapter, refreshLayout and emptyView.
     */
    private void initViews() {
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The left button doubles as a cancel for reply mode. rightButton is VISIBLE only
                // while showResponseInput has opened a reply editor, so a tap then closes that
                // editor with -1 instead of leaving the screen.
                if (ReviewActivity.this.rightButton.getVisibility() == View.VISIBLE) {
                    showResponseInput(-1);
                } else {
                    finish();
                }
            }
        });

        ((TextView) findViewById(R.id.txt_title)).setText(getString(R.string.review));

        reviewList = (ListView) findViewById(R.id.list_review);
        adapter = new ReviewAdapter(context);
        reviewList.setAdapter(adapter);
        // Does two things: it allows pull-to-refresh only when the list is scrolled fully to the
        // top, and it requests the next page once the visible range reaches 80 percent of the
        // loaded rows.
        reviewList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // getChildAt(0) is null before any row is laid out, so nothing happens here on an
                // empty or unmeasured list, and such a list never triggers loadNextPage from this
                // listener.
                if (view.getChildAt(0) != null) {
                    refreshLayout.setEnabled(firstVisibleItem == 0 && view.getChildAt(0).getTop() >= 0);

                    // Example: with 15 rows loaded, (int)(15 * 0.8f) is 12, so once
                    // firstVisibleItem 5 plus visibleItemCount 7 reaches 12 the next page is
                    // requested. The loading flag in loadNextPage blocks repeats while a request
                    // is in flight, and allLoaded blocks them after an empty page.
                    if (firstVisibleItem + visibleItemCount >= ((int) (totalItemCount * 0.8f))
                            && !allLoaded) {
                        loadNextPage();
                    }
                }
            }
        });


        reviewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The adapter item is the HashMap copied in setReviews. position is passed on so
                // that a reply can later be bound to the same row.
                showReviewOptions(adapter.getItem(position), position);
            }
        });

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);

        // On tablets the list container is narrowed to 70 percent of the screen width in landscape
        // when that width is at least 1024 pixels, and to 90 percent otherwise. For example, 1280
        // wide in landscape gives Math.round(896.0) = 896.
        if (MyApplication.isTablet(context)) {
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;

            ViewGroup.LayoutParams vlp = refreshLayout.getLayoutParams();
            vlp.width = Math.round(width * (MyApplication.isLandscape(context) && width >= 1024 ? 0.7f : 0.90f));
        }

        emptyView = findViewById(R.id.txt_empty);
        emptyView.setVisibility(View.GONE);

        starsLayout = (RelativeLayout) findViewById(R.id.review_images);
        initStars();

        // 300 stays only when reading the Remote Config value throws. Otherwise maxLength takes
        // whatever long the config returns for that key.
        maxLength = 300;
        try {
            FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            maxLength = firebaseRemoteConfig.getValue("maximum_review_characters_length").asLong();
        } catch (Exception e) {
            e.printStackTrace();
        }
        limitText = (TextView) findViewById(R.id.tv_limit_review);
        // The counter starts at zero of maxLength. The format string is parsed as HTML, so its
        // resource can carry styling markup.
        limitText.setText(Html.fromHtml(String.format(context.getString(R.string.review_limit_text_format),
                AddonUtils.formatCount(0, false),
                AddonUtils.formatCount(maxLength, false))));

        reviewInput = (EditText) findViewById(R.id.etxt_review);

        reviewInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The length is only shown; the typed text is left as is. At or past maxLength the
                // label switches to the exceed format: with maxLength 300, a length of 300 already
                // uses it.
                long currentLength = s.length();
                Spanned result = Html.fromHtml(String.format(context.getString(R.string.review_limit_text_format),
                        AddonUtils.formatCount(currentLength, false),
                        AddonUtils.formatCount(maxLength, false)));
                if (currentLength >= maxLength) {
                    result = Html.fromHtml(String.format(context.getString(R.string.review_limit_text_format_exceed),
                            AddonUtils.formatCount(currentLength, false),
                            AddonUtils.formatCount(maxLength, false)));
                }
                limitText.setText(result);
            }

            public void afterTextChanged(Editable editable) {
            }
        });

        sendButton = (Button) findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSendClick();
            }
        });

        // inputForm holds the user's own review editor and is hidden while a reply editor is open.
        // blockedView starts hidden until showBlockedState reads a block entry from a page
        // response.
        inputForm = findViewById(R.id.input_form);
        blockedView = findViewById(R.id.blocked_view);
        blockedView.setVisibility(View.GONE);

        initRightButton();
    }

    /**
     * The button sends the reply typed into a row editor. It only becomes visible in reply mode,
     * through showResponseInput.
     */
    private void initRightButton() {
        rightButton = (Button) findViewById(R.id.btn_right);
        rightButton.setOnClickListener(submitListener);
    }

    /**
     * Posts the user's own rating and review. On success the addon's new rate stat is kept for
     * finish() and the list reloads.
     */
    public void onSendClick() {
        // Signed-out users get a toast and no request is made.
        if (!AccountManager.getInstance().isSessionValid()) {
            Toast.makeText(context, getString(R.string.rate_not_sign_in), Toast.LENGTH_SHORT).show();
            return;
        }
        // The text is read on the main thread before the worker starts, because EditText must only
        // be touched on the UI thread.
        final String reviewText = String.valueOf(reviewInput.getText());

        // showProgress posts to mainHandler, so the dialog appears on a later main-loop pass
        // rather than immediately.
        showProgress();

        new Thread() {
            @Override
            public void run() {
                // rating is read when the worker runs. It holds whatever setRating last stored, or
                // 0 if no star was tapped and no earlier review was restored.
                AccountManager.getInstance().postReview(addonId, rating, reviewText, new AccountManager.ResponseCallback() {
                    @Override
                    public void onResponse(boolean success, String message, final Object data) {
                        // All UI and field work from the callback is re-posted to mainHandler,
                        // whichever thread AccountManager calls back on.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();

                                if (!success) {
                                    UiUtils.showError(context, (JSONObject) data);
                                    return;
                                }

                                if (data instanceof JSONObject) {
                                    try {
                                        Map response = AddonParser.parse((JSONObject) data);
                                        // rateResult is kept for finish, which returns it to the
                                        // caller as the RATE extra. When the response has no
                                        // "rate" key it becomes null, and finish then sets no
                                        // result.
                                        rateResult = (HashMap) response.get("rate");
                                        if (response.containsKey("message"))
                                            Toast.makeText(context, String.valueOf(response.get("message")), Toast.LENGTH_SHORT).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // reload runs on every success, even if parsing threw. It clears
                                // the list and refetches from offset zero so the posted review
                                // appears.
                                reload();
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * Set to this in onCreate before initViews. Used for toasts, dialogs and resource lookups.
     */
    public Context context;
    /**
     * One ImageView per star, in child order. Each view's tag holds the star number set in
     * initStars.
     */
    private ArrayList<ImageView> starViews;
    private ListView reviewList;

    public EditText reviewInput;
    private Button sendButton;
    public ProgressDialog progressDialog;
    /**
     * Compared against the review text length only for the counter label.
     */
    public long maxLength;
    public TextView limitText;
    public View emptyView;
    private RelativeLayout starsLayout;
    public Button rightButton;
    private View inputForm;

    /**
     * Raw list from the EXTRA_CREATOR extra. A Map entry whose userid matches the signed-in user
     * supplies that user's roles in showReviewOptions. When the extra is absent this stays null,
     * and every user sees the report and vote options.
     */
    private List creators = null;
    /**
     * The EditText inside the row being replied to, or null when no reply editor is open.
     * submitResponse refuses to send while it is null.
     */
    public EditText developerResponseInput;

    /**
     * Row index to scroll to once enough reviews have loaded. It is set after a reply so the list
     * returns to the replied review, and holds -1 when nothing is pending.
     */
    public int pendingSelection = -1;

    private View blockedView;

    /**
     * Keeps loadMyReview and loadNextPage to one review request at a time. It is cleared in the
     * posted callback whether or not the call succeeded.
     */
    public boolean loading;
    public SwipeRefreshLayout refreshLayout;
    /**
     * Set when a page returns no reviews, which stops the scroll listener from asking for more.
     * reload resets it.
     */
    public boolean allLoaded;
    public ReviewAdapter adapter;
    /**
     * Number of reviews received so far, sent as the start parameter of the next page. For
     * example, after pages of 15 and 15 rows it is 30.
     */
    public int reviewOffset;
    /**
     * Star count chosen by the user or restored from their earlier review, or 0 if none. It is
     * sent with postReview.
     */
    public int rating;


    private View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            submitResponse();
        }
    };

    /**
     * Bound to the main looper in onCreate. Every AccountManager callback, and the progress and
     * empty-view updates, go through it.
     */
    public Handler mainHandler;

    /**
     * Returns the on-screen row for a visible position by offsetting from getFirstVisiblePosition
     * into the list's children. For an off-screen position it asks the adapter for a fresh,
     * unattached view with no convertView. Example: with first visible 10 and 6 children, position
     * 12 gives child index 2, while position 20 lies outside 10 to 15 and is built anew.
     */
    private View getItemView(int position, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (position < firstListItemPosition || position > lastListItemPosition) {
            return listView.getAdapter().getView(position, null, listView);
        } else {
            final int childIndex = position - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Null until a postReview succeeds with a "rate" entry. finish sets a result only when it is
     * non-null.
     */
    public HashMap rateResult;

    /**
     * Order matters here. context and mainHandler must exist before initViews and the first load,
     * because the load methods post to mainHandler and read context.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        setContentView(R.layout.activity_review);
        context = this;


        mainHandler = new Handler(getMainLooper());

        // Phones are locked to portrait. Tablets keep their default orientation and get the width
        // adjustment in initViews.
        if (!MyApplication.isTablet(context))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        AdManager.verifyPackageSignature();

        addonId = getIntent().getStringExtra("EXTRA_ADDON_ID");

        if (getIntent().hasExtra("EXTRA_CREATOR")) {
            // Read as an untyped List. Its Map entries are matched against the signed-in user id
            // in showReviewOptions.
            creators = (List) getIntent().getSerializableExtra("EXTRA_CREATOR");
        }

        initViews();

        // For a signed-in user, their own review is fetched first so the stars and editor are
        // prefilled. loadMyReview then starts the first page itself, which could not run alongside
        // it anyway because of the loading flag.
        if (AccountManager.getInstance().isSessionValid()) {
            loadMyReview();
        } else {
            loadNextPage();
        }

    }

    @Override
    public void onDestroy() {
        // Dismisses a still-showing dialog so it is not left attached to a destroyed window.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only ImageView children become stars, but each tag uses the child index i + 1. Any non-image
     * child before a star therefore shifts its number: children image, image, text, image get tags
     * 1, 2 and 4.
     */
    private void initStars() {
        starViews = new ArrayList<>();

        for (int i = 0; i < starsLayout.getChildCount(); i++) {
            if (starsLayout.getChildAt(i) instanceof ImageView) {
                ImageView iv = (ImageView) starsLayout.getChildAt(i);
                iv.setTag(i + 1);
                iv.setOnClickListener(starClickListener);
                starViews.add(iv);
            }
        }
    }


    private View.OnClickListener starClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag holds the star number assigned in initStars.
            int tag = (int) view.getTag();
            setRating(tag);
        }
    };

    /**
     * Requests only the signed-in user's review with the me=1 parameter. On success it fills the
     * editor and stars from the "me" map, then loads the first page.
     */
    private void loadMyReview() {
        // Returns at once while another review request holds the loading flag.
        if (loading) return;

        loading = true;
        showProgress();

        new Thread() {
            @Override
            public void run() {
                final HashMap params = new HashMap();
                params.put("me", 1);

                DebugLog.logWarn(DebugLog.getTag(), "Load My Items " + params);

                AccountManager.getInstance().getReviews(addonId, params, new AccountManager.ResponseCallback() {
                    @Override
                    public void onResponse(boolean success, String message, final Object data) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // loading is cleared before the success check, so a failed request
                                // does not block later loads.
                                loading = false;
                                hideProgress();
                                if (refreshLayout.isRefreshing())
                                    refreshLayout.setRefreshing(false);

                                if (!success) {
                                    UiUtils.showError(context, (JSONObject) data);
                                    return;
                                }

                                try {
                                    if (data instanceof JSONObject) {

                                        Map response = AddonParser.parse((JSONObject) data);

                                        if (response.containsKey("me")) {

                                            DebugLog.logWarn(DebugLog.getTag(), "Me Reviewed.." + response.get("me"));

                                            // The earlier text goes into the input form, where the
                                            // user can edit it and send it again.
                                            Map myReview = (Map) response.get("me");
                                            if (myReview.containsKey("text")) {
                                                reviewInput.setText(myReview.get("text").toString());
                                            }

                                            if (myReview.containsKey("rate")) {
                                                // The parsed number may be an Integer or a Double,
                                                // so both are turned into an int star count; for
                                                // example 4.0 becomes 4. Any other type leaves rate
                                                // at 0, which clears every star.
                                                int rate = 0;
                                                if (myReview.get("rate") instanceof Integer)
                                                    rate = (Integer) myReview.get("rate");
                                                else {
                                                    if (myReview.get("rate") instanceof Double) {
                                                        rate = ((Double) myReview.get("rate")).intValue();
                                                    }
                                                }
                                                setRating(rate);
                                            }
                                        }

                                        // The first page is requested only after the user's own
                                        // review has arrived. loading was cleared above, so
                                        // loadNextPage does not return early.
                                        loadNextPage();
                                    }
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
     * Creates the dialog lazily on first use and reuses it afterwards. Because the work is posted,
     * any thread may call this. IllegalArgumentException and BadTokenException from showing on a
     * window that is no longer valid are printed and otherwise ignored.
     */
    private void showProgress() {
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
                }
                catch (IllegalArgumentException ia) {
                    ia.printStackTrace();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Posted like showProgress, so a hide requested right after a show runs after it in the main
     * queue. If no dialog exists yet, one is built just to be dismissed.
     */
    public void hideProgress() {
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
                } catch (IllegalArgumentException ia) {
                    ia.printStackTrace();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Switches between reply mode for one row (position >= 0) and normal mode (any negative
     * value). In reply mode it marks the row in the adapter, binds developerResponseInput to that
     * row's EditText, and swaps the bottom review form for the top-right send button.
     */
    public void showResponseInput(int position) {
        adapter.setSelectedPosition(position);

        if (position >= 0) {

            View view = getItemView(position, reviewList);
            // Stops before the buttons and form are switched when no row view is obtained.
            if (view == null) return;

            developerResponseInput = (EditText) view.findViewById(R.id.developer_response_input);
            // submitResponse reads this tag to find which review the reply belongs to.
            developerResponseInput.setTag(position);
            developerResponseInput.setOnTouchListener(new View.OnTouchListener() {
                // Setting on Touch Listener for handling the touch inside the ListView
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Disallow the touch request for parent scroll on touch of child view

                    if (ReviewActivity.this.developerResponseInput.hasFocus()) {
                        // While the reply field has focus, the list is told not to intercept
                        // touches, so drags move the text inside the field rather than the list. A
                        // generic ACTION_SCROLL hands control back to the parent and is consumed.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_SCROLL:
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                return true;
                        }
                    }
                    // Returning false leaves the EditText's normal touch handling in place.
                    return false;
                }
            });

            // Scrolls the replied row into view. The setScrollContainer calls affect whether the
            // window resizes or pans around the list when the soft keyboard opens.
            reviewList.setSelection(position);
            reviewList.setScrollContainer(false);
        } else {
            reviewList.setScrollContainer(true);
            // Clearing the field makes submitResponse refuse to send until a row is opened again.
            developerResponseInput = null;

            AddonUtils.hideKeyboard(this);
        }

        // The left button checks this same visibility to choose between closing reply mode and
        // finishing the activity.
        rightButton.setVisibility(position < 0 ? View.INVISIBLE : View.VISIBLE);
        inputForm.setVisibility(position < 0 ? View.VISIBLE : View.GONE);

        // Each call installs a listener that behaves like the one from initViews, so paging and
        // the pull-to-refresh check keep working.
        reviewList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (view.getChildAt(0) != null) {
                    refreshLayout.setEnabled(firstVisibleItem == 0 && view.getChildAt(0).getTop() >= 0);

                    if (firstVisibleItem + visibleItemCount >= ((int) (totalItemCount * 0.8f))
                            && !allLoaded) {
                        loadNextPage();
                    }
                }
            }
        });


    }

    /**
     * Logs an analytics event and sends the chosen action for another user's review. reportType is
     * the option label with spaces removed and lowercased, as built in showReviewOptions.
     */
    public void reportReview(final String reviewerUserId, final String reportType) {
        showProgress();

        new Thread() {
            @Override
            public void run() {

                HashMap<String, String> eventParams = new HashMap<>();
                eventParams.put("addonid", String.valueOf(addonId));
                eventParams.put("type", String.valueOf(reportType));
                AnalyticsTracker.getInstance().logCustomEvent("Review Report Helpful", eventParams);

                AccountManager.getInstance().sendReviewerAction(addonId, reviewerUserId, reportType, new AccountManager.ResponseCallback() {
                    @Override
                    public void onResponse(boolean success, String message, final Object data) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                if (!success) {
                                    UiUtils.showError(context, (JSONObject) data);
                                    return;
                                }

                                // The fallback text is kept when the response has no "message"
                                // key, because JSONObject.get throws JSONException in that case.
                                String msg = "Thank you!";
                                try {
                                    msg = String.valueOf(((JSONObject) data).get("message"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * Appends a page to the adapter, skipping entries that are not HashMaps. Each kept entry is a
     * shallow copy of the parsed map.
     */
    public void setReviews(List items) {
        List<HashMap> reviews = new ArrayList<HashMap>();

        for (Object rev : items) {
            if (rev instanceof HashMap) {
                reviews.add(new HashMap((HashMap) rev));
            }
        }

        adapter.addItems(reviews);
        adapter.notifyDataSetChanged();

        // After a reply, this scrolls to the replied row once the reloaded data includes it, then
        // resets the value to -1. A pending index of 0 is not applied here.
        if (pendingSelection > 0 && reviewList != null) {
            reviewList.setSelection(pendingSelection);
            pendingSelection = -1;
        }
    }

    /**
     * Asks the server to delete a review, identified by its author's user id. A null review does
     * nothing.
     */
    public void requestDeleteReview(Map review) {
        if (review != null) {
            showProgress();

            if (review.containsKey("user")) {
                Map user = (Map) review.get("user");
                if (user.containsKey("userid")) {
                    final String userId = String.valueOf(user.get("userid"));

                    new Thread() {
                        @Override
                        public void run() {

                            DebugLog.logWarn(DebugLog.getTag(), "Send Info : " + userId);

                            AccountManager.getInstance().askDeleteReview(addonId, userId, new AccountManager.ResponseCallback() {
                                @Override
                                public void onResponse(boolean success, String message, final Object data) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideProgress();

                                            // On failure, an error shows only when the server sent
                                            // a body. On success, the server's message is shown as
                                            // a toast if present, and the list is not reloaded.
                                            if (!success) {

                                                if (data != null)
                                                    UiUtils.showError(context, (JSONObject) data);

                                            } else {
                                                if (data instanceof JSONObject) {

                                                    try {
                                                        Map response = AddonParser.parse((JSONObject) data);
                                                        if (response.containsKey("message"))
                                                            Toast.makeText(context, String.valueOf(response.get("message")), Toast.LENGTH_SHORT).show();

                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                            }

                                        }
                                    });
                                }
                            });
                        }
                    }.start();

                }
            }
        }
    }

    /**
     * Opens the reply editor on the given row.
     */
    public void openResponseAt(final Map review, final int position) {
        showResponseInput(position);
    }

    /**
     * Posted to mainHandler, so it may be called from any thread. The empty view is looked up
     * again if the field is still null.
     */
    public void setEmptyVisible(final boolean visible) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (emptyView == null) {
                        emptyView = findViewById(R.id.txt_empty);
                    }

                    if (visible) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }
                catch (IllegalArgumentException ia) {
                    ia.printStackTrace();
                }
            }
        });

    }

    /**
     * Fetches the page after reviewOffset and appends it. For the first page, the request carries
     * no start value.
     */
    public void loadNextPage() {
        if (loading) return;

        loading = true;
        showProgress();

        final HashMap params = new HashMap();
        if (reviewOffset > 0) {
            params.put("start", reviewOffset);
        }

        // Load enough pages of 15 to reach the item that should be selected afterwards
        if (pendingSelection > 0) {
            // Example: pendingSelection 40 gives 2 pages and a limit of 2 * 15 + 15 = 45, which
            // includes row 40. Values from 1 to 15, and 100 or more, send no limit.
            if (pendingSelection > 15 && pendingSelection < 100) {
                int pages = pendingSelection / 15;
                int limit = (pages * 15) + 15;
                params.put("limit", limit);
            }
        }

        new Thread() {
            @Override
            public void run() {
                // params is built on the calling thread and only read here.
                DebugLog.logWarningSecondary(DebugLog.getTag(), "Load Next Items " + params);

                AccountManager.getInstance().getReviews(addonId, params, new AccountManager.ResponseCallback() {
                    @Override
                    public void onResponse(boolean success, String message, final Object data) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // loading is cleared, and the spinner and refresh indicator
                                // stopped, before the success check. A failed page can then be
                                // retried by scrolling or pulling again.
                                loading = false;
                                hideProgress();
                                if (refreshLayout.isRefreshing())
                                    refreshLayout.setRefreshing(false);

                                if (!success) {
                                    UiUtils.showError(context, (JSONObject) data);
                                    return;
                                }

                                try {
                                    if (data instanceof JSONObject) {
                                        JSONArray responseData = ((JSONObject) data).getJSONArray("reviews");
                                        List result = AddonParser.parseArray(responseData);

                                        setReviews(result);
                                        // The offset grows by the number of rows received, not by
                                        // a fixed page size; for example, 15 then 7 rows give 22.
                                        // An empty page sets allLoaded, which ends paging until
                                        // reload.
                                        reviewOffset = reviewOffset + result.size();

                                        if (result.size() == 0)
                                            allLoaded = true;

                                        // The block state is parsed separately. Any exception
                                        // there is printed, and the empty-view update below still
                                        // runs.
                                        try {
                                            Map response = AddonParser.parse((JSONObject) data);
                                            showBlockedState(response);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // The empty message depends on the adapter's total row count,
                                    // so an empty later page does not show it while earlier rows
                                    // are present.
                                    if (adapter.getCount() == 0) {
                                        setEmptyVisible(true);
                                    } else {
                                        setEmptyVisible(false);
                                    }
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
     * Stores the rate and selects every star whose number is at most that rate. A rate of 3
     * selects stars 1 to 3, and 0 clears them all.
     */
    public void setRating(int rate) {
        rating = rate;

        for (ImageView iv : starViews) {
            iv.setSelected(((int) iv.getTag()) <= rating);
        }
    }

    /**
     * blocked_until takes precedence over blocked. A positive blocked_until is treated as seconds
     * and multiplied by 1000 before being formatted as a date. A value converted to 0, or a
     * blocked flag of false, hides the notice.
     */
    public void showBlockedState(Map response) {
        try {

            if (!response.containsKey("blocked_until") && !response.containsKey("blocked")) {
                blockedView.setVisibility(View.GONE);
                return;
            }

            if (response.containsKey("blocked_until")) {
                long until = TypeConverter.convertOrDefault(response.get("blocked_until"), long.class, 0).longValue();
                if (until > 0) {
                    blockedView.setVisibility(View.VISIBLE);
                    TextView blockedText = (TextView) blockedView.findViewById(R.id.blocked_text);
                    blockedText.setText(getString(R.string.error_blocked_until) + " "
                            + AddonUtils.formatOrdinalDate(until * 1000) + ".");
                    return;
                }
                blockedView.setVisibility(View.GONE);
                return;
            }
            if (response.containsKey("blocked")) {
                // A non-Boolean value makes the cast throw, and a null value throws on unboxing.
                // The catch below prints either one and leaves blockedView as it was.
                Boolean block = (Boolean) response.get("blocked");
                if (block) {
                    blockedView.setVisibility(View.VISIBLE);
                    TextView blockedText = (TextView) blockedView.findViewById(R.id.blocked_text);
                    blockedText.setText(getString(R.string.error_blocked));
                    return;
                }
                blockedView.setVisibility(View.GONE);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an action dialog for one review. If the signed-in user appears in creators, only
     * their reply and delete roles become options; every other user gets report, helpful and
     * not-helpful. Nothing is shown when the review lacks a user map with a userid.
     */
    public void showReviewOptions(final Map review, final int position) {
        DebugLog.logWarn(DebugLog.getTag(), "Review Option.." + review);

        if (review.containsKey("user")) {
            HashMap user = (HashMap) review.get("user");
            if (user.containsKey("userid")) {

                final String userId = String.valueOf(user.get("userid"));
                final Dialog dialog = new Dialog(context);
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(getLayoutInflater().inflate(R.layout.dialog_more_option, null));

                if (dialog.findViewById(R.id.title) != null)
                    ((TextView) dialog.findViewById(R.id.title)).setText("Review");

                dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                String options[] = null;

                List roles = null;

                if (creators != null) {

                    for (Object obj : creators) {

                        DebugLog.logWarn(DebugLog.getTag(), "Creators : " + obj + ":" + obj.getClass());

                        if (obj instanceof Map) {
                            Map creator = (Map) obj;

                            // Ids are compared as strings, ignoring case, so a numeric userid in
                            // the creators list can match the string id from AccountManager. Only
                            // the first matching creator's roles are used.
                            if (String.valueOf(creator.get("userid")).equalsIgnoreCase(AccountManager.getInstance().getUserId())) {
                                roles = (List) creator.get("roles");
                                break;
                            }
                        }
                    }
                }

                if (roles != null) {

                    ArrayList labels = new ArrayList();

                    for (Object role : roles) {

                        DebugLog.logWarn(DebugLog.getTag(), "Creators Role : " + role + ":" + role.getClass());

                        // Roles other than "reply" and "delete", and non-String entries, add no
                        // option. A creator with neither role gets an empty option list.
                        if (role instanceof String) {
                            int id;

                            if (String.valueOf(role).equalsIgnoreCase("reply")) {
                                id = R.string.response;
                            } else if (String.valueOf(role).equalsIgnoreCase("delete")) {
                                id = R.string.delete;
                            } else {
                                continue;
                            }

                            labels.add(getString(id));

                        }
                    }

                    options = new String[labels.size()];
                    options = (String[]) labels.toArray(options);

                } else {
                    options =
                            new String[]{
                                    getString(R.string.report),
                                    getString(R.string.helpful),
                                    getString(R.string.not_helpful)
                            };
                }

                final ListView optionList = (ListView) dialog.findViewById(R.id.list);
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                        R.layout.item_more_text, options);
                optionList.setAdapter(adapter);


                optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int optionPosition, long id) {

                        // Signed-out users get an analytics event and a toast instead of an
                        // action. The dialog closes either way.
                        if (AccountManager.getInstance().isSessionValid()) {
                            // Single-word labels still match their resource text, ignoring case.
                            // Any label that matches none of report, response or delete, such as
                            // the helpful votes, falls through to reportReview in this form; for
                            // example, a label "Not helpful" becomes "nothelpful".
                            String option = adapter.getItem(optionPosition).replaceAll(" ", "").toLowerCase();
                            if (option.equalsIgnoreCase(getString(R.string.report))) {
                                if (ReviewActivity.this.addonId != null) {
                                    Intent intent = new Intent(context, ReportActivity.class);
                                    intent.putExtra("ADDON_ID", addonId);
                                    intent.putExtra("REVIEWER_USERID", userId);
                                    startActivity(intent);
                                }
                            } else if (option.equalsIgnoreCase(getString(R.string.response))) {
                                openResponseAt(review, position);
                            } else if (option.equalsIgnoreCase(getString(R.string.delete))) {

                                requestDeleteReview(review);

                            } else {
                                reportReview(userId, option);
                            }

                        } else {
                            AnalyticsTracker.getInstance().logTrackedEvent("Open Login View", new Gson().fromJson("{'from':'review - report'}", Map.class));
                            Toast.makeText(context, getString(R.string.rate_not_sign_in), Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                });

                Window window = dialog.getWindow();
                WindowManager.LayoutParams wlp = window.getAttributes();

                // The dialog window wraps its content width instead of using the default width.
                wlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                window.setAttributes(wlp);

                dialog.show();
            }
        }

    }


    /**
     * When a new rate stat was received, the launching intent is reused as the result, carrying
     * the addon id and the RATE map as a serializable extra. Otherwise no result is set.
     */
    @Override
    public void finish() {

        if (rateResult != null) {
            Intent intent = getIntent();
            intent.putExtra("EXTRA_ADDON_ID", addonId);
            intent.putExtra("RATE", rateResult);
            setResult(RESULT_OK, intent);

        }

        super.finish();
        // This slide pair reverses the one applied in onCreate.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * Leaves reply mode, clears the paging state and the adapter, then fetches from offset zero.
     * If a load is already in flight, loadNextPage returns at once without fetching.
     */
    public void reload() {
        this.showResponseInput(-1);
        allLoaded = false;
        reviewOffset = 0;
        adapter.clear();
        adapter.notifyDataSetChanged();
        loadNextPage();
    }

    /**
     * After a one-second delay, the pull triggers reload. The refresh indicator is switched off
     * here, and the callback in loadNextPage also clears it if it is still set.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                    reload();

                    if (refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);
                }
            }, 1000);
        }
    };

    /**
     * Sends the reply typed in the open row editor. The row position comes from the tag set in
     * showResponseInput and selects the review from the adapter.
     */
    public void submitResponse() {

        if (developerResponseInput == null) {
            Toast.makeText(context, getString(R.string.error_developer_response), Toast.LENGTH_SHORT).show();
            return;
        }

        final String responseText = String.valueOf(developerResponseInput.getText());
        // The tag and text are read before showResponseInput(-1) clears developerResponseInput.
        final int position = (int) developerResponseInput.getTag();
        final HashMap item = adapter.getItem(position);
        this.showResponseInput(-1);

        showProgress();

        new Thread() {
            @Override
            public void run() {

                DebugLog.logWarn(DebugLog.getTag(), "Send Info : " + item);

                // The reply is addressed by the review author's userid. A review with no user map
                // sends nothing.
                if (item.containsKey("user")) {
                    AccountManager.getInstance().replyToReview(addonId, String.valueOf(((Map) item.get("user")).get("userid")), responseText, new AccountManager.ResponseCallback() {
                        @Override
                        public void onResponse(boolean success, String message, final Object data) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();

                                    if (!success) {
                                        if (data != null)
                                            UiUtils.showError(context, (JSONObject) data);
                                        return;
                                    }

                                    if (data instanceof JSONObject) {

                                        try {
                                            Map response = AddonParser.parse((JSONObject) data);
                                            if (response.containsKey("message"))
                                                Toast.makeText(context, String.valueOf(response.get("message")), Toast.LENGTH_SHORT).show();

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // The stored position lets setReviews scroll back to the
                                    // replied row after reload. loadNextPage raises the page limit
                                    // when that row lies beyond the first page.
                                    pendingSelection = position;

                                    reload();
                                }
                            });
                        }
                    });

                }
            }
        }.start();
    }
}
