/*
 * Three per-issue queries; each implementation decides how the package, its type and its size
 * depend on the issue.
 */
package com.obnomex.p4p.policies.storage;

import com.obnomex.p4p.model.Issue;

/**
 * Chooses which zip package of an issue is downloaded (default, phone or tablet) and its size.
 */
public interface PdfDocumentZipPackagePolicy {

	long getPdfSize(Issue issue);

	String getIssueZip(Issue issue);

	String getCustomPackageType(Issue issue);
}
