/*
 * Lays out the topics screen as a header row followed by topic rows, and shows each topic's items
 * only while that topic is expanded. mAllItems holds the full query result and mItems the visible
 * list. filterItems rebuilds mItems from mAllItems, mExpandedItems and mHeaderItem. Each change to
 * those (new data, a toggle, a removal or a new header) rebuilds the list and notifies it.
 */
package com.obnomex.app.tmgs;

import com.obnomex.app.R;
import com.obnomex.p4p.tmgs.TMGSAdapter;
import com.obnomex.p4p.tmgs.TMGSFragment;
import com.obnomex.p4p.tmgs.TMGSItem;
import com.obnomex.p4p.tmgs.TMGSItemViewHolder;
import com.obnomex.p4p.tmgs.TMGSQuery;
import com.obnomex.p4p.tmgs.TMGSTopicFolder;

import java.util.ArrayList;
import java.util.List;

public class FAZTMGSTopicAdapter extends TMGSAdapter {

	protected List<TMGSItem> mAllItems;
	/**
	 * Expanded topics are matched with contains and remove, so by the items' equals.
	 */
	protected List<FAZTMGSTopicItem> mExpandedItems = new ArrayList<>();

	protected FAZTMGSTopicHeaderItem mHeaderItem = null;



	private List<TMGSItem> filterItems(){
		
		if( mAllItems == null ) return null;

		List<TMGSItem> res = new ArrayList<TMGSItem> ();

		// The header always comes first; it stays null until setAuthor creates it.
		res.add(mHeaderItem);

		boolean c = false;

		for( TMGSItem item : mAllItems ){

			if( item instanceof FAZTMGSTopicItem ){

				FAZTMGSTopicItem topicItem = (FAZTMGSTopicItem)item;

				res.add(topicItem);
				// c records whether the latest topic is expanded, so the items after it are kept
				// or dropped together; items before the first topic are dropped. E.g. [T1, a, b,
				// T2, d] with only T2 expanded gives [header, T1, T2, d].
				c = mExpandedItems.contains( topicItem );
			}else{

				if( c ){
					res.add(item);
				}
			}
		}

		return res;
	}

	public TMGSTopicFolder getFolderForPosition( int position ) {
		// Walks back from position to the nearest topic row. In the example above, the position of
		// d yields T2's folder, and the header at 0 yields null.
		for (; position >= 0; --position) {
			TMGSItem item = mItems.get(position);
			if ( item instanceof FAZTMGSTopicItem ) {
				return ((FAZTMGSTopicItem) item).getFolder();
			}
		}
		return null;
	}

	@Override
	public int getItemViewType( int pos ) {

		// Positions past the visible list map to view type 0.
		if( pos >= mItems.size() ){
			return 0;
		}

		TMGSItem item = mItems.get( pos );
		
		if(item.getType() == TMGSItem.ItemType.CUSTOM && item instanceof FAZTMGSTopicItem){
			// Layout ids serve as view types for topic and header rows, and each empty item uses
			// its unique id so it gets a view type of its own.
			return R.layout.tmgs_item_topic_sep;
		}
		else if(item.getType() == TMGSItem.ItemType.CUSTOM && item instanceof FAZTMGSTopicHeaderItem ){
			return R.layout.tmgs_item_topic_header;
		}else if(item.getType() == TMGSItem.ItemType.CUSTOM && item instanceof FAZTMGSEmptyItem ){
			return (int)item.getUniqueId();
		}
		
		return super.getItemViewType( pos );
	}

	@Override
	public boolean isStickyHeader(int position) {
		
		TMGSItem item = mItems.get( position );
		
		// Every CUSTOM item is sticky, so header, topic and empty rows all are.
		if( item.getType() == TMGSItem.ItemType.CUSTOM ) {
			return true;
		}
		
		return false;
	}

	public FAZTMGSTopicAdapter(TMGSFragment hostFragment ) {
		super(hostFragment);
	}

	@Override
	public void onBindViewHolder(TMGSItemViewHolder holder, int position) {

		super.onBindViewHolder(holder, position);

		TMGSItem item = mItems.get(position);

		if (holder instanceof FAZTMGSItemViewHolder && item instanceof FAZTMGSTopicItem ) {
			FAZTMGSTopicItem topicItem = ((FAZTMGSTopicItem) item);
			// The separator shows under collapsed topics and is hidden under expanded ones.
			boolean state = mExpandedItems.contains(topicItem);

			((FAZTMGSItemViewHolder) holder).setEmptySeparatorVisible(!state);
		}
	}

	public void removeTopic( FAZTMGSTopicItem topic ){
		if( topic == null ) return;

		// The topic is removed along with the items that follow it, up to the next topic, and then
		// the visible list is rebuilt.
		int index = mAllItems.indexOf( topic );
		mAllItems.remove( index );

		// remove the topic's items up to the next topic; they shift into place after each removal
		while( index < mAllItems.size() ){
			TMGSItem sub = mAllItems.get(index);
			if( sub instanceof FAZTMGSTopicItem ){
				break;
			}
			mAllItems.remove( index );
		}

		mItems = filterItems();
		notifyDataSetChanged();
	}
	
	public void setAuthor( boolean isAuthor ){
		mHeaderItem = new FAZTMGSTopicHeaderItem( mHostFragment.getString( isAuthor ? R.string.p4p_tmgs_authors_header : R.string.p4p_tmgs_topics_header ) );
		mItems = filterItems();
		notifyDataSetChanged();
	}

	@Override
	public void setDataSource(TMGSQuery query) {

		// A missing response clears mAllItems, which makes filterItems return null for mItems.
		synchronized (this) {
	
			if( query.getReponse() != null ){
				mAllItems = query.getReponse().getDisplayedItems();
			}else{
				mAllItems = null;
			}
	
			mItems = filterItems();
	
			notifyDataSetChanged();
		}
	}

	public void toggleTopic( FAZTMGSTopicItem item ){

		synchronized(this){

			if( mExpandedItems.contains( item ) ){
				mExpandedItems.remove( item );
			}else{
				mExpandedItems.add( item );
			}

			mItems = filterItems();

			notifyDataSetChanged();
		}
	}
}
