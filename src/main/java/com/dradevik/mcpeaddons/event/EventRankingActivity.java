/*
 * Shows an event's ranking screen: the event title, its date range or a live countdown, a list of
 * ranked users under a promotion row and a header, and a footer with the current user's own rank.
 * onCreate reads the event from a JSON intent extra, then initViews wires the views and starts the
 * first load. loadRanking fetches on a background thread and posts the parsed result to the main
 * thread. There bindMyRank fills the footer and addRankItems builds the row maps that the nested
 * adapter turns into typed rows. Pull-to-refresh, a successful invite action and a matching
 * activity result all go through reload, which clears both row lists before loading again.
 */
package com.dradevik.mcpeaddons.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.dradevik.mcpeaddons.MyApplication;
import com.dradevik.mcpeaddons.R;
import com.dradevik.mcpeaddons.layoutmanager.WrapContentGridLayoutManager;
import com.dradevik.mcpeaddons.AddonUtils;
import com.dradevik.mcpeaddons.AddonParser;
import com.dradevik.mcpeaddons.UiUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import utils.TypeConverter;
import utils.DebugLog;

/**
 * Event state and network calls go through EventManager's singleton. Besides view references, this
 * class keeps the parsed event, the row list and the countdown timer.
 */
public class EventRankingActivity extends AppCompatActivity {

    /**
     * Set to the activity itself in onCreate. The code casts it back to Activity for the window
     * manager and for sharing, so it must stay an Activity.
     */
    public Context context;
    /**
     * Bound to the main looper. Background callbacks post through it so every view update runs on
     * the UI thread.
     */
    public Handler handler;
    public SwipeRefreshLayout refreshLayout;
    public TextView durationText;
    private RecyclerView recyclerView;

    private EventAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private View emptyView;

    /**
     * The row maps the activity builds for the list. addRankItems adds the header rows only while
     * it is empty, so reload must clear it before loading again.
     */
    private ArrayList items;
    /**
     * Parsed from the intent in onCreate. Its from and to fields are seconds since the epoch, and
     * the title, dates, countdown and link row all read it.
     */
    private EventInfo eventInfo;
    /**
     * Replaced on each updateCountdown call. The old timer is cancelled first, so reloads never
     * leave two timers writing the same text.
     */
    public CountDownTimer countDownTimer;

    /**
     * Treats the timestamp as seconds and scales it by 1000 for Calendar. It formats the month
     * abbreviation and day in the device's default locale and time zone, and initViews joins two
     * of these as "MMM dd ~ MMM dd".
     */
    private String formatDate(long timestamp) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp * 1000);
        return DateFormat.format("MMM dd", c).toString();
    }

    /**
     * Only tablets are resized; phones keep the layout's width. Landscape screens at least 1024 px
     * wide get 70% of the width and every other tablet case gets 90%, so 1280 gives 896 px and 800
     * gives 720 px. The footer takes the same width so it lines up with the list.
     */
    private void resizeLayout(int screenWidth, int screenHeight) {
        if (MyApplication.isTablet(context) == true) {
            ViewGroup.LayoutParams lp = refreshLayout.getLayoutParams();
            lp.width = Math.round(MyApplication.isLandscape(context) && screenWidth >= 1024 ? screenWidth * 0.7f : screenWidth * 0.9f);
            refreshLayout.setLayoutParams(lp);
            refreshLayout.invalidate();

            if (mFooterView != null) {
                android.view.ViewGroup.LayoutParams lp2 = mFooterView.getLayoutParams();
                lp2.width = lp.width;
                mFooterView.setLayoutParams(lp2);
                mFooterView.invalidate();
            }
        }
    }

    /**
     * Order matters here. The footer view, duration text, empty view, adapter and refresh layout
     * must all be assigned before loadRanking and bindMyRank run, because those methods and their
     * callbacks write to them. eventInfo must already be set by onCreate.
     */
    private void initViews() {
        // The left button hands off to EventManager's event screen. The right button closes this
        // screen with the modal exit animation from finish().
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventManager.getInstance().openEventActivity(context, true);
            }
        });
        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The footer container and its inner row. bindMyRank shows or hides the container, while
        // resizeLayout widens the inner row.
        myRankView = findViewById(R.id.my_rank);
        mFooterView = myRankView.findViewById(R.id.my_rank_view);

        DebugLog.logWarningSecondary(DebugLog.getTag(), "mFooterView " + mFooterView);

        ((TextView) findViewById(R.id.txt_title)).setText(eventInfo.title);

        long from = eventInfo.from;
        long to = eventInfo.to;
        // The date range shows first. updateCountdown overwrites it when the event has ended or is
        // still active, so the range stays only when the event is in neither state.
        String duration = formatDate(from) + " ~ " + formatDate(to);
        durationText = findViewById(R.id.txt_duration);
        durationText.setText(duration);

        updateCountdown();

        emptyView = findViewById(R.id.txt_empty);

        recyclerView = (RecyclerView) findViewById(R.id.gv_list);
        // A one-column grid, so every row spans the full width.
        layoutManager = new WrapContentGridLayoutManager(context, 1);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter reports taps as maps carrying an "action" key. Only actions containing
        // "link" are acted on here, so the maps from the check and OK buttons are logged and
        // otherwise ignored.
        adapter = new EventAdapter(context, 1, new EventAdapter.ItemListener() {
            @Override
            public void onLastItemViewed() {
                DebugLog.logWarningSecondary(DebugLog.getTag(), "last item viewed");
            }

            @Override
            public void onItemSelected(Object object) {
                DebugLog.logWarningSecondary(DebugLog.getTag(), "item selected " + object);
                if (object == null) {
                    return;
                }

                if (object instanceof Map == false) {
                    return;
                }

                final Map data = (Map) object;
                if (data.containsKey("action") == false) {
                    return;
                }

                if (String.valueOf(data.get("action")).contains("link")) {
                    // With no user id there is nothing to join, so the only work is hiding the
                    // spinner that the link button showed.
                    if (EventManager.getInstance().getUserId() == null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (data.containsKey("progress") == true && data.get("progress") instanceof View) {
                                    ((View) data.get("progress")).setVisibility(View.GONE);
                                }
                            }
                        });
                    } else {
                        // Joins or opens the event, then hides the spinner on the main thread
                        // whatever the outcome. Only on success does it reload the list, which can
                        // bring back the user's rank and link, and open the share flow with the
                        // activity as context.
                        EventManager.getInstance().openEventOrJoin(context, new EventManager.ResultCallback() {
                            @Override
                            public void onResult(final boolean success, String cursor, final Object result) {

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (data.containsKey("progress") == true && data.get("progress") instanceof View) {
                                            ((View) data.get("progress")).setVisibility(View.GONE);
                                        }

                                        DebugLog.logWarningSecondary(DebugLog.getTag(), "Invite Action :: " + success + " :: " + result);
                                        if (success == true) {
                                            reload();
                                            EventManager.getInstance().shareLink((Activity) context, null);
                                        }
                                    }
                                });

                            }
                        });
                    }
                }
            }
        });
        recyclerView.setAdapter(adapter);

        recyclerView.setHasFixedSize(false);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
        // The refresh listener and colors are set before loadRanking, which turns the spinner on
        // at once.
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        loadRanking();

        // Hides the footer until a loaded result supplies the user's own entry.
        bindMyRank(null);

        // Applies the tablet width once the views exist; onConfigurationChanged applies it again
        // after the screen size changes.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        resizeLayout(width, height);
    }

    /**
     * Runs the fetch on a new thread so the call never blocks the UI. The callback's work is
     * posted through handler, so the spinner, footer, list and dialogs all change on the main
     * thread.
     */
    private void loadRanking() {

        if (items == null) {
            items = new ArrayList<>();
        }

        // Empty request parameters; none for an ended event, so fetchRanking skips its active
        // check and the results load. The list is created lazily so addRankItems can test its size.
        final Map params = EventManager.getInstance().isEventEnded() ? null : new HashMap();

        refreshLayout.setRefreshing(true);
        Thread thread = new Thread() {
            @Override
            public void run() {

                EventManager.getInstance().fetchRanking(params, new EventManager.ResultCallback() {
                    @Override
                    public void onResult(final boolean success, String cursor, final Object result) {
                        DebugLog.logWarningSecondary(DebugLog.getTag(), "RESULT : " + success + " result : " + result);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The spinner stops on both success and failure.
                                refreshLayout.setRefreshing(false);
                                if (success == true) {

                                    try {
                                        JSONObject jsonObject = (JSONObject) result;
                                        // Parsing and casting errors are caught below and only
                                        // printed, which leaves the list as it was apart from the
                                        // stopped spinner.
                                        Map map = AddonParser.parse(jsonObject);

                                        // The "me" entry fills the footer and updates the saved
                                        // invite link. A "me" entry without "link" clears the
                                        // saved link.
                                        if (map.containsKey("me") == true) {
                                            Map meMap = (Map) map.get("me");
                                            bindMyRank(meMap);
                                            if (meMap.containsKey("link") == true) {
                                                EventManager.getInstance().saveLink(meMap.get("link") + "");
                                            } else {
                                                EventManager.getInstance().saveLink(null);
                                            }
                                        }

                                        if (map.containsKey("ranking") == true) {
                                            // Passes null as the fallback value, which
                                            // addRankItems treats the same as having no ranked
                                            // rows.
                                            addRankItems(TypeConverter.convertOrDefault(map.get("ranking"), List.class, null));
                                        } else {
                                            // Without a ranking the header rows and the empty view show.
                                            addRankItems(null);
                                        }

                                        // Once the event has ended, the parsed result is also
                                        // handed to a ranking dialog.
                                        if (EventManager.getInstance().isEventEnded()) {
                                            EventManager.getInstance().showRankingDialog(context, map);
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                } else {
                                    // On failure the result is cast to JSONObject for the error
                                    // display.
                                    UiUtils.showError(context, (JSONObject) result);
                                }
                            }
                        });
                    }

                });
            }
        };
        thread.start();
    }


    /**
     * Shows "Event Ended" for an ended event, or starts a one-second countdown to eventInfo.to for
     * an active one. In any other state the text is left untouched.
     */
    private void updateCountdown() {
        if (EventManager.getInstance().isEventEnded()) {
            durationText.setText("Event Ended");
        } else if (EventManager.getInstance().isEventActive()) {

            // Both values are in seconds. An end time 1,000 seconds from now gives 1,000 here,
            // which becomes a 1,000,000 ms timer.
            int remainingSeconds = eventInfo.to - (int) (Calendar.getInstance().getTimeInMillis() / 1000);

            if (countDownTimer != null) {
                countDownTimer.cancel();
            }

            countDownTimer = new CountDownTimer(remainingSeconds * 1000L, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {

                    // Stops ticking as soon as EventManager reports the event inactive, leaving
                    // the last text shown.
                    if (EventManager.getInstance().isEventActive() == false) {
                        countDownTimer.cancel();
                        return;
                    }

                    // Splits the remaining time: 3,725 seconds gives hours 1, minutes 2 and sec 5,
                    // shown as "1 : 02 : 05".
                    final long total = millisUntilFinished / 1000;
                    final int sec = (int) total % 60;
                    final int minutes = (int) (total / 60) % 60;
                    final int hours = (int) total / 3600;

                    // More than 24 hours shows whole days rounded down, so 55 hours gives "2 days
                    // left" and 25 hours gives "1 days left". Exactly 24 whole hours, from 86,400
                    // to 89,999 seconds, gives "1 day left".
                    if (hours > 24) {
                        durationText.setText(hours / 24 + " days left");
                    } else if (hours == 24) {
                        durationText.setText("1 day left");
                    } else {
                        durationText.setText(String.format("%d : %02d : %02d", hours, minutes, sec));
                    }
                }

                @Override
                public void onFinish() {
                    // Reached when the timer runs out without the inactive check stopping it
                    // first.
                    durationText.setText("Not available");
                }
            };

            countDownTimer.start();
        }
    }


    /**
     * Turns row maps into views. getItemViewType maps the "TYPE" string to a layout number,
     * onCreateViewHolder inflates that layout and registers its widgets by key, and
     * onBindViewHolder fills whichever keyed widgets the holder has from the map's values.
     */
    static class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder> {

        /**
         * Keeps a holder's widgets in a key table so one bind method can serve every layout. A key
         * the layout did not register returns null, and that part of the bind is skipped.
         */
        public static class EventViewHolder extends RecyclerView.ViewHolder {

            private Hashtable<String, View> views;

            public EventViewHolder(View view) {
                super(view);
                views = new Hashtable<>();
            }

            public View findView(String key) {
                return views.get(key);
            }

            /**
             * Class.cast throws ClassCastException if the stored view is not of the requested
             * type, and passes a null lookup through as null.
             */
            public <T> T findViewAs(String key, Class<T> clazz) {
                return clazz.cast(findView(key));
            }

            public void putView(String key, View view) {
                views.put(key, view);
            }
        }

        private final Context context;
        private final LayoutInflater inflater;
        ItemListener listener;

        /**
         * The adapter's own list, separate from the activity's. setItems only appends to it.
         */
        private final ArrayList<HashMap> items;

        /**
         * A null listener leaves the field null, and every callback site checks for that.
         */
        public EventAdapter(Context context, int savedGridSize, ItemListener listener) {

            if (listener != null) {
                this.listener = listener;
            }

            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            items = new ArrayList<>();

            Display display = ((Activity) this.context).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
        }


        private HashMap getItem(int position) {
            return items.get(position);
        }

        /**
         * Only empties the list. Callers must notify the RecyclerView themselves, as reload does.
         */
        public void clearItems() {
            items.clear();

        }

        private void notifyLastItemViewed() {
            if (listener != null) {
                DebugLog.logWarningSecondary(DebugLog.getTag(), "Last Item viewed...... listener called..");
                listener.onLastItemViewed();
            }
        }

        /**
         * Fills each registered widget from the row map. A widget the layout lacks, or a key the
         * map lacks, is skipped, so that part keeps whatever the recycled view last held.
         */
        public void onBindViewHolder(EventViewHolder holder, int position) {

            // Binding the final position, such as position 4 of 5 rows, reports the last item
            // viewed before the row is filled.
            if (getItemCount() <= position + 1) {
                DebugLog.logWarningSecondary(DebugLog.getTag(), "Last Item viewed......");
                notifyLastItemViewed();
            }

            final HashMap item = getItem(position);

            if (holder.findView("txt_desc") != null) {
                TextView textView = holder.findViewAs("txt_desc", TextView.class);

                if (item.containsKey("desc") == true) {
                    textView.setText(String.valueOf(item.get("desc")));
                }

                // Colors the first occurrence of the prize text in white within the description
                // set above. It runs only when that text is non-empty.
                if (item.containsKey("prize") == true) {

                    if (textView.getText().length() > 0) {
                        String source = textView.getText().toString();
                        String word = String.valueOf(item.get("prize"));
                        Spannable spannable = new SpannableString(source);
                        spannable.setSpan(
                                new ForegroundColorSpan(Color.WHITE),
                                source.indexOf(word),
                                source.indexOf(word) + word.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        textView.setText(spannable, TextView.BufferType.SPANNABLE);
                    }
                }
            }

            if (holder.findView("btn_link") != null) {

                // Works on a copy, so the spinner view and action key added for the listener never
                // end up in the adapter's own row map.
                final HashMap data = new HashMap(item);

                if (holder.findView("progress") != null) {
                    data.put("progress", holder.findView("progress"));
                }

                holder.findView("btn_link").setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Taps are ignored once the event has ended, so no spinner shows.
                        if (EventManager.getInstance().isEventEnded() == true) {
                            return;
                        }

                        // Shows the row's spinner. The activity's listener hides it when its join
                        // request returns, or at once if there is no user id.
                        if (data.containsKey("progress") == true && data.get("progress") instanceof View) {
                            ((View) data.get("progress")).setVisibility(View.VISIBLE);
                        }

                        data.put("action", "button_link");

                        if (listener != null) {
                            listener.onItemSelected(data);
                        }
                    }
                });
            }

            if (holder.findView("txt_number") != null) {
                if (item.containsKey("number") == true) {
                    holder.findViewAs("txt_number", TextView.class).setText(item.get("number") + "");
                }
            }

            if (holder.findView("txt_title") != null) {
                if (item.containsKey("title") == true) {
                    holder.findViewAs("txt_title", TextView.class).setText(item.get("title") + "");
                }
            }

            if (holder.findView("btn_check") != null) {

                final ImageButton checkButton = holder.findViewAs("btn_check", ImageButton.class);
                checkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The toggled state lives only on the button, and the reported map carries
                        // it as "checked".
                        checkButton.setSelected(!checkButton.isSelected());

                        HashMap map = new HashMap(item);
                        map.put("action", "button_check");
                        map.put("checked", checkButton.isSelected());

                        if (listener != null) {
                            listener.onItemSelected(map);
                        }
                    }
                });
            }
            if (holder.findView("btn_ok") != null) {
                holder.findView("btn_ok").setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each tap sends a fresh copy tagged "button_ok", so the row map itself is
                        // not changed.
                        HashMap map = new HashMap(item);
                        map.put("action", "button_ok");

                        if (listener != null) {
                            listener.onItemSelected(map);
                        }
                    }
                });
            }
            if (holder.findView("btn_title") != null) {
                // The link text becomes the button's label; for the promotion row that is
                // eventInfo.link or its placeholder.
                if (item.containsKey("link") == true) {
                    holder.findViewAs("btn_title", TextView.class).setText(item.get("link") + "");
                }
            }

            if (item.containsKey("n")) {
                // The cast requires an Integer value. Ranks 1 to 3 get a medal image and the rest
                // hide it. txt_grade shows the number only for ranks above 3.
                int ranking = (int) item.get("n");
                if (holder.findView("iv_grade") != null) {

                    if(ranking > 0 && ranking <= 3){
                        holder.findView("iv_grade").setVisibility(View.VISIBLE);

                        if(ranking == 1){
                            holder.findViewAs("iv_grade", ImageView.class).setImageResource(R.drawable.grade_1_st);
                        }else if(ranking == 2){
                            holder.findViewAs("iv_grade", ImageView.class).setImageResource(R.drawable.grade_2_nd);
                        }else if(ranking == 3){
                            holder.findViewAs("iv_grade", ImageView.class).setImageResource(R.drawable.grade_3_rd);
                        }
                    } else {
                        holder.findView("iv_grade").setVisibility(View.GONE);
                    }
                }
                if (holder.findView("txt_grade") != null) {
                    TextView textView = holder.findViewAs("txt_grade", TextView.class);
                    if (ranking > 3) {
                        textView.setText(String.valueOf(ranking));
                    } else {
                        textView.setText("");
                    }
                }
            }

            if (holder.findView("txt_count") != null) {
                TextView textView = holder.findViewAs("txt_count", TextView.class);
                if (item.containsKey("count") == true) {
                    try {
                        // The cast succeeds only for an Integer; any other value lands in the
                        // catch and is shown in its string form. Counts above 1,000,000 pass true
                        // as the second argument to formatCount.
                        int count = (int) item.get("count");
                        textView.setText(AddonUtils.formatCount(count, count > 1000000));
                    } catch (Exception e) {
                        textView.setText(String.valueOf(item.get("count")));

                    }
                }
            }

            // Masks list usernames. An empty name becomes "Unknown" and a single character is
            // shown as is. Otherwise the visible prefix is length minus 3, at least 1 and at most
            // 5. Examples: "ab" gives "a*", "abcde" gives "ab***", "abcdef" gives "abc***",
            // "abcdefgh" gives "abcde***".
            if (holder.findView("txt_username") != null) {
                if (item.containsKey("username") == true) {
                    String username = String.valueOf(item.get("username"));
                    if (username.length() == 0) {
                        username = "Unknown";
                    } else if (username.length() != 1) {
                        // Show only the leading characters and mask the rest with '*'
                        int rest;
                        int display;
                        display = username.length() - 3;
                        if (display < 1) {
                            display = 1;
                        }

                        if (display > 5) {
                            display = 5;
                        }

                        // rest is the number of masked characters; a ten-character name keeps 5
                        // and masks 5.
                        rest = username.length() - display;

                        String name = username.substring(0, display);
                        for (int i = 0; i < rest; i++) {
                            name += "*";
                        }
                        username = name;
                    }
                    holder.findViewAs("txt_username", TextView.class).setText(username);
                }
            }
        }

        /**
         * Appends rather than replaces, so the list must be cleared first or rows repeat.
         */
        public void setItems(List<HashMap> list) {

            items.addAll(list);

        }

        public int getItemCount() {
            return items.size();
        }

        /**
         * Maps the row's "TYPE" string to a layout number from 1 to 10. A missing or unknown type
         * gives 0.
         */
        @Override
        public int getItemViewType(int position) {
            int result = 0;

            HashMap map = getItem(position);

            if (map.containsKey("TYPE") == false) {
                return result;
            }

            switch (String.valueOf(map.get("TYPE"))) {
                case "IMAGE":
                    result = 1;
                    break;
                case "DESC_LINK":
                    result = 2;
                    break;
                case "IMAGE_LINK":
                    result = 3;
                    break;
                case "HOW_TO_HEADER":
                    result = 4;
                    break;
                case "HOW_TO":
                    result = 5;
                    break;
                case "TERMS_HEADER":
                    result = 6;
                    break;
                case "TERMS":
                    result = 7;
                    break;
                case "CHECK_BUTTON":
                    result = 8;
                    break;
                case "RANK_HEADER":
                    result = 9;
                    break;
                case "RANK":
                    result = 10;
                    break;
                default:
                    break;
            }

            return result;

        }

        /**
         * Each case inflates one layout and registers only the widgets onBindViewHolder may fill.
         * The image and terms header layouts (types 1 and 6) register none, so binding leaves them
         * as inflated. Type 0 and any other number fall back to the image layout.
         */
        @Override
        public EventViewHolder onCreateViewHolder(ViewGroup parent, int type) {

            EventViewHolder holder;

            switch (type) {
                case 1: {
                    View view = inflater.inflate(R.layout.item_event_image, parent, false);
                    holder = new EventViewHolder(view);
                    break;
                }
                case 2: {
                    View view = inflater.inflate(R.layout.item_event_desc_link, parent, false);
                    holder = new EventViewHolder(view);
                    holder.putView("txt_desc", view.findViewById(R.id.txt_desc));
                    holder.putView("btn_link", view.findViewById(R.id.btn_link));
                    holder.putView("btn_title", view.findViewById(R.id.btn_title));
                    holder.putView("progress", view.findViewById(R.id.progress));
                    break;
                }

                case 3: {
                    View view = inflater.inflate(R.layout.item_event_image_link, parent, false);
                    holder = new EventViewHolder(view);
                    holder.putView("btn_title", view.findViewById(R.id.btn_title));
                    holder.putView("btn_link", view.findViewById(R.id.btn_link));
                    holder.putView("progress", view.findViewById(R.id.progress));
                    break;
                }

                case 4: {
                    View view = inflater.inflate(R.layout.item_event_header, parent, false);
                    holder = new EventViewHolder(view);
                    holder.putView("txt_title", view.findViewById(R.id.txt_title));
                    break;
                }

                case 5: {
                    View view = inflater.inflate(R.layout.item_event_how_to, parent, false);
                    holder = new EventViewHolder(view);
                    holder.putView("txt_number", view.findViewById(R.id.txt_number));
                    holder.putView("txt_title", view.findViewById(R.id.txt_title));
                    break;
                }
                case 6: {
                    View view = inflater.inflate(R.layout.item_event_terms_header, parent, false);
                    holder = new EventViewHolder(view);
                    break;
                }

                case 7: {
                    View view = inflater.inflate(R.layout.item_event_terms, parent, false);
                    holder = new EventViewHolder(view);
                    holder.putView("txt_number", view.findViewById(R.id.txt_number));
                    holder.putView("txt_title", view.findViewById(R.id.txt_title));
                    break;
                }
                case 8: {
                    View view = inflater.inflate(R.layout.item_event_ok_with_checkbox, parent, false);
                    holder = new EventViewHolder(view);
                    holder.putView("btn_check", view.findViewById(R.id.btn_check));
                    holder.putView("btn_ok", view.findViewById(R.id.btn_ok));
                    holder.putView("btn_title", view.findViewById(R.id.btn_title));
                    break;
                }

                case 9: {
                    View view = inflater.inflate(R.layout.item_event_ranking_header, parent, false);
                    holder = new EventViewHolder(view);
                    holder.putView("txt_title", view.findViewById(R.id.txt_title));
                    break;
                }

                case 10: {
                    View view = inflater.inflate(R.layout.item_event_ranking_content, parent, false);
                    holder = new EventViewHolder(view);
                    holder.putView("iv_grade", view.findViewById(R.id.iv_grade));
                    holder.putView("txt_grade", view.findViewById(R.id.txt_grade));
                    holder.putView("txt_username", view.findViewById(R.id.txt_username));
                    holder.putView("txt_count", view.findViewById(R.id.txt_count));
                    break;
                }

                default: {
                    View view = inflater.inflate(R.layout.item_event_image, parent, false);
                    holder = new EventViewHolder(view);
                    break;
                }
            }

            return holder;

        }


        /**
         * Implemented by the activity. onItemSelected receives a copied row map with an "action"
         * key and, for link rows, the spinner view under "progress".
         */
        public interface ItemListener {
            public void onLastItemViewed();

            public void onItemSelected(Object data);

        }

    }


    /**
     * Builds the activity's row list and hands it to the adapter. A call on an empty list first
     * adds two fixed rows, the promotion link row and the ranking header, before any ranked
     * entries.
     */
    public void addRankItems(List list) {

        if (items.size() == 0) {

            {
                HashMap value = new HashMap<>();
                value.put("TYPE", "IMAGE_LINK");
                value.put("image", R.drawable.promotion_img_2);
                // Falls back to placeholder text when the event has no link.
                value.put("link", eventInfo.link != null ? eventInfo.link : "Link Text");
                value.put("background", "#ffffff");
                items.add(value);
            }

            {
                HashMap value = new HashMap<>();
                value.put("TYPE", "RANK_HEADER");
                value.put("background", "#ffffff");
                items.add(value);
            }

            DebugLog.logWarningSecondary(DebugLog.getTag(), "ITEMS :: " + items);
        }

        if (list != null) {

            // Each entry is copied into a fresh map tagged as a RANK row. An entry that is not a
            // Map throws in the cast and is skipped, so a list of 10 with one bad entry adds 9
            // rows.
            for (Object object : list) {
                HashMap map = new HashMap();

                try {
                    Map item = (Map) object;

                    map.putAll(item);

                    map.put("TYPE", "RANK");
                    map.put("background", "#ffffff");
                    items.add(map);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
            }
        }

        // The two header rows are always there, so only the ranked rows decide the empty view.
        emptyView.setVisibility(list == null || list.isEmpty() ? View.VISIBLE : View.GONE);

        DebugLog.logWarningSecondary(DebugLog.getTag(), "ITEMS Rank :: " + items);

        // Passes the full list, headers included. Because setItems appends, this relies on the
        // adapter's list being empty, as it is after construction or reload.
        adapter.setItems(items);
        // Cached row views are dropped so every row is rebuilt for its current type on the full
        // notify.
        recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();
    }

    private View myRankView;
    private View mFooterView;

    /**
     * Fills the footer with the user's own entry. The footer stays hidden unless there is data, a
     * user id and a saved link. Rank, medal and count follow the list's rules, with the
     * differences noted below.
     */
    public void bindMyRank(Map data) {
        if (data == null || EventManager.getInstance().getUserId() == null || EventManager.getInstance().getSavedLink() == null) {
            myRankView.setVisibility(View.GONE);
        } else {
            DebugLog.logWarningSecondary(DebugLog.getTag(), "My RANK :: " + data);

            myRankView.setVisibility(View.VISIBLE);

            TextView txt_ranking = (TextView) myRankView.findViewById(R.id.txt_grade);

            ImageView iv_grade = (ImageView) myRankView.findViewById(R.id.iv_grade);

            TextView txt_username = (TextView) myRankView.findViewById(R.id.txt_title);
            TextView txt_score = (TextView) myRankView.findViewById(R.id.txt_count);

            // A missing "n" counts as 0, which shows no medal and an empty rank; -1 shows "-".
            int ranking = 0;
            if(data.containsKey("n") == true){
                ranking = (int) data.get("n");
            }

            if(iv_grade != null) {

                if(ranking >= 1 && ranking <= 3){
                    iv_grade.setVisibility(View.VISIBLE);

                    if(ranking == 1){
                        iv_grade.setImageResource(R.drawable.grade_1_st);
                    }else if(ranking == 2){
                        iv_grade.setImageResource(R.drawable.grade_2_nd);
                    }else if(ranking == 3){
                        iv_grade.setImageResource(R.drawable.grade_3_rd);
                    }
                } else {
                    // INVISIBLE keeps the medal's space in the footer, where list rows use GONE.
                    iv_grade.setVisibility(View.INVISIBLE);
                }
            }

            if(txt_ranking != null) {
                if(ranking == -1){
                    txt_ranking.setText("-");
                }else if (ranking > 3) {
                    txt_ranking.setText(String.valueOf(ranking));
                } else {
                    txt_ranking.setText("");
                }
            }


            if (txt_username != null && data.containsKey("username") == true) {
                // The footer shows the full username, unlike the masked names in list rows.
                txt_username.setText(String.valueOf(data.get("username")));
            }

            if (txt_score != null && data.containsKey("count") == true) {
                try {
                    // A count that is not an Integer falls back to its string form, as in the
                    // list.
                    int count = (int) data.get("count");
                    txt_score.setText(AddonUtils.formatCount(count, count > 1000000));
                } catch (Exception e) {
                    e.printStackTrace();
                    txt_score.setText(String.valueOf(data.get("count")));
                }
            }
        }
    }

    /**
     * Clears both the activity's list and the adapter's list, so addRankItems adds the header rows
     * again and setItems does not duplicate them. It then fetches again and restarts the countdown
     * with a fresh timer.
     */
    public void reload() {
        items.clear();
        adapter.clearItems();
        recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();

        DebugLog.logWarningSecondary(DebugLog.getTag(), "OnRefresh..");
        loadRanking();
        updateCountdown();
    }

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Waits one second before reloading. The spinner is turned off right after reload
            // starts the background fetch, and loadRanking's callback turns it off again when the
            // result arrives.
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                    reload();

                    if (refreshLayout.isRefreshing() == true) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            }, 1000);
        }
    };

    @Override
    public void finish() {
        super.finish();

        // Plays the modal exit animation, which pairs with the enter animation set in onCreate.
        overridePendingTransition(R.anim.none, R.anim.modal_exit);
    }

    @Override
    protected void onDestroy() {
        // The countdown would otherwise keep ticking into this screen's views after it is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        DebugLog.logWarningSecondary(DebugLog.getTag(), "Activity Result..." + data + ", " + requestCode);

        // Only an OK result for request code 999 reloads the list; all other results are ignored.
        if (resultCode == RESULT_OK && requestCode == 999) {
            reload();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reads the display size after the change and applies the tablet width rules again.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        DebugLog.logDebug(DebugLog.getTag(), "Screen Orientation " + width + ", " + height);

        resizeLayout(width, height);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.modal_enter, R.anim.none);

        setContentView(R.layout.activity_event_ranking);

        // context and handler are set before anything else, since initViews and every callback use
        // them.
        context = this;
        handler = new Handler(getMainLooper());

        // Phones are locked to portrait. Tablets may rotate, and resizeLayout handles their width.
        if (MyApplication.isTablet(context) == false) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Without the DATA extra there is no event to show, so the screen closes before any view
        // is set up.
        if (getIntent().hasExtra("DATA") == false) {
            DebugLog.logWarningSecondary(DebugLog.getTag(), "Not found data");
            finish();
            return;
        }

        Gson gson = new Gson();

        // The extra is a JSON string that Gson maps onto EventInfo. initViews reads its title,
        // dates and link.
        eventInfo = gson.fromJson(getIntent().getStringExtra("DATA"), EventInfo.class);

        initViews();
    }

}
