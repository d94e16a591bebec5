/*
 * Search screen built on the shared TMGS search fragment. A document id in the arguments narrows
 * the default filter to that issue and clears the persisted filter run. An opened-from-reader flag
 * switches the empty-state text and clears the search field. Searches, topic-switch toggles and
 * screen views go to FAZTrackingManager. The hint is hidden while the search field has focus. Once
 * resumed, the fragment listens for ISSUES_TYPE_CHANGED and re-fits the current query's filter to
 * the selected groups.
 */
package com.obnomex.app.tmgs;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.obnomex.app.R;
import com.obnomex.app.gui.NavigationFragment;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.tmgs.TMGSAdapter;
import com.obnomex.p4p.tmgs.TMGSFilter;
import com.obnomex.p4p.tmgs.TMGSItemViewHolder;
import com.obnomex.p4p.tmgs.TMGSSearchFragment;

public class FAZTMGSSearchFragment extends TMGSSearchFragment implements View.OnFocusChangeListener {

    /**
     * Argument key for an int issue id. A missing key reads as -1, which means no issue.
     */
    public final static String ARG_DOCUMENT_ID = "ARG_DOCUMENT_ID";
    /**
     * Argument key for a boolean flag that selects the reader empty text and forces the search
     * field to be cleared.
     */
    public final static String ARG_OPENED_FROM_READER = "ARG_OPENED_FROM_READER";

    /**
     * Checks the PDF places state first and then the user issues model, returning the first
     * non-null match. A miss in both, or any exception thrown along the way, yields null.
     */
    private Issue getIssue(int issueId) {
        try {
            Issue result;
            if ((result = App.get().getState().getPdfPlaces().findDocumentById(issueId)) != null) {
                return result;
            }
            if ((result = App.get().getUserIssuesPolicy().getUserIssuesModel().getIssueById(issueId)) != null) {
                return result;
            }
        } catch (Throwable ignore) {}
        return null;
    }

    @Override
    protected TMGSFilter createDefaultFilter() {
        // The filter always starts from the user's selected groups. If there is no issue, it is
        // built unchanged.
        TMGSFilter.Builder filterBuilder = new TMGSFilter.Builder().matchUsersSelectedGroups();
        Issue issue = null;
        if (getArguments()!= null) {
            int issueId = getArguments().getInt(ARG_DOCUMENT_ID, -1);
            if (issueId!= -1) {
                issue = getIssue(issueId);
            }
        }
        if (issue!= null) {
            // The issue's full release date is both start and end date. For example,
            // ARG_DOCUMENT_ID 42 resolves issue 42, selects its group, limits the range to its
            // release date and selects its file type.
            filterBuilder.setGroupSelected(issue.getGroupId(), true).setStartDate(issue.getReleaseDateFull())
                    .setEndDate(issue.getReleaseDateFull()).setSelectedContentTypeOption(issue.getFiletype());
        }
        return filterBuilder.build();
    }

    @Override
    public TMGSItemViewHolder createItemViewHolder(TMGSAdapter adapter, View view, int viewType) {
        return new FAZTMGSItemViewHolder(adapter, view, viewType);
    }

    @Override
    protected void executeSearch() {
        // The phrase is taken from the search field after the base search has run.
        super.executeSearch();
        FAZTrackingManager.get().trackSearchPhrase(mSearchEdit.getText().toString());
    }

    public NavigationFragment getNavigationFragment() {
        // Returns the parent only when it is a NavigationFragment. For any other parent, or none,
        // it returns null.
        if (getParentFragment() instanceof NavigationFragment) {
            return (NavigationFragment)getParentFragment();
        } else {
            return null;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        super.onCheckedChanged(buttonView, isChecked);
        // Only the topic switch is tracked, with the current search text and the switch's new
        // state. Other switches get only the base handling.
        if ((buttonView == mSetTopicSwitch)) {
            FAZTrackingManager.get().trackToggleTheme(mSearchEdit.getText().toString(), buttonView.isChecked());
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            mSearchEdit.setHint("");
        } else {
            mSearchEdit.setHint(getString(R.string.p4p_tmgs_topicmonitor_search_hint));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the hint rule for the field's present focus state, so the hint is correct on
        // return to the screen.
        onFocusChange(mSearchEdit, mSearchEdit.hasFocus());
        // Registers for ISSUES_TYPE_CHANGED, which uiEvent handles.
        EV.register("ISSUES_TYPE_CHANGED",this);
        FAZTrackingManager.get().trackView("Suche");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CompoundButton switchBtn;
        if ((switchBtn = mHeadersOnlySwitch)!= null) {
            switchBtn.setTypeface(ResourcesCompat.getFont(getContext(), R.font.faz_font));
        }
        if ((switchBtn = mSetTopicSwitch)!= null) {
            switchBtn.setTypeface(ResourcesCompat.getFont(getContext(), R.font.faz_font));
        }
        if (mSearchEdit!= null) {
            mSearchEdit.setOnFocusChangeListener(this);
        }
        // Without the reader flag, the base empty text stays as it is.
        if (mEmptyInfoText!= null && mEmptyInfoText instanceof TextView && getArguments() != null) {
            if (getArguments().getBoolean(ARG_OPENED_FROM_READER, false)) {
                TextView textView;
                textView = (TextView)mEmptyInfoText;
                textView.setText(R.string.p4p_tmgs_search_info_reader);
            }
        }
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
        if (args!= null) {
            int issueId = args.getInt(ARG_DOCUMENT_ID, -1);
            if (issueId!= -1) {
                mRunPersistedFilter = null; // filter will be set if document id is provided
            }
            // This covers an empty-info view that already exists when the arguments arrive.
            // onViewCreated covers a view created later.
            if (mEmptyInfoText!= null && mEmptyInfoText instanceof TextView) {
                if (args.getBoolean(ARG_OPENED_FROM_READER, false)) {
                    TextView textView;
                    textView = (TextView)mEmptyInfoText;
                    textView.setText(R.string.p4p_tmgs_search_info_reader);
                }
            }
        }
    }

    @Override
    public void setEmptyState(boolean empty) {
        super.setEmptyState(empty);
        // The switch bar is hidden only for an empty state. A non-empty state leaves its
        // visibility unchanged here.
        if (empty) {
            if (mSmSwitchBar != null) {
                mSmSwitchBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected boolean shouldClearSearchField() {
        // Clears when the base class asks for it, or whenever the reader flag is set.
        return super.shouldClearSearchField()
                || (getArguments() != null && getArguments().getBoolean(ARG_OPENED_FROM_READER, false));
    }

    @Override
    public boolean uiEvent(String eventName, Object arg) {
        // Returns false, meaning not handled, while the base class reports it cannot handle UI
        // events.
        if (!canHandleUIEvent()) {
            return false;
        }
        if (eventName.equals("ISSUES_TYPE_CHANGED")) {
            if (mCurrQuery != null && mCurrQuery.getFilter() != null) {
                // A null adjusted filter leaves the current filter in place. The event counts as
                // handled either way, and other events go to the base class.
                TMGSFilter adjFilter = FAZTMGSManager.get().adjustFiltersForSelectedGroups(mCurrQuery.getFilter());
                if (adjFilter != null) {
                    mFilterController.setFilter(adjFilter, true);
                }
            }
            return true;
        } else {
            return super.uiEvent(eventName, arg);
        }
    }

}
