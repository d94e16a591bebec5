/*
 * Builds a tree of archived groups from a Group. Each node copies the group, fetches its documents
 * merged with visibility from the ArchiveModel, and sorts them by release date. The three-argument
 * makeFrom adds the model's visible subgroups, each built by the four-argument overload, which
 * does not recurse, so the tree has at most two levels. Subgroups with no documents are left out,
 * and isEmpty and hasNonEmptySubGroupsArchived read these cached lists.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.policies.access.DocAccessFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class PdfGroupArchived extends Group {

	public static PdfGroupArchived makeFrom(Group pGroup, ArchiveModel pArchivedModel, DocAccessFilter pFilter) {
		PdfGroupArchived pdfGroup = new PdfGroupArchived();
		pdfGroup.copy(pGroup);

		Collection<PdfDocumentArchived> posts = pArchivedModel.getDocumentsMergedWithDocVisibility(pGroup, pGroup.getDocuments(), true, pFilter);

		// Copied into a new ArrayList so that sorting leaves the collection returned by the model
		// untouched.
		pdfGroup.mDocsArchived = new ArrayList<>(posts);
		Collections.sort(pdfGroup.mDocsArchived, Sort.Issues.BY_RELEASE_DATE);

		Collection<Group> subs = pGroup.getSubGroups();
		// When the source group has no subgroup collection, mSubGroupsArchived stays null rather
		// than empty.
		if (subs != null) {
			pdfGroup.mSubGroupsArchived = new ArrayList<>();
			for (Group sub : subs) {
				if (!pArchivedModel.isSubGroupVisible(sub)) {
					continue;
				}
				PdfGroupArchived arr = makeFrom(sub, pdfGroup, pArchivedModel, pFilter);
				if (!arr.isEmpty()) {
					pdfGroup.mSubGroupsArchived.add(arr);
				}
			}
		}

		return pdfGroup;
	}

	public static PdfGroupArchived makeFrom(Group pGroup, PdfGroupArchived pPdfGroup, ArchiveModel pArchivedModel, DocAccessFilter pFilter) {
		PdfGroupArchived pdfGroup = new PdfGroupArchived();
		pdfGroup.copy(pGroup);

		Collection<PdfDocumentArchived> posts = pArchivedModel.getDocumentsMergedWithDocVisibility(pGroup, pGroup.getDocuments(), true, pFilter);

		pdfGroup.mDocsArchived = new ArrayList<>(posts);
		Collections.sort(pdfGroup.mDocsArchived, Sort.Issues.BY_RELEASE_DATE);

		return pdfGroup;

	}

	//cached stuff
	private List<PdfDocumentArchived> mDocsArchived;
	/**
	 * Null when the group is built by the four-argument makeFrom or when the source had no
	 * subgroups, so callers of getSubGroupsArchived must handle null.
	 */
	private List<PdfGroupArchived> mSubGroupsArchived;

	public List<PdfDocumentArchived> getDocumentsArchived() {
		return mDocsArchived;
	}

	public PdfDocumentArchived getLatestDocumentArchived() {

		if (mDocsArchived.isEmpty())
			return null;
		// Returns the first entry in BY_RELEASE_DATE order, or null when there are no documents.
		return mDocsArchived.get(0);
	}

	public List<PdfGroupArchived> getSubGroupsArchived() {
		return mSubGroupsArchived;
	}

	public boolean hasNonEmptySubGroupsArchived() {
		if (mSubGroupsArchived == null || mSubGroupsArchived.isEmpty()) {
			return false;
		}

		// Only the direct documents of each subgroup are checked, not those of deeper levels.
		for (PdfGroupArchived mSubGroupsArchived1 : mSubGroupsArchived) {
			List<PdfDocumentArchived> docs = mSubGroupsArchived1.mDocsArchived;
			if (docs != null && !docs.isEmpty()) {
				return true;
			}
		}

		return false;
	}

	public boolean isEmpty() {

		if (!mDocsArchived.isEmpty()) {
			return false;
		}
		// Recurses through the subgroups: a group counts as empty only when it and all of its
		// subgroups have no documents.
		if (mSubGroupsArchived == null) {
			return true;
		}

		for (PdfGroupArchived mSubGroupsArchived1 : mSubGroupsArchived) {
			PdfGroupArchived mSubGroupsArchived2 = mSubGroupsArchived1;
			if (!mSubGroupsArchived2.isEmpty()) {
				return false;
			}
		}

		return true;
	}

}
