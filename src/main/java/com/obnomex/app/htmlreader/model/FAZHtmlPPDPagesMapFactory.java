/*
 * Supplies a pages map for an issue directory and falls back to the issue's content.xml when the
 * superclass loader returns null. The fallback map creates one page per page element, holding its
 * HTML page file and the files of its articles. A page becomes available once verifyAndPreparePage
 * finds all of those files. Each map built this way also overwrites the factory's version, date
 * and id fields.
 */
package com.obnomex.app.htmlreader.model;

import com.obnomex.pdf.PdfPPDPagesMapFactory;
import com.obnomex.pdf.engine.PPDPagesMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FAZHtmlPPDPagesMapFactory extends PdfPPDPagesMapFactory {

	/**
	 * Written from the root attributes of the last content.xml parsed by a fallback map.
	 */
	protected String mVersion, mDate, mId;
	
	
	protected class FAZPLUSHtmlPPDPagesMap extends PPDPagesMap {
		public FAZPLUSHtmlPPDPagesMap(File pdfDir) throws IOException, ParserConfigurationException, SAXException{
			mPdfDir = pdfDir;
			pdfDir.getName();
			
			File tocXmlFile = new File(pdfDir, "content.xml");
			if(!tocXmlFile.exists())
				throw new IllegalArgumentException("FAZPLUSHtmlPPDPagesMap: tocXmlFile("+(tocXmlFile.getAbsolutePath())+") does not exist");
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        DocumentBuilder builder = factory.newDocumentBuilder();            
			Document xmldoc = builder.parse(new FileInputStream(tocXmlFile));
			Element root = xmldoc.getDocumentElement();
			FAZHtmlPPDPagesMapFactory.this.mVersion = root.getAttribute("version");
			FAZHtmlPPDPagesMapFactory.this.mDate = root.getAttribute("date");
			FAZHtmlPPDPagesMapFactory.this.mId = root.getAttribute("id");
			
			
			NodeList pageNodes = root.getElementsByTagName("page");
			// The page count, the availability flags and the page array all use the number of page
			// elements, so raw index i matches the i-th element.
			mPageCount = pageNodes.getLength();
			mPagesAvailable = new boolean[mPageCount];
			mPages = new PPDPage[mPageCount];
			
			for(int i=0; i<pageNodes.getLength(); i++){
				Element pageNode = (Element) pageNodes.item(i);
				String nr = pageNode.getAttribute("nr");
				String title = pageNode.getAttribute("title");
				String type = pageNode.getAttribute("type");
				String path = pageNode.getAttribute("path");
				
				PageWithArticles page = new PageWithArticles(i, path);
				mPages[i] = page;
				
				NodeList nodesArticle = pageNode.getElementsByTagName("article");
				for(int j2=0; j2<nodesArticle.getLength(); j2++){
					Element aNode = (Element) nodesArticle.item(j2);
					if(aNode==null)
						continue;
					page.addArticle(
							aNode.getAttribute("path")
					);
				}
			}
		}
		
		class PageWithArticles extends PPDPage{
			protected File pageFile;
			List articleFiles = new ArrayList();
		
			protected PageWithArticles(int rawPageIdx, String pageFilePath) {
				super(rawPageIdx, rawPageIdx+1);
				pageFile = new File(FAZPLUSHtmlPPDPagesMap.this.mPdfDir, pageFilePath);
			}
			
			void addArticle(String fpath){
				// Null or empty article paths are ignored, so they never block verification.
				if(fpath!=null && fpath.length()>0){
					File file = new File(FAZPLUSHtmlPPDPagesMap.this.mPdfDir, fpath);
					articleFiles.add(file);
				}
			}
			
			@Override
			public boolean verifyAndPreparePage() {
				// remote pages need no local files
				if(pageFile.getAbsolutePath().contains("http:")){
					mPdfDataReady = true;
					FAZPLUSHtmlPPDPagesMap.this.mPagesAvailable[mRawPageIdx] = mPdfDataReady;
					return true;
				}
				
				// The check stops at the first missing file and returns false without touching the
				// availability flag, so a later call can check again.
				if(!pageFile.exists())
					return false;
				for(Object o : articleFiles){
					File f = (File) o;
					if(!f.exists())
						return false;
				}
				mPdfDataReady = true;
				// Marks this raw index as available in the enclosing map's flags.
				FAZPLUSHtmlPPDPagesMap.this.mPagesAvailable[mRawPageIdx] = mPdfDataReady; 
				return true;
			}

		}
	}
	
	@Override
	public PPDPagesMap loadPagesMap(File pdfDir){
		// The superclass loader takes precedence; the content.xml map is built only when it
		// returns null.
		PPDPagesMap app = super.loadPagesMap(pdfDir);
		if(app!=null){
			return app;
		}
		
		PPDPagesMap pagesMap = null;
		
		try {
				pagesMap = new FAZPLUSHtmlPPDPagesMap(pdfDir);

		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return pagesMap;
	}
	
	
}
