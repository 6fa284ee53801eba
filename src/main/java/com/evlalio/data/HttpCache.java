/*
 * Caches one JSON payload per table name in a local database and reads it back as a list or a map.
 * setCache encrypts the text with Util.String2AES, empties the table and inserts a single row
 * stamped with the current time. The two getters read that row, reject it when it is ten minutes
 * old or older and checkFresh is true, decrypt it with Util.AES2String, and parse it into an array
 * or an object. Each call opens its own DatabaseManager, and each call runs createTable with the
 * same two-column schema first, so the table name alone acts as the cache key.
 */
package com.evlalio.data;

import android.content.Context;
import android.database.Cursor;

import com.evlalio.sql.DatabaseManager;
import com.evlalio.util.Log;
import com.evlalio.util.Util;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpCache {
    private final String TAG = HttpCache.class.getSimpleName();

    /**
     * These column names are shared by the writer and both readers, and they also build the schema
     * string passed to createTable, so all of them must stay in step.
     */
    private final String content = "content";
    private final String time = "time";

    public void setCache(String nativeName, String json, Context ctx) {
        if (ctx != null) {
            Log.d(TAG, "before AES is " + json);
            json = Util.String2AES(json);
            DatabaseManager dm = new DatabaseManager(ctx);
            dm.createTable(nativeName, content + " text , " + time + " long");

            // The delete passes no selection, so it is unfiltered, and the table keeps only the
            // row inserted next.
            dm.delete(nativeName, null, null);
            Log.d(TAG, "after AES is " + json);
            // The encrypted text goes inside single quotes in the values string. The millisecond
            // timestamp is what the readers compare their freshness window against.
            dm.insert(nativeName, content + " , " + time, "'" + json + "' , " + System.currentTimeMillis());
        }
    }

    public List<Map<String, Object>> getCacheForList(String nativeName, boolean checkFresh, Context ctx) {
        if (ctx == null)
            return null;
        List<Map<String, Object>> l = null;
        try {
            // If the table has no rows, getTime stays 0. Its age then far exceeds the window, so a
            // read with checkFresh set returns null.
            String json = "";
            long getTime = 0;
            {
                DatabaseManager dm = new DatabaseManager(ctx);
                dm.createTable(nativeName, content + " text , " + time + " long");
                Cursor cur = dm.select(nativeName, null, null, null, null, null, null);
                // Only the last row read survives the loop, which matches setCache leaving a
                // single row.
                while (cur.moveToNext()) {
                    json = cur.getString(cur.getColumnIndex(content));
                    getTime = cur.getLong(cur.getColumnIndex(time));
                    Log.d(TAG, "time " + getTime);
                }
                cur.close();
                // 1000 * 60 * 10 = 600000 ms, a ten-minute window; with checkFresh false, any age is
                // accepted.
                if ((System.currentTimeMillis() - getTime) < 1000 * 60 * 10 || !checkFresh) {
                    json = Util.AES2String(json);
                    Log.d(TAG, "body " + json);
                    // A null result from decryption is returned as null rather than handed to the
                    // JSON parser.
                    if (json == null)
                        return null;
                    JSONArray jsonArray = new JSONArray(json);
                    l = Util.jsonArray2List(jsonArray);
                }
            }
        } catch (JSONException e) {
            // On a parse failure, l is still null, so the caller gets null, the same result as a
            // stale cache.
            e.printStackTrace();
        }
        return l;
    }

    /**
     * Mirrors getCacheForList but parses a JSONObject into a map. For example, a row stored 300000
     * ms ago is under 600000 and is decoded, while one stored 720000 ms ago yields null when
     * checkFresh is true.
     */
    public Map<String, Object> getCacheForMap(String nativeName, boolean checkFresh, Context ctx) {
        if (ctx == null)
            return null;
        Map<String, Object> m = null;
        try {
            String json = "";
            long getTime = 0;
            {
                DatabaseManager dm = new DatabaseManager(ctx);
                dm.createTable(nativeName, content + " text , " + time + " long");
                Cursor cur = dm.select(nativeName, null, null, null, null, null, null);
                while (cur.moveToNext()) {
                    json = cur.getString(cur.getColumnIndex(content));
                    getTime = cur.getLong(cur.getColumnIndex(time));
                    Log.d(TAG, "time " + getTime);
                }
                cur.close();
                if ((System.currentTimeMillis() - getTime) < 1000 * 60 * 10 || !checkFresh) {
                    json = Util.AES2String(json);
                    Log.d(TAG, "body " + json);
                    if (json == null)
                        return null;
                    JSONObject jsonObj = new JSONObject(json);
                    m = Util.json2Map(jsonObj);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return m;
    }

}
