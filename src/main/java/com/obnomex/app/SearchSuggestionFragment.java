/*
 * Shows a list of suggested topic folders, each row with a title, an image and a mark button that
 * adds or removes the topic. refreshContent takes the manager's suggestion folders, passes them
 * through the parent fragment's filter when the parent implements SearchSuggestionFilter, and
 * replaces the adapter's items. It runs on every resume and on either folder-update event. Each
 * row holder also listens for topic-folder updates, so its mark button can follow changes without
 * a full refresh, and a row tap goes to a parent SearchFragment when there is one.
 */
package com.obnomex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.tmgs.FAZTMGSManager;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseFragment;
import com.obnomex.p4p.tmgs.TMGSTopicFolder;

import java.util.ArrayList;
import java.util.List;

public class SearchSuggestionFragment extends P4PBaseFragment implements EvReceiver {

    protected SuggestionAdapter mAdapter ;
    protected RecyclerView mRecyclerView;

    //region Filter

    public interface SearchSuggestionFilter {
        /**
         * Receives the unfiltered suggestions and returns the list to show; it goes straight into
         * the adapter, where a null result leaves the list empty.
         */
        List<TMGSTopicFolder> filterItems(List<TMGSTopicFolder> items);
    }

    /**
     * Without a filtering parent the same list object is passed on unchanged.
     */
    private List<TMGSTopicFolder> filterItems(List<TMGSTopicFolder> items) {
        List<TMGSTopicFolder> filtered = items;

        if(getParentFragment() instanceof SearchSuggestionFilter) {
            filtered = ((SearchSuggestionFilter) getParentFragment()).filterItems(items);
        }

        return filtered;
    }

    //endregion

    //region Fragment

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search_suggestions, container, false);

        mRecyclerView = v.findViewById(R.id.search_suggestions_recyclerView);
        mAdapter = new SuggestionAdapter();
        mRecyclerView.setAdapter(mAdapter);

        // Change animations take no time, and a row is disabled while it animates and enabled
        // again when the animation ends, so it cannot be clicked mid-animation.
        mRecyclerView.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public long getChangeDuration() {
                return 0;
            }

            @Override
            public void onAnimationFinished(RecyclerView.ViewHolder viewHolder) {
                super.onAnimationFinished(viewHolder);
                viewHolder.itemView.setEnabled(true);
            }

            @Override
            public void onAnimationStarted(RecyclerView.ViewHolder viewHolder) {
                super.onAnimationStarted(viewHolder);
                viewHolder.itemView.setEnabled(false);
            }
        });

        return v;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if(!hidden) {
            // Rebinding every row when the fragment is shown again refreshes mark button states
            // that may have changed while it was hidden.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        EV.register("EV_SUGGESTION_FOLDERS_UPDATED", this);
        EV.register("EV_TOPIC_FOLDERS_UPDATED", this);

        refreshContent();
    }

    public void refreshContent() {
        // With no manager the list is cleared rather than left showing old items.
        if(getTMGSManager() != null) {
            List<TMGSTopicFolder> suggestions = getTMGSManager().getSuggestionFolders();
            SuggestionAdapter.setItems(mAdapter, filterItems(suggestions));
        } else {
            SuggestionAdapter.setItems(mAdapter, null);
        }
    }

    //endregion

    //region Interfaces

    @Override
    public boolean uiEvent(String s, Object o) {
        // Returns false while the fragment cannot handle UI events; any other event name is still
        // answered with true but changes nothing.
        if (!canHandleUIEvent())
            return false;

        if(s.equals("EV_SUGGESTION_FOLDERS_UPDATED") || s.equals("EV_TOPIC_FOLDERS_UPDATED")) {
            refreshContent();
        }

        return true;
    }

    //endregion

    //region Helpers

    static FAZTMGSManager tmgsManagerOf(SearchSuggestionFragment instance) {
        return instance.getTMGSManager();
    }

    private FAZTMGSManager getTMGSManager() {
        return FAZTMGSManager.get();
    }

    public SearchFragment getParentSearchFragment() {
        return (getParentFragment() instanceof SearchFragment ? ((SearchFragment)getParentFragment()) :null);
    }

    //endregion

    //region Adapter

    private class SuggestionAdapter extends RecyclerView.Adapter {
        /**
         * Holds TMGSTopicFolder items; replaceItems is the only code that changes it.
         */
        private List mItems = new ArrayList<>();
        private LayoutInflater mInflater;

        public SuggestionAdapter() {
            // Stable ids come from getItemId, so rows stay matched to the same folder across
            // notifyDataSetChanged.
            setHasStableIds(true);
        }

        static void setItems(SuggestionAdapter adapter, List list) {
            adapter.replaceItems(list);
        }

        private TMGSTopicFolder getItemAt(int position) {
            // Out-of-range positions give null, which getItemId turns into -1 and
            // setSuggestionTopic treats as an empty row.
            if(position >= 0 && position < mItems.size()) {
                return (TMGSTopicFolder)mItems.get(position);
            }
            return null;
        }

        private void replaceItems(List items) {
            synchronized (this) {
                mItems.clear();
                if(items != null && items.size() > 0) {
                    mItems.addAll(items);
                }
                notifyDataSetChanged();
            }
        }

        public void bindTopic(SuggestionViewHolder holder, int position) {
            holder.setSuggestionTopic(getItemAt(position));
        }

        @Override
        public SuggestionViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
            if (mInflater == null)
                mInflater = LayoutInflater.from(getContext());

            // viewType is itself a layout resource id, chosen in getItemViewType, so author topics
            // and other topics inflate different row layouts.
            View messageView = mInflater.inflate(viewType, parent, false);

            return new SuggestionViewHolder(messageView);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public long getItemId(int position) {
            TMGSTopicFolder folder = getItemAt(position);
            if(folder != null) {
                return folder.getUniqueId();
            } else {
                return -1;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Example: an author topic gets tmgs_item_suggestion_author as both view type and
            // layout, any other folder tmgs_item_suggestion.
            return FAZTMGSManager.isAuthorTopic(getItemAt(position)) ? R.layout.tmgs_item_suggestion_author : R.layout.tmgs_item_suggestion;
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
            bindTopic((SuggestionViewHolder)holder, position);
        }
    }

    //endregion

    //region ViewHolder

    private class SuggestionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, EvReceiver {

        private View mMarkButton;
        /**
         * Folder shown by this row, null for an empty row; setSuggestionTopic compares against it
         * to skip redrawing the same folder.
         */
        private TMGSTopicFolder mSuggestionTopic;
        private TextView mTitleTextView;
        private ImageView mImageView;

        public SuggestionViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            mTitleTextView = itemView.findViewById(R.id.p4p_tmgs_item_title);
            mImageView = itemView.findViewById(R.id.p4p_tmgs_item_image);
            mMarkButton = itemView.findViewById(R.id.p4p_tmgs_item_markBtn);
            mMarkButton.setOnClickListener(this);

            EV.register("EV_TOPIC_FOLDERS_UPDATED", this);
        }

        private void updateSetTopic() {
            if (mSuggestionTopic != null) {
                // A topic counts as set when the manager has a topic folder for the suggestion's
                // clean phrase.
                boolean isTopicSet = SearchSuggestionFragment.tmgsManagerOf(SearchSuggestionFragment.this).getTopicFolderByPhrase(mSuggestionTopic.getCleanPhrase()) != null;
                mMarkButton.setActivated(isTopicSet);
            } else {
                mMarkButton.setActivated(false);
                // An empty row also hides the mark button.
                mMarkButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // A tap on the row goes to the parent SearchFragment and stops there; a tap on the
            // mark button, or a row tap without such a parent, falls through to the toggle below.
            if(v == itemView) {
                SearchFragment fragment = getParentSearchFragment();
                if(fragment != null) {
                    fragment.showSuggestedTopic(mSuggestionTopic);
                    return;
                }
            }

            if(mSuggestionTopic != null) {
                String term = mSuggestionTopic.getPhrase();

                // Without network or with an invalid search term the button only flips visually;
                // the manager is not changed and nothing is tracked.
                if(SearchSuggestionFragment.tmgsManagerOf(SearchSuggestionFragment.this).getAppCallback().noNetworkForTMGSAction() || !SearchSuggestionFragment.tmgsManagerOf(SearchSuggestionFragment.this).isValidSearchTerm(term)) {
                    mMarkButton.setActivated(!mMarkButton.isActivated());
                } else {
                    if(!mMarkButton.isActivated()) {
                        mMarkButton.setActivated(true);
                        SearchSuggestionFragment.tmgsManagerOf(SearchSuggestionFragment.this).addTopic(mSuggestionTopic);
                    } else {
                        SearchSuggestionFragment.tmgsManagerOf(SearchSuggestionFragment.this).unsetTopicForPhrase(mSuggestionTopic.getCleanPhrase());
                        mMarkButton.setActivated(false);
                    }

                    // Tracks the state after the toggle, so true means the topic was just added.
                    FAZTrackingManager.get().trackTopicAction(mSuggestionTopic.getCleanPhrase(), mMarkButton.isActivated(), FAZTMGSManager.isAuthorTopic(mSuggestionTopic));
                }
            }
        }

        public void setSuggestionTopic(TMGSTopicFolder topic) {
            synchronized (this) {
                if (topic != null) {
                    // Title and image reload only when the folder's unique id changes, so
                    // rebinding the same folder, as after notifyDataSetChanged, does not reload
                    // the image.
                    if (mSuggestionTopic == null || mSuggestionTopic.getUniqueId() != topic.getUniqueId()) {
                        mTitleTextView.setText(topic.getDisplayedName());
                        // A null or empty image URL shows the placeholder directly; otherwise the
                        // URL is passed twice to the images policy with the placeholder resource.
                        if (topic.getImageUrl() != null && topic.getImageUrl().length() > 0) {
                            App.get().getImagesPolicy().loadImage(App.get().getCurrentActivity(), topic.getImageUrl(), topic.getImageUrl(), mImageView, R.drawable.bookmark_placeholder);
                        }
                        else {
                            mImageView.setImageResource(R.drawable.bookmark_placeholder);
                        }
                    }
                }
                else {
                    mTitleTextView.setText(null);
                    mImageView.setImageDrawable(null);
                }

                mSuggestionTopic = topic;

                // The mark button state is refreshed on every bind, even when the folder is
                // unchanged.
                updateSetTopic();
            }
        }

        @Override
        public boolean uiEvent(String s, Object o) {
            synchronized (this) {
                if (!canHandleUIEvent())
                    return false;

                // Only topic-folder updates touch the row; the guard above matches the fragment's
                // uiEvent.
                if (s.equals("EV_TOPIC_FOLDERS_UPDATED")) {
                    updateSetTopic();
                }

                return true;
            }
        }
    }

    //endregion


}
