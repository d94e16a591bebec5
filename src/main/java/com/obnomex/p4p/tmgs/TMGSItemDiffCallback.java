/*
 * Tells RecyclerView's DiffUtil how an old and a new TMGSItem list relate, reading TMGSItem's
 * package-visible fields directly.
 */
package com.obnomex.p4p.tmgs;

import androidx.recyclerview.widget.DiffUtil;

import com.obnomex.util.HashEq;

import java.util.List;

/**
 * Both identity and content checks require the same type. They then match on article id, then
 * bookmark id, then the unique id. Same contents also need the same title, date and bookmark.
 */
public class TMGSItemDiffCallback extends DiffUtil.Callback {
	/**
	 * Raw lists, so each element is cast to TMGSItem on access.
	 */
	List oldItems, newItems;

	public TMGSItemDiffCallback (List<TMGSItem> oldItems, List<TMGSItem> newItems) {
		this.oldItems = oldItems;
		this.newItems = newItems;
	}

	/**
	 * A null list counts as empty, so diffing against null reports every row as inserted or
	 * removed.
	 */
	@Override
	public int getOldListSize() { return oldItems != null ? oldItems.size() : 0; }

	@Override
	public int getNewListSize() { return newItems != null ? newItems.size() : 0; }

	@Override
	public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
		TMGSItem oldItem = (TMGSItem) oldItems.get(oldItemPosition);
		TMGSItem newItem = (TMGSItem) newItems.get(newItemPosition);

		// Because the article id is checked first, two rows with the same article but different
		// bookmarks still count as the same item.
		if (oldItem.mType == newItem.mType) {
			if (oldItem.mArticle != null && newItem.mArticle != null &&
					oldItem.mArticle.mArticleId == newItem.mArticle.mArticleId) {
				return true;
			} else if (oldItem.mBookmark != null && newItem.mBookmark != null &&
					oldItem.mBookmark.mId == newItem.mBookmark.mId) {
				return true;
			} else {
				// Rows without a matching article or bookmark, such as separators, fall back to
				// the derived unique id; for example, two date separators for the same day match.
				return oldItem.mUniqueId == newItem.mUniqueId;
			}
		}
		return false;
	}

	@Override
	public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
		TMGSItem oldItem,newItem;
		boolean result = false;


		// An out-of-range position reports the contents as changed instead of throwing.
		try{
			oldItem = (TMGSItem) oldItems.get(oldItemPosition);
			newItem = (TMGSItem) newItems.get(newItemPosition);
		}
		catch (IndexOutOfBoundsException e) {
			return result;
		}
		
		if (oldItem.mType == newItem.mType) {
			if (oldItem.mArticle != null && newItem.mArticle != null &&
					oldItem.mArticle.mArticleId == newItem.mArticle.mArticleId) {
				result = true;
			} else if (oldItem.mBookmark != null && newItem.mBookmark != null &&
					oldItem.mBookmark.mId == newItem.mBookmark.mId) {
				result = true;
			} else {
				result = oldItem.mUniqueId == newItem.mUniqueId;
			}
		}

		// The identity result is part of the answer, so rows that are different items are never
		// reported as having equal contents.
		return result && HashEq.equals(oldItem.mTitle, newItem.mTitle) && HashEq.equals(oldItem.mDate, newItem.mDate)
				&& HashEq.equals(oldItem.mBookmark, newItem.mBookmark);
	}
}
