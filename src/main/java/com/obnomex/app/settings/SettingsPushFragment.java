/*
 * Shows the push-notification settings screen: a master switch plus one switch per group channel,
 * all read from and written to the app's push messages policy. onCreateView wires the master
 * switch and fills the RecyclerView through GroupsAdapter, and it must run before onResume, which
 * uses those views. onResume registers for the two events that reload the group list and refreshes
 * both the master switch and the groups. GroupsAdapter binds each title and channel-id pair into a
 * PushItemViewHolder, whose switch stores and tracks the choice and resyncs itself on push-state
 * events.
 */
package com.obnomex.app.settings;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.FAZApp;
import com.obnomex.app.R;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.tmgs.TMGSTopicFolder;

import java.util.ArrayList;
import java.util.List;

public class SettingsPushFragment extends SettingsBaseFragment implements EvReceiver, CompoundButton.OnCheckedChangeListener {

    private SwitchCompat mPushSwitch;

    private RecyclerView mGroupsRecyclerView;

    private GroupsAdapter mGroupsAdapter;

    @Override
    public String getTitle() {
        return getString(R.string.settings_pushes_title);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the master switch is handled here; the row switches use their own listener in
        // PushItemViewHolder.
        if(buttonView == mPushSwitch){
            FAZApp.get().getPushMessagesPolicy().setSettingPushOn(getActivity(), isChecked);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_push, container, false);

        mPushSwitch = (SwitchCompat)v.findViewById(R.id.settings_push_notification);
        mPushSwitch.setOnCheckedChangeListener(this);

        mGroupsRecyclerView = (RecyclerView)v.findViewById(R.id.settings_push_groups_recyclerview);

        mGroupsAdapter = new GroupsAdapter(getContext());
        mGroupsRecyclerView.setAdapter(mGroupsAdapter);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        EV.register("evAppInitDone", this);
        EV.register("EV_TOPIC_FOLDERS_UPDATED", this);
        // Both refreshes run on every resume, so changes made to the policy while the screen was
        // hidden are shown on return.
        updatePushBtn();
        updateGroups();
    }

    private void updateGroups(){
        mGroupsAdapter.setGroups(FAZApp.get().getPushMessagesPolicy().getGroupChannels());
    }

    private void updatePushBtn(){
        boolean pushOn = FAZApp.get().getPushMessagesPolicy().getSettingPushOn(getActivity());
        // detach the listener so that setting the state doesn't write it back
        mPushSwitch.setOnCheckedChangeListener(null);
        mPushSwitch.setChecked(pushOn);
        mPushSwitch.setOnCheckedChangeListener(this);
    }


    @Override
    public boolean uiEvent(String e, Object data) {
        // Events are handled only while the fragment is attached and not being removed, because
        // the updates touch the adapter and context; any event name returns true in that state and
        // false otherwise.
        if(isAdded() && !isRemoving()){
            if(e.equalsIgnoreCase("evAppInitDone")){
                updateGroups();
            }else if(e.equalsIgnoreCase("EV_TOPIC_FOLDERS_UPDATED")){
                // A topic-folder update reloads the groups only while the list is still empty, for
                // example when the load in onResume found no channels yet; a filled list is left
                // unchanged.
                if(mGroupsAdapter.getItemCount() == 0){
                    updateGroups();
                }
            }
            return true;
        }
        return  false;
    }

    /**
     * Shares view creation between adapters, inflating the item layout with the context given at
     * construction; subclasses supply the item count and binding.
     */
    private abstract class AbstractPushAdapter extends RecyclerView.Adapter<PushItemViewHolder> {

        private Context context;

        public AbstractPushAdapter(Context context) {
            this.context = context;
        }

        @Override
        public PushItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.settings_push_item, parent, false);
            return new PushItemViewHolder(v);
        }
    }

    private class GroupsAdapter extends AbstractPushAdapter {

        List<Pair<String, String>> groups = new ArrayList<>();

        public GroupsAdapter(Context context) {
            super(context);
        }

        private Pair<String, String> getPairAt(int position){
            // An out-of-range position gives null instead of throwing, which bindGroup turns into
            // an empty row.
            if(position >= 0 && position < groups.size()){
                return groups.get(position);
            }
            return null;
        }

        public void bindGroup(PushItemViewHolder vh, int position){
            Pair<String, String> p = getPairAt(position);
            if(p != null){
                vh.setGroup(p.first, p.second);
            }else{
                // A row bound with a null channel id stores nothing when toggled, since
                // onCheckedChanged needs a topic or an id.
                vh.setGroup(null, null);
            }
        }

        public void setGroups(List<Pair<String, String>> groups){
            // The incoming items are copied into the adapter's own list, so later changes to the
            // caller's list do not alter the rows; null or empty input leaves zero rows.
            this.groups.clear();
            if(groups != null && groups.size() > 0){
                this.groups.addAll(groups);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }

        @Override
        public void onBindViewHolder(PushItemViewHolder holder, int position) {
            bindGroup(holder, position);
        }
    }

    /**
     * A row holder that serves either a topic or a group channel; onCheckedChanged gives the topic
     * precedence when both are set.
     */
    private class PushItemViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener, EvReceiver {

        private TMGSTopicFolder mTopic;
        private String mGroupChannelId;
        private SwitchCompat mSwitch;

        public PushItemViewHolder(View itemView) {
            super(itemView);
            mSwitch = (SwitchCompat)itemView.findViewById(R.id.settings_push_item_switch);
            mSwitch.setOnCheckedChangeListener(this);
            // Each holder registers itself when created, so every row can refresh its switch when
            // a push state changes elsewhere.
            EV.register("EV_TOPIC_PUSH_STATE_CHANGED", this);
            EV.register("EV_PDFGROUP_PUSH_STATE_CHANGED", this);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The toggle is both stored in the policy and sent to tracking; with neither a topic
            // nor a channel id set, nothing happens.
            if(mTopic != null){
                FAZApp.get().getPushMessagesPolicy().setPushState(mTopic, isChecked);

                FAZTrackingManager.get().trackPushForTopic(mTopic,isChecked);

            }else if(mGroupChannelId != null){
                FAZApp.get().getPushMessagesPolicy().setPushState(mGroupChannelId, isChecked);

                FAZTrackingManager.get().trackPushForGroup(mGroupChannelId,isChecked);

            }
        }

        public void setGroup(String title, String groupChannelId){
            mGroupChannelId = groupChannelId;
            // Holders are recycled across positions, so the topic is cleared and the switch
            // re-enabled on every bind to drop state left from an earlier row.
            mTopic = null;
            mSwitch.setText(title);
            mSwitch.setEnabled(true);
            mSwitch.setChecked(FAZApp.get().getPushMessagesPolicy().getGroupPushState(mGroupChannelId));
        }

        @Override
        public boolean uiEvent(String e, Object data) {
            // isAdded and isRemoving here are those of the enclosing fragment.
            if(isAdded() && !isRemoving()) {
                if(e.equalsIgnoreCase("EV_TOPIC_PUSH_STATE_CHANGED")){
                    // A null payload means every topic row rereads its state; otherwise only the
                    // row whose topic equals the payload does.
                    if(mTopic != null && (data == null || data.equals(mTopic))){
                        mSwitch.setChecked(FAZApp.get().getPushMessagesPolicy().getTopicPushState(mTopic));
                    }
                }else if(e.equalsIgnoreCase("EV_PDFGROUP_PUSH_STATE_CHANGED")){
                    // Group events need a non-null payload equal to this row's channel id, so rows
                    // without an id never react.
                    if(data != null && data.equals(mGroupChannelId)){
                        mSwitch.setChecked(FAZApp.get().getPushMessagesPolicy().getGroupPushState(mGroupChannelId));
                    }
                }
                return true;
            }
            return false;
        }
    }
}
