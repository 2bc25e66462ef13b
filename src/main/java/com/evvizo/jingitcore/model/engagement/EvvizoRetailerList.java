/*
 * Turns a retailers object, whose keys are numeric id strings, into a map from id to name and icon
 * URL, and records the uptime when it is built. createdTime is 0 both for the empty constructor
 * and after a read failure.
 */
package com.evvizo.jingitcore.model.engagement;

import android.os.SystemClock;
import android.util.Log;

import com.evvizo.jingitcore.CrashlyticsHelper;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a list of retailers used in the home screen.
 *
 * The EvvizoRetailerList class is a model.
 *
 * Depends on the RetailerItem class, which is also this model.
 */
public class EvvizoRetailerList {

    private static final String LOGTAG = EvvizoRetailerList.class.getSimpleName();

    public static final class RetailerItem {
        public int id;
        public String name;
        public String iconUrl;

        public RetailerItem(int id, JSONObject data) {
            this.id = id;
            try {
                // The text "null" becomes Java null; a missing name throws before iconUrl is read,
                // so both stay null and the item is still built.
                name = (data.getString("name").equalsIgnoreCase("null")) ? null : data.getString("name");
                iconUrl = (data.getString("iconUrl").equalsIgnoreCase("null")) ? null : data.getString("iconUrl");
            } catch (JSONException e) {
                CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Exception occured while reading retailer item.", e);
                e.printStackTrace();
            }
        }
    }

    public HashMap<Integer, RetailerItem> retailers;
    private long createdTime;

    public EvvizoRetailerList() {
        retailers = new HashMap<>();
        createdTime = 0;
    }

    public EvvizoRetailerList(JSONObject response) {
        retailers = new HashMap<>();
        createdTime = SystemClock.uptimeMillis();
        try {
            JSONObject retailersJson = response.getJSONObject("retailers");
            Iterator<String> iter = retailersJson.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // Each key is parsed to an int, so keys "01" and "1" both map to 1 and the later
                // put replaces the earlier one; a non-numeric key throws NumberFormatException,
                // which is not caught.
                RetailerItem ri = new RetailerItem(Integer.parseInt(key), retailersJson.getJSONObject(key));
                retailers.put(Integer.parseInt(key), ri);
            }
        } catch (JSONException e) {
            CrashlyticsHelper.log(Log.ERROR, LOGTAG, "An error occured while reading retailer list.", e);
            // Entries added before the failure stay in the map.
            createdTime = 0;
        }
    }

    public final RetailerItem get(int retailerId) {
        return retailers.get(retailerId);
    }
}
