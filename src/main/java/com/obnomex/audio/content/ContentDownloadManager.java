/*
 * Abstract contract for offline audio downloads. Subclasses decide how items are fetched,
 * cancelled and deleted, and they get the context and content manager handed to the constructor.
 */
package com.obnomex.audio.content;

import android.content.Context;

import com.obnomex.audio.media.PlayableItem;

import java.util.List;

/**
 * Downloads audio items for offline playback and removes downloaded ones.
 */
public abstract class ContentDownloadManager {

	protected Context mContext;
	protected ContentManager mContentManager;

	public ContentDownloadManager(Context context, ContentManager contentManager) {
		mContext = context;
		mContentManager = contentManager;
	}

	public abstract void startDownload(PlayableItem item);

	public abstract void cancelDownload(PlayableItem item);

	public abstract void cancelDownloads();

	public abstract boolean cancelDownloadeds(List<? extends PlayableItem> items);

	public abstract boolean removeDownloadedItem(PlayableItem item);

	public abstract boolean removeDownloadedItems(List<? extends PlayableItem> items);
}
