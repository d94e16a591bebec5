/*
 * Turns the categories JSON array into GroupCategory objects, both when loaded from the original
 * stream and when restored from the P4P cache. The raw array is kept in mJSONArray so the cache
 * can write it back as text.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.core.JSONArrayDataSourceObject;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * The group categories of the app ("categoriesJSON").
 */
public class Categories extends JSONArrayDataSourceObject implements P4PCache.P4PCacheable {

	private List<GroupCategory> mCategories = new ArrayList<GroupCategory>();

	public List<GroupCategory> getCategories() {
		return mCategories;
	}

	private void parse(JSONArray array) throws JSONException {
		// A new list is filled and then assigned, so if one entry fails to parse the previous
		// categories stay in place.
		List<GroupCategory> categories = new ArrayList<GroupCategory>();
		for (int i = 0; i < array.length(); i++) {
			categories.add(GroupCategory.fromJSON(array.getJSONObject(i)));
		}
		mCategories = categories;
	}

	@Override
	public void loadStateFromOriginalStream(long version, InputStream in) throws IOException, JSONException {
		super.loadStateFromOriginalStream(version, in);
		parse(mJSONArray);
	}

	/**
	 * Length-prefixed UTF-8 JSON text, so large lists fit (writeUTF stops at 64 KB).
	 */
	@Override
	public void p4pCacheSerialize(DataOutput out) throws IOException {
		// A null array is written as an empty array: the int 2 followed by its two bytes.
		byte[] data = (mJSONArray != null ? mJSONArray.toString() : "[]").getBytes(Charset.forName("UTF-8"));
		out.writeInt(data.length);
		out.write(data);
	}

	@Override
	public void p4pCacheDeserialize(DataInput in) throws Exception {
		// Reads the int length written by p4pCacheSerialize, then exactly that many bytes.
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		mJSONArray = new JSONArray(new String(data, Charset.forName("UTF-8")));
		parse(mJSONArray);
	}
}
