package com.obnomex.audio.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obnomex.p4p.pdfmedia.PdfMedia;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives the audio items of an issue, broadcast as a JSON array in "p4paudio.content" with an
 * action ending in ".p4paudio.CONTENT_RECEIVED", and hands them to the callback. The texts of the
 * items are taken from the PdfMedia when one is given.
 */
public class P4PAudioContentReceiver extends BroadcastReceiver {

	public interface P4PAudioContentReceived {
		void onContentReceived(List<P4PAudioItem> items);
	}

	/** held weakly so the receiver does not keep the activity alive */
	protected WeakReference<P4PAudioContentReceived> mCallback;
	protected PdfMedia mPdfMedia;
	protected int mDocumentId;

	public P4PAudioContentReceiver(P4PAudioContentReceived callback, PdfMedia pdfMedia, int documentId) {
		mCallback = new WeakReference<>(callback);
		mPdfMedia = pdfMedia;
		mDocumentId = documentId;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null || !action.endsWith(".p4paudio.CONTENT_RECEIVED")) {
			return;
		}
		Bundle extras = intent.getExtras();
		String content = extras != null ? extras.getString("p4paudio.content", null) : null;
		if (content == null) {
			return;
		}
		List<P4PAudioItem> items = new ArrayList<>();
		try {
			P4PAudioItemContentResolver resolver = mPdfMedia != null ? new P4PAudioItemContentResolver(mPdfMedia, mDocumentId) : null;
			JSONArray jsonArray = new JSONArray(content);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject audioItemJson = jsonArray.optJSONObject(i);
				if (audioItemJson != null) {
					items.add(new P4PAudioItem(audioItemJson, resolver));
				}
			}
		} catch (Throwable t) {
			// a broken list delivers nothing
			return;
		}
		P4PAudioContentReceived callback = mCallback.get();
		if (callback != null) {
			callback.onContentReceived(items);
		}
	}
}
