/*
 * Filter popup that builds its option rows in code inside a scroll view. One exclusive SwitchExcl
 * chooses which issues are searched, and a second one for the issue format is added when an
 * argument asks for it. Each selection writes the chosen enum into the inherited builder, and the
 * base class posts the result on dismiss. When only the issue switch is shown, a tap closes the
 * popup at once; with both switches, the user closes it. onCreate reads the flags after the base
 * class has set up the builder, and onCreateView depends on both.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.p4plib.R;
import com.obnomex.uilib.SwitchExcl;

/**
 * Popup choosing which issues the search covers (all, bought, downloaded) and, if the filter offers it, the
 * issue type (PDF or HTML).
 */
public class TMGSFilterOptionsFragment extends TMGSBaseFilterFragment implements SwitchExcl.Callback {

    public static final String FRAGMENT_TAG = "TMGSFilterOptionsFragment";

    /**
     * Argument flag; when true, the bought-issues row (ACCESSIBLE_ISSUES) is left out.
     */
    public static final String ARG_HIDE_BOUGHT_ISSUES_OPTION = "HIDE_BOUGHT_ISSUES_OPTTION";
    /**
     * Argument flag; when true, the format switch is added below the issue rows, and a tap no
     * longer closes the popup.
     */
    public static final String ARG_SHOW_MODE_ISSUES_OPTION = "SHOW_MODE_ISSUES_OPTTION";

    /**
     * Parallel to ISSUE_OPTION_TEXTS: the same index gives the option and its label, so both
     * arrays must change together.
     */
    protected static final TMGSFilter.SELECTED_OPTION[] ISSUE_OPTIONS = {
            TMGSFilter.SELECTED_OPTION.ALL_ISSUES,
            TMGSFilter.SELECTED_OPTION.ACCESSIBLE_ISSUES,
            TMGSFilter.SELECTED_OPTION.DOWNLOADED_ISSUES
    };
    protected static final String[] ISSUE_OPTION_TEXTS = {
            "Alle Ausgaben",
            "Gekaufte Ausgaben",
            "Heruntergeladene Ausgaben"
    };

    /**
     * Parallel to CONTENT_TYPE_OPTION_TEXTS by index. Since all three formats are always shown,
     * the switch position indexes this array directly.
     */
    protected static final TMGSFilter.SELECTED_CONTENT_TYPE[] CONTENT_TYPE_OPTIONS = {
            TMGSFilter.SELECTED_CONTENT_TYPE.ALL_ISSUES,
            TMGSFilter.SELECTED_CONTENT_TYPE.PDF_ISSUES,
            TMGSFilter.SELECTED_CONTENT_TYPE.HTML_ISSUES
    };
    protected static final String[] CONTENT_TYPE_OPTION_TEXTS = {
            "Alle Formate",
            "PDF",
            "HTML"
    };

    protected boolean mHideBoughtIssuesOption;
    protected boolean mShowIssuesTypeOption;

    protected SwitchExcl mIssuesSwitch;
    /**
     * Stays null unless mShowIssuesTypeOption is set, so the listener's comparison with it can
     * only match when the format rows exist.
     */
    protected SwitchExcl mContentTypeSwitch;

    /**
     * The issue options offered, in the order of the views.
     */
    protected TMGSFilter.SELECTED_OPTION[] mShownIssueOptions;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mHideBoughtIssuesOption = args != null && args.getBoolean(ARG_HIDE_BOUGHT_ISSUES_OPTION, false);
        mShowIssuesTypeOption = args != null && args.getBoolean(ARG_SHOW_MODE_ISSUES_OPTION, false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setId(R.id.tmgsFilterPopupScroll);

        LinearLayout rootView = new LinearLayout(getContext());
        rootView.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // issues
        int count = mHideBoughtIssuesOption ? ISSUE_OPTIONS.length - 1 : ISSUE_OPTIONS.length;
        // One row fewer when the bought option is hidden, e.g. 3 - 1 = 2 rows: all issues and
        // downloaded issues.
        mShownIssueOptions = new TMGSFilter.SELECTED_OPTION[count];
        View[] issueViews = new View[count];
        // Stays -1 when the filter's option is not among the shown rows, e.g. ACCESSIBLE_ISSUES
        // while that row is hidden.
        int selectedIdx = -1;
        // i walks the full option list and k only the shown rows, so mShownIssueOptions[k] maps a
        // switch position back to its option; with the bought row hidden, i = 2 (downloaded) lands
        // at k = 1.
        for (int i = 0, k = 0; i < ISSUE_OPTIONS.length; i++) {
            if (mHideBoughtIssuesOption && ISSUE_OPTIONS[i] == TMGSFilter.SELECTED_OPTION.ACCESSIBLE_ISSUES) {
                continue;
            }
            mShownIssueOptions[k] = ISSUE_OPTIONS[i];
            issueViews[k] = addOptionView(inflater, rootView, ISSUE_OPTION_TEXTS[i]);
            if (ISSUE_OPTIONS[i] == mCurrFilter.getSelectedOption()) {
                selectedIdx = k;
            }
            k++;
        }
        mIssuesSwitch = new SwitchExcl(selectedIdx, issueViews);
        mIssuesSwitch.setListener(this);

        // issue type
        if (mShowIssuesTypeOption) {
            View[] typeViews = new View[CONTENT_TYPE_OPTIONS.length];
            int selectedTypeIdx = -1;
            for (int i = 0; i < CONTENT_TYPE_OPTIONS.length; i++) {
                typeViews[i] = addOptionView(inflater, rootView, CONTENT_TYPE_OPTION_TEXTS[i]);
                if (CONTENT_TYPE_OPTIONS[i] == mCurrFilter.getSelectedContentTypeOption()) {
                    selectedTypeIdx = i;
                }
            }
            mContentTypeSwitch = new SwitchExcl(selectedTypeIdx, typeViews);
            mContentTypeSwitch.setListener(this);
        }

        return scrollView;
    }

    protected View addOptionView(LayoutInflater inflater, ViewGroup parent, String text) {
        // Inflated without attaching and then added by hand, so the returned view is the row
        // itself; the cast needs the layout's root to be a TextView.
        View optionView = inflater.inflate(R.layout.p4p_tmgs_option_btn, parent, false);
        ((TextView) optionView).setText(text);
        parent.addView(optionView);
        return optionView;
    }

    @Override
    public boolean onSwitchExclOptionSelected(SwitchExcl sw, int selectedIdx, int selectedViewId) {
        // A negative index means nothing is selected; the builder stays unchanged and the popup
        // stays open.
        if (selectedIdx < 0) {
            return true;
        }
        // The two switches are told apart by identity; the issue position goes through
        // mShownIssueOptions because a hidden row shifts the indices.
        if (sw == mIssuesSwitch) {
            mNewFilterBuilder.setSelectedOption(mShownIssueOptions[selectedIdx]);
        } else if (sw == mContentTypeSwitch) {
            mNewFilterBuilder.setSelectedContentTypeOption(CONTENT_TYPE_OPTIONS[selectedIdx]);
        }

        // With a single group of options, a choice completes the popup.
        if (!mShowIssuesTypeOption) {
            // dismiss leads to the base class's onDismiss, which posts the edited filter.
            dismiss();
        }
        return true;
    }
}
