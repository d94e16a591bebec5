/*
 * Shows the user's issues, stacks and bookmarks in a RecyclerView through GridAdapter, and
 * switches the content between the user issues model and the EditMode snapshot. Both helpers come
 * from overridable factories called in the constructor. onCreateView attaches the adapter, and
 * each resume registers for three events and loads data. uiEvent then reloads the list on edit
 * changes while editing, and on model updates otherwise.
 */
package com.obnomex.p4p.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseFragment;
import com.obnomex.p4p.policies.userissues.UserIssuesModel;
import com.obnomex.p4plib.R;

import java.util.ArrayList;
import java.util.List;

public class P4PBaseMyIssuesFragment extends P4PBaseFragment implements EvReceiver {

    @SuppressWarnings({"UnusedDeclaration"})
    public static final String TAG = "P4PLib2";

    protected GridAdapter mAdapter;
    private EditMode mEditMode = null;
    protected RecyclerView mRecyclerView;

    public P4PBaseMyIssuesFragment() {
        // Called from the constructor, so subclass overrides run before the subclass's own field
        // initializers.
        mAdapter = createAdapter();
        mEditMode = createEditMode();
    }

    protected GridAdapter createAdapter() {
        final int issueXmlLayout = R.layout.test_myissues_item;
        final int stackXmlLayout = R.layout.test_myissues_stack_item;
        final int bookmarkXmlLayout = R.layout.test_myissues_bookmark_item;
        return new GridAdapter(this, issueXmlLayout, stackXmlLayout, bookmarkXmlLayout);
    }

    protected EditMode createEditMode() {
        // Back presses undo one mark at a time instead of ending the session.
        final boolean backStackBehaviour = true;
        return new EditMode(backStackBehaviour);
    }

    public EditMode getEditMode() {
        return mEditMode;
    }

    protected void loadData(List<? extends Object> data) {

        // Skipped if a subclass factory returned null.
        if (mAdapter != null) {
            mAdapter.setData(data);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The layout must contain a RecyclerView with id grid.
        View view = inflater.inflate(R.layout.test_myissues_fragment, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.grid);
        mRecyclerView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration and the data reload happen on every resume, not only the first.
        setupOnResume();
    }

    protected void onUserIssuesUpdated(List<Object> data) {
        loadData(data);
    }

    public void scrollToTop() {
        if (mRecyclerView != null) {
            mRecyclerView.scrollToPosition(0);
        }
    }

    public void setEditMode(EditMode editMode) {
        mEditMode = editMode;
    }

    protected void setupOnResume() {

        // recognize changes to the user issues and to the state of the edit mode. usually refresh
        // the list
        EV.register("evUserIssuesUpdated", this);
        EV.register("evEditModeStateChanged", this);
        EV.register("evUserDownloadedIssuesUpdated", this);

        // refresh view depending on the edit state
        if (getEditMode().isOn()) {
            // While editing, the pending snapshot is shown, so marks survive leaving and returning
            // to the screen.
            loadData(getEditMode().getCurrentState());

        } else {

            final UserIssuesModel userIssuesModel = App.get().getUserIssuesPolicy().getUserIssuesModel();

            // Without a model yet, an empty list clears the grid.
            if (userIssuesModel == null) {
                loadData(new ArrayList<Object>());
            } else {
                loadData(userIssuesModel.getProcessedIssues());
            }
        }
    }

    public void startEditMode() {
        // The adapter's own list becomes the start state, so editing starts from what is on
        // screen. startEdit's event then loads the first snapshot into the adapter.
        getEditMode().startEdit(mAdapter.mItems);
    }

    @Override
    public boolean uiEvent(String event, Object object) {

        // Events arriving while the superclass refuses UI handling are reported as not handled.
        if (!canHandleUIEvent()) {
            return false;
        }

        if (event.equals("evEditModeStateChanged")) {

            // When edit mode is off, this event does not reload the list; the model list comes
            // back with the next evUserIssuesUpdated or resume.
            if (getEditMode().isOn()) {
                onUserIssuesUpdated(getEditMode().getCurrentState());
            }

        } else if (event.equals("evUserIssuesUpdated")) {

            // The event payload is cast to a list without checks.
            final List<Object> data = (List<Object>) object;

            // if not in edit mode, reload data
            try {
                // Ignored while editing so a model update does not replace the pending snapshot.
                if (!getEditMode().isOn()) {
                    onUserIssuesUpdated(data);
                }
            } catch (final Throwable t) {
            }

        } else if (event.equals("evUserDownloadedIssuesUpdated") && mRecyclerView.getAdapter() != null) {
            // Downloads only redraw the current items; the list itself is not reloaded.
            // mRecyclerView is set in onCreateView.
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }

        return true;
    }

}
