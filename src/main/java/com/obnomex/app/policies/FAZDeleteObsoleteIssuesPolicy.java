/*
 * Adds nothing to its base policy and only gives the app its own class for it, with a no-argument
 * constructor.
 */
package com.obnomex.app.policies;

import com.obnomex.p4p.autodelete.ReleaseDateTMGSBookmarkedExcludedDeleteIssuesPolicy;

/**
 * Auto-delete of old issues: downloaded issues older than the configured number of days are
 * removed, except issues that hold TMGS bookmarks (the app keeps its bookmarks in TMGS).
 */
public class FAZDeleteObsoleteIssuesPolicy extends ReleaseDateTMGSBookmarkedExcludedDeleteIssuesPolicy {

    public FAZDeleteObsoleteIssuesPolicy() {
        super();
    }
}
