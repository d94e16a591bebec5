/*
 * Shows a reduced list of top-level groups as checkable rows and keeps the hidden groups in step
 * with the shown ones. onCreate keeps the full list in mAllGroups and replaces mGroups with the
 * filtered list. selectSubgroups then copies a selection made on a shown group to its subgroups
 * and to every other group of the same GroupType, both on a row tap and on the select-all button.
 */
package com.obnomex.app.tmgs;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.obnomex.app.FAZApp;
import com.obnomex.app.R;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.tmgs.TMGSFilterGroupsFragment;

import java.util.ArrayList;
import java.util.List;

public class FAZTMGSFilterGroupsFragment extends TMGSFilterGroupsFragment {

	/**
	 * Holds the full group list taken in onCreate before mGroups is narrowed, so selectSubgroups
	 * can reach groups that are not shown.
	 */
	private List<Group> mAllGroups;

	protected class FAZIvh extends TMGSFilterGroupsFragment.Ivh {

		AppCompatCheckBox checkBox;
		
		public FAZIvh(View itemView) {
			super(itemView);
			
			checkBox = (AppCompatCheckBox) itemView.findViewById(R.id.tmgs_item_checkbox);
		}
		
		@Override
		public void onClick(View v) {
			
			super.onClick(v);

			// This is read after the base click handler, so the row's activation state is the new
			// selection, which the subgroups and the checkbox then follow.
			boolean state = mView.isActivated();

			selectSubgroups( mGroup, state );

			checkBox.setChecked( state );
		}
		
		@Override
		public void setGroup(Group group) {
			super.setGroup(group);

			checkBox.setChecked( mNewFilterBuilder.isPdfGroupSelected(group) );
		}
	}

	@Override
	protected TMGSFilterGroupsFragment.Ivh createItemViewHolder(View view) {
		return new FAZIvh(view);
	}

	@Override
	public void onClick(View v) {
		
		if( v == mSelectAllBtn ){
			for( Group g : mGroups ){
				mNewFilterBuilder.setGroupSelected(g, true);

				selectSubgroups( g, true );
			}
			mAdapter.notifyDataSetChanged();
		}else{
			super.onClick(v);
		}
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAllGroups = mGroups;

		if( mAllGroups != null ){
			List<Group> g = new ArrayList<>();
			// Only top-level groups are kept. A group whose type the policy marks as selected is
			// always kept. Any other group is dropped when another group of the same GroupType is
			// marked. E.g. A and B of type X with only A marked: A is kept and B is dropped; an
			// unmarked C of type Y with no marked Y group is kept.
			g1: for (Group group : mAllGroups) {

				if( group.getParentGroupId() == -1 ){

					if( FAZApp.get().getFAZUserIssuesPolicy().isSelectedTypeForGroup( group ) ){
						g.add(group);
					}else{
						for( Group gr : mAllGroups ){
							if( gr.getGroupId() != group.getGroupId() ){
								if( FAZUserIssuesPolicy.GroupType.fromGroup( gr ) == FAZUserIssuesPolicy.GroupType.fromGroup( group ) ){
									if( FAZApp.get().getFAZUserIssuesPolicy().isSelectedTypeForGroup( gr ) ){
										continue g1;
									}
								}
							}
						}
						g.add(group);
					}
				}
			}
			mGroups = g;
		}

	}

	protected void selectSubgroups(Group g, boolean state ){

		if( g.getSubGroups() != null) {
			for (Group sg : g.getSubGroups()) {
				mNewFilterBuilder.setGroupSelected(sg, state);
			}
		}

		if( mAllGroups != null ) {
			FAZUserIssuesPolicy.GroupType groupType = FAZUserIssuesPolicy.GroupType.fromGroup( g );

			for (Group gr : mAllGroups) {
				if (groupType == FAZUserIssuesPolicy.GroupType.fromGroup(gr) && gr.getGroupId() != g.getGroupId() ) {
						mNewFilterBuilder.setGroupSelected(gr, state);
				}
			}
		}
	}
}
