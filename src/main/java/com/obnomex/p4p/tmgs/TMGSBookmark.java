/*
 * Represents a saved page, cut or article, built from an article, from raw ids or from an issue
 * with a page and image URI. Identity is value-based: equals and hashCode compare page, stored
 * issue id, group id, creation time, article id and type. The id is the absolute value of that
 * hash, taken in each constructor.
 */
package com.obnomex.p4p.tmgs;

import androidx.annotation.Nullable;

import com.obnomex.p4p.model.Issue;
import com.obnomex.util.HashEq;

public class TMGSBookmark {


    public enum TYPE {
        PAGE,
        CUT,
        ARTICLE
    }

    ;

    /**
     * Derived from the hashed fields, so equal bookmarks share an id, though different bookmarks
     * can still collide.
     */
    protected int mId;
    protected TYPE mType;
    protected int mPageNo;
    /**
     * Stays -1 only until a constructor assigns it. Each constructor here does.
     */
    protected int mIssueId = -1;
    protected int mGroupId = -1;
    /**
     * The article constructor stores seconds, the manager's millisecond timestamp divided by 1000.
     * The other constructors keep the caller's value as is.
     */
    protected long mCreatedAt;
    protected String mImageUri;
    protected String mImageVersion;
    protected Issue mIssue;
    protected TMGSArticle mTmgsArticle;
    protected String mArticleId;
    protected Object mSrcObject;

    /**
     * Builds an ARTICLE bookmark with page 0, created now.
     */
    public TMGSBookmark(TMGSArticle article) {
        mTmgsArticle = article;
        mArticleId = article.getArticleId();
        mIssueId = article.getIssueId();
        mGroupId = article.getGroupId();
        mType = TYPE.ARTICLE;
        mCreatedAt = TMGSManager.get().getTimestampMillis() / 1000;
        mId = Math.abs(hashCode());
    }

    public TMGSBookmark(TYPE type, int issueId, String articleId, int groupId, long createdAt) {
        mIssueId = issueId;
        mArticleId = articleId;
        mGroupId = groupId;
        mType = type;
        mCreatedAt = createdAt;
        mId = Math.abs(hashCode());
    }

    /**
     * iss must be non-null. The image version is the issue's cover version.
     */
    public TMGSBookmark(TYPE type, Issue iss, int page, long createdAt, String cutUri) {
        mIssue = iss;
        mIssueId = iss.getId();
        mGroupId = iss.getGroupId();
        mPageNo = page;
        mType = type;
        mCreatedAt = createdAt;
        mImageUri = cutUri;
        mImageVersion = iss.getCoverVersion();
        mId = Math.abs(hashCode());
    }

    public int getId() {
        return mId;
    }

    public TYPE getType() {
        return mType;
    }

    public int getPageNo() {
        return mPageNo;
    }

    /**
     * Prefers the attached article's issue id, then the issue's, then the stored field. equals and
     * hashCode read only the stored field.
     */
    public int getIssueId() {

        if (mTmgsArticle != null) {
            return mTmgsArticle.getIssueId();
        }

        if (mIssue != null) {
            return mIssue.getId();
        }
        return mIssueId;
    }

    public int getGroupId() {
        return mGroupId;
    }

    @Nullable
    public String getExternalImageUrl() { //returns the page thumb
        // Gives null without an issue, as with bookmarks made from an article or raw ids.
        return mIssue == null ? null : mIssue.getPageThumbUrl(getPageNo());
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    public String getImageUri() {
        return mImageUri;
    }


    public Issue getIssue() {
        return mIssue;
    }

    public String getImageVersion() {
        return mImageVersion;
    }

    public TMGSArticle getArticle() {
        return mTmgsArticle;
    }

    public String getArticleId() {
        return mArticleId;
    }

    /**
     * Changes what getIssueId returns, but not equality or the id.
     */
    public void setArticle(TMGSArticle tmgsArticle) {
        mTmgsArticle = tmgsArticle;
    }

    public Object getSrcObject() {
        return mSrcObject;
    }

    public void setSrcObject(Object srcObject) {
        mSrcObject = srcObject;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TMGSBookmark that = (TMGSBookmark) o;
        return mPageNo == that.mPageNo &&
                mIssueId == that.mIssueId &&
                mGroupId == that.mGroupId &&
                mCreatedAt == that.mCreatedAt &&
                HashEq.equals(mArticleId, that.mArticleId) &&
                mType == that.mType;
    }

    @Override
    public int hashCode() {
        // Each value widens to long, and a null article id counts as 0.
        return HashEq.hashLongs(new long[]{mPageNo, mIssueId, mGroupId, mCreatedAt,
                mArticleId == null ? 0 : mArticleId.hashCode(), mType.ordinal()});
    }

}
