/*
 * Shows a progress dialog while an issue is downloaded and optionally opens the issue when the
 * download finishes. onCreateView reads the document id, article id, page id and auto-open flag
 * from the arguments and looks up the issue. onResume dismisses the dialog at once if no issue was
 * found or its directory status is neither 1 nor 2; otherwise it listens for directory update
 * events. When an update for this issue reports ready, the dialog opens the issue if asked and
 * then dismisses itself. Cancel stops the download and closes the dialog.
 */
package com.obnomex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.app.gui.BaseDialogFragment;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.IssueDirEvent;

public class MissingIssueDownloadPopup extends BaseDialogFragment implements View.OnClickListener, EvReceiver {

    public static final String EXTRA_DOCUMENT_ID = "documentId";
    public static final String EXTRA_ARTICLE_ID = "articleId";
    public static final String EXTRA_PAGE_ID = "pageId";
    public static final String EXTRA_AUTO_OPEN_ISSUE = "autoOpenIssue";

    protected View mCancelDownloadBtn;

    protected Issue mIssue;
    protected String mArticleId;
    protected int mPageId;
    protected boolean mAutoOpenIssue;

    protected ProgressBar mProgressBar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.missing_issue_download_popup, container, false);
        bindViews(v);

        Bundle b = getArguments();
        if (b != null) {
            // A missing id defaults to -1; if the lookup yields null, onResume dismisses the
            // dialog.
            int docId = b.getInt(EXTRA_DOCUMENT_ID, -1);
            mIssue = App.get().getState().getPdfPlaces().findDocumentById(docId);
            mArticleId = b.getString(EXTRA_ARTICLE_ID, null);
            // The page defaults to -1 and the article to null, and both are passed unchanged to
            // openIssue.
            mPageId = b.getInt(EXTRA_PAGE_ID, -1);
            // Auto-open defaults to true when the argument is absent.
            mAutoOpenIssue = b.getBoolean(EXTRA_AUTO_OPEN_ISSUE, true);
        }

        return v;
    }

    /* bindings */

    private void bindViews(View v) {
        mCancelDownloadBtn = v.findViewById(R.id.missingIssueDownloadPopupDownloadCancelBtn); mCancelDownloadBtn.setOnClickListener(this);
        mProgressBar = v.findViewById(R.id.missingIssueDownloadPopupDownloadProgressBar);
    }

    /* actions */

    private void onBtnCancelDownloadClicked() {
        // The download is stopped before the dialog closes, so cancelling does not leave it
        // running.
        mIssue.getDir().stopDownload();

        dismiss();
    }

    /* click handling */

    @Override
    public void onClick(View v) {
        if (v == mCancelDownloadBtn)
            onBtnCancelDownloadClicked();
    }

    /* lifecycle */

    @Override
    public void onResume() {
        super.onResume();

        if (mIssue == null) { // wrong arguments
            dismiss();
            return;
        }

        int status = mIssue.getDir().getStatus();
        // Only status 1 or 2 keeps the dialog open and registers for updates.
        if (status != 1 && status != 2) {
            // issue is already available / doesn't have to be downloaded
            dismiss();
            return;
        }

        EV.register("evIssueDirUpdate", this);
    }

    /* event handling */

    @Override
    public boolean uiEvent(String event, Object param) {
        // Returning false tells the event system the dialog can no longer handle events once it is
        // detached or being removed.
        if (!isAdded() || isRemoving())
            return false;

        // Only update events whose parameter equals this issue are handled; the parameter is then
        // read as an IssueDirEvent.
        if (event.equals("evIssueDirUpdate") && param.equals(mIssue)) {
            IssueDirEvent issueDirEvent = (IssueDirEvent) param;
            // Updates that are not ready leave the dialog open and waiting.
            if (issueDirEvent.isReady()) {
                // issue download success
                if (mAutoOpenIssue)
                    App.get().getIssueActionPolicy().openIssue(getP4PBaseActivity(), mIssue, mPageId, issueDirEvent.getDir().isPreview(), this, mArticleId);

                dismiss();
            }
        }

        return true;
    }

}
