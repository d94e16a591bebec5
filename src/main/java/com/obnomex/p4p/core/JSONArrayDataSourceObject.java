/*
 * Reads the whole original stream as UTF-8 through JSONObjectDataSourceObject.readStreamAsString
 * and parses it into mJSONArray for subclasses to interpret.
 */
package com.obnomex.p4p.core;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Data source object whose original data is one JSON array.
 */
public abstract class JSONArrayDataSourceObject extends P4PDataSource.DataSourceObject {

    protected JSONArray mJSONArray;

    @Override
    public void loadStateFromOriginalStream(long len, InputStream in) throws IOException, JSONException {
        String text = JSONObjectDataSourceObject.readStreamAsString(in);
        // trim drops surrounding whitespace; text that is not a JSON array throws JSONException.
        mJSONArray = new JSONArray(text.trim());
    }
}
