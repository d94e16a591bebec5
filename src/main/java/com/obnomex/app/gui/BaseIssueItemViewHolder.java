/*
 * View holder for an issue list item that can show a regional issue in place of a FAZ issue,
 * keeping the FAZ issue as a parent that drives title, state, opening and removal marks. setup
 * swaps in the regional issue before the base setup runs, so the overridden setup hooks see both
 * mIssue and mParentIssue. Clicks on the HTML or PDF buttons set the issue type on the user issues
 * policy, the update label goes to the update handler, and in edit mode other clicks toggle
 * removal marks. The image tag and version are cleared whenever the shown issue's id changes.
 */
package com.obnomex.app.gui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obnomex.app.FAZApp;
import com.obnomex.app.R;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.p4p.ui.IssueItemViewHolder;
import com.obnomex.p4p.ui.P4PBaseMyIssuesFragment;
import com.obnomex.util.SimpleGMTDateFormat;

import java.util.Locale;

public class BaseIssueItemViewHolder extends IssueItemViewHolder
{
    private View     mPdfButton;
    private View     mHtmlButton;
    private TextView mUpdateButton;
    /**
     * Set by setup only when a regional issue replaces a FAZ issue; it is reset to null at the
     * start of every setup.
     */
    private Issue mParentIssue = null;

    /**
     * Cleared in setup when the shown issue id changes or either issue is null.
     */
    protected String mImageTagLoaded;
    protected String mImageVersionLoaded;

    public BaseIssueItemViewHolder(View view, P4PBaseMyIssuesFragment fragment) {
        super(view,fragment);

        this.mImageVersionLoaded = null;
        this.mImageTagLoaded = null;

        mHtmlButton = view.findViewById(R.id.multimedia_ausgabe_button);
        if (mHtmlButton != null)
            mHtmlButton.setOnClickListener(this);
        mPdfButton = view.findViewById(R.id.e_paper_button);
        if (mPdfButton != null)
            mPdfButton.setOnClickListener(this);
        mUpdateButton = (TextView) view.findViewById(R.id.updatedLabel);
        if (mUpdateButton != null)
            mUpdateButton.setOnClickListener(this);
    }

    private boolean isMarkedToRemove(){
        // An item counts as marked if either the shown issue or its parent is marked.
        if (this.mFragment.getEditMode().isMarked(mIssue)){
            return true;
        }
        if (this.mParentIssue != null){
            return this.mFragment.getEditMode().isMarked(mParentIssue);
        }
        return false;

    }

    @Override
    protected int determineState(final Issue issue, final IssueDir dir)
    {
        int state = super.determineState(issue, dir);

        if(mParentIssue != null){
            // The parent's state comes from the base computation using the parent's own directory.
            int parentState = super.determineState(mParentIssue, mParentIssue.getDir());
            // A parent state of STATE_UPDATE_AVAIL or STATE_DOWNLOADED forces this item's state to
            // STATE_UPDATE_AVAIL.
            if (parentState == STATE_UPDATE_AVAIL || parentState == STATE_DOWNLOADED)
                state = STATE_UPDATE_AVAIL;
        }

        // For example, a regional issue whose own state is anything else reports
        // STATE_UPDATE_AVAIL when its parent is STATE_DOWNLOADED. Other parent states leave the
        // issue's own state unchanged.
        return state;
    }

    /**
     * Subclasses can override this to set the cover alpha for issues whose directory status is not
     * 3; here such covers stay fully opaque.
     */
    protected float getAlphaForNotDownloaded(){
        return 1f;
    }

    public Issue getIssue(){
        return this.mIssue;
    }

    @Override
    public void onClick(View view) {
        if (view == mHtmlButton) {
            FAZUserIssuesPolicy policy = (FAZUserIssuesPolicy) FAZApp.get().getUserIssuesPolicy();

            // Only the policy's issue type changes here; the base click handling does not run for
            // this button.
            policy.setIssueType("html", FAZUserIssuesPolicy.GroupType.fromGroup(mIssue.getGroup().getParentGroupOrSelf()));

        }
        else if (view == mPdfButton) {
            FAZUserIssuesPolicy policy = (FAZUserIssuesPolicy) FAZApp.get().getUserIssuesPolicy();

            policy.setIssueType("pdf", FAZUserIssuesPolicy.GroupType.fromGroup(mIssue.getGroup().getParentGroupOrSelf()));

        }else if(view == mUpdateButton){
            // The update label is checked before edit mode, so clicking it never toggles a removal
            // mark.
            this.onUpdateMarkClick(view);
        }
        else if (this.getEditMode().isOn()) {
            // In edit mode any other click on the item toggles removal marks instead of running
            // the base action.
            this.onDeleteMarkClick(view);

        } else{
            super.onClick(view);
        }
    }

    @Override
    protected void onDeleteMarkClick(View view)
    {
        if (isMarkedToRemove()) {

            // Unmarking clears both issues, so neither stays marked on its own.
            this.mFragment.getEditMode().unmarkToBeRemoved(mIssue);
            if (mParentIssue!= null) {
                this.mFragment.getEditMode().unmarkToBeRemoved(mParentIssue);
            }
        }
        else {
            if(mIssue != null) {
                // Only an issue whose directory status is 3 can be marked; the shown issue and the
                // parent are checked separately.
                if (mIssue.getDir().getStatus() == 3) {
                    this.mFragment.getEditMode().markToBeRemoved(mIssue);
                }
            }
            if (mParentIssue!= null) {
                if (mParentIssue.getDir().getStatus() == 3)
                this.mFragment.getEditMode().markToBeRemoved(mParentIssue);
            }
        }
    }

    @Override
    protected void onOpenBtnClick(View view) {
        // With a parent in status 3, the parent is opened instead of the shown regional issue, and
        // failures from the open policy are swallowed.
        if(mParentIssue!= null && mParentIssue.getDir().getStatus() == 3){
            try{
                App.get().getIssueActionPolicy().openIssue(mParentIssue,this);
            }
            catch (final Throwable ignore) {
            }
        }else {
            super.onOpenBtnClick(view);
        }
    }

    @Override
    public void setup(Issue issue)
    {
        this.mParentIssue = null;

        // The regional lookup applies only to FAZ group issues. When it returns null, the FAZ
        // issue is shown itself with no parent.
        if (issue != null && FAZUserIssuesPolicy.isFAZ(issue.getGroup())) {
            // Show the regional issue and keep the FAZ issue as parent
            Issue optIssue = FAZUserIssuesPolicy.getRegionalIssue(issue);

            if (optIssue != null) {
                this.mParentIssue = issue;
                issue = optIssue;
            }
        }
        // Compared before super.setup replaces mIssue, so the check is against the previously
        // shown issue.
        if ( mIssue == null || issue == null || issue.getId() != mIssue.getId()){
            this.mImageTagLoaded = null;
            this.mImageVersionLoaded = null;
        }
        super.setup(issue);

        if (mProgressText != null){
            for (int i = 0; i < this.mProgressText.size(); i++){
                // Progress texts are hidden for page-by-page issues and shown otherwise.
                this.mProgressText.get(i).setVisibility(mIssue.getFlagPageByPage() ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    protected void setupCover(ImageView cover)
    {
        super.setupCover(cover);
        if(cover != null){
            // Alpha is set only when it differs from the target value, which is 1 for status 3 and
            // getAlphaForNotDownloaded otherwise.
            if (this.mIssue != null && this.mIssue.getDir().getStatus() == 3){
                if (cover.getAlpha() != 1f)
                    cover.setAlpha(1f);
            }else{
                if (cover.getAlpha() != getAlphaForNotDownloaded())
                    cover.setAlpha(getAlphaForNotDownloaded());
            }
        }
    }

    @Override
    protected void setupDate(TextView date) {

        // The full release date is formatted with the German weekday name followed by
        // day.month.year.
        date.setText((new SimpleGMTDateFormat("EEEE, dd.MM.yyyy", Locale.GERMAN)).format(mIssue.getReleaseDateFull()));
    }

    @Override
    protected void setupDeleteMark(View obj)
    {
        boolean hasState = false;

        // The removal mark shows only in edit mode when the shown issue or its parent has status
        // 3; otherwise it is INVISIBLE and keeps its layout space.
        if (this.mIssue != null && this.mIssue.getDir().getStatus() == 3)
            hasState = true;

        if (mParentIssue != null && mParentIssue.getDir().getStatus() == 3) {
            hasState = true;
        }

        if (this.getEditMode() != null && this.getEditMode().isOn() && hasState) {
            obj.setVisibility(View.VISIBLE);
            obj.setActivated(isMarkedToRemove());
        }
        else
            obj.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void setupProgressText(TextView t, int percentage)
    {
        // Example: percentage 50 with a pdf size of 10485760 bytes gives partSize 5242880, shown
        // as "5,0 von 10,0MB" with the German decimal comma.
        final float progress = percentage/100f;
        final float partSize = mIssue.getPdfSize()*progress;
        final float mB = 1024*1024;
        t.setText(String.format(Locale.GERMANY, "%.1f von %.1fMB", partSize/mB, mIssue.getPdfSize()/mB));
    }

    @Override
    protected void setupTitle(TextView t) {
        if (this.mParentIssue != null) {
            // When a regional issue replaced the FAZ issue, the parent's name is shown.
            t.setText(this.mParentIssue.getName());
        }
        else {
            t.setText(this.mIssue.getName());
        }

    }

    @Override
    protected void setupUpdateMark(View obj)
    {
        super.setupUpdateMark(obj);

        if(mUpdateButton != null){
            // PDF issues get the primary color background, with the active tab text color for text
            // and icon tint. Other issues get a transparent background with white text and tint.
            mUpdateButton.setBackgroundColor(mIssue.isTypePdf() ? ContextCompat.getColor(mUpdateButton.getContext(), R.color.primary_color) : Color.TRANSPARENT);
            mUpdateButton.setTextColor(mIssue.isTypePdf() ? ContextCompat.getColor(mUpdateButton.getContext(),R.color.tab_bar_text_color_active) : Color.WHITE);
            mUpdateButton.setCompoundDrawableTintList(ColorStateList.valueOf(mIssue.isTypePdf() ? ContextCompat.getColor(mUpdateButton.getContext(),R.color.tab_bar_text_color_active) :  Color.WHITE));
        }
    }
}
