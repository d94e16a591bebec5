/*
 * Every download operation is empty and the three boolean methods always answer false, so it can
 * be used wherever a ContentDownloadManager is expected.
 */
package com.obnomex.audio.content;

import android.content.Context;

import com.obnomex.audio.media.PlayableItem;

import java.util.List;

/**
 * Used when audio downloads are switched off: nothing is downloaded, and there is nothing to
 * cancel or remove.
 */
public class DisabledContentDownloadManager extends ContentDownloadManager {

	public DisabledContentDownloadManager(Context context, ContentManager contentManager) {
		// Context and content manager are kept by the base class, though nothing here reads them.
		super(context, contentManager);
	}

	@Override
	public void startDownload(PlayableItem item) {
	}

	@Override
	public void cancelDownload(PlayableItem item) {
	}

	@Override
	public void cancelDownloads() {
	}

	@Override
	public boolean cancelDownloadeds(List<? extends PlayableItem> items) {
		return false;
	}

	@Override
	public boolean removeDownloadedItem(PlayableItem item) {
		return false;
	}

	@Override
	public boolean removeDownloadedItems(List<? extends PlayableItem> items) {
		return false;
	}
}
