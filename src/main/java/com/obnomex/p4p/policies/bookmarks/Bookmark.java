/*
 * Common view over every bookmark kind: its kind, its issue, its page position, a unique id and
 * whether its content is an image.
 */
package com.obnomex.p4p.policies.bookmarks;

import com.obnomex.p4p.model.Issue;

import java.io.File;

/**
 * A bookmark of any kind: a page, a cut-out, a text cut, a text article, an audio/video or an epub bookmark.
 */
public interface Bookmark {

    enum TYPE {
        BOOKMARK,
        CUTOUT,
        TEXTCUT,
        TEXT_ARTICLE,
        AV_BOOKMARK,
        EPUB_BOOKMARK
    }

    TYPE getType();

    int getIssueId();

    Issue getIssue();

    int getRawPageIdx();

    int getRawPageNo();

    /**
     * Identifies the bookmark itself, apart from its issue id and page numbers.
     */
    long getUniqueId();

    boolean isImageBased();

    /**
     * The file holding the bookmark's content (thumb, cut-out image or text), or null.
     */
    File getDataFile();
}
