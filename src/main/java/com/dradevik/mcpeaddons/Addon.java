/*
 * Holds one addon record, filled from a generic map such as parsed JSON and written back out as
 * JSON by Gson under the same key names. populate reads each known key; for "download_items" it
 * passes each list element through parseDownloadItem, which builds a DownloadItem and hands it to
 * addDownloadItem. addDownloadItem skips items whose url and md5 match an existing one, so the
 * list holds no such duplicates. save passes the whole object to AddonUtils.saveStoredAddon.
 */
package com.dradevik.mcpeaddons;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import utils.DebugLog;

public class Addon {

    @SerializedName("updated")
    private double updated;

    @SerializedName("download_items")
    private List<DownloadItem> downloadItems;

    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    /**
     * An inner, non-static class, so each instance belongs to an enclosing Addon; url and md5
     * start as empty strings, so an item parsed without those keys compares as empty.
     */
    public class DownloadItem{
        @SerializedName("url")
        public String url = "";
        @SerializedName("md5")
        public String md5 = "";

        DownloadItem(){}
    }


    Addon(){}

    Addon(Map hashMap){
        populate(hashMap);
    }

    public List<DownloadItem> getDownloadItems(){
        return this.downloadItems;
    }

    public void save(Context context){
        AddonUtils.saveStoredAddon(context, this);
    }

    public void addDownloadItem(DownloadItem downloadItem){
        ArrayList<DownloadItem> downloadItems = new ArrayList<>();
        if (this.downloadItems != null){
            downloadItems.addAll(this.downloadItems);
            for (DownloadItem existing: downloadItems){
                if (existing.url.equalsIgnoreCase(downloadItem.url) &&
                        existing.md5.equalsIgnoreCase(downloadItem.md5)){
                    DebugLog.logDebug(DebugLog.getTag(), "Same item exist..");
                    return;
                }
            }
        }
        downloadItems.add(downloadItem);
        this.downloadItems = downloadItems;
    }

    /**
     * A null map is ignored; values become text via String.valueOf, so a null value is stored as
     * "null".
     */
    public void parseDownloadItem(Map hashMap){
        if (hashMap != null) {
            DownloadItem downloadItem = new DownloadItem();
            if (hashMap.containsKey("title")){
                String title = String.valueOf(hashMap.get("title"));
            }
            if (hashMap.containsKey("url")){
                downloadItem.url = String.valueOf(hashMap.get("url"));
            }
            if (hashMap.containsKey("md5")){
                downloadItem.md5 = String.valueOf(hashMap.get("md5"));
            }
            if (hashMap.containsKey("length")){
                double length = Double.parseDouble(String.valueOf(hashMap.get("length")));
            }
            this.addDownloadItem(downloadItem);
        }
    }

    public String getId() {
        return id;
    }

    /**
     * Unknown keys are ignored and a non-numeric "updated" throws NumberFormatException.
     * "download_items" must be an ArrayList of Maps. Items are appended to the existing list, so a
     * second call adds new items but still drops duplicates.
     */
    public void populate(Map hashMap){
        for(Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
            String key = String.valueOf(entry.getKey());
            Object item = entry.getValue();
            switch (key) {
                case "id":
                    id = String.valueOf(item);
                    break;
                case "title":
                    title = String.valueOf(item);
                    break;
                case "updated":
                    updated = Double.parseDouble(String.valueOf(item));
                    break;
                case "download_items": {
                    ArrayList arrayList = (ArrayList) item;
                    // Iterate through `download_items`
                    for (Object element: arrayList){
                        DebugLog.logDebug(DebugLog.getTag(), "DOWNLOAD_ITEMS " + element.getClass());
                        this.parseDownloadItem( (Map) element);
                    }
                }break;
                case "type":
                    String.valueOf(item);
                    break;
            }
        }
    }

    public String getTitle() {
        return title;
    }

    public double getUpdated() {
        return updated;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
