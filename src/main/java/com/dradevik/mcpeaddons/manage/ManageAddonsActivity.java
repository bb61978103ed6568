/*
 * Lists addon files on two tabs: downloaded files under the app's Download directory (or, when
 * that directory is absent, file paths kept in the "PREF_MCPE_ADDONS" preferences), and pack
 * folders in the game's behavior_packs and resource_packs folders. refresh and search clear the
 * shared lists, show a progress dialog and post scanAddons, which fills addonList and
 * installedList, sorts downloaded rows by each addon's newest file date, then rebuilds the spinner
 * and list on the main looper. Each row is a HashMap with string keys. onCreateView must create
 * the lists, handlers and adapter before onResume starts the first scan.
 */
package com.dradevik.mcpeaddons.manage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.dradevik.mcpeaddons.AddonDetailActivity;
import com.dradevik.mcpeaddons.Addon;
import com.dradevik.mcpeaddons.AddonUtils;
import com.dradevik.mcpeaddons.DownloadManager;
import com.dradevik.mcpeaddons.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import utils.AnalyticsTracker;
import utils.DebugLog;

public class ManageAddonsActivity extends Fragment {

    public View rootView;
    public ListView listView;
    public View emptyView;
    public ProgressDialog progressDialog;

    public AddonAdapter adapter;
    public SwipeRefreshLayout refreshLayout;
    private Button downloadedTab, installedTab;
    /**
     * 0 selects the downloaded tab (addonList, with a remove button that deletes at once), 1 the
     * installed tab (installedList, uninstall after a confirmation dialog); set by onTabSelected
     * and setupViews.
     */
    public int tabMode = 0;


    /**
     * Set in onAttach, which runs before onCreateView reads preferences and builds views with it;
     * every resource lookup, toast and dialog here depends on it.
     */
    private Context context;
    /**
     * Bound to the main looper in onCreateView, so dialog, empty-message and list updates posted
     * through it run on the UI thread whichever thread posts them.
     */
    private Handler mainHandler;
    private SharedPreferences prefs;

    /**
     * File extensions met by addFileEntry, compared ignoring case so "McPack" and "mcpack" count
     * once and the first spelling seen is kept; updateFilters turns them into spinner labels after
     * the "all" label.
     */
    private ArrayList<String> categories = new ArrayList<>();
    /**
     * Maps an addon id to the newest lastModified date among that addon's files; scanAddons copies
     * each value into the matching rows as "addon_recent" for sorting. Values are read back with a
     * cast to Date.
     */
    private HashMap recentDates = new HashMap();


    /**
     * Swipe to refresh
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Waits 500 ms before showing the spinner and reloading; refresh empties the lists and
            // adapter before the scan is posted.
            ManageAddonsActivity.this.refreshLayout.postDelayed(new Runnable() {
                public void run() {
                    ManageAddonsActivity.this.refreshLayout.setRefreshing(true);
                    ManageAddonsActivity.this.refresh();
                }
            },500);
        }
    };
    /**
     * Created without a looper argument, so it binds to the looper of the thread that constructs
     * the fragment; startLoading posts scanAddons through it.
     */
    Handler handler = new Handler();
    /**
     * Index 0 always holds an "all" label; the selected entry's text is passed to
     * adapter.setFilter as the category to match.
     */
    public String[] filterLabels;
    private Spinner filterSpinner;

    private EditText searchField;
    /**
     * Trimmed text from search(); null or empty keeps every row, otherwise scanAddons and
     * addFileEntry keep only rows whose name contains it ignoring case. refresh does not reset it,
     * so a later resume rescans with the last query.
     */
    private String searchQuery;

    /**
     * tab click listener
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // onTabSelected sets tabMode and posts a rescan; the spinner and list are then rebuilt
            // at once from the current lists for the new tab, and rebuilt again when the posted
            // scan ends.
            ManageAddonsActivity.this.onTabSelected(view);
            ManageAddonsActivity.this.updateFilters();
            ManageAddonsActivity.this.updateList();
        }
    };
    /**
     * Rows for the downloaded tab, while installedList holds rows for the installed tab; both are
     * created in onCreateView and emptied by refresh or search before scanAddons appends to them.
     */
    private ArrayList addonList;
    private ArrayList installedList;
    /**
     * Text of the current spinner entry; addItems reapplies it so a freshly loaded list stays
     * filtered.
     */
    public String selectedFilter;


    /**
     * Deletes a file or a directory with all its contents.
     * @param directory file or directory to delete
     */
    private void deleteRecursively(File directory){
        // Children are deleted first so each directory is empty by the time delete is called on
        // it, since File.delete fails on a non-empty directory; its boolean result is not checked.
        if (directory.isDirectory()) {
            File[] children = directory.listFiles();
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        directory.delete();

    }

    /**
     * Builds one row from a file and appends it when its name passes the search. Example:
     * "/…/Download/abc/Castle.mcworld" with title "abc" gives name "Castle" and category
     * "mcworld". With a title, the stored addon whose id equals it ignoring case supplies "title"
     * and "addonid" and its newest date goes into recentDates; with a null title the row is marked
     * "empty".
     */
    private void addFileEntry(File file,String title){
        Map<String, Object> row = new HashMap<String, Object>();
        String name = file.getName();
        int dot = file.getName().lastIndexOf(".");
        // Drops only the last extension, so "pack.v2.mcpack" becomes "pack.v2".
        name = name.substring(0, dot);
        // Category is the text after the last dot of the full path, so "pack.v2.mcpack" gives
        // "mcpack".
        String type = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf(".") + 1);
        row.put("path", file.getAbsolutePath());
        row.put("name", name);
        row.put("category", type);

        boolean newType = true;

        // A type is added only when no listed entry equals it ignoring case; an empty list takes
        // the first type directly.
        if (categories.size() > 0) {
            for (String t : categories) {
                if (t.equalsIgnoreCase(type)) {
                    newType = false;
                    break;
                }
            }
            if (newType) {
                categories.add(type);
            }
        } else {
            categories.add(type);
        }
        Date date = new Date(file.lastModified());
        row.put("date", date);
        DebugLog.logDebug(DebugLog.getTag(), "ADDONS :: " + row);
        // A null or empty query keeps every row; otherwise the name must contain the query
        // ignoring case, so "cas" keeps "Castle".
        if(searchQuery == null || searchQuery.length() <= 0 || (searchQuery != null && searchQuery.length() > 0 && name.toLowerCase().contains(searchQuery.toLowerCase()))){
            if( title != null ) {
                // Stored addons are loaded again for each titled file. A titled row whose id
                // matches no stored addon is added without "title" or "addonid".
                List<Addon> addons= AddonUtils.loadStoredAddons(context);
                if (addons != null) {
                    for (Addon addon : addons) {
                        DebugLog.logDebug(DebugLog.getTag(), "ITEMS... " + addon.toString());
                        if (addon.getId().equalsIgnoreCase(title)) {
                            row.put("title", addon.getTitle());
                            row.put("addonid", addon.getId());
                            // Keeps the later of the two dates, so files dated 10:00 and 12:00
                            // leave 12:00 in recentDates in either scan order.
                            if (recentDates.containsKey(addon.getId())) {
                                long latest = ((Date) recentDates.get(addon.getId())).getTime();
                                recentDates.put(addon.getId(), new Date(Math.max(date.getTime(), latest)));
                            } else {
                                recentDates.put(addon.getId(), date);
                            }
                        }
                    }
                }
            } else {
                // Marks a loose file lying directly in Download; getView uses it to group such
                // rows under a blank header.
                row.put("empty",true);
            }
            addonList.add(row);
        }

    }

    /**
     * Adapter
     */
    private class AddonAdapter extends BaseAdapter {

        public final Context context;
        private final LayoutInflater inflater;

        /**
         * Holds the current tab's rows; filteredItems holds those whose category equals
         * filterQuery ignoring case. Whenever filterQuery is non-null and not "all" ignoring case,
         * positions index filteredItems, otherwise allItems.
         */
        private final ArrayList<HashMap> allItems;
        private ArrayList<HashMap> filteredItems;
        private String filterQuery;

        public AddonAdapter(Context context){
            this.context = context;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            allItems = new ArrayList<>();
            filteredItems = new ArrayList<>();
        }

        /**
         * Maps the position through the same list getCount and getItem use. In filtered mode the
         * row leaves filteredItems, then the first equal map leaves allItems, with equality by
         * HashMap content. Returns the removed row.
         */
        public HashMap removeItem(int position) {
            if(filterQuery != null && !filterQuery.toLowerCase().contentEquals("all")){
                HashMap it = filteredItems.remove(position);
                allItems.remove(it);
                return it;
            }
            return allItems.remove(position);
        }

        /**
         * Empties allItems only; filteredItems keeps its old rows until setFilter runs again,
         * which addItems does.
         */
        public void clear() {
            allItems.clear();
        }

        /**
         * Rebuilds filteredItems from allItems. Example: "MCPACK" keeps rows with category
         * "mcpack". A null query leaves filteredItems empty, and getCount then falls back to
         * allItems.
         */
        public void setFilter(String query){
            filteredItems.clear();
            filterQuery = query;
            DebugLog.logDebug(DebugLog.getTag(), "Filter.. " + query);
            if (query != null) {
                query = query.toLowerCase();
                for (HashMap item : allItems) {
                    if (item.containsKey("category") && query.contentEquals(item.get("category").toString().toLowerCase())) {
                        filteredItems.add(item);
                    }
                }
            }
        }

        /**
         * Appends the rows, then reapplies selectedFilter so filteredItems covers the new rows
         * too.
         */
        public void addItems(List<HashMap> items) {
            allItems.addAll(items);
            setFilter(selectedFilter);
        }

        @Override
        public int getCount() {
            if(filterQuery != null && !filterQuery.toLowerCase().contentEquals("all")){
                return filteredItems.size();
            }
            return allItems.size();
        }

        @Override
        public HashMap getItem(int position) {
            // Returns null for a negative position so getView can ask for the row above the first
            // one without a bounds check.
            if(position < 0)return null;
            if(filterQuery != null && !filterQuery.toLowerCase().contentEquals("all")){
                return filteredItems.get(position);
            }
            return allItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; rows carry no stable id.
            return position;
        }

        //removes directly on the downloaded tab, asks for confirmation otherwise
        private View.OnClickListener uninstallListener = new View.OnClickListener() {
            // One listener serves every row; the row position comes from the button's tag, which
            // getView sets on each bind.
            public void onClick(View view) {
                final int position = (int) view.getTag();
                // On tab 0 the row is deleted at once through uninstallAddon; otherwise a dialog
                // asks first and removeAddon runs on the positive button. position is final so the
                // dialog callback can use it.
                ManageAddonsActivity owner = getActivity();
                if(owner.tabMode == 0){
                    owner.uninstallAddon(position);
                } else {
                    try {

                        new MaterialDialog.Builder(context)
                                .content(R.string.dialog_uninstall_desc)
                                .positiveColorRes(R.color.warm_pink)
                                .positiveText(R.string.dialog_uninstall)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        dialog.dismiss();
                                        removeAddon(position);
                                    }
                                })
                                .negativeColorRes(R.color.slate)
                                .negativeText(R.string.dialog_cancel)
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    } catch (MaterialDialog.DialogException e1) {
                        // If the dialog cannot be built or shown, the stack trace is printed and
                        // nothing is removed.
                        e1.printStackTrace();
                    }
                }
            }
        };



        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;

            // Inflates only when no recycled view is given; the holder stored as the view's tag
            // maps string keys to child views so recycled rows skip findViewById.
            if(convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_manage_addons, parent, false);
                holder.putView("txt_type", convertView.findViewById(R.id.txt_addon_type));
                holder.putView("txt_title", convertView.findViewById(R.id.txt_addon_title));
                holder.putView("txt_name", convertView.findViewById(R.id.txt_addon_name));
                holder.putView("txt_downloaded", convertView.findViewById(R.id.txt_addon_downloaded));
                holder.putView("btn_uninstall", convertView.findViewById(R.id.btn_uninstall));
                holder.putView("divider", convertView.findViewById(R.id.divider));

                convertView.setTag(holder);

            } else {

                holder = (ViewHolder)convertView.getTag();
            }

            //  ITEM SETUP
            HashMap item = getItem(position);

            // Each optional key shows or hides its view on every bind, since a recycled view keeps
            // the visibility of the row it showed before.
            if (item.containsKey("category")) {
                holder.getTypedView("txt_type",TextView.class).setVisibility(View.VISIBLE);
                holder.getTypedView("txt_type",TextView.class).setText(item.get("category").toString());
            } else {
                holder.getTypedView("txt_type",TextView.class).setVisibility(View.GONE);
            }
            if (item.containsKey("name")) {
                holder.getTypedView("txt_name", TextView.class).setVisibility(View.VISIBLE);
                holder.getTypedView("txt_name",TextView.class).setText(item.get("name").toString());
            } else {
                holder.getTypedView("txt_name",TextView.class).setVisibility(View.GONE);
            }
            if (item.containsKey("date")) {
                final TextView dateTxt = holder.getTypedView("txt_downloaded",TextView.class);
                dateTxt.setVisibility(View.VISIBLE);
                // A SimpleDateFormat built with no pattern uses the default locale's short
                // pattern; the date is passed in as milliseconds.
                SimpleDateFormat smf = new SimpleDateFormat();
                dateTxt.setText(smf.format(((Date)item.get("date")).getTime()));
            } else {
                holder.getView("txt_downloaded").setVisibility(View.GONE);
            }

            // The addon title shows only on the first of a run of rows sharing one addonid. Rows
            // of one addon stay adjacent because they are scanned one directory at a time, share
            // one "addon_recent" value, and Collections.sort is stable. Example: rows A, A, B show
            // titles on the first A and on B.
            if (item.containsKey("title")){
                final String currentId = String.valueOf(item.get("addonid"));
                final TextView txtTitle = holder.getTypedView("txt_title",TextView.class);
                txtTitle.setText(String.valueOf(item.get("title")));
                HashMap itemPrev = getItem(position - 1);
                if(itemPrev != null && itemPrev.containsKey("addonid") && currentId.equalsIgnoreCase(String.valueOf(itemPrev.get("addonid")))){
                    txtTitle.setVisibility(View.GONE);
                } else {
                    txtTitle.setVisibility(View.VISIBLE);
                }
                // Titled rows hide the divider.
                holder.getView("divider").setVisibility(View.GONE);

            } else {
                // The first loose-file row after a non-loose row gets a visible blank title as a
                // gap; later loose rows, and a loose row at position 0 where the row above is
                // null, show the divider.
                if(item.containsKey("empty")){
                    HashMap itemPrev = getItem(position - 1);
                    if(itemPrev != null && !itemPrev.containsKey("empty")){
                        holder.getView("txt_title").setVisibility(View.VISIBLE);
                        holder.getTypedView("txt_title",TextView.class).setText("");
                        holder.getView("divider").setVisibility(View.GONE);
                    } else {
                        holder.getView("txt_title").setVisibility(View.GONE);
                        holder.getView("divider").setVisibility(View.VISIBLE);
                    }
                } else {
                    //addon without title
                    holder.getView("txt_title").setVisibility(View.GONE);
                    holder.getView("divider").setVisibility(View.VISIBLE);
                }

            }

            // Tab 0 labels the button with the remove text, tab 1 with the uninstall text.
            String label = ManageAddonsActivity.this.context.getResources().getString(R.string.manage_addons_button_uninstall);
            if(tabMode == 0){
                label = ManageAddonsActivity.this.context.getResources().getString(R.string.manage_addons_button_remove);
            }
            // A focusable child button keeps a ListView from delivering row clicks, so the button
            // is made unfocusable to keep the item click listener working.
            holder.getTypedView("btn_uninstall", Button.class).setFocusable(false);
            holder.getTypedView("btn_uninstall", Button.class).setFocusableInTouchMode(false);
            holder.getTypedView("btn_uninstall", Button.class).setText(label);
            // The tag carries the row position read by uninstallListener.
            holder.getTypedView("btn_uninstall", Button.class).setTag(position);
            holder.getTypedView("btn_uninstall", Button.class).setOnClickListener(uninstallListener);
            return convertView;
        }

        /**
         * Inside the adapter, calls to getActivity() resolve to this method and yield the
         * enclosing fragment, not the host Activity.
         */
        final ManageAddonsActivity getActivity() {
            return ManageAddonsActivity.this;
        }

        private class ViewHolder {
            /**
             * getTypedView casts through Class.cast, which throws ClassCastException when the
             * stored view is not of the requested type.
             */
            private Hashtable<String, View> views = new Hashtable<String, View>();
            public View getView(String tag) {
                return this.views.get(tag);
            }

            public <T> T getTypedView(String tag, Class<T> type) {
                return type.cast(getView(tag));
            }

            public void putView(String tag, View view) {
                this.views.put(tag, view);
            }
        }


    }

    /**
     * Only installedList is emptied here; callers that need a full reset clear addonList and
     * recentDates themselves.
     */
    private void clearScanState(){
        installedList.clear();
    }

    /**
     * Scan storage for addons
     */
    private void startLoading(){
        // The dialog is posted to the main looper first, then the scan is posted through handler.
        showProgressDialog();
        handler.post(new Runnable() {
            @Override
            public void run() {
                   scanAddons();
            }
        });

    }

    private void showProgressDialog(){
        // Posted so it can be called from any thread. The dialog is created on first use and
        // reused; failures to attach its window are caught and printed.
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
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Top-level files of the Download directory become untitled rows. Each subdirectory is read
     * one level deep, and its name is taken as the addon id. Results are appended, so addonList
     * and recentDates must be cleared first, as refresh and search do. The installed list is
     * rebuilt from the game's pack folders, one row per folder, with category "behavior" or
     * "resource".
     */
    public void scanAddons(){
        // scanAddons appends to addonList and recentDates and reads categories without clearing
        // them, so a fresh result relies on refresh or search having emptied them first.
        clearScanState();
        String dir = DownloadManager.getInstance().getDirectory(context,"Download");
        File home = new File(dir);
        if (home.isDirectory()) {
            File[] listFiles = home.listFiles();
            for (final File file : listFiles) {
                // Entries that are null or no longer exist are skipped.
                if(file == null || !file.exists() )continue;
                if(file.isDirectory()){
                    final String title = file.getName();
                    for(File f : file.listFiles()) {
                        addFileEntry(f, title);
                    }
                }else {
                    addFileEntry(file, null);
                }

            }
            //mark every entry of an addon with the addon's most recent date


            if (recentDates.size() > 0) {
                // The copy holds the same map objects as addonList, so writing "addon_recent" into
                // its rows also changes the rows addonList refers to.
                ArrayList<HashMap> newList = new ArrayList<>();
                newList.addAll(addonList);
                Iterator it = recentDates.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    String addonid = String.valueOf(entry.getKey());
                    Object val = entry.getValue();
                    // Only Date values are copied into rows.
                    if( entry.getValue() instanceof Date) {
                        for (Object item : newList) {
                            if (item instanceof HashMap) {
                                HashMap row = (HashMap) item;
                                if (row.containsKey("addonid") && String.valueOf(row.get("addonid")).equalsIgnoreCase(addonid)) {
                                    // Example: if addon "abc" has files from 10:00 and 12:00, both
                                    // of its rows get "addon_recent" 12:00.
                                    row.put("addon_recent", val);
                                }
                            }
                        }
                        DebugLog.logDebug(DebugLog.getTag(), "Replace.. " + addonList);
                    }
                }
                // addonList is refilled from the copy in the same order.
                addonList.clear();
                addonList.addAll(newList);

            } else if (searchQuery == null || searchQuery.length() == 0) {
                // When the directory exists but no row matched a stored addon, and no search
                // narrowed the rows, all stored addon records are cleared.
                AddonUtils.clearStoredAddons(context);
                DebugLog.logDebug(DebugLog.getTag(),"Remove all stored addon.. delete check..");

            }
        }
        else {
            // Fallback when the Download path is not a directory: each String preference value is
            // read as a file path. Rows also carry "key", the preference key, so uninstallAddon
            // can remove that entry directly. Example: "/…/Castle.mcworld" gives name "Castle" and
            // category "mcworld".
            Map<String, ?> addons = context.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE).getAll();
            for (Object key : addons.keySet()) {
                if (key instanceof String) {
                    if (addons.get(key.toString()) instanceof String) {
                        // A value that trips these exceptions, such as a path whose file name has
                        // no dot, makes substring throw and that entry is skipped silently.
                        try {
                            File f = new File(String.valueOf(addons.get(key.toString())));
                            if (f.exists()) {
                                String fileName = String.valueOf(addons.get(key.toString()));
                                // lastIndexOf returns -1 when there is no slash, so adding 1 keeps
                                // the whole string.
                                fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                                String type = fileName.substring(fileName.lastIndexOf(".") + 1);
                                String name = fileName.substring(0, fileName.lastIndexOf("."));
                                if(searchQuery != null && searchQuery.length() > 0 && !name.toLowerCase().contains(searchQuery.toLowerCase())){
                                    //not match
                                    continue;
                                }

                                Map<String, Object> row = new HashMap<String, Object>();
                                row.put("path", addons.get(key.toString()).toString());
                                row.put("name", name);
                                row.put("category", type);
                                row.put("key",key.toString());
                                if (f.exists()) {
                                    row.put("date", new Date(f.lastModified()));
                                }
                                DebugLog.logDebug(DebugLog.getTag(), "ADDONS :: " + row);
                                addonList.add(row);
                            }
                        } catch (NullPointerException ex){

                        } catch (StringIndexOutOfBoundsException ex){

                        }
                    }
                }
            }
        }
        // Installed packs are the subdirectories of the game's behavior_packs and resource_packs
        // folders under external storage; plain files and names failing the search are skipped,
        // and a missing folder makes listFiles return null and is passed over.
        for (String kind : new String[]{"behavior", "resource"}) {
            File[] packs = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/" + kind + "_packs").listFiles();
            if (packs == null) continue;
            for (File pack : packs) {
                if (!pack.isDirectory() || (searchQuery != null && searchQuery.length() > 0 && !pack.getName().toLowerCase().contains(searchQuery.toLowerCase()))) continue;
                Map<String, Object> row = new HashMap<String, Object>();
                row.put("path", pack.getAbsolutePath());
                row.put("name", pack.getName());
                row.put("category", kind);
                installedList.add(row);
            }
        }
        // Newest "addon_recent" first. Rows without it, such as loose files, preference rows or
        // unmatched ids, count as the epoch and fall to the end; ties keep scan order because the
        // sort is stable.
        Collections.sort((List<HashMap>)addonList, new Comparator<HashMap>() {
            @Override
            public int compare(HashMap o1, HashMap o2) {
                Date d1 = !o1.containsKey("addon_recent") ? new Date(0) :((Date)o1.get("addon_recent"));
                Date d2 = !o2.containsKey("addon_recent") ? new Date(0) :((Date)o2.get("addon_recent"));
                return d2.compareTo(d1);
            }
        });
        // The spinner, list, dialog and swipe indicator are touched only from the main looper.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                updateFilters();
                updateList();
                hideProgressDialog();
                // stopping swipe refresh
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);

                }
            }
        });
    }

    /**
     * Deletes a downloaded-tab row's file, clears the preference entry for it and drops the row
     * from the adapter. A titled row's file is deleted here only when its parent directory is
     * named after the addon id; if that empties the directory, the stored addon record is removed.
     */
    public void uninstallAddon(int position) {
        DebugLog.logDebug(DebugLog.getTag(), "Remove Download Selected.." + position);
        final HashMap item = adapter.getItem(position);
        DebugLog.logDebug(DebugLog.getTag(), "Uninstall Selected.." + item);
        if (item != null && item.containsKey("path")) {
            final String path = item.get("path").toString();
            File file = new File(path);
            if (file.exists()){
                if(item.containsKey("addonid")) {
                    String addonid = String.valueOf(item.get("addonid"));
                    File parent = file.getParentFile();
                    // Because of short-circuiting, file.delete runs only when the parent check
                    // passes, and the toast shows only when it succeeds.
                    if( parent.isDirectory() && parent.getName().equalsIgnoreCase(addonid) && file.delete()){
                        Toast.makeText(context, context.getResources().getString(R.string.uninstalled), Toast.LENGTH_SHORT).show();
                        if( addonid != null && parent != null) {
                            DebugLog.logDebug(DebugLog.getTag(), "delete check.. get count.. " + parent.listFiles().length);
                            if (parent.listFiles().length == 0) {
                                AddonUtils.removeStoredAddon(context, addonid);
                                clearScanState();
                            }
                        }
                    }
                }
                // Deletes untitled, preference and unmatched rows' files; for a titled file
                // already deleted above it just returns false.
                file.delete();
            }

            // Rows from the Download scan have no "key", so the preferences are searched for a
            // value equal to the path ignoring case and the first match is removed; commit writes
            // synchronously.
            if(!item.containsKey("key")) {
                Map<String, ?> addons = prefs.getAll();
                for (Object key : addons.keySet()) {
                    if (key instanceof String) {
                        if (addons.get(key.toString()) instanceof String) {
                            try {
                                String p = String.valueOf(addons.get(key.toString()));
                                if (p.equalsIgnoreCase(path)) {
                                    String k = key.toString();
                                    prefs.edit().remove(k).commit();
                                    DebugLog.logDebug(DebugLog.getTag(), "Remove.. from sp " + path + " :: " + k);
                                    break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else {
                prefs.edit().remove(item.get("key").toString()).commit();
            }
            // Only the adapter's lists lose the row; the next scan rebuilds addonList from disk.
            adapter.removeItem(position);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Any view other than downloadedTab is treated as the installed tab. The clicked tab is
     * selected, the other deselected, and a full refresh follows.
     */
    public void onTabSelected(View tab){
        if(tab.isSelected() == false){
            tab.setSelected(true);
        }
        if(tab.equals(downloadedTab)){
            installedTab.setSelected(false);
            tabMode = 0;
        } else {
            downloadedTab.setSelected(false);
            tabMode = 1;
        }
        refresh();
    }

    /**
     * Uses the same lazy creation as showProgressDialog, so dismissing works even when no dialog
     * was ever shown.
     */
    public void hideProgressDialog(){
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
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Deletes an installed-tab row's path: directories recursively with a toast whatever the
     * result, files with a toast only when delete succeeds. The row leaves the adapter even when
     * the path no longer exists.
     */
    public void removeAddon(int position) {
        DebugLog.logDebug(DebugLog.getTag(), "Uninstall Selected.." + position);
        final HashMap item = adapter.getItem(position);
        DebugLog.logDebug(DebugLog.getTag(), "Uninstall Selected.." + item);
        if(item != null && item.containsKey("path")){
            File file = new File(item.get("path").toString());
            if(file.exists()){
                if(file.isDirectory()){
                    //recursively delete
                    deleteRecursively(file);
                    Toast.makeText(context,context.getResources().getString(R.string.uninstalled),Toast.LENGTH_SHORT).show();

                } else {
                    if(file.delete()) {
                        Toast.makeText(context, context.getResources().getString(R.string.uninstalled), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            adapter.removeItem(position);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Empties every scan list and the adapter and notifies at once so stale rows vanish before the
     * posted scan refills them. context is cast to Activity for hideKeyboard.
     */
    public void refresh() {
        recentDates.clear();
        addonList.clear();
        installedList.clear();
        adapter.clear();
        adapter.notifyDataSetChanged();
        startLoading();
        AddonUtils.hideKeyboard((Activity) context);
        searchField.clearFocus();
    }


    /**
     * An empty query falls through to refresh; otherwise the same state is cleared and the new
     * query applies during the scan.
     */
    public void search(){
        searchQuery = searchField.getText().toString().trim();
        DebugLog.logDebug(DebugLog.getTag(), "Search  : " + searchQuery);
        if(searchQuery.length() == 0){
            refresh();
        } else {
            recentDates.clear();
            installedList.clear();
            addonList.clear();
            adapter.clear();
            startLoading();

            AddonUtils.hideKeyboard((Activity) context);
            searchField.clearFocus();
        }
    }

    /**
     * Loads the list for the current tab, reapplies selectedFilter, and shows the empty message
     * when the filtered count is zero.
     */
    public void updateList(){
        adapter.clear();
        adapter.addItems(tabMode == 0 ? addonList : installedList);
        adapter.notifyDataSetChanged();
        showEmptyMessage(adapter.getCount() == 0);
    }

    /**
     * Called after each scan and tab switch; it always resets the spinner to index 0 and
     * selectedFilter to the "all" label, so a previous category choice is dropped.
     */
    public void updateFilters(){
        if(tabMode == 1){
            filterLabels = new String[]{
                    context.getResources().getString(R.string.filter_manage_addon_all),
                    context.getResources().getString(R.string.filter_manage_addon_behavior),
                    context.getResources().getString(R.string.filter_manage_addon_resource),
            };
        } else {
            if (categories.size() == 0) {
                filterLabels = new String[]{
                        context.getResources().getString(R.string.filter_all),
                        context.getResources().getString(R.string.filter_mcworld),
                        context.getResources().getString(R.string.filter_mcpack)
                };
            } else {
                // Example: categories ["mcworld", "mcpack"] give labels ["all" label, "mcworld",
                // "mcpack"].
                filterLabels = new String[categories.size() + 1];
                filterLabels[0] = context.getResources().getString(R.string.filter_all);
                int i = 1;
                for (String f : categories) {
                    filterLabels[i] = f;
                    i++;
                }
            }
        }
        // The spinner is looked up once, from rootView, which must already be inflated.
        if( filterSpinner == null) {
            filterSpinner = rootView.findViewById(R.id.dd_filter);
        }
        ArrayAdapter<String> filterAdapter = new ArrayAdapter<String>(context, R.layout.item_ddl_text,
                filterLabels);
        filterSpinner.setAdapter(filterAdapter);
        filterSpinner.setSelection(0);
        selectedFilter = filterLabels[0];
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, View view, int pos, final long id) {
                // A selection refilters the adapter in place without rescanning.
                selectedFilter = filterLabels[pos];
                adapter.setFilter(selectedFilter);
                DebugLog.logDebug(DebugLog.getTag(), "Selected... " + filterLabels[pos]);
                adapter.notifyDataSetChanged();

            }

            @Override
            public void onNothingSelected(final AdapterView<?> adapterView) {
            }
        });


    }

    private void setupViews(){
        rootView.findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        rootView.findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refresh();
            }
        });

        ((TextView) rootView.findViewById(R.id.txt_title)).setText(context.getResources().getString(R.string.manage_addons));

        refreshLayout = rootView.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        refreshLayout.setEnabled(true);


        listView = rootView.findViewById(R.id.list_addons);
        adapter = new AddonAdapter(context);
        // A null filter puts the adapter in unfiltered mode until updateList supplies
        // selectedFilter.
        adapter.setFilter(null);
        listView.setAdapter(adapter);
        listView.setClickable(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only downloaded-tab rows that matched a stored addon open the detail screen,
                // with the id passed as "ADDONID".
                if (ManageAddonsActivity.this.tabMode == 0 ) {
                    final HashMap item = adapter.getItem(position);
                    DebugLog.logDebug(DebugLog.getTag(), "Clicked Item.. " + position + " : " + item);
                    if (item.containsKey("addonid")) {
                        Intent i = new Intent(context, AddonDetailActivity.class);
                        i.putExtra("ADDONID",String.valueOf(item.get("addonid")));
                        context.startActivity(i);
                        AnalyticsTracker.getInstance().logTrackedEvent("Open Detail Addon", new Gson().fromJson("{'from':'manage addon using addonid'}", Map.class));
                    }
                }
            }
        });

        // Swipe to refresh is enabled only when scrolling stops with the list at its top, so a
        // downward pull in mid-list scrolls instead of reloading.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    try {
                        DebugLog.logDebug(DebugLog.getTag(), "SCROLL : " + scrollState + " check :: " + listView.getChildCount() + " :: " + (listView.getChildCount() > 0 ? listView.getChildAt(0).getTop() : ""));
                        // No children, or a first child whose top is not above the list edge,
                        // means the list is at its top.
                        if (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() >= 0) {
                            refreshLayout.setEnabled(true);

                        }
                    } catch (Exception e) {
                        refreshLayout.setEnabled(false);
                        e.printStackTrace();

                    }
                } else {
                    refreshLayout.setEnabled(false);
                }
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {



            }
        });
        emptyView = rootView.findViewById(R.id.txt_empty);
        emptyView.setVisibility(View.GONE);

        searchField = rootView.findViewById(R.id.etxt_search);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Key events other than ACTION_DOWN are ignored so a single Enter press searches
                // only once; a null event (an IME action), the search action or Enter runs search
                // and consumes the event.
                if ((event != null && (event.getAction() != KeyEvent.ACTION_DOWN))) {
                    return false;
                } else if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        event == null ||
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    DebugLog.logDebug(DebugLog.getTag(), "Search  : event clicked " + event + " : " + actionId);
                    search();
                    return true;
                }
                return false;
            }
        });

        rootView.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                search();
            }
        });

        // Starts on the downloaded tab with tabMode 0; the first scan comes from onResume.
        downloadedTab = rootView.findViewById(R.id.tab_downloaded);
        installedTab = rootView.findViewById(R.id.tab_installed);
        downloadedTab.setOnClickListener(tabClickListener);
        installedTab.setOnClickListener(tabClickListener);

        downloadedTab.setSelected(true);
        tabMode = 0;
        updateFilters();
    }

    /**
     * Posted to the main looper; the message text is chosen from tabMode when the post runs, not
     * when it is queued.
     */
    private void showEmptyMessage(final boolean state) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (emptyView == null) emptyView = rootView.findViewById(R.id.txt_empty);
                    String msg = tabMode == 0 ? context.getResources().getString(R.string.addons_empty) : context.getResources().getString(R.string.addons_empty_installed);
                    ((TextView) (emptyView)).setText(msg);
                    if (state) {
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

    @Override
    public void onAttach(Context ctx){
        super.onAttach(ctx);
        // Keeps the attach context, normally the host Activity, which refresh and search cast to
        // Activity.
        context = ctx;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.activity_manage_addons, container,false);
        // Handlers, preferences and both lists must exist before setupViews, which builds the
        // adapter and the spinner.
        mainHandler = new Handler(Looper.getMainLooper());
        prefs = context.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
        installedList = new ArrayList<>();
        addonList = new ArrayList<>();
        setupViews();
        AnalyticsTracker.getInstance().logTrackedEvent("Open Manage Addons",null);
        return rootView;
    }

    @Override
    public void onDestroy(){
        // Dismisses a showing dialog so its window is not left attached after the fragment is
        // destroyed.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Every resume runs a full rescan, including the first time the fragment is shown.
        refresh();
    }
}
