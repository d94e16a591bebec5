/*
 * Creates a CUSTOM placeholder row whose id is its layout id, so two placeholders of one layout
 * share an id.
 */
package com.obnomex.app.tmgs;

import com.obnomex.p4p.tmgs.TMGSItem;

/**
 * Placeholder row of a topic in the topic list (loading or no results). The layout id is its
 * unique id, which the topic adapter returns as view type and inflates.
 */
public class FAZTMGSEmptyItem extends TMGSItem {

	public FAZTMGSEmptyItem( int layoutId ) {
		super( layoutId );
		mType = ItemType.CUSTOM;
		mUniqueId = layoutId;
	}
}
