/*
 * Creates a CUSTOM header row with the given title. Every header gets the same fixed id, whatever
 * its title.
 */
package com.obnomex.app.tmgs;

import com.obnomex.p4p.tmgs.TMGSItem;

/**
 * Header row on top of the topic list, showing "Meine Themen" or "Meine Autoren".
 */
public class FAZTMGSTopicHeaderItem extends TMGSItem {

	protected static final long TOPIC_HEADER_ITEM_ID_PREFFIX = 0xE700000000000000L;

	public FAZTMGSTopicHeaderItem( String title ) {
		super( 0 );
		mType = ItemType.CUSTOM;
		mTitle = title;
		mUniqueId = TOPIC_HEADER_ITEM_ID_PREFFIX;
	}
}
