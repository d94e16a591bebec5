/*
 * Grants document access to an issue when a group of the same policy type, but in the other format
 * (HTML versus non-HTML), has access on the issue's release date. The subscription has no external
 * uid and no expiry date, and its check always reports VALID. Its persisted form is a single
 * placeholder int. The constructor saves the instance as soon as it is built.
 */
package com.obnomex.app.model;

import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

public class FAZHtmlAbo extends ExternalAbo {

    public FAZHtmlAbo() {
        super(200, false);
        // Persists the instance right after the superclass is set up with 200 and false.
        save();
    }

    @Override
    protected String getExternalAboUid() {
        return null;
    }

    @Override
    protected EXT_ABO_STATUS performCheck() {
        return EXT_ABO_STATUS.VALID;
    }

    @Override
    protected boolean serialize(DataOutput out) throws IOException {
		// Writes a single int as the whole payload; deserialize reads exactly one int back and
		// discards it, so the two methods must stay in step.
		out.writeInt(1);
		return true;
	}

    @Override
    protected boolean deserialize(DataInput in) throws IOException {
        in.readInt();
        return true;
    }

    @Override
    public boolean hasDocAccess(Issue issue) {
        if (issue != null && issue.getGroup() != null) {
            // Walks every group that the policy maps to the same group type as the issue's own
            // group.
            for (Group group: FAZUserIssuesPolicy.getGroupsForType(FAZUserIssuesPolicy.GroupType.fromGroup(issue.getGroup()))) {
                // Skips the issue's own group and any group in the same format, so only
                // counterpart-format groups can grant access.
                if (group.getGroupId() != issue.getGroupId() && FAZUserIssuesPolicy.isHTML(group) != FAZUserIssuesPolicy.isHTML(issue.getGroup())) {
                    // The counterpart group's issue for the same release date; this may be null
                    // when that group has no such issue.
                    Issue issue1 = group.getDocumentByDate(issue.getReleaseDateFull());
                    boolean issueIsReleased = App.get().getAccessPolicy().hasGroupAccess(group.getGroupId(), issue.getReleaseDateFull());

                    // Group-level access on that date is enough on its own, so the specific
                    // counterpart issue is only consulted when it fails.
                    if (issueIsReleased) {
                        return true;
                    }
                    if (issue1 != null && App.get().getAccessPolicy().hasSpecDocAccess(issue1)) {
                        return true;
                    }
                }
            }
        }
        // Reached for a null issue, an issue without a group, or when no counterpart group grants
        // access.
        return false;
    }

    @Override
    public String[] getDocAccessProducts(Issue issue) {
        return new String[] {"fazHtmlAbo"};
    }

    @Override
    protected Date getExpireDate() {
        return null;
    }
}
