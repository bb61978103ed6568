/*
 * Shows a scrollable list of version-history entries handed over by the launching intent. onCreate
 * reads the "EXTRA_HISTORY" list, initViews wires the back button, widens the panel on tablets and
 * attaches the adapter, and showHistory copies each map entry into that adapter. Each row shows a
 * version, a relative date and a description. Long descriptions are clipped to three lines with a
 * "more" control that marks the version as expanded and redraws the list. Phones are locked to
 * portrait, and opening and closing use sideways slide animations.
 */
package com.dradevik.mcpeaddons;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import utils.DebugLog;
import utils.TypeConverter;

public class HistoryActivity extends Activity {

    public Context context;
    private RelativeLayout layout;
    private ListView listView;

    private ArrayList history;

    public ProgressDialog progressDialog;


    public View emptyView;

    private HistoryAdapter adapter;

    @Override
    public void finish() {
        super.finish();
        // Reverses the entry animation from onCreate, so the screen slides back out to the right.
        overridePendingTransition(R.anim.slide_in_from_left,R.anim.slide_out_to_right);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_from_right,R.anim.slide_out_to_left);
        setContentView(R.layout.activity_history);
        context = this;
        // Only screens of the large size class or above may rotate; smaller ones stay portrait.
        if (!MyApplication.isTablet(context)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The launching intent must carry this extra; a missing one leaves history null, and the
        // loop in showHistory would then throw.
        this.history = (ArrayList) getIntent().getSerializableExtra("EXTRA_HISTORY");

        // Must run before showHistory, which fills the adapter created here.
        initViews();

        showHistory(history);
    }

    private void initViews() {
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();

            }
        });
        ((TextView)findViewById(R.id.txt_title)).setText(getString(R.string.version_history));


        // Placing layout as per orientation
        layout = (RelativeLayout) findViewById(R.id.history_layout);
        listView = (ListView) findViewById(R.id.list_review);
        adapter = new HistoryAdapter(context);
        listView.setAdapter(adapter);

        if (MyApplication.isTablet(context)){
            // On tablets the panel takes 70% of the pixel width in wide landscape and 90%
            // otherwise; for example a 1280 px landscape screen gives 896, while an 800 px screen
            // gives 720.
            Display display =  ((Activity)context).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;

            try
            {
                int windowWidth;
                if (MyApplication.isLandscape(context) && width>=1024){
                    windowWidth = Math.round(width * 0.7f);
                }else {
                    windowWidth = Math.round(width*0.9f);
                }

                // Changed in place during onCreate, before the first layout pass, so the new width
                // is used when the view is first measured.
                layout.getLayoutParams().width = windowWidth;

            }
            catch(Exception e)
            {
                // Any failure here only logs and leaves the width from the layout file.
                e.printStackTrace();
            }

        }

        emptyView = findViewById(R.id.txt_empty);
        emptyView.setVisibility(View.GONE);

    }

    /**
     * Keeps only HashMap elements, copying each one shallowly, and appends them to what the
     * adapter already holds, so calling this twice would show every entry twice.
     */
    private void showHistory(List history) {
        ArrayList<HashMap> parsed = new ArrayList<>();
        for (Object item : history){
            if (item instanceof HashMap){
                parsed.add(new HashMap((HashMap)item));
            }
        }
        DebugLog.logWarn(DebugLog.getTag(),"Parsing... :: "+parsed);
        adapter.addItems(parsed);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        if(progressDialog!=null && progressDialog.isShowing()){
            // Dismissed before destruction so the dialog window does not outlive the activity.
            progressDialog.dismiss();
        }
        super.onDestroy();
    }


    @Override
    public void onResume() {
        super.onResume();

    }


    /**
     * Backs the list with an ordered list of entry maps plus the versions the user has expanded;
     * rows are matched to expansion by version string, so entries sharing a version expand
     * together.
     */
    private static class HistoryAdapter extends BaseAdapter {

        private final ArrayList<HashMap> items;
        /**
         * Grows by one on every "more" click, duplicates included; it is only queried with
         * contains.
         */
        public final ArrayList<String> expandedVersions;
        private final LayoutInflater inflater;
        private final Context context;

        public HistoryAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = new ArrayList<>();
            expandedVersions = new ArrayList<>();
        }

        public void addItems(List<HashMap> items){
            this.items.addAll(items);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public HashMap getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            View rowView = view;
            // reuse views
            if (rowView == null) {
                ViewHolder viewHolder = new ViewHolder();
                rowView = inflater.inflate(R.layout.item_history_detail, viewGroup, false);

                viewHolder.setView("tv_version_string",rowView.findViewById(R.id.tv_version_string));
                viewHolder.setView("tv_version_date",rowView.findViewById(R.id.tv_version_date));
                viewHolder.setView("tv_version_desc",rowView.findViewById(R.id.tv_version_desc));
                viewHolder.setView("tv_more",rowView.findViewById(R.id.tv_more));
                // cache view fields into the holder
                rowView.setTag(viewHolder);

            }

            HashMap item = getItem(position);


            // get the holder first, then set the text
            final ViewHolder holder = (ViewHolder) rowView.getTag();

            String version = null;
            if (item.containsKey("version")){
                // A missing "version" key leaves null and the row keeps "Loading"; a present value
                // that cannot become a String falls back to "Unknown".
                version = TypeConverter.convertOrDefault(item.get("version"),String.class,"Unknown");
            }
            // Reset first because a recycled row would otherwise keep the previous row's version.
            holder.findTyped("tv_version_string", TextView.class).setText("Loading");
            if (version!=null){
                holder.findTyped("tv_version_string", TextView.class).setText(version);
            }

            if (item.containsKey("updated")){
                // Accepts Double, Float, Long or Integer; any other type stays 0 and is then shown
                // as the current time.
                long timestamp = 0;
                if (item.get("updated") instanceof Double){
                    timestamp =  ((Double)item.get("updated")).longValue();
                }else if (item.get("updated") instanceof Float){
                    timestamp =  ((Float)item.get("updated")).longValue();
                }else if (item.get("updated") instanceof Long){
                    timestamp =  ((Long)item.get("updated")).longValue();
                }else if (item.get("updated") instanceof Integer){
                    timestamp =  ((Integer)item.get("updated")).longValue();
                }
                // seconds to milliseconds, falling back to the current time
                if (timestamp == 0){
                    timestamp = System.currentTimeMillis();
                }else {
                    timestamp = timestamp*1000;
                }
                ((TextView)holder.findView("tv_version_date")).setText(AddonUtils.formatRecentTime(context,timestamp,7));
                // Captured as final for the listener; a click records the version and redraws, so
                // the next getView for it skips clipping.
                final String versionRef = version;
                holder.findTyped("tv_more", TextView.class).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        expandedVersions.add(versionRef);
                        notifyDataSetChanged();
                    }
                });
            }else {
                ((TextView)holder.findView("tv_version_date")).setText(AddonUtils.formatRecentTime(context,0,7));
                final String versionRef = version;
                holder.findTyped("tv_more", TextView.class).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        expandedVersions.add(versionRef);
                        notifyDataSetChanged();
                    }
                });
                holder.findTyped("tv_version_desc", TextView.class).setText("Loading");
            }

            String text = null;
            if (item.containsKey("text")){
                text = item.get("text").toString();
            }
            // Description, line limit and "more" are reset on every bind because recycled rows
            // carry the previous row's state.
            holder.findTyped("tv_version_desc", TextView.class).setText("Loading");
            holder.findTyped("tv_version_desc", TextView.class).setMaxLines(Integer.MAX_VALUE);
            holder.findTyped("tv_more", TextView.class).setVisibility(View.GONE);
            if (text!=null){

                // Clipping applies only to rows with a known version that is not yet expanded;
                // rows without a version always show the full text.
                if (version!=null && !expandedVersions.contains(version)){

                    // Splits on the platform line separator; four or more lines, or more than 100
                    // characters, clip to three lines, so a 101-character single line gets "more"
                    // while three 20-character lines do not.
                    String lines[] = text.split(System.getProperty("line.separator"));

                    if (lines.length>3 || text.length() > 100){
                        holder.findTyped("tv_version_desc", TextView.class).setMaxLines(3);
                        holder.findTyped("tv_more", TextView.class).setVisibility(View.VISIBLE);
                    }else {
                        holder.findTyped("tv_more", TextView.class).setVisibility(View.GONE);
                    }
                }else {
                    holder.findTyped("tv_version_desc", TextView.class).setMaxLines(Integer.MAX_VALUE);
                    holder.findTyped("tv_more", TextView.class).setVisibility(View.GONE);
                }

                // Set last; with no "text" key the description stays "Loading".
                holder.findTyped("tv_version_desc", TextView.class).setText(text);

            }


            return rowView;
        }

        /**
         * Holder for the list items.
         */
        private static class ViewHolder{
            private Hashtable<String,View> views;
            ViewHolder(){
                views = new Hashtable<>();
            }
            View findView(String id){
                return views.get(id);
            }
            <T> T findTyped(String id,Class<T> type){
                return type.cast(findView(id));
            }
            void setView(String id,View view){
                views.put(id,view);
            }
        }
    }

}
