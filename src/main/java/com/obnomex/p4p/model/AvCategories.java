/*
 * Holds category names read from a JSON array of strings, kept both as the parsed array in its
 * original order and as a sorted String array. The cache methods write the JSON text behind a
 * version number and rebuild both fields from it on read.
 */
package com.obnomex.p4p.model;

import com.obnomex.util.TextUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;

/**
 * Instances of this class store the available category names, sorted.
 */
public class AvCategories implements P4PCache.P4PCacheable {
	
	private JSONArray mJArray;
	private String[] mNamesArray;
	
	private static final int P4P_CACHE_VERSION = 1;
	
	public AvCategories(String availableCategoriesJSONString){
		initWithJsonString(availableCategoriesJSONString);
	}
	
	/**
	 * Constructor for empty AvCategories
	 */
	public AvCategories(){
		mNamesArray = new String[0];
		mJArray = new JSONArray();
	}
	
	/**
	 * Any failure, such as a malformed string, leaves both fields empty instead of throwing. Only
	 * the names array is sorted; the JSON array keeps its original order.
	 */
	private void initWithJsonString(String availableCategoriesJSONString){
		try{
			mJArray = new JSONArray(availableCategoriesJSONString);
			mNamesArray = new String[mJArray.length()];
			for(int i=0 ; i<mJArray.length() ; i++){
				mNamesArray[i] = mJArray.getString(i);
			}
			Arrays.sort(mNamesArray, TextUtils.createStringComparator());
		}catch(Throwable t){
			mNamesArray = new String[0];
			mJArray = new JSONArray();
		}
	}
	
	public String[] getNames(){
		return mNamesArray;
	}
	
	@Override
	public void p4pCacheSerialize(DataOutput dout) throws IOException {
		// The version goes first so that a reader can reject old layouts; writeUTF throws for text
		// whose encoded form exceeds 65535 bytes.
		dout.writeInt(P4P_CACHE_VERSION);
		dout.writeUTF(mJArray.toString());
	}
	
	@Override
	public void p4pCacheDeserialize(DataInput din) throws Exception {
		int cacheVer = din.readInt();
		// A different version throws the shared exception and leaves this instance unchanged.
		if(cacheVer != P4P_CACHE_VERSION){
			throw P4PCache.CACHED_OLD_STRUCTURE_EX;
		}else{
			initWithJsonString(din.readUTF());
		}
	}
}
