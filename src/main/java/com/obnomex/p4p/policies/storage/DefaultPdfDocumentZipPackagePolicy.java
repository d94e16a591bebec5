/*
 * Answers an issue's PDF size and zip with the issue's own default values and reports no custom
 * package type.
 */
package com.obnomex.p4p.policies.storage;

import androidx.annotation.Nullable;

import com.obnomex.p4p.model.Issue;

public class DefaultPdfDocumentZipPackagePolicy
        implements PdfDocumentZipPackagePolicy {

    @Override
    public long getPdfSize(Issue issue) {
        return issue.getPdfSizeDefault();
    }

    @Override
    public String getIssueZip(Issue issue) {
        return issue.getIssueZipDefault();
    }

    @Nullable
    @Override
    public String getCustomPackageType(Issue issue) {
        return null;
    }
}
