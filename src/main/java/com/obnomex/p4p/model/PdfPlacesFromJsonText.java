package com.obnomex.p4p.model;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * PdfPlaces loaded from a plain (not zipped) JSON array of groups, as the historical restore sends
 * it (E20); parsed with the strict JSON parser.
 */
public class PdfPlacesFromJsonText extends PdfPlaces {

	@Override
	public void loadStateFromOriginalStream(long originalSize, InputStream originalStream) throws IOException, JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = originalStream.read(buffer)) > 0) {
			bytes.write(buffer, 0, read);
		}
		loadFromJsonText(new String(bytes.toByteArray(), Charset.forName("UTF-8")));
	}

	protected void loadFromJsonText(String text) throws JSONException {
		JSONArray jGroups = new JSONArray(text);

		mGroups = new ArrayList<Group>();
		mGroupsById = new SparseArray<Group>();
		mMainGroupsById = new SparseArray<Group>();
		mEolGroupsById = new SparseArray<Group>();
		mDocumentsById = new SparseArray<Issue>();
		mDocumentsByDate = new HashMap<String, List<Issue>>();
		mGroupsWithProduct = new HashMap<String, List<Group>>();
		mAllDocs = new ArrayList<Issue>();
		mLatestDocs = new ArrayList<Issue>();
		mNonEmptyGroups = null;

		for (int i = 0; i < jGroups.length(); i++) {
			Group g = Group.fromJSON(jGroups.getJSONObject(i), this);
			for (AboProduct product : g.getProducts()) {
				addGroupForProductLookup(g, product.getProductId());
			}
			mGroups.add(g);
			mGroupsById.put(g.getGroupId(), g);
			mMainGroupsById.put(g.getGroupId(), g);
			if (g.isEOL())
				mEolGroupsById.put(g.getGroupId(), g);
			List<Group> subGroups = g.getSubGroups();
			if (subGroups != null) {
				for (Group sg : subGroups) {
					mGroupsById.put(sg.getGroupId(), sg);
					if (sg.isEOL())
						mEolGroupsById.put(sg.getGroupId(), sg);
				}
			}
		}
	}
}
