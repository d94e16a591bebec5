/*
 * Listens for broadcasts whose action ends in .p4paudio.CONTENT_RECEIVED. It parses the JSON array
 * in the p4paudio.content extra into P4PAudioItem objects and passes the list to the callback kept
 * by the parent class. The HTML interface supplies the issue id, read once at construction, and
 * the content resolver given to each item. The interface is held weakly, and once it has been
 * cleared, broadcasts are ignored.
 */
package com.obnomex.app.audio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obnomex.app.htmlreader.model.FAZHtmlInterface;
import com.obnomex.audio.content.P4PAudioContentReceiver;
import com.obnomex.audio.content.P4PAudioItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class P4PHtmlAudioContentReceiver extends P4PAudioContentReceiver {

    protected WeakReference<FAZHtmlInterface> mHtmlInterface;

    public P4PHtmlAudioContentReceiver(P4PAudioContentReceived callback, FAZHtmlInterface htmlInterface) {
        // The issue id is read here, once, so htmlInterface must not be null.
        super(callback, null, htmlInterface.getIssueId());
        mHtmlInterface = new WeakReference<>(htmlInterface);
    }

    @Override
    public void onReceive(Context context, final Intent aIntent) {

        String sAction = aIntent.getAction();
        // Only the suffix is compared, so any action prefix matches.
        if (sAction.endsWith(".p4paudio.CONTENT_RECEIVED")) {
            Bundle extras = aIntent.getExtras();
            String content = extras.getString("p4paudio.content", null);
            if (content != null && mHtmlInterface != null && mHtmlInterface.get() != null) {
                List<P4PAudioItem> items = new ArrayList<>();
                try {
                    JSONArray jsonArray = new JSONArray(content);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Entries that are not JSON objects yield null here and are skipped, so
                        // [{...}, 5, {...}] gives two items.
                        final JSONObject audioItemJson = jsonArray.optJSONObject(i);
                        if (audioItemJson != null) {
                            items.add(new P4PAudioItem(audioItemJson, mHtmlInterface.get().getAudioContentResolver()));
                        }
                    }
                    // Reached only if the whole array parsed; an empty array still delivers an
                    // empty list.
                    if (mCallback.get() != null) {
                        mCallback.get().onContentReceived(items);
                    }
                } catch (Throwable t) {
                    // error creating all playlist items
                    // so no audio item available
                }
            }
        }
    }
}
