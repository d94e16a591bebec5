/*
 * Reads the original stream fully as UTF-8 text and keeps the JSON object it holds in mJSONObject.
 * A top-level array is passed to extractJSONObject, which subclasses can override to pick a
 * different entry. readStreamAsString is shared with JSONArrayDataSourceObject.
 */
package com.obnomex.p4p.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

/**
 * Data source object whose original data is one JSON object, or an array from which
 * extractJSONObject picks the object.
 */
public abstract class JSONObjectDataSourceObject extends P4PDataSource.DataSourceObject {

    protected JSONObject mJSONObject;

    @Override
    public void loadStateFromOriginalStream(long streamBytes, InputStream pCacheStream)
            throws IOException, ParseException, JSONException {
        String text = readStreamAsString(pCacheStream);
        // nextValue accepts either a top-level object or array, so both data shapes go through one
        // parse.
        Object value = new JSONTokener(text).nextValue();
        if (value instanceof JSONArray) {
            mJSONObject = extractJSONObject((JSONArray) value);
        } else if (value instanceof JSONObject) {
            mJSONObject = (JSONObject) value;
        } else {
            // Any other top-level value, such as a bare string or number, is rejected with the
            // object's key in the message.
            throw new JSONException("No JSON object or array in data of " + mKey);
        }
    }

    /**
     * Picks the object from an array. The default takes the first entry.
     */
    protected JSONObject extractJSONObject(JSONArray array) throws JSONException {
        // An empty array makes getJSONObject throw JSONException, which
        // loadStateFromOriginalStream passes on to its caller.
        return array.getJSONObject(0);
    }

    /**
     * Reads the stream to its end, which also completes a cache copy taken while reading.
     */
    static String readStreamAsString(InputStream in) throws IOException {
        if (in == null) throw new IOException("no stream");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
        }
        // Bytes are collected first and decoded once, so multi-byte UTF-8 characters split across
        // 16 KB reads stay intact.
        return out.toString("UTF-8");
    }
}
