/*
 * List row for a topic folder. It takes its title and id from the folder and builds its subtitle
 * from TMGSManager's new-hit count, while equality and hash code follow the folder alone.
 */
package com.obnomex.app.tmgs;

import com.obnomex.p4p.tmgs.TMGSItem;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.p4p.tmgs.TMGSTopicFolder;

/**
 * Row of one topic (or author) folder in the topic list. Items are rebuilt for every displayed
 * list, so two items of the same folder are equal; the adapter's expanded state relies on that.
 */
public class FAZTMGSTopicItem extends TMGSItem {

	protected static final long TOPIC_ITEM_ID_PREFFIX = 0xD700000000000000L;

	protected TMGSTopicFolder mFolder;

	public FAZTMGSTopicItem( TMGSTopicFolder folder ) {
		super( 0 );
		mType = ItemType.CUSTOM;
		mFolder = folder;
		mTitle = folder.getDisplayedName();
		// The folder's id keeps only the bits set in ID_NO_PREFFIX_MASK and then gets
		// TOPIC_ITEM_ID_PREFFIX added, so all topic rows share one id prefix.
		mUniqueId = ( folder.getUniqueId() & ID_NO_PREFFIX_MASK ) | TOPIC_ITEM_ID_PREFFIX;
		updateSubtitle();
	}

	public TMGSTopicFolder getFolder() {
		return mFolder;
	}

	/**
	 * The subtitle shows the folder's new hits, e.g. "3 neue Treffer", and stays empty without new
	 * hits.
	 */
	public void updateSubtitle() {
		int count = TMGSManager.get().getTmNewHitsCount( mFolder );
		// The count is read anew on every call, so calling again refreshes the subtitle.
		mSubtitle = count > 0 ? count + " neue Treffer" : "";
	}

	@Override
	public boolean equals( Object o ) {
		if( this == o ) return true;
		if( !( o instanceof FAZTMGSTopicItem ) ) return false;
		// Title and subtitle are ignored, so an item with a refreshed count still equals the old
		// one.
		return mFolder.equals( ( (FAZTMGSTopicItem) o ).mFolder );
	}

	@Override
	public int hashCode() {
		return mFolder.hashCode();
	}
}
