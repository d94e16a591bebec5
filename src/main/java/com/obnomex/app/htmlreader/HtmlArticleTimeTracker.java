/*
 * Measures how long one article is read and reports it as an "open_article" life-tracking event.
 * startReading begins timing, and when the article changes it first calls stopReading to report
 * the previous one. stopReading sends the event and resets the start time to -1, which marks that
 * nothing is being timed. Subclasses supply the document id and may override the issue type and
 * the local flag.
 */
package com.obnomex.app.htmlreader;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.app.htmlreader.model.FAZHtmlArticle;
import com.obnomex.p4p.core.App;

public abstract class HtmlArticleTimeTracker
{
    protected FAZHtmlArticle mTrackedArticle=null;
    protected long mTrackedArticleStartReadTime = -1;

    /**
     * Prefers the hermes id and falls back to the article id when that is null or empty.
     */
    public String getArticleId(FAZHtmlArticle article)
    {
        if (article==null)
            return null;
        String id=article.getHermesId();
        if (id==null || id.length()==0)
            return article.getId();
        else
            return id;
    }

    public String getArticleRessort(FAZHtmlArticle article)
    {
        if (article==null)
            return null;
        if (article.getPage()!=null && article.getPage().getTitle()!=null)
            return article.getPage().getTitle();
        else
            return article.getKicker();
    }

    public String getArticleTitle(FAZHtmlArticle article)
    {
        if (article==null)
            return null;
        if (article.getHeadline()!=null)
            return article.getHeadline();
        else
            return article.getArticleTitle();
    }

    public int isLocal(FAZHtmlArticle article) { return 0; }

    public abstract int getArticleDocId();

    public int getIssueType() { return 1; }

    public void startReading(FAZHtmlArticle article)
    {
        // Articles are compared by id ignoring case; passing the same article again only restarts
        // the clock without reporting.
        if (mTrackedArticle!=null && mTrackedArticle.getId()!=null && (article==null || !mTrackedArticle.getId().equalsIgnoreCase(article.getId())))
        {
            if (mTrackedArticleStartReadTime!=-1)
                stopReading(); //if reading time != -1 reading is currently tracked!
        }
        if (article!=null)
            mTrackedArticleStartReadTime = System.currentTimeMillis();
        mTrackedArticle=article;
    }

    public void stopReading()
    {
        if (mTrackedArticle!=null && mTrackedArticleStartReadTime!=-1)
        {
            // Advert pages are never reported, and their start time is kept.
            if (mTrackedArticle.isAdvertPage())
                return; //skip advert articles!
            // The start time goes in seconds and the duration in milliseconds as a string, e.g.
            // started at 5000 ms and stopped at 12500 ms sends 5 and "7500"; the ressort is
            // upper-cased, or empty when missing.
            P4PLifeTracker.get().trackEvent("open_article", getArticleId(mTrackedArticle), getArticleDocId(), (getArticleRessort(mTrackedArticle)!=null ? getArticleRessort(mTrackedArticle).toUpperCase() : ""), getArticleTitle(mTrackedArticle),
                                            mTrackedArticleStartReadTime/1000, String.valueOf(System.currentTimeMillis()-mTrackedArticleStartReadTime), getIssueType(), isLocal(mTrackedArticle), App.get().p4pTracking().getAutoLoginParameter());
            mTrackedArticleStartReadTime = -1;
        }

    }

}
