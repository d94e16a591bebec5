/*
 * Factory with one method per screen and popup of the topic search, each returning a new library
 * instance on every call. An app subclass overrides any method to supply its own fragment type,
 * and callers only see the declared return types.
 */
package com.obnomex.p4p.tmgs;

import androidx.fragment.app.DialogFragment;

/**
 * Creates the fragments of the topic search. Apps return their own subclasses from an own factory
 * (TMGSAppCallback.createFragmentFactory()).
 */
public class TMGSFragmentFactory {

    public TMGSFragment createSearchFragment() {
        return new TMGSSearchFragment();
    }

    public TMGSFragment createBookmarksFragment() {
        return new TMGSBookmarksFragment();
    }

    public TMGSFragment createTopicMonitorFragment() {
        return new TMGSTopicMonitorFragment();
    }

    public TMGSFilterDatesFragment createFilterDatesFragment() {
        return new TMGSFilterDatesFragment();
    }

    public TMGSFilterOptionsFragment createFilterOptionsFragment() {
        return new TMGSFilterOptionsFragment();
    }

    public TMGSFilterGroupsFragment createFilterGroupsFragment() {
        return new TMGSFilterGroupsFragment();
    }

    /**
     * Declared as a plain DialogFragment, so a replacement need not extend
     * TMGSSearchInfoDialogFragment.
     */
    public DialogFragment createSearchInfoFragment() {
        return new TMGSSearchInfoDialogFragment();
    }
}
