/*
 * Models one row of a list: an article, a bookmark, a date or section separator, or a special
 * layout. Each row holds display text, a date and a 64-bit id used to match rows between list
 * updates. Constructors fix the type for separators and special layouts, while article and
 * bookmark rows are filled through setArticle and setBookmark, which also derive the date and the
 * id. Most display getters fall back from the bookmark to the article and then to empty strings,
 * -1 or null. isBookmarked and toggleBookmark query and change the bookmark through TMGSManager
 * and cache the result in mBookmark.
 */
package com.obnomex.p4p.tmgs;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.obnomex.p4p.core.App;
import com.obnomex.p4plib.R;

import java.io.File;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TMGSItem {
	public enum ItemType  { ARTICLE, ARTICLE_BOOKMARK, PAGE_BOOKMARK, PAGE_CUT_BOOKMARK, DATE_SEPARATOR, SECTION_SEPARATOR, SPEC_LAYOUT_LOAD_MORE, SPEC_LAYOUT_OTHER_RESULTS, CUSTOM };

	/**
	 * The top byte of a unique id holds a per-kind prefix and the low 56 bits hold the payload, so
	 * ids of different kinds cannot collide even when their payloads match.
	 */
	protected static final long ID_PREFFIX_ONLY_MASK = 0xFF00000000000000L;
	protected static final long ID_NO_PREFFIX_MASK = 0x00FFFFFFFFFFFFFFL;
	protected static final long PAGE_BOOKMARK_ITEM_ID_PREFFIX = 0xC700000000000000L;   // 1100011100000000 << 48
	protected static final long PAGE_CUT_BOOKMARK_ITEM_ID_PREFFIX = 0xC800000000000000L;   // 1100100000000000 << 48
	protected static final long ARTICLE_ITEM_ID_PREFFIX = 0xA700000000000000L;   // 1010011100000000 << 48
	protected static final long DATE_SEP_ITEM_ID_PREFFIX = 0xB700000000000000L;  // 1011011100000000 << 48

	protected String mGsId;
	protected String mTitle;
	protected String mSubtitle;
	protected String mTextIntro;
	protected Date mDate;
	protected String mSectionId;
	protected ItemType mType;

	/**
	 * Long.MIN_VALUE means no id has been derived yet; setBookmark checks this to tell whether
	 * setArticle already built an id.
	 */
	protected long mUniqueId = Long.MIN_VALUE;

	protected TMGSArticle mArticle;
	protected TMGSBookmark mBookmark;
	protected int mIssueId;
	protected int mGroupId;

	private List<String> mImgSources;

	/**
	 * specLayoutId is compared against layout resource ids. Load-more rows take the current time
	 * as id, so a new instance gets a new id, while every other-results row shares the layout id.
	 * Any other value leaves mType null and the id unset.
	 */
	protected TMGSItem(long specLayoutId) {
		if (specLayoutId == R.layout.p4p_tmgs_item_load_more) {
			mType = ItemType.SPEC_LAYOUT_LOAD_MORE;
			mUniqueId = System.currentTimeMillis();
		} else if (specLayoutId == R.layout.p4p_tmgs_item_displaying_other_results){
			mType = ItemType.SPEC_LAYOUT_OTHER_RESULTS;
			mUniqueId = specLayoutId;
		}
	}

	public TMGSItem(String gsId, String title, String subtitle, String textIntro) {
		mGsId = gsId;
		mType = ItemType.ARTICLE;
		mTitle = title;
		mSubtitle = subtitle;
		mTextIntro = textIntro;
	}

	protected TMGSItem(Date date) { // date separator
		mType = ItemType.DATE_SEPARATOR;
		mDate = date;
		// The date's milliseconds are cut to 56 bits under the date-separator prefix, so two
		// separators for the same instant get equal ids.
		mUniqueId = (DATE_SEP_ITEM_ID_PREFFIX | (date.getTime() & ID_NO_PREFFIX_MASK));
	}

	protected TMGSItem(Date date, String section) {
		mType = ItemType.SECTION_SEPARATOR;
		mDate = date;
		mSectionId = section;
		// Uses the same prefix and formula as date separators, so ids can only tell them apart
		// through mType, which the diff callback also compares.
		mUniqueId = (DATE_SEP_ITEM_ID_PREFFIX | (date.getTime() & ID_NO_PREFFIX_MASK));
	}

	public TMGSArticle getArticle() { return mArticle; }

	public TMGSBookmark getBookmark() { return mBookmark; }

	public Date getDate() { return mDate; }

	/** overwrite in client app to get the correct name of the issue's group
	 * you may want to provide a default group name if TMGSBookmark or TMGSArticle is null... use group id */
	public String getGroupName() {
		if (mBookmark != null) {
			if (mBookmark.getIssue() != null) {
				return mBookmark.getIssue().getName();
			} else if (mBookmark.getArticle() != null) {
				return mBookmark.getArticle().getIssue().getName();
			}
		}
		if (mArticle != null && mArticle.getIssue() != null) {
			return mArticle.getIssue().getName();
		}
		return "";
	}

	public String getGsId() { return mGsId; }

	/** the str returned must be the uri (path) or url of the item's image. return null if no image is available */
	@Nullable
	public String getImageUri() {
		// Explicit image sources override everything else, and the first entry wins.
		if (mImgSources != null && !mImgSources.isEmpty()) {
			return mImgSources.get(0);
		}

		File imgFile = null;
		Uri uri;

		// Only bookmark rows can derive an image here, so an article row without sources yields
		// null.
		if (mBookmark != null) {
			if (mBookmark.getImageUri() != null) {
				// A local file uri is returned only if its file exists; otherwise the external URL
				// is used. If parsing the uri or building the File throws, the stored uri is
				// returned unchanged.
				try{
					uri = Uri.parse(mBookmark.getImageUri());
					if (uri != null) {
						imgFile = new File(uri.getPath());
					}
					if (imgFile != null && imgFile.exists()) {
						return mBookmark.getImageUri();
					} else if (mBookmark.getExternalImageUrl() != null) {
						return mBookmark.getExternalImageUrl();
					}
				} catch (Exception e) {
					return mBookmark.getImageUri();
				}
			} else if (mBookmark.getExternalImageUrl() != null) {
				return mBookmark.getExternalImageUrl();
			}
			return null;
		}
		return null;
	}

	/** overwrite in client app if needed, returned string may be the image uri's last part -> changes reflected in the uri will cause an image load into imageview */
	public String getImageVersionTag() {
		// The article issue's cover version takes precedence over the type switch; bookmark types
		// use the bookmark's own image version.
		if (mArticle != null && mArticle.getIssue() != null) {
			return mArticle.getIssue().getCoverVersion();
		}

		switch (mType) {
			case ARTICLE_BOOKMARK:
			case PAGE_BOOKMARK:
			case PAGE_CUT_BOOKMARK:
				return mBookmark.getImageVersion();
			case ARTICLE:
				if (mArticle != null && mArticle.getIssue() != null) {
					return mArticle.getIssue().getCoverVersion();
				}
			case CUSTOM: case SECTION_SEPARATOR:
			default: return "";
		}
	}

	public int getIssueId() {
		if (mBookmark != null) {
			return mBookmark.getIssueId();
		} else if (mArticle != null) {
			return mArticle.getIssueId();
		}
		return -1;
	}

	public String getSectionId() {
		// An explicit section, set only by the section-separator constructor, wins over anything
		// derived from the bookmark or article.
		if (mSectionId != null) {
			return mSectionId;
		}
		if (mBookmark != null && mBookmark.getArticle() != null) {
			return mBookmark.getArticle().getSectionId();
		} else if (mArticle != null && mArticle.getIssue() != null) {
			return mArticle.getSectionId();
		}
		return "";
	}

	public String getSubtitle() {
		return mSubtitle;
	}

	public String getTextIntro() { return mTextIntro; }

	public String getTitle() { return mTitle; }

	public ItemType getType() { return mType; }

	public long getUniqueId() { return mUniqueId; }

	public boolean isBookmarked() {
		if (mType == ItemType.ARTICLE) {
			// For ARTICLE rows this re-queries TMGSManager and caches the result in mBookmark, so
			// later getBookmark calls, and the click routing in TMGSItemViewHolder, see it.
			return (mBookmark = TMGSManager.get().getBookmark(mArticle)) != null;
		} else if (mType == ItemType.ARTICLE_BOOKMARK) {
			return mBookmark != null;
		}
		return false;
	}

	public void setArticle(TMGSArticle a) {
		mArticle = a;
		mDate = a.getDate();
		// mIssueId is read as it stands when this runs, and setBookmark assigns it only
		// afterwards. The 0xFFFFFFFFL mask stops a negative hash from sign-extending into the
		// issue bits. Example: issue 5 and hash 0x1234 give 0x0000000500001234, which becomes
		// 0xA700000500001234 with the article prefix.
		mUniqueId = ((((long)mIssueId) << 32) | (mArticle.getArticleId().hashCode() & 0xFFFFFFFFL)) & ID_NO_PREFFIX_MASK | ARTICLE_ITEM_ID_PREFFIX;
	}

	public void setBookmark(TMGSBookmark b) {
		mBookmark = b;
		// Page and cut bookmarks have no article, so the date comes from the issue's release date
		// and the title from the formatted page number.
		if (b.getArticle() == null) { // -> Page or Cut bookmark
			mDate = mBookmark.getIssue().getReleaseDateFull();
			mTitle = App.get().getString(R.string.p4p_tmgs_bm_pagenumber_prefix, mBookmark.getPageNo());
		} else { // -> ArticleBookmark
			setArticle(b.getArticle());
		}

		mIssueId = b.getIssueId();

		// An id already built by setArticle keeps its article prefix; the creation time is only
		// ORed in and the type is set.
		if (mUniqueId != Long.MIN_VALUE) {
			mUniqueId |= b.getCreatedAt();
			switch (mBookmark.getType()) {
				case PAGE: mType = ItemType.PAGE_BOOKMARK; break;
				case CUT: mType = ItemType.PAGE_CUT_BOOKMARK; break;
				case ARTICLE: mType = ItemType.ARTICLE_BOOKMARK; break;
			}
		} else {
			// Packs the creation time above 26 bits of issue id, then 12 bits of page number,
			// before the top byte is replaced by the prefix. Example: createdAt 3, issue 7 and
			// page 2 give 0xC000007002, which becomes 0xC70000C000007002 for a page bookmark.
			mUniqueId = ((b.getCreatedAt() << 26) | (mIssueId & 0x3FFFFFF)) << 12;
			mUniqueId |= (b.getPageNo() & 0xFFF);
			switch (mBookmark.getType()) {
				case PAGE:
					mUniqueId = (mUniqueId & ID_NO_PREFFIX_MASK) | PAGE_BOOKMARK_ITEM_ID_PREFFIX;
					mType = ItemType.PAGE_BOOKMARK;
					break;
				case CUT:
					mUniqueId = (mUniqueId & ID_NO_PREFFIX_MASK) | PAGE_CUT_BOOKMARK_ITEM_ID_PREFFIX;
					mType = ItemType.PAGE_CUT_BOOKMARK;
					break;
				case ARTICLE:
					mUniqueId = (mUniqueId & ID_NO_PREFFIX_MASK) | ARTICLE_ITEM_ID_PREFFIX;
					mType = ItemType.ARTICLE_BOOKMARK;
					break;
			}
		}
	}

	public void setImgSources(List<String> imgSources) {
		this.mImgSources = imgSources;
	}

	/** toggle the bookmark of an article item or remove the bookmark of an article bookmark item */
	public boolean toggleBookmark() {
		// Returns true only when an ARTICLE row ends up bookmarked; removing from an
		// ARTICLE_BOOKMARK row always returns false.
		boolean toggleResult = false;
		if (mType == ItemType.ARTICLE) {
			// The bookmark is fetched fresh from the manager instead of trusting the cached field.
			// If removal fails, mBookmark is kept and the result stays true.
			if ((mBookmark = TMGSManager.get().getBookmark(mArticle)) == null) {
				mBookmark = TMGSManager.get().addBookmark(mArticle);
			} else if (TMGSManager.get().removeBookmark(mBookmark)) {
				mBookmark = null;
			}
			toggleResult = mBookmark != null;
		} else if (mType == ItemType.ARTICLE_BOOKMARK && mBookmark != null) {
			if (TMGSManager.get().removeBookmark(mBookmark)) {
				mBookmark = null;
			}
		}
		// else: do nothing, card is not ARTICLE nor ARTICLE_BOOKMARK
		return toggleResult;
	}

	/**
	 * Sorts newest first and returns 0 for equal dates; both items must have a non-null date.
	 */
	public static Comparator<TMGSItem> CMP_BY_DATE_DESC = new Comparator() {
		public int compare(Object o1, Object o2) {
			return compareDates((TMGSItem) o1, (TMGSItem) o2);
		}
		public int compareDates(TMGSItem item1, TMGSItem item2) {
			if (item1.getDate().after(item2.getDate())) {
				return -1;
			} else if (item2.getDate().after(item1.getDate())) {
				return 1;
			}
			return 0;
		}
	};
}
