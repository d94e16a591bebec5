/*
 * Holds one page's named picture gallery as a list kept in ascending order of each picture's
 * numeric position. Each picture stores its data in a JSONObject, which toJson and fromJson write
 * and read, so a gallery can be saved to JSON and rebuilt from it. Galleries rebuilt by fromJson
 * have no page, so addPicture refuses to add pictures to them. Their pictures still find their
 * files through the stored absolute path.
 */
package com.obnomex.app.htmlreader.model;

import com.obnomex.util.Parse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FAZHtmlPictureGallery {

	protected String mName;
	protected String mGalleryId;
	protected List<GalleryPicture> mPictures;
	protected FAZHtmlPage mPage;	
	
	public FAZHtmlPictureGallery(String galleryTitle, String galleryId, FAZHtmlPage page)
	{
		mPictures = new ArrayList<GalleryPicture>();
		mName = galleryTitle;
		mGalleryId = galleryId;
		mPage = page;
	}
		
	public class GalleryPicture
	{
		protected JSONObject mJson;
		protected File mPictureFile;
		
		public GalleryPicture(String pictureId, String postion, String filename, String path, String credit, String description)
		{
			mJson = new JSONObject();
			// This needs mPage to be non-null; addPicture checks that before it creates a picture.
			mPictureFile = new File(mPage.getEditionHtmlRootDir(),path);
			
			try
			{	
				mJson.put("id", pictureId);
				mJson.put("position", postion);
				// The numeric form is stored next to the original string so that addPicture can
				// order pictures without parsing again.
				mJson.put("positionInt", Parse.integer(postion, Integer.MAX_VALUE));
				mJson.put("filename", filename);
				mJson.put("path", path);
				mJson.put("credit", credit);
				mJson.put("description", description);			
				mJson.put("fileAbsolutePath", mPictureFile.getAbsolutePath());			
			}
			catch (Throwable t)
			{}			
		}
		
		/**
		 * mPictureFile stays null here; getPictureFile later builds it from the stored
		 * fileAbsolutePath.
		 */
		protected GalleryPicture(JSONObject json)
		{
			mJson = json;
		}
		
		public String getCredit()
		{
			return mJson.optString("credit");
		}
		
		public String getDescription()
		{
			return mJson.optString("description");
		}
		
		public String getFilename()
		{
			return mJson.optString("filename");
		}
		
		public String getId()
		{
			return mJson.optString("id");
		}
		
		public String getPath()
		{
			return mJson.optString("path");
		}
		
		public File getPictureFile()
		{
			if (mPictureFile == null)
				mPictureFile = new File(mJson.optString("fileAbsolutePath"));
			return mPictureFile;
		}
		
		public String getPictureFileUri()
		{
			return "file://"+mJson.optString("fileAbsolutePath");
		}
		
		public String getPosition()
		{
			return mJson.optString("position");
		}
		
		public int getPositionInt()
		{
			// A missing positionInt key reads as Integer.MAX_VALUE, which places such a picture
			// after all others.
			return mJson.optInt("positionInt",Integer.MAX_VALUE);
		}
		
		protected JSONObject toJson ()
		{
			return mJson;
		}
	}
	
	public static FAZHtmlPictureGallery fromJson(String jsonString)
	{
		try
		{
			JSONObject json = new JSONObject(jsonString);
			return fromJson(json);
		}
		catch (Throwable t)
		{
			return null;
		}
	}
	
	public static FAZHtmlPictureGallery fromJson(JSONObject json)
	{
		try
		{
			// The page is null, so addPicture returns false on the result; a missing name,
			// galleryId or pictures key makes the whole call return null.
			FAZHtmlPictureGallery gallery = new FAZHtmlPictureGallery(json.getString("name"),json.getString("galleryId"),null);
			JSONArray array = json.getJSONArray("pictures");
			for(int i = 0; i< array.length(); i++)
			{
				GalleryPicture pic = gallery.new GalleryPicture(array.getJSONObject(i));
				gallery.mPictures.add(pic);
			}
			return gallery;
		}
		catch (Throwable t)
		{
			return null;
		}
	}
	
	public boolean addPicture(String pictureId, String postion, String filename, String path, String credit, String description)
	{
		if (mPage == null)
			return false;
					
		GalleryPicture pic = new GalleryPicture(pictureId, postion,  filename,  path,  credit,  description);
		
		//determine correct insertion point
		for (int i=0;i<mPictures.size();i++)
		{
			GalleryPicture p = mPictures.get(i);
			if (p.getPositionInt() > pic.getPositionInt()){
				mPictures.add(i, pic);
				return true;
			}
		}
			
		mPictures.add(pic);
		return true;
	}
		
	
	public String getId ()
	{
		return mGalleryId;
	}
	
	public List<GalleryPicture> getPictures()
	{
		return mPictures;
	}
	
	public String getTitle()
	{
		return mName;
	}
	
	public JSONObject toJson ()
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("name", mName);
			json.put("galleryId", mGalleryId);
			JSONArray array = new JSONArray();
			for (int i=0;i<mPictures.size();i++)
				array.put(mPictures.get(i).toJson());
			json.put("pictures", array);
			return json;
		}
		catch (Throwable t)
		{
			return null;
		}
	}
}
