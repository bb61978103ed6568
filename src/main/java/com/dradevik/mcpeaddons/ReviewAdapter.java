/*
 * Binds review maps (user, rate, time, text, response) to recycled rows inflated from
 * item_long_review. A ViewHolder caches each row's subviews under string keys and rides in the
 * row's tag. The text, picture, username and response visibility are reset on each bind, so a
 * recycled row does not show the previous review's values there. Long text is collapsed later by a
 * LineCollapser posted to the text view. The row at selectedPosition swaps the response block for
 * a reply input; setSelectedPosition redraws, but clear and addItems do not.
 */
package com.dradevik.mcpeaddons;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import utils.TypeConverter;

public class ReviewAdapter extends BaseAdapter {

    private final Context context;
    /**
     * getItemId returns the position, so ids change whenever the list changes.
     */
    private final ArrayList<HashMap> items;
    private final LayoutInflater inflater;
    /**
     * -1 selects no row, since no position is negative.
     */
    private int selectedPosition = -1;

    /**
     * findView returns null for an unknown key; the typed form throws ClassCastException when the
     * view is not of the given class.
     */
    private static class ViewHolder{

        private Hashtable<String, View> views = new Hashtable<>();

        public View findView(String key){
            return views.get(key);
        }

        public <T>T findView(String key, Class<T> clazz){
            return clazz.cast(findView(key));
        }

        public void setView(String key, View view){
            views.put(key, view);
        }
    }

    public ReviewAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<>();
    }

    /**
     * Star i is selected when i - 1 < rate: rate 3 selects stars 1 to 3. Zero or less selects none
     * and above 5 selects all.
     */
    private void updateRatingStars(ViewHolder holder, int rate) {
        for (int i = 1; i <= 5; i++) {
            String id = "img_rate_" + i;
            ImageView imageView = holder.findView(id, ImageView.class);
            imageView.setEnabled(false);
            imageView.setSelected(i - 1 < rate );
        }
    }

    public void clear() {
        items.clear();
    }

    /**
     * Redraws so both the old and the new selected row are bound again.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    /**
     * Appends without notifying; the caller must call notifyDataSetChanged to show the new rows,
     * as with clear.
     */
    public void addItems(List<HashMap> items) {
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
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = convertView;

        // Only a new row is inflated and has its subviews looked up; attachToRoot is false because
        // the list adds the row to the parent itself.
        if (view == null) {
            ViewHolder holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_long_review, parent, false);

            holder.setView("img_profile", view.findViewById(R.id.img_profile));
            holder.setView("txt_username", view.findViewById(R.id.txt_username));
            holder.setView("txt_review", view.findViewById(R.id.txt_review_desc));
            holder.setView("btn_review_more", view.findViewById(R.id.btn_review_desc_more));
            holder.setView("txt_date", view.findViewById(R.id.txt_time));
            holder.setView("img_rate_1", view.findViewById(R.id.img_review_1));
            holder.setView("img_rate_2", view.findViewById(R.id.img_review_2));
            holder.setView("img_rate_3", view.findViewById(R.id.img_review_3));
            holder.setView("img_rate_4", view.findViewById(R.id.img_review_4));
            holder.setView("img_rate_5", view.findViewById(R.id.img_review_5));

            holder.setView("developer_response", view.findViewById(R.id.developer_response));
            holder.setView("img_profile_developer", view.findViewById(R.id.img_profile_developer));
            holder.setView("txt_username_developer", view.findViewById(R.id.txt_username_developer));
            holder.setView("txt_review_desc_developer", view.findViewById(R.id.txt_review_desc_developer));
            holder.setView("txt_time_developer", view.findViewById(R.id.txt_time_developer));

            holder.setView("developer_response_input", view.findViewById(R.id.developer_response_input));

            // The reuse path reads the holder back from this tag.
            view.setTag(holder);
        }


        HashMap item = getItem(position);

        ViewHolder holder = (ViewHolder) view.getTag();

        // Each item must carry a "user" map, and a "profile_picture" value present there must be a
        // Map.
        Map reviewer = (Map) item.get("user");
        // Only the picture needs a profile_picture map with a url; the rest is always bound.
        // Cleared first so a user without one does not show a recycled row's picture.
        holder.findView("img_profile", SimpleDraweeView.class).setImageURI((String) null);
        if (reviewer.containsKey("profile_picture")) {
            Map pictureMap = (Map) reviewer.get("profile_picture");
            if (pictureMap.containsKey("url")) {
                String url = pictureMap.get("url").toString();
                if (url != null) {
                    holder
                    .findView("img_profile", SimpleDraweeView.class)
                    .setImageURI(url);
                }
            }
        }

                //user detail
                String username;
                if (reviewer.containsKey("username")) {
                    username = reviewer.get("username").toString();
                } else {
                    username = null;
                }

                // "Unknown" is written first so a user without a username does not keep a recycled
                // row's name.
                holder
                        .findView("txt_username", TextView.class)
                        .setText("Unknown");
                if (username != null) {
                    holder
                            .findView("txt_username", TextView.class)
                            .setText(username);
                }

                // add the rating
                {
                    int rate;
                    // "rate" must hold an Integer; without it all five stars are selected.
                    if (item.containsKey("rate")){
                        rate = (Integer) item.get("rate");
                    }else{
                        rate = 5;
                    }
                    updateRatingStars(holder, rate);
                }

                {
                    //add the date
                    Integer time;
                    if (item.containsKey("time")){
                        // "time" must hold an Integer, read as seconds added to now: -3600 becomes
                        // one hour before the current time. Without it the current time is shown.
                        time = (Integer) item.get("time");
                    }else{
                        time = 0;
                    }
                    long itemTime = System.currentTimeMillis() + time * 1000L;
                    String sAgo = AddonUtils.formatTimestamp(context, itemTime);
                    holder
                    .findView("txt_date", TextView.class)
                    .setText(sAgo);
                }

                // add the text
                {
                    String text;
                    if (item.containsKey("text")){
                        text = item.get("text").toString();
                    }else{
                        text = null;
                    }

                    // "Loading" remains when the item has no "text".
                    holder
                    .findView("txt_review", TextView.class)
                    .setText("Loading");
                    if (text != null) {
                        TextView tv = holder.findView("txt_review", TextView.class);
                        tv.setText(text);

                        // A layout without the more button skips collapsing.
                        if (holder.findView("btn_review_more") != null) {
                            // check if we have more than 5 lines on the TextView
                            final View btnMore = holder.findView("btn_review_more");
                            btnMore.setVisibility(View.GONE);
                            // A reused row may hold another text's collapse state: clear it so
                            // this text is measured afresh.
                            tv.setTag(null);
                            tv.setMaxLines(Integer.MAX_VALUE);
                            // Posting defers the check until after layout, when getLineCount
                            // reflects the wrapped text.
                            tv.post(new LineCollapser(this, tv, btnMore));
                        }
                    }
                }
                {
                    // add the response
                    Map responseObj;
                    // A "response" value must be a Map.
                    if (item.containsKey("response")){
                        holder.findView("developer_response").setVisibility(View.VISIBLE);
                        responseObj = (Map) item.get("response");
                    }else{
                        holder.findView("developer_response").setVisibility(View.GONE);
                        responseObj = null;
                    }

                    // The selected row hides the response block and shows the reply input,
                    // preloaded with the existing reply and the cursor at its end.
                    if (position == selectedPosition) {
                        // gone
                        holder
                        .findView("developer_response")
                        .setVisibility(View.GONE);

                        holder
                        .findView("developer_response_input")
                        .setVisibility(View.VISIBLE);
                        // Cleared first so a recycled input does not keep another row's reply; the
                        // selection then puts the cursor at the end of the loaded text.
                        holder
                        .findView("developer_response_input", EditText.class)
                        .setText(null);

                        if (responseObj != null) {
                            if (responseObj.containsKey("text")) {
                                String
                                        response = String.valueOf(responseObj.get("text"));
                                holder
                                        .findView("developer_response_input", EditText.class)
                                        .setText(response);
                                holder
                                        .findView("developer_response_input", EditText.class)
                                        .setSelection(response.length());
                            }
                        }

                    }else{
                        // Other rows show the response block when a response exists, and keep the
                        // input hidden.
                        holder
                        .findView("developer_response_input")
                        .setVisibility(View.GONE);

                        // The response user is optional; its picture is set only from a non-null
                        // profile_picture map with a "url".
                        if (responseObj != null){
                            Map user = (Map) responseObj.get("user");

                            if (user != null){
                                if (user.containsKey("profile_picture") && user.get("profile_picture") != null){
                                    if (((Map) user.get("profile_picture")).containsKey("url")){
                                        holder
                                        .findView("img_profile_developer", SimpleDraweeView.class)
                                        .setImageURI(String.valueOf(((Map) user.get("profile_picture")).get("url")));
                                    }
                                }
                                if (user.containsKey("username")){
                                    holder
                                    .findView("txt_username_developer", TextView.class)
                                    .setText(
                                            String.format("%s", user.get("username"))
                                    );
                                }
                            }


                            // A title replaces the username just set: title "Team" shows "Team
                            // Response".
                            if (responseObj.containsKey("title")) {
                                holder
                                        .findView("txt_username_developer", TextView.class)
                                        .setText(
                                                String.format("%s Response", responseObj.get("title"))
                                        );
                            }
                            if (responseObj.containsKey("text")) {
                                holder
                                .findView("txt_review_desc_developer", TextView.class)
                                .setText(
                                        String.format("%s", responseObj.get("text"))
                                ) ;
                            }
                            // "updated" is converted to seconds as a long and multiplied into
                            // milliseconds: 60 becomes 60000.
                            if (responseObj.containsKey("updated")) {
                                holder
                                .findView("txt_time_developer", TextView.class)
                                .setText(
                                        AddonUtils.formatTimestamp(
                                                context,
                                                (long) TypeConverter.convert(
                                                        responseObj.get("updated"), long.class
                                                ) * 1000
                                        )
                                );
                            }
                        }
                    }
                }
        return view;
    }
}
