/*
 * Loads one issue for the HTML reader from its table-of-contents XML and serves the resulting
 * model. performLoadingHtmlIssue must run first. It builds the page list, inserting an advert page
 * after any page that names an ad position, and fills the article and gallery maps by id. It also
 * creates the pager adapter and sends the audio content of all articles to the media browser
 * service. getPages, getArticle, getGallery and getAudioContentResolver read what that call built.
 * registerReceiver and unregisterReceiver toggle the audio broadcast receiver under this object's
 * lock, and release unregisters it and clears the adapter cache.
 */
package com.obnomex.app.htmlreader.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obnomex.app.audio.FAZMediaBrowserService;
import com.obnomex.app.audio.P4PHtmlAudioContentReceiver;
import com.obnomex.app.htmlreader.HtmlPageAdapter;
import com.obnomex.app.model.AdManager;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.audio.content.P4PAudioContentReceiver;
import com.obnomex.audio.content.P4PAudioItemContentResolver;
import com.obnomex.audio.content.P4PMediaBrowserService;
import com.obnomex.html.HtmlInterface;
import com.obnomex.html.HtmlPagerAdapter;
import com.obnomex.html.HtmlReaderActivity;
import com.obnomex.html.search.HtmlSearchProvider;
import com.obnomex.p4p.model.Issue;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FAZHtmlInterface extends HtmlInterface {

private static final String TAG = FAZHtmlInterface.class.getSimpleName();
	
	public static final String EV_ITEM_SELECTED = "htmlReaderItemSelected";
	public static final String EV_UNAVAILABLE_ADVERT_REMOVED = "eventUnavailableAdvertRemoved";
	
	protected Issue mDoc;
	private P4PHtmlAudioContentReceiver mAudioContentReceiver;
	/**
	 * True while the audio receiver is registered; read and written only inside the synchronized
	 * blocks, so registration happens at most once until it is undone.
	 */
	private boolean mContentReceiverRegistered = false;
	/**
	 * Built lazily by getAudioContentResolver and then reused.
	 */
	private P4PAudioItemContentResolver mContentResolver = null;
	protected String mVersion, mDate, mId;
	
	protected File mHtmlRootDirFile;
	protected File mTocXmlFile;
	protected List<FAZHtmlPage> mPages;
	/**
	 * Filled during loading and keyed by article id; a later article with the same id replaces an
	 * earlier one.
	 */
	protected HashMap<String, FAZHtmlArticle> mArticlesById = new HashMap<>();
	protected HashMap<String, FAZHtmlPictureGallery> mAllGalleries = new HashMap<>();
		
	protected HtmlPagerAdapter mMainAdapter;
	
	
	public FAZHtmlInterface(Issue issue, HtmlReaderActivity hra, String htmlRootDirPath, String tocXmlFilename){
		super(hra);
		
		mDoc = issue;
		mHtmlRootDirFile = new File(htmlRootDirPath);
		mTocXmlFile = new File(mHtmlRootDirFile, tocXmlFilename);
		// Both checks run before any parsing, so a bad root directory or a missing TOC file fails
		// at construction with IllegalArgumentException.
		if(!mHtmlRootDirFile.isDirectory())
			throw new IllegalArgumentException("Not valid path to HtmlRootDir("+(mHtmlRootDirFile.getAbsolutePath())+")");
		if(!mTocXmlFile.exists())
			throw new IllegalArgumentException("tocXmlFile("+(mTocXmlFile.getAbsolutePath())+") does not exist");
		// The audio receiver exists only when the activity implements the content-received
		// callback; otherwise both register methods do nothing.
		if(getHtmlReaderActivity() instanceof P4PAudioContentReceiver.P4PAudioContentReceived)
			mAudioContentReceiver = new P4PHtmlAudioContentReceiver((P4PAudioContentReceiver.P4PAudioContentReceived) getHtmlReaderActivity(), this);
	}
	
	public FAZHtmlArticle getArticle(String audioId) {
		// Audio items use the article id as their id, so an audio id maps straight back to its
		// article here; this gives null for an unknown id or before loading.
		return mArticlesById.get(audioId);
	}
	public P4PAudioItemContentResolver getAudioContentResolver(){
		if(mContentResolver!=null)
			return mContentResolver;
		// Requires mPages from performLoadingHtmlIssue. It creates one item per article in page
		// order, with the page title and null as the last argument. The resolver is built once, so
		// pages loaded later are not reflected.
		List<P4PAudioItemContentResolver.P4PAudioItemContent> items = new ArrayList<>();
		for(FAZHtmlPage page : mPages){
			for(FAZHtmlArticle ha : page.getArticles()){
				items.add(new P4PAudioItemContentResolver.P4PAudioItemContent(ha.getId(), ha.getHeadline(), ha.getSubtitle(), ha.getTeaser(), page.getTitle(), null));
			}
		}
		// The resolver name includes the issue id; for example, issue 42 gives "html_42".
		mContentResolver = new P4PAudioItemContentResolver(items, "html_"+getIssueId());
		return mContentResolver;
	}
	
	public FAZHtmlPictureGallery getGallery(String galleryId) {
		return mAllGalleries.get(galleryId);
	}
	public Issue getIssue(){
		return mDoc;
	}
	public int getIssueId() {
		return mDoc.getId();
	}
	
	
	@Override
	public HtmlPagerAdapter getMainAdapter() {
		return mMainAdapter;
	}
	
	public List<FAZHtmlPage> getPages() {
		return mPages;
	}
	@Override
	public HtmlSearchProvider getSearchProvider() {
		return null;
	}
	
	
	@Override
	public boolean performLoadingHtmlIssue() {
		
		Intent service;
		try {
			
			// WOCHE is checked before FAS, and any other group leaves varName null; the ad manager
			// turns it into the prefix that is prepended to every ad position id below.
			boolean wocheIssue = FAZUserIssuesPolicy.isWOCHE(mDoc.getGroup());
			boolean fasIssue = FAZUserIssuesPolicy.isFAS(mDoc.getGroup());
			
			String varName = null;
			if(wocheIssue){
				varName = "woche";
			}
			else if(fasIssue){
				varName = "fas";
			}
			
			String adPositionIdPrefix = AdManager.sharedManager().getAdPositionPrefix(varName);
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        DocumentBuilder builder = factory.newDocumentBuilder();            
			Document xmldoc = builder.parse(new FileInputStream(mTocXmlFile));
			Element root = xmldoc.getDocumentElement();
			mVersion = root.getAttribute("version");
			mDate = root.getAttribute("date");
			mId = root.getAttribute("id");
			// The page list is replaced on each call; an issue with no page elements returns false
			// and leaves the list empty.
			mPages = new ArrayList<FAZHtmlPage>();
			NodeList pageNodes = root.getElementsByTagName("page");
			if(pageNodes.getLength()==0)
				return false;
			
			// number of advert pages inserted so far, shifts the raw index of following pages
			int pageOffset = 0;
			for(int i=0; i<pageNodes.getLength(); i++){
			
				
				Element pageNode = (Element) pageNodes.item(i);
				String nr = pageNode.getAttribute("nr");
				String title = pageNode.getAttribute("title");
				String type = pageNode.getAttribute("type");
				String path = pageNode.getAttribute("path");
				String previewArticleIds= pageNode.getAttribute("previewArticleIds");
				String previewImagePath = pageNode.getAttribute("previewImagePath");
				
				// Each page gets its TOC position i and a raw index shifted by the adverts before
				// it. Example: for pages A, B and C with an ad after B, A is raw 0, B is raw 1,
				// B's advert is raw 2 and C is raw 3.
				FAZHtmlPage page = new FAZHtmlPage(mDoc, mHtmlRootDirFile, i, i+pageOffset, nr, title, type, path, previewArticleIds, previewImagePath);
				mPages.add(page);
				
				//Advertisement
				String adPosId = pageNode.getAttribute("adPositionId");
				// getAttribute returns an empty string for a missing attribute, so only a
				// non-empty id creates an advert page.
				if(adPosId!=null && adPosId.length()>0){
					
					adPosId = adPositionIdPrefix+adPosId;
					
					AdManager.GAdvert ad = AdManager.sharedManager().createAdvert(adPosId, mDoc);
					// The pre-increment makes the advert page itself count, so it sits one raw
					// index after its page and every later page moves up by one.
					FAZHtmlPage adPage = new FAZHtmlPage(ad, i, i+(++pageOffset));
					mPages.add(adPage);
				}
				
				
				//Read Articles
				NodeList nodesArticle = pageNode.getElementsByTagName("article");
				// getElementsByTagName searches all descendants, so nested article elements count
				// too; skip="1" drops an article from both the page and the id map.
				for(int j=0; j<nodesArticle.getLength(); j++){
					
					Element aNode = (Element) nodesArticle.item(j);
					if(aNode==null)
						continue;
					String skip = aNode.getAttribute("skip");
					if(skip!=null && skip.equals("1"))
						continue;
					
					String headline = "";
					NodeList hl = aNode.getElementsByTagName("headline");
					// Only the first matching element is used; a missing headline, teaser or
					// subtitle stays an empty string.
					if(hl.getLength()>0)
						headline = hl.item(0).getTextContent();	
					
					String teaser = "";
					hl = aNode.getElementsByTagName("teaser");
					if(hl.getLength()>0)
						teaser = hl.item(0).getTextContent();
					
					String subtitle = "";
					hl = aNode.getElementsByTagName("subtitle");
					if(hl.getLength()>0)
						subtitle= hl.item(0).getTextContent();
					
					
					
					Map<String, String> authors = new HashMap<String, String>();
					NodeList authorsNodes = aNode.getElementsByTagName("authors");
					if(authorsNodes!=null && authorsNodes.getLength()>0){
						for(int ia=0; ia<authorsNodes.getLength(); ia++){
							Element el = (Element) authorsNodes.item(ia);
							NodeList auNodes = el.getElementsByTagName("author");
							if(auNodes!=null && auNodes.getLength()>0){
								for(int au=0; au<auNodes.getLength(); au++){
									Element auEl = (Element) auNodes.item(au);
									
									String id = auEl.getAttribute("id");
									String name = auEl.getTextContent();
									
									// Authors without an id attribute are dropped; a repeated id
									// keeps the last name.
									if(id!=null && id.length()>0 && name!=null){
										authors.put(id, name);
									}
									
								}
							}
							
						}
					}
					
					
					FAZHtmlArticle a = page.addArticle(
							aNode.getAttribute("id"), 
							aNode.getAttribute("pdfArticleId"), 
							aNode.getAttribute("kicker"), 
							headline, 
							aNode.getAttribute("path"), 
							teaser, 
							subtitle, 
							aNode.getAttribute("share"), 
							authors
					);
					
					mArticlesById.put(a.getId(), a);
				}
				
				
				//Read Advertisements
				NodeList nodesAds = pageNode.getElementsByTagName("ad");
				if(nodesAds!=null && nodesAds.getLength()>0){
					List<String> ads = new ArrayList<String>();
					for(int j=0; j<nodesAds.getLength(); j++){
						String adId = ((Element)nodesAds.item(j)).getAttribute("adPositionId");
						// Every ad element yields an id carrying the same prefix as the page
						// advert id.
						adId = adPositionIdPrefix+adId;
						ads.add(adId);
					}
					// Only pages with at least one ad element get a list set.
					page.setArticleAdvertsIds(ads);
				}
				
				
				//Gallery
				NodeList nodesGallery = pageNode.getElementsByTagName("gallery");
				for(int j=0; j<nodesGallery.getLength(); j++){
					Element galleryNode = (Element) nodesGallery.item(j);
					String gId = galleryNode.getAttribute("id");
					NodeList n = galleryNode.getElementsByTagName("name");
					String galleryName = "";
					if(n.getLength()>0){
						galleryName = n.item(0).getTextContent();
					}
										
					// Galleries default to an empty name, and each picture's credit and
					// description default to empty strings when absent.
					FAZHtmlPictureGallery gallery = new FAZHtmlPictureGallery(galleryName, gId, page);
					
					NodeList nodesPic = galleryNode.getElementsByTagName("picture");
					for(int k=0; k<nodesPic.getLength(); k++){
						Element pictureNode = (Element)nodesPic.item(k);
						String credit = "";
						{
							NodeList nodesauthors = pictureNode.getElementsByTagName("credit");
							if(nodesauthors!=null && nodesauthors.getLength()>0){
								credit = nodesauthors.item(0).getTextContent();
							}							
						}
						
						String desc = "";
						{
							NodeList nodesauthors = pictureNode.getElementsByTagName("description");
							if(nodesauthors!=null && nodesauthors.getLength()>0){
								desc = nodesauthors.item(0).getTextContent();
							}							
						}
						
						gallery.addPicture(
								pictureNode.getAttribute("id"), 
								pictureNode.getAttribute("position"), 
								pictureNode.getAttribute("filename"), 
								pictureNode.getAttribute("path"),
								credit,
								desc
						);
					}
					
					
					

					
					
					page.addGallery(gallery);
					// Galleries are indexed across the whole issue by gallery id, so getGallery
					// finds one without knowing its page; a repeated id replaces the earlier
					// gallery.
					mAllGalleries.put(gId, gallery);
				}
				
			}
			
			// The adapter is built only after every page, advert pages included, is in the list.
			mMainAdapter = new HtmlPageAdapter(this, mPages); 
			
			// The resolver is handed to the media browser service first; the id it returns goes
			// into the update intent together with the document id.
			String cid = P4PMediaBrowserService.loadContentResolver(getAudioContentResolver());
			service = new Intent(getHtmlReaderActivity(), FAZMediaBrowserService.class);
	    	service.setAction("net.faz.FAZAndroid.p4pmediabrowser.action.UPDATE_DOCUMENT");
	    	service.putExtra("documentId", mDoc.getId());
	    	service.putExtra("contentResolverId", cid);
			
		} catch (Throwable e) {
			// Any failure while parsing or building returns false before the service intent
			// exists, so the service is contacted only after a full load.
			e.printStackTrace();
			return false;
		}
		
		// A failure to start or bind the service does not change the result; the issue counts as
		// loaded either way.
		try {
			getHtmlReaderActivity().startService(service);
			// The connection callbacks are empty; binding with BIND_AUTO_CREATE creates the
			// service if needed.
			getHtmlReaderActivity().bindService(service, new ServiceConnection(){

				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
				}
				@Override
				public void onServiceDisconnected(ComponentName name) {
				}},Context.BIND_AUTO_CREATE);
	    	
		} catch (Throwable ignored) {
		}

		
		
		return true;
	}
	
	public void registerReceiver(){
		synchronized (this) {
			// Registers at most once while the flag is false; the flag is set only after
			// registration succeeds.
			if(mAudioContentReceiver!=null && !mContentReceiverRegistered){
				try {
					LocalBroadcastManager.getInstance(getHtmlReaderActivity()).registerReceiver(mAudioContentReceiver, 
							new IntentFilter("net.faz.FAZAndroid.p4paudio.CONTENT_RECEIVED"));
					mContentReceiverRegistered = true;
					// Before loading, mPages is null and no item request is sent to the service.
					if(mPages!=null){
						Intent service = new Intent(getHtmlReaderActivity(), FAZMediaBrowserService.class);
				    	service.setAction("net.faz.FAZAndroid.p4pmediabrowser.action.GET_ITEMS");
				    	service.putExtra("documentId", mDoc.getId());
				    	getHtmlReaderActivity().startService(service);
						getHtmlReaderActivity().bindService(service, new ServiceConnection(){
							@Override
							public void onServiceConnected(ComponentName name, IBinder service) {
							}
							@Override
							public void onServiceDisconnected(ComponentName name) {
							}}, Context.BIND_AUTO_CREATE);
					}
				}
				catch(Throwable th){
					// Failures are only logged; if registration itself threw, the flag stays false
					// and a later call tries again.
					Log.e(TAG, "registerReceiver | register receiver failure | "+th);
				}
			}
		}
	}
	
	
	@Override
	public void release() {
		// The receiver is removed first, so a failure in the adapter cache cannot leave it
		// registered.
		unregisterReceiver();
		try {
			if(mMainAdapter!=null){
				mMainAdapter.destroyCache();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	public void unregisterReceiver(){
		synchronized (this) {
			// The flag is cleared only after a successful unregister; otherwise it stays set and a
			// later call tries again.
			if(mAudioContentReceiver!=null && mContentReceiverRegistered){
				try {
					LocalBroadcastManager.getInstance(getHtmlReaderActivity()).unregisterReceiver(mAudioContentReceiver);
					mContentReceiverRegistered = false;
				}
				catch(Throwable th){
					Log.e(TAG, "unregisterReceiver | unregister receiver failure | "+th);
				}
			}
		}
	}
	
	
}
