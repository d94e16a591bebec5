package com.obnomex.app.htmlreader.model;

import android.net.Uri;

import com.obnomex.app.model.AdManager;
import com.obnomex.p4p.model.Issue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FAZHtmlPage implements FAZHtmlInhaltItem {
	
	public int mPageIdx;
	public int mRawPageIdx;
	protected AdManager.GAdvert mAdvert;
	protected Issue mDoc;
	protected File mHtmlFile;
	protected File mHtmlRootDir;
	protected File mPreviewImageFile;
	protected String mAdsCustomParameterQuery;
	protected String mPageDisplayedId;
	protected String mPath;
	protected String[] mPreviewArticleIds;
	protected String mPageTitle;
	protected String mType;
	protected String mUri;
	protected List<FAZHtmlArticle> mArticles;
	protected HashMap<String, FAZHtmlPictureGallery> mGalleries;
	protected List<String> mArticleAdPostionIDs = null;
		
	
	/**
	 * Advert-only page: the title is the ad unit id, while the document, path, files and URI stay
	 * null.
	 */
	public FAZHtmlPage (AdManager.GAdvert advert, int rawPageIndex, int pageIndex)
	{
		mArticles = new ArrayList<FAZHtmlArticle>();
		mGalleries = new HashMap<String, FAZHtmlPictureGallery>();
		mAdsCustomParameterQuery = null;
		mRawPageIdx = rawPageIndex;
		mPageIdx = pageIndex;
		mAdvert = advert;
		mPageTitle = advert.getAdUnitId();
	}
	
	/**
	 * previewArticlSrcLink must be non-null because it is split on commas, e.g. "a1,a2" gives
	 * {"a1","a2"}; previewImagePath is resolved against the edition root, not the page's own
	 * directory.
	 */
	public FAZHtmlPage(Issue pdfDoc, File htmlRootDir, int rawPageIndex, int pageIndex, String displayedPageId, String pageTitle, String type, String path, String previewArticlSrcLink, String previewImagePath)
	{	
		mArticles = new ArrayList<FAZHtmlArticle>();
		mGalleries = new HashMap<String, FAZHtmlPictureGallery>();
	    mAdsCustomParameterQuery = null;
		mDoc = pdfDoc;
		mRawPageIdx = rawPageIndex;
		mPageIdx = pageIndex;
		mPageDisplayedId = displayedPageId;
		mPageTitle = pageTitle;
		mType = type;
		mPath = path;
			
		// construct file uri
		mHtmlRootDir = htmlRootDir;
		File f = new File (htmlRootDir, path);
		mHtmlFile = f;
		mUri = ("file://"+f.getAbsolutePath());
		
		String uri = mUri;
		String customKeywords = AdManager.sharedManager().getAdsCustomKeywords();
		Uri.Builder builder = Uri.parse(uri).buildUpon();
		// With keywords "k1", the rebuilt URI has the query "iqadtest=k1", so
		// mAdsCustomParameterQuery becomes "?iqadtest=k1" and is appended to mUri; without
		// keywords the query is null and the field is set to an empty string.
		if (customKeywords != null && customKeywords.length() > 0)
			builder.appendQueryParameter("iqadtest", customKeywords);
		Uri result = builder.build();
		String query = result.getQuery();
		if (query != null && query.length()>0)
		{
			mAdsCustomParameterQuery = "?"+query;
			mUri = mUri + mAdsCustomParameterQuery;
		}
		else
			mAdsCustomParameterQuery = "";
		
		// split the preview article ids
		mPreviewArticleIds = previewArticlSrcLink.split(",");		
		mPreviewImageFile = new File(mHtmlRootDir,previewImagePath);
	}
	
	public void addAdvert (AdManager.GAdvert advert)
	{
		FAZHtmlArticle article = new FAZHtmlArticle(this, advert);	
		mArticles.add(article);
	}

	public FAZHtmlArticle addArticle (String uid, String articleTitle, String kicker, String headline, String credits, 
			 String imgRelativePath, String type, String creationDate, Map<String, String> keywords)
	{
		// The new article's index is the list size before adding, so adverts added earlier through
		// addAdvert are counted in it.
		FAZHtmlArticle article = new FAZHtmlArticle(this, mArticles.size(), mHtmlRootDir, uid, articleTitle, kicker, headline, credits, imgRelativePath, type, creationDate, keywords);	
		mArticles.add(article);
		return article;
	}
	
	public void addGallery (FAZHtmlPictureGallery gallery)
	{
		// A gallery whose id is already present replaces the earlier one.
		mGalleries.put(gallery.getId(), gallery);
	}
	
	@Override
    public AdManager.GAdvert getAdvert()
	{
		return mAdvert;
	}
	
	public String getAdvertPositionID ()
	{
		return mAdvert == null ? null : mAdvert.getAdUnitId();		
	}
	
	public FAZHtmlArticle getArticle (String uid)
	{
		Iterator<FAZHtmlArticle> iter = mArticles.iterator();
		while (iter.hasNext())
		{
			FAZHtmlArticle article = iter.next();
			// Advert entries are skipped before the id is compared; the first matching article
			// wins, and the method returns null if none matches.
			if (!article.isAdvertPage() && article.getId().equals(uid))
				return article;				
		}
		
		return null;
	}
	
	public String getArticleAd1PostionID ()
	{
		// Only the first id of the list given to setArticleAdvertsIds is returned; null comes back
		// if that list was never set or is empty.
		if (mArticleAdPostionIDs != null && mArticleAdPostionIDs.size() > 0)
			return mArticleAdPostionIDs.get(0);
		return null;
	}
	
	public List<FAZHtmlArticle> getArticles ()
	{
		return mArticles;
	}
	
	public String getDisplayedPageId()
	{
		return mPageDisplayedId;
	}
	
	public File getEditionHtmlRootDir()
	{
		return mHtmlRootDir;
	}
	
	public FAZHtmlPictureGallery getGallery (String id)
	{
		return mGalleries.get(id);  
	}
	
	public File getHtmlFile()
	{
		return mHtmlFile;
	}
		
	@Override
    public int getIdx()
	{
		return mPageIdx;
	}
	
	public File getPageHtmlRootDir()
	{
		// This is the parent of the page file, which differs from the edition root when the path
		// contains subdirectories.
		return mHtmlFile.getParentFile();
	}
	
	public String getPath()
	{
		return mPath;
	}
	
	public Issue getPdfDocument()
	{
		return mDoc;
	}
	
	public String[] getPreviewArticleIds()
	{
		return mPreviewArticleIds;
	}
	
	public File getPreviewImageFile()
	{
		return mPreviewImageFile;
	}
	
	@Override
    public int getRawPageIdx()
	{
		return mRawPageIdx;
	}
	
	public String getTitle()
	{
		return mPageTitle;
	}

	@Override
	public long getUniqueId()
	{
		// The page index goes into the upper 32 bits and the lower 32 bits stay zero, e.g. index 3
		// gives 3 << 32 = 12884901888.
		long longPageIdx = (long)mPageIdx;
		
		long x = (longPageIdx << 32);
		return x;
	}
	
	public String getUri()
	{
		// if this is an externel page return the uri directly
		if (!isExternal() || !mPath.startsWith("http"))
			return mUri;
		
		return mPath;
	}

	@Override
    public boolean isAdvertPage()
	{
		return mAdvert != null;
	}
	
	public boolean isExternal()
	{
		// The type is compared case-insensitively, and a null type counts as not external.
		return (mType != null && mType.equalsIgnoreCase("external")) ? true : false;  
	}
	
	public boolean isReadyToLoad()
	{
		// External pages are always ready, while local pages need their HTML file to exist on
		// disk.
		if (!isExternal() && (mHtmlFile == null || !mHtmlFile.exists()))
			return false;

		return true; 
	}
	
	public void setArticleAdvertsIds (List<String> adIds)
	{
		mArticleAdPostionIDs = adIds;
	}
	
	@Override
    public void updateIdx (int newIdx)
	{
		mPageIdx = newIdx;
	}
}
