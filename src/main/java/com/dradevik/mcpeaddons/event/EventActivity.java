package com.dradevik.mcpeaddons.event;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.dradevik.mcpeaddons.R;
import com.dradevik.mcpeaddons.layoutmanager.WrapContentGridLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The event screen, opened by EventManager.openEventActivity with "DATA" (Gson EventInfo) and
 * "FROM_DETAIL" (true when opened from the ranking screen). It lists the event's description with
 * its prize and invitation link, how to take part and the terms, in EventRankingActivity's row
 * types. The OK row postpones the event for a day when its box is checked, and opens the ranking
 * unless this screen was opened from there.
 */
public class EventActivity extends AppCompatActivity {

    private EventInfo eventInfo;
    private boolean fromDetail;
    private boolean postpone;
    private Handler handler;

    private void addRows(ArrayList<HashMap> items, String type, List list) {
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            HashMap row = new HashMap();
            row.put("TYPE", type);
            row.put("number", i + 1);
            row.put("title", String.valueOf(list.get(i)));
            items.add(row);
        }
    }

    private ArrayList<HashMap> buildItems() {
        ArrayList<HashMap> items = new ArrayList<>();

        HashMap image = new HashMap();
        image.put("TYPE", "IMAGE");
        items.add(image);

        HashMap desc = new HashMap();
        desc.put("TYPE", "DESC_LINK");
        desc.put("desc", eventInfo.description != null ? eventInfo.description : "");
        // The adapter colours the prize inside the description, so it is passed only when found there.
        if (eventInfo.prize != null && eventInfo.description != null && eventInfo.description.contains(eventInfo.prize)) {
            desc.put("prize", eventInfo.prize);
        }
        desc.put("link", eventInfo.link != null ? eventInfo.link : "Link Text");
        items.add(desc);

        HashMap howToHeader = new HashMap();
        howToHeader.put("TYPE", "HOW_TO_HEADER");
        howToHeader.put("title", "How to join");
        items.add(howToHeader);
        addRows(items, "HOW_TO", eventInfo.howTo);

        HashMap termsHeader = new HashMap();
        termsHeader.put("TYPE", "TERMS_HEADER");
        items.add(termsHeader);
        addRows(items, "TERMS", eventInfo.terms);

        HashMap ok = new HashMap();
        ok.put("TYPE", "CHECK_BUTTON");
        ok.put("link", fromDetail ? "OK" : "See Ranking");
        items.add(ok);
        return items;
    }

    private void onItemSelected(final Map data) {
        String action = String.valueOf(data.get("action"));
        if (action.equals("button_check")) {
            postpone = Boolean.TRUE.equals(data.get("checked"));
        } else if (action.equals("button_ok")) {
            if (postpone) {
                EventManager.getInstance().postponeShow(1);
            }
            if (!fromDetail) {
                EventManager.getInstance().openRankingActivity(this);
            }
            finish();
        } else if (action.contains("link")) {
            // Joins the event (or reuses the saved link) and shares the invitation link, as the
            // ranking screen does. A refusal, such as no login, only hides the progress.
            EventManager.getInstance().openEventOrJoin(this, new EventManager.ResultCallback() {
                @Override
                public void onResult(final boolean success, String cursor, Object result) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (data.get("progress") instanceof View) {
                                ((View) data.get("progress")).setVisibility(View.GONE);
                            }
                            if (success) {
                                EventManager.getInstance().shareLink(EventActivity.this, null);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.none, R.anim.modal_exit);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.modal_enter, R.anim.none);
        setContentView(R.layout.activity_event);
        handler = new Handler(getMainLooper());

        if (getIntent().hasExtra("DATA") == false) {
            finish();
            return;
        }
        eventInfo = new Gson().fromJson(getIntent().getStringExtra("DATA"), EventInfo.class);
        fromDetail = getIntent().getBooleanExtra("FROM_DETAIL", false);

        ((TextView) findViewById(R.id.txt_title)).setText(eventInfo.title);
        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.gv_list);
        recyclerView.setLayoutManager(new WrapContentGridLayoutManager(this, 1));
        EventRankingActivity.EventAdapter adapter = new EventRankingActivity.EventAdapter(this, 1, new EventRankingActivity.EventAdapter.ItemListener() {
            @Override
            public void onLastItemViewed() {
            }

            @Override
            public void onItemSelected(Object object) {
                if (object instanceof Map) {
                    EventActivity.this.onItemSelected((Map) object);
                }
            }
        });
        adapter.setItems(buildItems());
        recyclerView.setAdapter(adapter);
    }
}
