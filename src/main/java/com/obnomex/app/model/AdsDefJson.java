/*
 * Parses an ad definition JSON array in which each object lists tags under "Tag" and ads under
 * "Ads", each ad carrying "UnitId" and "PageNumber". Each TagAds registers itself in the owning
 * instance's map under every one of its tags, upper-cased with the German locale. Because
 * getAdsForTag upper-cases its argument the same way, lookups ignore case. Any parse failure makes
 * fromJsonString return null.
 */
package com.obnomex.app.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsDefJson {

	public class AdData {

		String unitId;
		int pageNumber;

		
		AdData(JSONObject json) throws JSONException{
			unitId = json.optString("UnitId");
			// A missing UnitId gives an empty string, but a missing or non-integer PageNumber
			// throws and fails the whole parse.
			pageNumber = json.getInt("PageNumber");
			
			
		}
		public String getAdUnitId(){
			return unitId;
		}
		public int getPageNumber() {
			return pageNumber;
		}
		@Override
		public String toString() {
			return "AdData [mRessort=" + unitId + ", mPageNumber=" + pageNumber + "]";
		}
		
		
	}

	public class TagAds {
		ArrayList tags = new ArrayList();
		ArrayList ads = new ArrayList();

		TagAds(JSONObject json) throws JSONException{

			JSONArray jtags = json.getJSONArray("Tag");
			for (int i = 0; i<jtags.length();i++){
				String tag = jtags.getString(i).toUpperCase(Locale.GERMAN);
				tags.add(tag);
				// If a tag appears in several entries, the later entry replaces the earlier one in
				// the map, while mTaggedAds keeps both.
				AdsDefJson.getAdsByTag(AdsDefJson.this).put(tag, this);
			}
			JSONArray jads= json.getJSONArray("Ads");
			for (int i=0;i<jads.length();i++)
				ads.add(new AdData(jads.getJSONObject(i)));
			
		}
		public List <AdData> getAds()
		{
			return ads;
		}
		
		public List <String> getTags()
		{
			return tags;
		}

		@Override
		public String toString() {
			return "TagAds [mTags=" + tags + ", mAds=" + ads + "]";
		}
		
	}


	private ArrayList<TagAds> mTaggedAds = new ArrayList<TagAds>();
	private HashMap<String, TagAds> mAdsByTag = new HashMap<String,TagAds>();
	
	/**
	 * Static accessor through which the inner TagAds reaches the enclosing instance's map while it
	 * is being constructed.
	 */
	static HashMap getAdsByTag(AdsDefJson json){
		return json.mAdsByTag;
	}

	public static AdsDefJson fromJsonString(String jsonString){
		try{
			return new AdsDefJson(jsonString);
		} catch (Throwable t){
			t.printStackTrace();
			return null;
		}
	}

	private AdsDefJson(String jsonString) throws JSONException{

		JSONArray array = new JSONArray(jsonString);

		for (int i = 0;i<array.length();i++)
			mTaggedAds.add(new TagAds(array.getJSONObject(i)));
	}

	public TagAds getAdsForTag(String tag){
		// The tag must be non-null; a tag that is not known returns null.
		return mAdsByTag.get(tag.toUpperCase(Locale.GERMAN));
	}

	public List<String> getPossibleRessorts () {
		// Returns a new list of the upper-cased tags in HashMap order.
		return new ArrayList<String>(mAdsByTag.keySet());	    
	}
}
