/*
 * Holds a list of Advertisement objects parsed from a JSON array, together with the raw JSON text
 * they came from, and finds one by position id. Instances are built by fromJSON, which parses a
 * string directly, or by loadStateFromOriginalStream, which lets the superclass read the stream
 * into mJSONArray and then rebuilds the same two fields from it.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.core.JSONArrayDataSourceObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Serves as a model for registered adverts by their position id
 */
public class Advertisements extends JSONArrayDataSourceObject implements P4PCache.P4PCacheable {

	/**
	 * Parsed adverts in array order, filled by either fromJSON or loadStateFromOriginalStream.
	 */
	private Vector<Advertisement> mAdverts;
	/**
	 * For a null input this holds the serialized empty array, not null.
	 */
	private String mUnparsedJsonData;
	
	/**
	 * Parses a json string into an Advertisements object
	 * @param jsonString
	 * @return
	 * @throws JSONException
	 */
	public static Advertisements fromJSON(String jsonString) throws JSONException{
		Advertisements ret = new Advertisements();
		JSONArray jArray;
		
		// A null string gives an empty list instead of a parse error; malformed text still throws
		// JSONException from the JSONArray constructor.
		if(jsonString == null){
			jArray = new JSONArray();
		}else{
			jArray = new JSONArray(jsonString);
		}
		
		ret.mUnparsedJsonData = jsonString == null ? jArray.toString() : jsonString;
		ret.mAdverts = new Vector<Advertisement>();
		for(int i=0 ; i< jArray.length() ; i++){
			// Every element must be a JSON object; getJSONObject throws JSONException otherwise,
			// which aborts the whole parse.
			Advertisement ad = Advertisement.fromJSON(jArray.getJSONObject(i));
			ret.mAdverts.add(ad);
		}
		
		return ret;
	}
	
	String getUnparsedJsonData(){
		return mUnparsedJsonData;
	}
	
	/**
	 * Returns an advertisement allocated to this position id
	 * @param positionId
	 * @return
	 */
	public Advertisement getAdvertisementForId(int positionId){
		// Linear scan that returns the first match, so with duplicate position ids later entries
		// are never returned; null if nothing matches.
		for(int i=0 ; i<mAdverts.size() ; i++){
			Advertisement curAd = mAdverts.get(i);
			if(curAd.getPositionId() == positionId){
				return curAd;
			}
		}
		return null;
	}
	
	public Vector<Advertisement> getAdvertisements(){
		return mAdverts;
	}
	
	@Override
	public void p4pCacheSerialize(DataOutput dout) {}
	
	@Override
	public void p4pCacheDeserialize(DataInput din) {}

	@Override
	public void loadStateFromOriginalStream(long version, InputStream in) throws IOException, JSONException {
		// The superclass call must come first because mJSONArray is read right after it.
		super.loadStateFromOriginalStream(version, in);
		
		mUnparsedJsonData = mJSONArray.toString();
		mAdverts = new Vector<Advertisement>();
		for(int i=0 ; i<mJSONArray.length() ; i++){
			Advertisement cur = Advertisement.fromJSON(mJSONArray.getJSONObject(i));
			mAdverts.add(cur);
		}
	}
}
