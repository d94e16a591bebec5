/*
 * Models one article of an issue page, or an advert placeholder when built with the
 * page-and-advert constructor. The article's file and URI are fixed at construction from the HTML
 * root directory. The text getters load the article HTML once through getArticleHtmlStr and cache
 * what they extract from it, and getSpeechTextData joins title, Vorspann and body into one cached
 * string.
 */
package com.obnomex.app.htmlreader.model;

import com.obnomex.app.model.AdManager;
import com.obnomex.app.model.ShareHelper;
import com.obnomex.util.TextUtils;

import java.io.File;
import java.util.Map;

public class FAZHtmlArticle implements FAZHtmlInhaltItem{

	private FAZHtmlPage mPage;
	/**
	 * Position of the article within its page; public, changed through updateIdx, and used as the
	 * low part of getUniqueId.
	 */
	public int mIdx;
	
	
	
	protected String id, hermesId, kicker, headline, path; 
	protected File mArticleHtmlFile;
	protected String mArticleHtmlStr;
	protected String mArticleText;
	protected String mArticleTitle;
	protected String mArticleVorspann;
	protected String mArticleFileUri;
	protected String mTeaser;
	protected String mSubtitle;
	protected String mShareId;
	protected Map<String,String> mAuthors;
	protected AdManager.GAdvert mAdvert;
	
	protected String mSpeechText;
	
	
	public FAZHtmlArticle(FAZHtmlPage page, int idx, File htmlRootDir, String id, String hermesId, String kicker,
			String headline, String path, String teaser, String subtitle, String shareId, Map<String,String> authors) {
		super();
		mPage = page;
		mIdx = idx;
		this.id = id;
		this.hermesId = hermesId;
		this.kicker = kicker;
		this.headline = headline;
		this.path = path;
		
		mArticleHtmlFile = new File(htmlRootDir, path);
		// The page's ad parameter query string is appended directly after the absolute file path,
		// so the URI carries it as a suffix.
		mArticleFileUri = "file://"+mArticleHtmlFile.getAbsolutePath()+page.mAdsCustomParameterQuery;
		mTeaser = teaser;
		mSubtitle = subtitle;
		mShareId = shareId;
		mAuthors = authors;
	}
	
	
	/**
	 * Advert entries keep only the page and the advert; id, path, file and URI stay null, mIdx
	 * stays 0, and isAdvertPage tells the two kinds apart.
	 */
	public FAZHtmlArticle(FAZHtmlPage page, AdManager.GAdvert advert){
		mPage = page;
		mAdvert = advert;
	}
	@Override
	public AdManager.GAdvert getAdvert(){
		return mAdvert;
	}
	
	public String getArticleHtmlStr() {
		// The file is read only on the first call; later calls reuse the string.
		if(mArticleHtmlStr==null){
			mArticleHtmlStr = TextUtils.loadTextFile(getHtmlFile());
		}
		return mArticleHtmlStr;
	}
	
	public String getArticleText(){
		// Only a non-null result is cached, so if extraction yields null the HTML is parsed again
		// on the next call.
		if(mArticleText!=null)
			return mArticleText;
		mArticleText = TextUtils.extractHtmlTagClassContent(getArticleHtmlStr(), "article__body");
		mArticleText = TextUtils.removeHtmlTags(mArticleText);
		if(mArticleText!=null){
			mArticleText = mArticleText.replace("&shy;", "");
			mArticleText = mArticleText.trim();
		}
		return mArticleText; 
	}
	
	public String getArticleTitle(){
		if(mArticleTitle!=null)
			return mArticleTitle;
		// Unlike body and Vorspann, the title keeps any inner tags; getSpeechTextData strips them
		// later.
		mArticleTitle = TextUtils.extractHtmlTagClassContent(getArticleHtmlStr(), "article__title");
		if(mArticleTitle!=null){
			mArticleTitle = mArticleTitle.replace("&shy;", "");
			mArticleTitle = mArticleTitle.trim();
		}
		return mArticleTitle; 
	}
	public String getArticleVorspann(){
		if(mArticleVorspann!=null)
			return mArticleVorspann;
		mArticleVorspann = TextUtils.extractHtmlTagClassContent(getArticleHtmlStr(), "article__subtitle");
		mArticleVorspann = TextUtils.removeHtmlTags(mArticleVorspann);
		if(mArticleVorspann!=null){
			mArticleVorspann = mArticleVorspann.replace("&shy;", "");
			mArticleVorspann = mArticleVorspann.trim();
		}
		return mArticleVorspann; 
	}
	
	

	public Map<String, String> getAuthors() {
		return mAuthors;
	}
	public String getHeadline() {
		return headline;
	}
	public String getHermesId() {
		return hermesId;
	}
	public File getHtmlFile() {
		return mArticleHtmlFile;
	}
	
	public String getId() {
		return id;
	}
	@Override
	public int getIdx() {
		return mIdx;
	}
	
	
	public String getKicker() {
		return kicker;
	}
	public FAZHtmlPage getPage() {
		return mPage;
	}
	public String getPath() {
		return path;
	}
	
	@Override
	public int getRawPageIdx() {
		// Articles without a page report -1; otherwise they report the page's raw index, which
		// includes the advert pages inserted before it.
		if(getPage()!=null)
			return getPage().getRawPageIdx();
		return -1;
	}
	
	public String getShareUrl(){
		return ShareHelper.createArticleShareUrl(mShareId);
	}
	
	public String getSpeechTextData(){
		if(mSpeechText==null){
			// Parts are joined with newlines and empty or null parts are skipped, so title and
			// body without a Vorspann give "title\nbody"; the result is cached even when it stays
			// empty.
			mSpeechText = "";
			
			String title = getArticleTitle();
			if(title!=null && title.length()>0)
				mSpeechText  += title;
			String vorspann = getArticleVorspann();
			if(vorspann!=null && vorspann.length()>0)
				mSpeechText  += ("\n"+vorspann);
			String text = getArticleText();
			if(text!=null && text.length()>0)
				mSpeechText  += ("\n"+text);
			mSpeechText = TextUtils.removeHtmlTags(mSpeechText);
		}
		return mSpeechText;
	}
	
	public String getSubtitle() {
		return mSubtitle;
	}
	
	public String getTeaser() {
		return mTeaser;
	}
	
	
	@Override
	public long getUniqueId() {
		// page index in the upper bits, article index in the lower 16 bits
		long uid = ((long)mPage.mPageIdx <<16) | mIdx;
		return uid;
	}
	public String getUri() {
		return mArticleFileUri;
	}
	
	
	@Override
	public boolean isAdvertPage(){
		return mAdvert!=null;
	}
	
	@Override
	public void updateIdx(int idx) {
		mIdx = idx;
	}




	
	
}
