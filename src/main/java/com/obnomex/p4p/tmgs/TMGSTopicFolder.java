package com.obnomex.p4p.tmgs;

import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.obnomex.util.HashEq;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Topic Monitor folder ohne angehangene Artkein. This is just the representation in JSON
 */
public class TMGSTopicFolder
{
	protected long mUniqueId;
	protected String mPhrase;
	protected String mCleanPhrase;
	protected String mTitle;
	protected String mAppId;
	protected String mSsoId;
	protected boolean mActive;
	protected long mCreateTsMillis;
	protected String mGsFolderId;
	protected String mImageUrl;

	protected JSONArray mSearchParameters;

	public static final String K_APP_ID="appId";
	public static final String K_SSO_ID="ssoId";
	public static final String K_PHRASE="phrase";
	public static final String K_CLEAN_PHRASE="cleanPhrase";
	public static final String K_TITLE="title";
	public static final String K_ACTIVE="active";
	public static final String K_CREATED="created";
	public static final String K_GS_FOLDER_ID="id";
	public static final String K_IMAGE_URL="image";

	/**
	 * Parses first, because parseSearchPhrase relies on the phrase, clean phrase and title read
	 * from JSON.
	 */
	public TMGSTopicFolder( JsonReader src) {
		parse(src);
		parseSearchPhrase();
	}

	/**
	 * @param uid a unique numeric ID for this object.
	 * @param phrase the search phrase this object will represent
	 */
	public TMGSTopicFolder(long uid, String phrase) {
		mUniqueId=uid;
		mPhrase=phrase;
		parseSearchPhrase();
	}

	/**
	 * Order matters: the clean phrase must be filled in before it serves as the title fallback.
	 */
	private void parseSearchPhrase() {
		//fall back to the full phrase when no clean phrase is set
		if( mCleanPhrase==null||mCleanPhrase.length()==0)
			mCleanPhrase=mPhrase;

		//get search-param JSON and set as title if no other title is set
		mSearchParameters=getSearchParameters(mPhrase);

		//set as title for displaying as the topic folder's name in the recycler view.
		if(mTitle==null||mTitle.length()==0)
			mTitle=getDisplayPhrase(mSearchParameters, mPhrase, mCleanPhrase /*fallback*/);
	}

	/**
	 * Here fallback is the full phrase. With the phrase foo [{"phrase":"a"},{"phrase":"b"}] the
	 * result is "foo". With only the bracket part, the token phrases are joined to "a b". Null
	 * tokens, no brackets or an empty array return cleanPhrase unchanged.
	 */
	public static String getDisplayPhrase( JSONArray tokens, String fallback, String cleanPhrase) {
		if( tokens==null||fallback==null)
			return cleanPhrase;

		// The span runs from the first '[' to the last ']', both included, so nested brackets stay
		// inside it.
		int start=fallback.indexOf("[");
		int end=fallback.lastIndexOf("]");

		if( start!=-1&&end!=-1&&start<end) {
			String strTokens=fallback.substring( start, end+1);
			if( tokens.length()>0) {
				String trim= fallback.replace( strTokens, "" ).trim();

				//if the phrase without the tokens is empty, then join the text-token phrases of the search parameters
				if( trim.length()==0) {
					List<String> tokenPhrases=new ArrayList<>();
					for( int i=0; i<tokens.length(); i++) {
						JSONObject t=tokens.optJSONObject(i);
						if( t==null)
							continue;

						String s=t.optString("phrase");
						// optString gives an empty string for a missing key, so tokens without a
						// phrase are dropped.
						if( s!=null&&s.length()>0) {
							tokenPhrases.add(s);
						}
					}

					cleanPhrase=TextUtils.join( " ", tokenPhrases);
				} else
					cleanPhrase=trim;
			}
		}

		return cleanPhrase;
	}

	/**
	 * Returns null when there is no bracket pair or the bracketed text is not a JSON array.
	 */
	public static JSONArray getSearchParameters( String fromPhrase) {
		if( fromPhrase==null)
			return null;

		int start=fromPhrase.indexOf("[");
		int end=fromPhrase.lastIndexOf("]");

		if( start!=-1&&end!=-1&&start<end) {
			String strTokens=fromPhrase.substring( start, end+1);
			try {
				return new JSONArray( strTokens );
			} catch( Throwable t) {}
		}

		return null;
	}

	//read from json
	public void parse( JsonReader src) {
		try {
			src.beginObject();

			while( src.hasNext()) {
				String name = src.nextName();

				boolean isNull = src.peek()==JsonToken.NULL;

				if( name.equals( K_GS_FOLDER_ID)) {
					mGsFolderId=isNull?null:src.nextString();
					// The id is derived from the string's hashCode: an id of "a" gives 97.
					// Different ids can share a value, and a null id gives 0.
					mUniqueId=mGsFolderId!=null?mGsFolderId.hashCode():0;
				} else if( name.equals( K_APP_ID)) {
					mAppId=isNull?null:src.nextString();
				} else if( name.equals( K_SSO_ID)) {
					mSsoId=isNull?null:src.nextString();
				} else if( name.equals( K_PHRASE)) {
					mPhrase=isNull?null:src.nextString();
				} else if( name.equals( K_CLEAN_PHRASE)) {
					mCleanPhrase=isNull?null:src.nextString();
				} else if( name.equals( K_TITLE)) {
					mTitle=isNull?null:src.nextString();
				} else if( name.equals( K_ACTIVE)) {
					// A JSON null means active; a missing key leaves the field false.
					mActive=isNull?true:src.nextBoolean();
				} else if( name.equals( K_CREATED)) {
					mCreateTsMillis=isNull?0:src.nextLong();
				} else if( name.equals( K_IMAGE_URL)) {
					mImageUrl=isNull?null:src.nextString();
				} else {
					src.skipValue();
					// Skips the nextNull below, because skipValue already consumed the value, even
					// a null one.
					continue;
				}

				//consume the null value
				if( isNull)
					src.nextNull();
			}

			src.endObject();
		} catch( IOException e) {
			// Read errors surface as an unchecked exception, so a constructor call can throw.
			throw new IllegalStateException(e);
		}
	}


	public long getUniqueId() {
		return mUniqueId;
	}

	public String getPhrase() {
		return mPhrase;
	}

	public String getCleanPhrase() {
		return mCleanPhrase;
	}

	public String getDisplayedName() {
		return mTitle;
	}

	public JSONArray getSearchParameters() {
		return mSearchParameters;
	}

	public String getAppId() {
		return mAppId;
	}

	public String getSsoId() {
		return mSsoId;
	}

	public String getGsFolderId() {
		return mGsFolderId;
	}

	public long getCreateTsMillis() {
		return mCreateTsMillis;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public void setActive(boolean active) {
		mActive = active;
	}

	public boolean isActive() {
		return mActive;
	}

	/**
	 * The title and image URL are not compared. This throws NullPointerException when this
	 * object's phrase or clean phrase is null.
	 */
	@Override
	public boolean equals(Object o) {
		if( this==o )
			return true;
		if( o==null||getClass()!=o.getClass() )
			return false;

		TMGSTopicFolder that=( TMGSTopicFolder )o;

		if( mActive!=that.mActive ) return false;
		if( mUniqueId!=that.mUniqueId ) return false;
		if( mCreateTsMillis!=that.mCreateTsMillis ) return false;
		if( !mPhrase.equals( that.mPhrase ) ) return false;
		if( !mCleanPhrase.equals( that.mCleanPhrase ) ) return false;
		if( !HashEq.equals(mAppId, that.mAppId) ) return false;
		if( !HashEq.equals(mSsoId, that.mSsoId) ) return false;
		return HashEq.equals(mGsFolderId, that.mGsFolderId);
	}

	@Override
	public int hashCode() {
		return HashEq.hashObjects( mActive, mPhrase, mCleanPhrase, mAppId, mSsoId, mGsFolderId, mUniqueId, mCreateTsMillis);
	}
}
