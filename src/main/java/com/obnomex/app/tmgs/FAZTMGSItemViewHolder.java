/*
 * Binds one row of the list and handles its buttons. Article rows get a body text with the author
 * appended and a label built from group and category. Topic rows expand or collapse, switch push
 * messages and can be deleted after confirmation. Buttons are looked up per layout and wired only
 * when present. Each holder registers with EV for push-state and new-hit-count events, and uiEvent
 * refreshes the push button or subtitle while the host fragment is attached.
 */
package com.obnomex.app.tmgs;

import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.app.FAZApp;
import com.obnomex.app.R;
import com.obnomex.app.TopicsFragment;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.tmgs.TMGSAdapter;
import com.obnomex.p4p.tmgs.TMGSItem;
import com.obnomex.p4p.tmgs.TMGSItemViewHolder;
import com.obnomex.p4p.tmgs.TMGSManager;

public class FAZTMGSItemViewHolder extends TMGSItemViewHolder implements EvReceiver {
	
	private View mPushBtn;
	private View mDeleteBtn;
	private View mSettingsBtn;
	private View mSeparator;
	/**
	 * Controls whether DATE_SEPARATOR rows show their date text; the three-argument constructor
	 * leaves it true.
	 */
	private boolean mShowDateHeader = true;

	public FAZTMGSItemViewHolder( TMGSAdapter adapter, View view, int layoutId ) {
		this( adapter, view, layoutId, true );
	}

	public FAZTMGSItemViewHolder( TMGSAdapter adapter, View view, int layoutId, boolean showDate ) {
		super( adapter, view, layoutId );

		mPushBtn = view.findViewById( R.id.tmgs_item_pushBtn );
		if( mPushBtn != null ) mPushBtn.setOnClickListener( this );

		mDeleteBtn = view.findViewById( R.id.tmgs_item_deleteBtn );
		if( mDeleteBtn != null ) mDeleteBtn.setOnClickListener( this );

		mSettingsBtn = view.findViewById( R.id.tmgs_item_settingsBtn );
		if( mSettingsBtn != null ) mSettingsBtn.setOnClickListener( this );

		mSeparator = view.findViewById( R.id.tmgs_item_separator );
		
		mShowDateHeader = showDate;

		// Every holder created registers for both events; uiEvent then filters them by the item
		// the holder currently shows.
		EV.register( "EV_TOPIC_PUSH_STATE_CHANGED", this );
		EV.register( "EV_NEW_TM_HITS_COUNT", this );
	}

	@Override
	protected Spanned getBodyText() {
		String textIntro = mItem.getSubtitle();

		if( textIntro != null ){
			textIntro = textIntro.trim();
		}

		// The subtitle is used only when it is non-empty after trimming and the item has an
		// article; otherwise the item's text intro is used as is.
		if( textIntro != null && textIntro.length() > 0 && mItem.getArticle() != null ) {
			String ext = mItem.getArticle().getProperty( "author" );

			if( ext != null ){
				ext = ext.trim();
			}

			if( ext != null && ext.length() > 0  ){

				// Prefixes "Von " unless the author text already starts with "von" in any case,
				// and appends it only if the subtitle does not already end with it. E.g. subtitle
				// "Intro" and author "X" give "Intro. Von X"; subtitle "Intro." gives "Intro. Von
				// X" with only a space added.
				if( !ext.toLowerCase().startsWith( "von" ) ){
					ext = "Von " + ext;
				}

				if( !textIntro.toLowerCase().endsWith( ext.toLowerCase() ) ) {
					if( !textIntro.endsWith( "." ) ){
						textIntro = textIntro + ". " + ext;
					}else{
						textIntro = textIntro + " " + ext;
					}
				}
			}
		}else{
			textIntro = mItem.getTextIntro();
		}

		if( textIntro != null ) {
			// The text is parsed as HTML, so markup in the subtitle or intro is rendered rather
			// than shown literally.
			return Html.fromHtml( textIntro );
		} else {
			return null;
		}
	}

	@Override
	protected String getGroupName() {

		Issue article_issue = null;

		// A bookmark takes precedence: its own issue is used, else its article's issue. An item
		// with no bookmark uses its article's issue.
		if( mItem.getBookmark() != null ){

			article_issue = mItem.getBookmark().getIssue();
			if( article_issue == null && mItem.getBookmark().getArticle() != null ){
				article_issue = mItem.getBookmark().getArticle().getIssue();
			}

		}else if( mItem.getArticle() != null ){
			article_issue = mItem.getArticle().getIssue();
		}

		if( article_issue != null ) {
			// The label is the top-level group (parent or self) followed by mainCategory, or by
			// category when mainCategory is missing or empty. The trim drops the trailing space
			// when there is no category.
			String groupName = FAZUserIssuesPolicy.displayGroupName(article_issue.getGroup().getParentGroupOrSelf());
			String category = "";
			if (mItem.getArticle() != null) {
				category = mItem.getArticle().getProperty("mainCategory");
				if (category == null || category.length() == 0) {
					category = mItem.getArticle().getProperty("category");
				}
				if (category == null) {
					category = "";
				}
			}

			return (groupName + " " + category).trim();

		}else{
			return "";
		}
	}

	@Override
	public void onClick(View v) {

		// Topic rows return before the base handler, so none of its click handling runs for them.
		if( mItem.getType() == TMGSItem.ItemType.CUSTOM && mItem instanceof FAZTMGSTopicItem ) {

			final FAZTMGSTopicItem topicItem = (FAZTMGSTopicItem) mItem;

			// MAIN VIEW
			if( v == itemView ){
				if(mAdapter instanceof FAZTMGSTopicAdapter){
					// Tapping the row clears the folder's new-hit count before expanding or
					// collapsing the topic.
					TMGSManager.get().resetTmNewHitsCount( ((FAZTMGSTopicItem) mItem).getFolder() );
					((FAZTMGSTopicAdapter) mAdapter).toggleTopic( topicItem );
					mAdapter.notifyDataSetChanged();
				}
			}else if( v == mPushBtn ){

				// The button's own activation is the push state: it is flipped first, then saved
				// and tracked with the new value.
				mPushBtn.setActivated( !mPushBtn.isActivated() );
				FAZApp.get().getPushMessagesPolicy().setPushState( topicItem.getFolder(), mPushBtn.isActivated() );
				FAZTrackingManager.get().trackPushForTopic( topicItem.getFolder(), mPushBtn.isActivated() );

			}else if( v == mDeleteBtn && mAdapter.getHostFragment().getContext() != null ){

				// SHOW DELETE DIALOG
				AlertDialog.Builder adb = new AlertDialog.Builder( mAdapter.getHostFragment().getContext(), R.style.AppTheme_Dialog );

				// Author topics and plain topics get different confirmation messages.
				adb.setMessage(FAZTMGSManager.isAuthorTopic(topicItem.getFolder()) ? R.string.p4p_tmgs_author_delete_confirm_msg : R.string.p4p_tmgs_topic_delete_confirm_msg );

				adb.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which) {

						if( mAdapter instanceof FAZTMGSTopicAdapter){

							((FAZTMGSTopicAdapter) mAdapter).removeTopic( topicItem );
						}

						// Removal runs only on OK. The row is taken out of the adapter, the topic
						// is unset for its clean phrase, and the removal is tracked.
						TMGSManager.get().unsetTopicForPhrase( topicItem.getFolder().getCleanPhrase() );

						FAZTrackingManager.get().trackTopicAction(topicItem.getFolder().getCleanPhrase(), false, FAZTMGSManager.isAuthorTopic(topicItem.getFolder()));
					}
				});

				adb.setNegativeButton( R.string.p4p_tmgs_cancel, null);

				AlertDialog ad = adb.create();

				ad.show();
			}
			return;

		}else if( mItem.getType() == TMGSItem.ItemType.CUSTOM && mItem instanceof FAZTMGSTopicHeaderItem ){
			// On the header row, the settings button puts a TopicsFragment host into settings
			// mode, then falls through to the base handler.
			if( v == mSettingsBtn ){
				if( mAdapter.getHostFragment() instanceof TopicsFragment ){
					((TopicsFragment) mAdapter.getHostFragment()).setSettingsMode( true );
				}
			}
		}

		super.onClick(v);

		// Bookmark toggling runs after the base handler, and the button shows the state that
		// toggleBookmark returns.
		if( v == mBookmarkBtn ){
			mBookmarkBtn.setActivated( mItem.toggleBookmark() );
			FAZTrackingManager.get().trackBookmarkAction(mItem.getArticle());
		}
	}

	public void setEmptySeparatorVisible( boolean vis ){
		if( mSeparator != null ){
			// INVISIBLE hides the separator but keeps its space in the layout.
			mSeparator.setVisibility( vis ? View.VISIBLE : View.INVISIBLE );
		}
	}

	@Override
	public void setup( TMGSItem item ) {
		super.setup( item );

		if( mNoAccessMark != null ){

			// The no-access mark follows the app callback's access check for the item's issue.
			if (TMGSManager.get().getAppCallback().isIssueAccessible( mItem.getIssueId() ) ) {
				mNoAccessMark.setVisibility( View.GONE );
			} else {
				mNoAccessMark.setVisibility( View.VISIBLE );
			}
		}
		
		if( item.getType() == TMGSItem.ItemType.CUSTOM && item instanceof FAZTMGSTopicItem ){

			FAZTMGSTopicItem topicItem = (FAZTMGSTopicItem)item;

			mTitleText.setText( topicItem.getTitle() );
			mSubtitleText.setText( topicItem.getSubtitle() );
			mPushBtn.setActivated( FAZApp.get().getPushMessagesPolicy().getTopicPushState( topicItem.getFolder() ) );

		}else if( item.getType() == TMGSItem.ItemType.CUSTOM && item instanceof FAZTMGSTopicHeaderItem ){

			FAZTMGSTopicHeaderItem headItem = (FAZTMGSTopicHeaderItem)item;
			mTitleText.setText( headItem.getTitle() );
		}
		
		// Date text shows only on DATE_SEPARATOR rows when date headers are on. It is set to GONE
		// otherwise, so a holder reused for another item does not keep it.
		if( mItem.getType() == TMGSItem.ItemType.DATE_SEPARATOR && mShowDateHeader ){
			if( mDateText != null ) mDateText.setVisibility( View.VISIBLE );
		}else{
			if( mDateText != null ) mDateText.setVisibility( View.GONE );
		}
	}

	@Override
	public boolean uiEvent( String ds, Object obj ) {
		
		// Events are ignored, returning false, while there is no adapter or the host fragment is
		// missing, not added or being removed; in all other cases the method returns true.
		if( mAdapter == null || mAdapter.getHostFragment() == null || !mAdapter.getHostFragment().isAdded() || mAdapter.getHostFragment().isRemoving() ) {
			return false;
		}

		if( ds.equalsIgnoreCase( "EV_TOPIC_PUSH_STATE_CHANGED" ) ) {

			if( mItem instanceof FAZTMGSTopicItem ) {

				FAZTMGSTopicItem topicItem = ((FAZTMGSTopicItem) mItem);

				// A null payload refreshes every topic row; a folder payload refreshes only the
				// row for that folder.
				if( obj != null && !obj.equals( topicItem.getFolder() ) ){
					return true;
				}

				mPushBtn.setActivated( FAZApp.get().getPushMessagesPolicy().getTopicPushState( topicItem.getFolder() ) );
			}
		}

		if( ds.equalsIgnoreCase( "EV_NEW_TM_HITS_COUNT" ) ) {

			if ( mItem instanceof FAZTMGSTopicItem ) {

				FAZTMGSTopicItem topicItem = ((FAZTMGSTopicItem) mItem);

				// For the hit-count event, a null or Integer payload refreshes every topic row;
				// any other payload must equal this row's folder.
				if( obj != null && !(obj instanceof Integer) && !obj.equals( topicItem.getFolder() ) ){
					return true;
				}

				topicItem.updateSubtitle();
				mSubtitleText.setText( topicItem.getSubtitle() );
			}
		}

		return true;
	}
}
