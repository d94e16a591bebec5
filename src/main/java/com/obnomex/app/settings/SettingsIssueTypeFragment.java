/*
 * Shows the issue-format settings screen: one row for the groups the policy classes as FAZ, one
 * for those it classes as FAS, each with an e-paper ("pdf") and an "html" button, plus an off/on
 * switch for AV articles. onCreateView builds the two rows and the switch, and onResume registers
 * for "evAppInitDone" and "ISSUES_TYPE_CHANGED" before refreshing rows and switch from the policy.
 * Button taps only store the chosen type; the highlighted button changes on the next bind, run by
 * uiEvent or onResume. Switch changes save the flag, resync the switch and report it to tracking.
 */
package com.obnomex.app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.FAZApp;
import com.obnomex.app.R;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Group;
import com.obnomex.uilib.SwitchExcl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public  class SettingsIssueTypeFragment extends SettingsBaseFragment implements EvReceiver, SwitchExcl.Callback {

	/**
	 * Both rows exist only after onCreateView, so updateIssueTypes must not run before it;
	 * onResume and registered events keep that order.
	 */
	private IssueTypeViewHolder mFazIssueType;
	private IssueTypeViewHolder mFasIssueType;
	private SwitchExcl mAVArticlesSwitch;
	
	/**
	 * Wraps one row of the fragment's own layout rather than a RecyclerView item; the holder is
	 * used just for its itemView and click handling.
	 */
	private class IssueTypeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private TextView titleView;
		private View epaperButton;
		private View htmlButton;
		private LinearLayout layout;
		private List<Group> groups;
		private FAZUserIssuesPolicy.GroupType groupType;

		IssueTypeViewHolder(@NonNull View itemView) {
			super(itemView);
			titleView = itemView.findViewById(R.id.settings_issuetype_title);
			layout = itemView.findViewById(R.id.settings_issuetype_layout);
			epaperButton = itemView.findViewById(R.id.settings_issuetype_epaper_button);
			epaperButton.setOnClickListener(this);
			htmlButton = itemView.findViewById(R.id.settings_issuetype_html_button);
			htmlButton.setOnClickListener(this);
		}

		/**
		 * The row title is the first group's name in upper case. Both formats give two buttons
		 * over a weight sum of 2, with the stored type deciding which is activated. One format
		 * gives that button alone, activated, over a weight sum of 1. Neither format, or a null or
		 * empty list, hides the whole row. groups and groupType are kept for onClick.
		 */
		public void bind(List<Group> groups, FAZUserIssuesPolicy.GroupType groupType) {
			this.groups = groups;
			this.groupType = groupType;

			if (groups != null && groups.size() > 0) {

				titleView.setText(this.groups.get(0).getName().toUpperCase(Locale.getDefault()));

				boolean hasHtml = FAZUserIssuesPolicy.hasIssueType(groups, "html");
				boolean hasPdf = FAZUserIssuesPolicy.hasIssueType(groups, "pdf");

				if (hasHtml && hasPdf) {
					itemView.setVisibility(View.VISIBLE);
					epaperButton.setVisibility(View.VISIBLE);
					htmlButton.setVisibility(View.VISIBLE);
					layout.setWeightSum(2);

					// Any stored value other than "html", including "pdf", activates the e-paper
					// button.
					String type = ((FAZUserIssuesPolicy) FAZApp.get().getUserIssuesPolicy()).getIssueType(groupType);
					if (type.equals("html")) {
						htmlButton.setActivated(true);
						epaperButton.setActivated(false);
					}
					else {
						htmlButton.setActivated(false);
						epaperButton.setActivated(true);
					}
				}
				else if (hasHtml) {
					itemView.setVisibility(View.VISIBLE);
					epaperButton.setVisibility(View.GONE);
					htmlButton.setVisibility(View.VISIBLE);
					htmlButton.setActivated(true);
					layout.setWeightSum(1);
				}
				else if (hasPdf) {
					itemView.setVisibility(View.VISIBLE);
					epaperButton.setVisibility(View.VISIBLE);
					htmlButton.setVisibility(View.GONE);
					layout.setWeightSum(1);
					epaperButton.setActivated(true);
				}
				else {
					itemView.setVisibility(View.GONE);
				}
			}
			else {
				itemView.setVisibility(View.GONE);
			}
		}

		@Override
		public void onClick(View view) {
			if (view == epaperButton) {
				FAZApp.get().getFAZUserIssuesPolicy().setIssueType("pdf", groupType);
			}
			else if (view == htmlButton) {
				FAZApp.get().getFAZUserIssuesPolicy().setIssueType("html", groupType);
			}
		}
	}

	@Override
	public boolean uiEvent(String inType, Object inObject) {
		// When the fragment cannot handle UI events it returns false and does nothing; otherwise
		// it returns true for every event type, including ones it ignores.
		if(!canHandleUIEvent())
			return false;

		if (inType.equals("evAppInitDone") || inType.equals("ISSUES_TYPE_CHANGED")) {
			updateIssueTypes();
		}
		return true;
	}

	/**
	 * Without app state or pdf places both rows get null and hide themselves.
	 */
	private void updateIssueTypes() {

		if (App.get().getState() != null && App.get().getState().getPdfPlaces() != null) {

			List<Group> fazGroups = new ArrayList<>();
			List<Group> fasGroups = new ArrayList<>();

			for (Group g : FAZUserIssuesPolicy.getMainGroups()) {

				// The else-if puts a group into the FAZ list first, so it never also appears in
				// the FAS list; groups matching neither test are dropped.
				if (FAZUserIssuesPolicy.isFAZ(g)) {
					fazGroups.add(g);
				}
				else if (FAZUserIssuesPolicy.isFAS(g)) {
					fasGroups.add(g);
				}
			}
			mFazIssueType.bind(fazGroups, FAZUserIssuesPolicy.GroupType.FAZGroup);
			mFasIssueType.bind(fasGroups, FAZUserIssuesPolicy.GroupType.FASGroup);
		}
		else {
			mFazIssueType.bind(null, FAZUserIssuesPolicy.GroupType.FAZGroup);
			mFasIssueType.bind(null, FAZUserIssuesPolicy.GroupType.FASGroup);
		}
	}

	@Override
	public String getTitle() {
		return this.getString(R.string.settings_issue_format);
	}

	@Nullable
	@Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_settings_issue_type, container, false);

		mFazIssueType = new IssueTypeViewHolder(v.findViewById(R.id.settings_issuetype_faz));
		mFasIssueType = new IssueTypeViewHolder(v.findViewById(R.id.settings_issuetype_fas));

		FAZUserIssuesPolicy policy = (FAZUserIssuesPolicy) FAZApp.get().getUserIssuesPolicy();
		// Index 0 is the off button and 1 the on button, in the order the views are passed, so the
		// initial selection is 1 when AV articles are enabled.
		mAVArticlesSwitch = new SwitchExcl(
				policy.getAVArticlesEnabled() ? 1 : 0,
				v.findViewById(R.id.settings_av_articles_off_button),
				v.findViewById(R.id.settings_av_articles_on_button)
		);
		mAVArticlesSwitch.setListener(this);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration comes before the refresh; the view is tracked under a fixed screen name on
		// each resume.
		EV.register("evAppInitDone", this);
		EV.register("ISSUES_TYPE_CHANGED", this);

		updateIssueTypes();
		updateAVArticles();

		FAZTrackingManager.get().trackView("Profil/Ausgaben-Format");
	}

	/**
	 * Resyncs the switch to the flag stored in the policy.
	 */
	private void updateAVArticles() {

		FAZUserIssuesPolicy policy = (FAZUserIssuesPolicy) FAZApp.get().getUserIssuesPolicy();
		if (policy.getAVArticlesEnabled())
			mAVArticlesSwitch.setSelection(1, false);
		else
			mAVArticlesSwitch.setSelection(0, false);
	}

	/**
	 * i is the selected index, so 1 means enabled; events from any other switch are ignored but
	 * still answered with true.
	 */
	@Override public boolean onSwitchExclOptionSelected(SwitchExcl aSwitchexcl, int i, int i1) {

		if (aSwitchexcl == mAVArticlesSwitch) {
			boolean enable = (i == 1);
			((FAZUserIssuesPolicy) FAZApp.get().getUserIssuesPolicy()).setAVArticlesEnabled(enable);
			updateAVArticles();
			FAZTrackingManager.get().trackSettingArticlesEnabled(enable);
		}
		return true;
	}
}
