/*
 * Shows the groups whose ids come in the arguments as a list of toggleable rows and records the
 * choice in the inherited mNewFilterBuilder. Each row's activated state is read from the builder
 * when the row is bound, and it is flipped together with the builder when the row is tapped. The
 * select-all and unselect-all buttons change the builder and then rebind every row so the rows
 * show the new state.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.model.Group;
import com.obnomex.p4plib.R;

import java.util.ArrayList;
import java.util.List;

public class TMGSFilterGroupsFragment extends TMGSBaseFilterFragment implements View.OnClickListener {

    public static final String FRAGMENT_TAG = "TMGSFilterOptionsFragment";

    /**
     * Key of an ArrayList<Integer> of group ids, which onCreate converts to Group objects.
     */
    public static final String ARG_GROUP_IDS_ARRAY_LIST = "GROUP_IDS_ARRAY_LIST";

    protected List<Group> mGroups;

    protected RecyclerView mRecyclerView;
    protected View mSelectAllBtn, mUnselectAllBtn;

    protected Adapter mAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //get stuff we need from the args
        ArrayList<Integer> groupNums = getArguments().getIntegerArrayList(ARG_GROUP_IDS_ARRAY_LIST);
        // The adapter treats a null list as empty.
        mGroups = Group.convertFromIdsArrayList(groupNums);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.p4p_tmgs_filter_pdfplaces_popup, container, false);

        mRecyclerView = rootView.findViewById(R.id.tmgsGroupsFilterRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);

        mSelectAllBtn = rootView.findViewById(R.id.tmgs_filter_select_all_issues); mSelectAllBtn.setOnClickListener(this);
        mUnselectAllBtn = rootView.findViewById(R.id.tmgs_filter_unselect_all_issues); mUnselectAllBtn.setOnClickListener(this);

        mRecyclerView.removeAllViews();
        mAdapter = new Adapter();
        // mGroups is already loaded in onCreate, before this view is built.
        mRecyclerView.setAdapter(mAdapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if(v == mSelectAllBtn) {
            // Selects only the groups shown here, one at a time; unselecting goes through a single
            // builder call instead.
            for(Group group: mGroups) mNewFilterBuilder.setGroupSelected(group, true);
            // Rows read their state from the builder only when bound, so a full rebind is needed
            // after changing it.
            mAdapter.notifyDataSetChanged();
        }
        else if(v == mUnselectAllBtn) {
            mNewFilterBuilder.unselectAllPdfGroups();
            mAdapter.notifyDataSetChanged();
        }
    }

    public class Adapter extends RecyclerView.Adapter<TMGSFilterGroupsFragment.Ivh> {

        /**
         * Stable ids come from getGroupId, so each group in the list needs a distinct id.
         */
        protected Adapter() { this.setHasStableIds(true); }

        @Override
        public int getItemCount() { return mGroups == null ? 0 : mGroups.size(); }

        @Override
        public long getItemId(int position) { return mGroups == null ? 0 : mGroups.get(position).getGroupId(); }

        @Override
        public void onBindViewHolder(@NonNull TMGSFilterGroupsFragment.Ivh holder, int position) {
            final Group group = mGroups.get(position);
            holder.setGroup(group);
        }

        @NonNull
        @Override
        public TMGSFilterGroupsFragment.Ivh onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            //we might need to adjust this somehow when there are different types of views
            final int cellRes = R.layout.p4p_tmgs_selectable_list_item;
            View view = inflater.inflate(cellRes, parent, false);

            // Goes through the protected factory so a subclass can supply its own holder type.
            return createItemViewHolder(view);
        }
    }

    protected TMGSFilterGroupsFragment.Ivh createItemViewHolder(View view) {
        return new TMGSFilterGroupsFragment.Ivh(view);
    }

    public class Ivh extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected Group mGroup;
        protected View mView;
        protected TextView mText;

        public Ivh(View view) {
            super(view);
            mView = view;
            mView.setOnClickListener(this);
            mText = mView.findViewById(R.id.tmgs_item_text);
        }

        @Override
        public void onClick(View v) {
            // The row's activated state mirrors the builder, so flipping both keeps them in step
            // without a rebind.
            final boolean act = mView.isActivated();
            mNewFilterBuilder.setGroupSelected(mGroup, !act);
            mView.setActivated(!act);
        }

        public void setGroup(Group group) {
            mGroup = group;
            mText.setText(group.getName());
            // Set on every bind, so a recycled row takes on the state of its new group.
            mView.setActivated(mNewFilterBuilder.isPdfGroupSelected(group));
        }

    }

}
