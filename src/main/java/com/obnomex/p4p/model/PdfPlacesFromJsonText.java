/*
 * Reads the whole original stream into memory, decodes it as UTF-8 and fills this PdfPlaces from
 * that text with fillFromJSON.
 */
package com.obnomex.p4p.model;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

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
		// Decoding after all bytes are read keeps multi-byte characters intact across 8 KB buffer
		// edges.
		loadFromJsonText(new String(bytes.toByteArray(), Charset.forName("UTF-8")));
	}

	protected void loadFromJsonText(String text) throws JSONException {
		// Set to null before filling, so nothing from an earlier load is kept in it.
		mNonEmptyGroups = null;
		fillFromJSON(this, text);
	}
}
