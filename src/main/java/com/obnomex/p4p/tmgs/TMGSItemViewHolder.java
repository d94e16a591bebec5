/*
 * Binds one TMGSItem to a recycled row view and routes its clicks and swipes. The constructor
 * looks up views by layout id: date separators get only a date text, section separators none, and
 * every other layout the full card. setup then fills the views by item type and switches between
 * delete mode and normal mode from the host fragment's state. Clicks mark the row for deletion,
 * open the article or bookmark, toggle the bookmark, or post the item as an EV_TMGS_ITEM event,
 * and a swipe-out posts the same event. mItem is set only by setup, so setup must run before any
 * click or swipe arrives.
 */
package com.obnomex.p4p.tmgs;

import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4plib.R;
import com.obnomex.uilib.SwipeLayout;
import com.obnomex.util.SimpleGMTDateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TMGSItemViewHolder extends RecyclerView.ViewHolder
		implements View.OnClickListener, SwipeLayout.OnSwipeOutListener {
	public static final String EMPTY_SUFFIX = "";
	public static final String COLON_SUFFIX = ", ";

	protected TMGSAdapter mAdapter;

	protected View mItemView;
	protected View mImgContainer;
	protected ImageView mImgView;
	protected TextView mDateText;
	protected TextView mGroupNameText;
	protected TextView mTitleText;
	protected TextView mSubtitleText;
	protected TextView mText;
	protected View mNoAccessMark;
	protected View mBookmarkBtn;

	protected SwipeLayout mSwipeLayout;
	protected View mMainView;
	protected View mDeleteView, mDeleteMarkSpacing;

	protected View mDeleteMark;
	protected boolean mIsMarkedForDelete = false;

	protected SimpleDateFormat mSdf;

	protected boolean mDisplayGroupName = true;
	protected TMGSItem mItem;

	/**
	 * type is the layout resource id the adapter inflated, not a TMGSItem.ItemType.
	 */
	public TMGSItemViewHolder(TMGSAdapter adapter, View itemView, int type) {
		super(itemView);
		mAdapter = adapter;
		mItemView = itemView;
		mItemView.setOnClickListener(this);

		// Separators use their own date format string, different from the card's.
		if (type == R.layout.p4p_tmgs_item_date_sep) {
			mSdf = new SimpleGMTDateFormat(itemView.getContext().getString(R.string.p4p_tmgs_separator_date_format), Locale.getDefault());
			mDateText = itemView.findViewById(R.id.tmgs_item_date_text);
		} else if (type == R.layout.p4p_tmgs_item_section_sep) {
			// NOOP
		} else {
			mSdf = new SimpleGMTDateFormat(itemView.getContext().getString(R.string.p4p_tmgs_item_date_format), Locale.getDefault());
			mDateText = itemView.findViewById(R.id.tmgs_item_date_text);
			mSubtitleText = itemView.findViewById(R.id.tmgs_item_subtitle_text);
			mTitleText = itemView.findViewById(R.id.tmgs_item_title_text);
			mGroupNameText = itemView.findViewById(R.id.tmgs_item_groupname_text);
			mText = itemView.findViewById(R.id.tmgs_item_text);
			mNoAccessMark = itemView.findViewById(R.id.tmgs_item_buy_mark);
			mBookmarkBtn = itemView.findViewById(R.id.tmgs_item_bookmark_btn);
			// A layout may omit any of these views, so listeners are attached only when a view is
			// found, and most later uses check for null.
			if (mBookmarkBtn != null) {
				mBookmarkBtn.setOnClickListener(this);
			}
			mImgContainer = itemView.findViewById(R.id.p4p_tmgs_item_image_container);
			mImgView = itemView.findViewById(R.id.p4p_tmgs_item_image);
			mDeleteMarkSpacing = itemView.findViewById(R.id.p4p_tmgs_delete_mark_spacing);
			mDeleteMark = itemView.findViewById(R.id.p4p_tmgs_delete_mark);
			mSwipeLayout = itemView.findViewById(R.id.p4p_tmgs_swipe_layout);
			if (mSwipeLayout != null) {
				mSwipeLayout.addOnSwipeOutListener(this);
			}
			mMainView = itemView.findViewById(R.id.p4p_tmgs_main_view);
			if (mMainView != null) {
				mMainView.setOnClickListener(this);
			}
			mDeleteView = itemView.findViewById(R.id.p4p_tmgs_delete_view);
			if (mDeleteView != null) {
				mDeleteView.setOnClickListener(this);
			}
		}
	}

	/**
	 * Takes the article's issue first and then the bookmark's. Any throwable during the lookup
	 * yields null.
	 */
	private Issue getIssue() {
		try{
			Issue issue = null;
			if (mItem.getArticle() != null) {
				issue = mItem.getArticle().getIssue();
			}
			if (issue == null && mItem.getBookmark() != null) {
				issue = mItem.getBookmark().getIssue();
			}
			return issue;
		}
		catch (Throwable tr) {}
		return null;
	}

	/**
	 * Protected so a subclass can render the intro differently; the intro is parsed as HTML.
	 */
	protected Spanned getBodyText() {
		return Html.fromHtml(mItem.getTextIntro());
	}

	protected String getGroupName() {
		Issue issue = getIssue();
		// Only when the app callback asks for extended names and the group's name differs from the
		// issue name, ignoring case, are they joined. For example, group "Daily" and issue
		// "Morning" give "Daily Morning"; otherwise the item's own group name is used.
		if (TMGSManager.get().getAppCallback().showExtendedGroupName() && issue != null) {
			Group group = issue.getGroup();
			String groupName = group != null && group.getName() != null ? group.getName() : "";
			if (!groupName.isEmpty() && !groupName.equalsIgnoreCase(issue.getName())) {
				return groupName + " " + issue.getName();
			}
		}

		return mItem.getGroupName();
	}

	@Override
	public void onClick(View v) {
		// Separator, custom and special-layout rows ignore every click.
		switch (mItem.getType()) {
			case DATE_SEPARATOR:
			case SECTION_SEPARATOR:
			case CUSTOM:
			case SPEC_LAYOUT_LOAD_MORE:
			case SPEC_LAYOUT_OTHER_RESULTS:
				break;
			default:
				if (v == mItemView || v == mMainView) {
					if (mAdapter.mHostFragment.isDeleteModeActive()) {
						// The new mark is the inverse of the state read at the last setup; the
						// fragment stores it, and the mark view is updated at once.
						boolean beMarked = !mIsMarkedForDelete;
						mAdapter.mHostFragment.setItemMarkedForDelete(mItem, beMarked);

						if (mDeleteMark != null) {
							mDeleteMark.setActivated(beMarked);
							mDeleteMark.postInvalidate();
						}
					} else {
						// ARTICLE rows get mBookmark cached by isBookmarked during setup, so a
						// bookmarked article is routed to onBookmarkClicked.
						if (mItem.getBookmark() == null) {
							mAdapter.mHostFragment.onArticleClicked(mItem.getArticle());
						} else {
							mAdapter.mHostFragment.onBookmarkClicked(mItem.getBookmark());
						}
					}
				} else if (v == mBookmarkBtn) {
					// The button's activated state follows the toggle result, which is true only
					// when the article ends up bookmarked.
					mBookmarkBtn.setActivated(mItem.toggleBookmark());
				} else if (v == mDeleteView) {
					// Only rows with a bookmark are posted for deletion, both from the delete view
					// and from a swipe-out.
					if (mItem.getBookmark() != null) {
						EV.post("EV_TMGS_ITEM", mItem);
					}
				}
		}
	}

	@Override
	public void onSwipeOut(int where) {
		if (mItem.getBookmark() != null) {
			EV.post("EV_TMGS_ITEM", mItem);
		}
	}

	protected void setDateFormatted(TextView tv, Date d, String suffix) {
		String dateToSet = mSdf.format(d);
		// "**" must be replaced before "*", or each double asterisk would become two opening tags.
		// Example: "*12.** March" becomes "<b>12.</b> March". The suffix is appended before the
		// text is parsed as HTML.
		dateToSet = dateToSet.replace("**", "</b>");
		dateToSet = dateToSet.replace("*", "<b>");
		dateToSet += suffix;
		tv.setText(Html.fromHtml(dateToSet), TextView.BufferType.SPANNABLE);
	}

	public void setup(TMGSItem item) {
		mItem = item;

		// The mark is read from the host fragment on each bind because recycled holders would
		// otherwise keep a previous item's mark.
		mIsMarkedForDelete = mAdapter.mHostFragment.itemMarkedForDelete(mItem);

        // setup header elements
		switch (mItem.getType()) {
	 		case DATE_SEPARATOR:
				setDateFormatted(mDateText, mItem.getDate(), EMPTY_SUFFIX);
	 			// Date separators return here, skipping the delete-mode and swipe setup below.
	 			return; // fill date in main view
			case PAGE_BOOKMARK:
			case PAGE_CUT_BOOKMARK:
			case ARTICLE:
			case ARTICLE_BOOKMARK:
				if (mDateText != null) {
					setDateFormatted(mDateText, mItem.getDate(), COLON_SUFFIX);
				}
				if (mGroupNameText != null) {
					mGroupNameText.setText(getGroupName());
				}
				if (mTitleText != null) {
					mTitleText.setText(Html.fromHtml(mItem.getTitle()));
				}
				if (mSubtitleText != null) {
					if (mItem.getSubtitle() != null && !mItem.getSubtitle().isEmpty()) {
						mSubtitleText.setVisibility(View.VISIBLE);
						mSubtitleText.setText(Html.fromHtml(mItem.getSubtitle()));
					} else {
						mSubtitleText.setVisibility(View.GONE);
					}
				}
				if (mText != null) {
					mText.setText(getBodyText());
				}
				if (mNoAccessMark != null) {
					// INVISIBLE keeps the mark's layout space, so accessible and locked cards line
					// up.
					if (TMGSManager.get().getAppCallback().isIssueAccessible(mItem.getIssueId())){
						mNoAccessMark.setVisibility(View.INVISIBLE);
					} else {
						mNoAccessMark.setVisibility(View.VISIBLE);
					}
				}
				if (mBookmarkBtn != null) {
					mBookmarkBtn.setActivated(mItem.isBookmarked());
				}
				if (mImgContainer != null && mImgView != null) {
					if (mItem.getImageUri() == null) {
						mImgContainer.setVisibility(View.GONE);
						// Clearing the bitmap stops a recycled view from showing the previous
						// item's image.
						mImgView.setImageBitmap(null);
					} else {
						mImgContainer.setVisibility(View.VISIBLE);
						TMGSManager.get().getAppCallback().loadImage(
								mAdapter.getHostFragment(),
								mItem.getImageUri(),
								mItem.getImageVersionTag(),
								mImgView);
					}
				}
				break;
			case SPEC_LAYOUT_LOAD_MORE:
			case SPEC_LAYOUT_OTHER_RESULTS:
			case SECTION_SEPARATOR:
			case CUSTOM:
			default:
				// These types return before the delete-mode and swipe setup.
				return;
		}

        // setup extended headers
        if (mAdapter.mHostFragment.isDeleteModeActive()) {
        	if (mDeleteMarkSpacing != null) {
        		mDeleteMarkSpacing.setVisibility(View.VISIBLE);
			}
        	if (mDeleteMark != null) {
        		mDeleteMark.setVisibility(View.VISIBLE);
        		mDeleteMark.setActivated(mIsMarkedForDelete);
			}
        	if (mBookmarkBtn != null) {
        		mBookmarkBtn.setVisibility(View.GONE);
			}
		} else {
			if (mDeleteMarkSpacing != null) {
				mDeleteMarkSpacing.setVisibility(View.GONE);
			}
			if (mDeleteMark != null) {
				mDeleteMark.setVisibility(View.GONE);
			}

			if (mBookmarkBtn != null) {
				// On non-article rows a button left GONE stays GONE, and any other button becomes
				// INVISIBLE so it keeps its space.
				if (mItem.getType() != TMGSItem.ItemType.ARTICLE) {
					if (mBookmarkBtn.getVisibility() != View.GONE) {
						mBookmarkBtn.setVisibility(View.INVISIBLE);
					}
				} else {
					mBookmarkBtn.setVisibility(View.VISIBLE);
				}
			}
		}

        // Only bookmark rows can be swiped out, and only while the adapter does not lock dragging;
        // every other row is always locked.
        if (mItem.getType() == TMGSItem.ItemType.ARTICLE_BOOKMARK
                || mItem.getType() == TMGSItem.ItemType.PAGE_BOOKMARK
                || mItem.getType() ==  TMGSItem.ItemType.PAGE_CUT_BOOKMARK) {
            if (mSwipeLayout != null) {
                mSwipeLayout.setLockDrag(mAdapter.isItemDragLocked());
            }
        } else {
            if (mSwipeLayout != null) {
                mSwipeLayout.setLockDrag(true);
            }
        }
    }
}
