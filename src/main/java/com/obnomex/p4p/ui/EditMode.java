/*
 * Runs an undoable delete session over a mixed list of issues, issue stacks and bookmarks.
 * startEdit copies the list as the first snapshot. Each markToBeRemoved records the object and
 * pushes a filtered copy of the current snapshot, and a back press or unmark steps through these
 * snapshots. done removes the marked objects on a background task, while cancel drops them. Each
 * change posts evEditModeStateChanged with this instance, so listeners reread getCurrentState.
 * startEdit must run before any call that reads the stacks.
 */
package com.obnomex.p4p.ui;

import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.IssueStack;
import com.obnomex.p4p.policies.bookmarks.Bookmark;
import com.obnomex.p4p.policies.bookmarks.BookmarksModelBuilder;
import com.obnomex.p4p.policies.userissues.UserIssuesModelBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class EditMode {

    @SuppressWarnings({ "UnusedDeclaration" })
    public static final String TAG = "P4PLib2";

    /**
     * Snapshots of the list, one per step. The top is what is shown while editing, and the bottom
     * is the untouched copy made by startEdit.
     */
    protected Stack<List<Object>> mChangedStates;
    protected boolean mIsOn;
    /**
     * The list given to startEdit, shown whenever edit mode is off; it is only read here, never
     * edited.
     */
    protected List<Object> mStartState;
    /**
     * When true, back undoes one mark at a time and unmarking is ignored. When false, back ends
     * the whole session and single marks can be undone.
     */
    protected boolean mBackStackBehavior;
    /**
     * Marked objects in marking order. In back-stack mode, entry n matches snapshot n+1 in
     * mChangedStates.
     */
    protected Stack<Object> mMarkedObjects;

    public EditMode(boolean backStackBehaviour) {
        mIsOn = false;
        mBackStackBehavior = backStackBehaviour;
    }

    /**
     * Leaves edit mode without removing anything, so getCurrentState falls back to the start list.
     * Calling it while off posts no event.
     */
    public void cancel() {

        if (!mIsOn) {
            return;
        }

        mIsOn = false;
        update();
    }

    /**
     * Does not check isOn. The state event is posted as soon as the removal is queued, not when it
     * has finished; completion is signalled separately by evEditModeDeleteInProgress.
     */
    public void done() {
        mIsOn = false;
        performRemove(mMarkedObjects);
        update();
    }

    public List<Object> getCurrentState() {
        // While editing, the latest snapshot is shown; otherwise the list from startEdit.
        return isOn() ? mChangedStates.peek() : mStartState;
    }

    public int getMarkedItemCount() {
        return mMarkedObjects.size();
    }

    /**
     * Returns true when the press was used by edit mode, so the caller should not handle it
     * further.
     */
    public boolean handleBackPressed() {

        if (mBackStackBehavior) {

            if (isOn()) {

                // More than one snapshot means at least one mark to undo; e.g. after two marks the
                // size is 3, and popping leaves one mark and its snapshot.
                if (mChangedStates.size() > 1) {

                    mChangedStates.pop();

                    // Guards pop against an empty stack, which would throw.
                    if (mMarkedObjects.size() > 0) {
                        mMarkedObjects.pop();
                    }

                    update();

                } else {
                    // Only the initial copy is left, so this press leaves edit mode.
                    cancel();
                }

                return true;
            }

        } else if (isOn()) {

            // cancel already posts the state event, so this sequence posts it twice.
            cancel();
            update();

            return true;
        }

        return false;
    }

    public boolean isMarked(Object obj) {
        return mMarkedObjects.contains(obj);
    }

    public boolean isOn() {
        return mIsOn;
    }

    public void markToBeRemoved(Object obj) {

        // Pushed before the snapshot is built so the two stacks grow in step, as handleBackPressed
        // expects.
        mMarkedObjects.push(obj);

        final List<Object> state = new ArrayList<Object>();
        final List<Object> currentState = getCurrentState();

        // An issue is dropped from the top level by id and from inside each stack, where only the
        // first match is removed; e.g. a stack holding issues 3 and 5, marked with 5, becomes a
        // new stack holding 3.
        if (obj instanceof Issue) {

            final int issueId = ((Issue) obj).getId();

            for (final Object item : currentState) {

                if (item instanceof Issue) {
                    if (issueId != ((Issue) item).getId()) {
                        state.add(item);
                    }
                } else if (item instanceof IssueStack) {

                    // A new IssueStack is edited instead of the one in the previous snapshot, so
                    // undo can go back to the earlier stack object.
                    final IssueStack newStack = new IssueStack((IssueStack) item);
                    for (final Iterator<Issue> iter = newStack.getIssues().iterator(); iter.hasNext(); ) {
                        if (iter.next().getId() == issueId) {
                            iter.remove();
                            break;
                        }
                    }
                    state.add(newStack);
                }
            }

        } else if (obj instanceof IssueStack) {

            // A marked stack removes only stacks with the same unique id; loose issues and
            // bookmarks stay.
            final IssueStack issueStack = (IssueStack) obj;
            final long stackId = issueStack.getUniqueId();

            for (final Object item : currentState) {

                if (item instanceof IssueStack) {

                    final IssueStack newStack = (IssueStack) item;
                    if (newStack.getUniqueId() != stackId) {
                        state.add(newStack);
                    }
                } else {
                    state.add(item);
                }
            }


        } else if (obj instanceof Bookmark) {

            final Bookmark markedBookmark = (Bookmark) obj;
            final long bookmarkUniqueId = markedBookmark.getUniqueId();

            for (final Object item : currentState) {

                if (item instanceof Bookmark) {

                    final Bookmark existingBookmark = (Bookmark) item;
                    if (existingBookmark.getUniqueId() != bookmarkUniqueId) {
                        state.add(existingBookmark);
                    }
                } else {
                    state.add(item);
                }
            }
        }

        // The new snapshot becomes the visible state; for a marked object of another type it is an
        // empty list.
        mChangedStates.push(state);
        update();
    }

    /**
     * Runs on the executor thread after all removals. Only builders that were opened are rebuilt;
     * purged is passed on for subclasses and is not used here.
     */
    protected void onPerformRemoveFinished(UserIssuesModelBuilder issuesBuilder, BookmarksModelBuilder bookmarksBuilder, long purged) {
        if (issuesBuilder != null) {
            issuesBuilder.buildAndUpdate(true);
        }
        if (bookmarksBuilder != null) {
            bookmarksBuilder.buildAndUpdate(true);
        }
    }

    protected void performRemove(final List<Object> markedObjects) {

        // With nothing marked, no delete-progress events are posted at all.
        if (markedObjects.isEmpty()) {
            return;
        }

        EV.post("evEditModeDeleteInProgress", Boolean.TRUE);

        final Runnable task = new Runnable() {
            @Override
            public void run() {

                UserIssuesModelBuilder userIssuesBuilder = null;
                BookmarksModelBuilder bookmarksBuilder = null;
                long purged = 0;

                try {

                    for (int i = 0; i < markedObjects.size(); ++i) {
                        final Object item = markedObjects.get(i);

                        if (item instanceof Issue) {

                            // Each builder is opened lazily and only once, then shared by every
                            // issue and stack in the batch.
                            if (userIssuesBuilder == null) {
                                userIssuesBuilder = App.get().getUserIssuesPolicy().getUserIssuesModel().modify();
                            }
                            purged += performRemoveIssue(userIssuesBuilder, (Issue) item);

                        } else if (item instanceof IssueStack) {

                            // A stack is removed through its issues, each one removed and purged
                            // on its own.
                            if (userIssuesBuilder == null) {
                                userIssuesBuilder = App.get().getUserIssuesPolicy().getUserIssuesModel().modify();
                            }

                            // remove each issue individually
                            for (final Issue issue : ((IssueStack) item).getIssues()) {
                                purged += performRemoveIssue(userIssuesBuilder, issue);
                            }

                        } else if (item instanceof Bookmark) {

                            if (bookmarksBuilder == null) {
                                bookmarksBuilder = App.get().getBookmarksPolicy().getBookmarksModel().modify();
                            }
                            purged += performRemoveBookmark(bookmarksBuilder, (Bookmark) item);

                        } else {
                            // Types other than Issue, IssueStack and Bookmark go to a subclass
                            // hook, which returns 0 here.
                            purged += performRemoveObject(item);
                        }
                    }

                    // Reached only if every removal completed without throwing.
                    onPerformRemoveFinished(userIssuesBuilder, bookmarksBuilder, purged);

                } catch (final Throwable t) {
                }

                // Posted after the try block whether or not a removal threw, so listeners always
                // see the end of the delete.
                EV.post("evEditModeDeleteInProgress", Boolean.FALSE);
            }
        };

        // All removals for this batch run inside one task queued on the app's serial executor, not
        // on the caller's thread.
        App.get().getP4PSerialExecutor().execute(task);
    }

    /**
     * Removes the bookmark from the builder and returns 0 to the purged total.
     */
    protected long performRemoveBookmark(BookmarksModelBuilder bookmarksBuilder, Bookmark bookmarkToDelete) {
        bookmarksBuilder.remove(bookmarkToDelete);
        return 0;
    }

    /**
     * The returned count from purging the issue's directory is added to the purged total.
     */
    protected long performRemoveIssue(UserIssuesModelBuilder userIssuesBuilder, Issue issueToDelete) {
        // Remove the Issue from the model.
        userIssuesBuilder.removeIssue(issueToDelete.getId());

        // Remove the content of the Issue.
        return issueToDelete.getDir().purge();
    }

    protected long performRemoveObject(Object item) {
        return 0;
    }

    /**
     * Edits items in place. For an Issue, every top-level match is removed, and the first match
     * inside each stack is removed from that stack. For an IssueStack, the first stack with the
     * same unique id is removed and the method returns at once. Returns true if anything was
     * removed; other types always give false.
     */
    protected boolean removeObject(Object from, List<Object> items) {

        boolean removed = false;

        if (from instanceof Issue) {

            final int issueId = ((Issue) from).getId();

            for (Iterator<Object> iter = items.iterator(); iter.hasNext(); ) {

                final Object item = iter.next();

                if (item instanceof Issue) {
                    if (issueId != ((Issue) item).getId()) {
                        continue;
                    }
                    iter.remove();

                } else if (item instanceof IssueStack) {

                    final IssueStack newStack = (IssueStack) item;
                    boolean found = false;

                    for (final Iterator<Issue> iter2 = newStack.getIssues().iterator(); iter2.hasNext(); ) {

                        if (iter2.next().getId() == issueId) {
                            iter2.remove();
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        continue;
                    }
                } else {
                    continue;
                }

                removed = true;
            }

        } else if (from instanceof IssueStack) {

            final IssueStack issueStack = (IssueStack) from;
            final long stackId = issueStack.getUniqueId();

            for (Iterator<Object> iter = items.iterator(); iter.hasNext(); ) {
                final Object item = iter.next();
                if (item instanceof IssueStack) {
                    final IssueStack newStack = (IssueStack) item;
                    if (newStack.getUniqueId() == stackId) {
                        iter.remove();
                        return true;
                    }
                }
            }
        }

        return removed;
    }

    /**
     * The start list is kept by reference while the first snapshot is a copy, so marks never alter
     * the list passed in. New stacks also clear marks left from a previous session.
     */
    public void startEdit(List<Object> startState) {

        mStartState = startState;
        mChangedStates = new Stack<List<Object>>();
        mMarkedObjects = new Stack<Object>();

        final List<Object> firstState = new ArrayList<Object>(startState);
        mChangedStates.push(firstState);

        mIsOn = true;

        update();
    }

    public void unmarkToBeRemoved(Object obj) {

        // In back-stack mode, marks are undone only by back presses.
        if (mBackStackBehavior) {
            return;
        }

        if (mMarkedObjects.contains(obj)) {
            mMarkedObjects.remove(obj);
        }

        // Marks can be undone out of order, so the snapshot is rebuilt from the start list by
        // replaying the remaining marks; e.g. marks A and B, with A unmarked, give the start list
        // minus B. Stacks are copied so removeObject edits the copies.
        final List<Object> unchanged = new ArrayList<Object>();
        for (final Object item : mStartState) {
            unchanged.add(item instanceof IssueStack ? new IssueStack((IssueStack) item) : item);
        }
        for (final Object marked : mMarkedObjects) {
            if (marked instanceof Bookmark) {
                final long bookmarkUniqueId = ((Bookmark) marked).getUniqueId();
                for (final Iterator<Object> iter = unchanged.iterator(); iter.hasNext(); ) {
                    final Object item = iter.next();
                    if (item instanceof Bookmark && ((Bookmark) item).getUniqueId() == bookmarkUniqueId) {
                        iter.remove();
                    }
                }
            } else {
                removeObject(marked, unchanged);
            }
        }

        // Pushed, not swapped, so the stack grows with every unmark; in this mode back presses
        // cancel rather than pop.
        mChangedStates.push(unchanged);

        update();
    }

    /**
     * The single point where state changes are announced; the fragment reloads on this event while
     * editing.
     */
    protected void update() {
        EV.post("evEditModeStateChanged", this);
    }
}
