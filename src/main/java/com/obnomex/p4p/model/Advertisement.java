/*
 * Holds one advertisement read from JSON and gives it value equality over all eight fields. Its
 * target group is looked up through the app state's PDF places by the stored group id.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.core.App;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Advertisement
{
	protected int mPositionId;
	protected int mIssuePositionId;
	protected int mGroupId;
	protected String mImage;
	protected String mModified;
	protected String mLinkText;
	protected String mUrl;
	protected String mSubline;
	
	/**
	 * Only positionId is required (JSONException if absent); a missing number becomes -1 and a
	 * missing string becomes null. The group id comes from the "pdfPlace" key.
	 */
	public static Advertisement fromJSON( JSONObject p_json ) throws JSONException
	{
		Advertisement a = new Advertisement();
		a.mPositionId =  p_json.getInt( "positionId" );
		a.mIssuePositionId =  p_json.optInt( "issuePositionId", -1 );
		a.mImage = p_json.optString(  "image", null );
		a.mModified =  p_json.optString( "modified", null );
		a.mLinkText = p_json.optString(  "linkText", null );

		a.mGroupId = p_json.optInt( "pdfPlace", -1 );
		a.mUrl = p_json.optString( "url", null );
		a.mSubline = p_json.optString( "subline", null );
		return a;
	}
	
	@Override
	public boolean equals( Object p_other )
	{
		if ( this == p_other ) return true;
		// The getClass comparison means a subclass instance never equals an Advertisement.
		// Objects.equals lets two null strings compare equal.
		if ( p_other == null || getClass() != p_other.getClass() ) return false;
		
		Advertisement that = (Advertisement) p_other;
		
		if ( mPositionId != that.mPositionId ) return false;
		if ( mIssuePositionId != that.mIssuePositionId ) return false;
		if ( mGroupId != that.mGroupId ) return false;
		if ( !Objects.equals( mImage, that.mImage ) ) return false;
		if ( !Objects.equals( mModified, that.mModified ) ) return false;
		if ( !Objects.equals( mLinkText, that.mLinkText ) ) return false;
		if ( !Objects.equals( mUrl, that.mUrl ) ) return false;
		return Objects.equals( mSubline, that.mSubline );
	}
	
	/**
	 * An id below 0 (the parse default -1) means no group. Any failure during the lookup also
	 * gives null.
	 */
	public Group getGroup()
	{
		if ( getGroupId() < 0 ) return null;
		
		
		try
		{
			return App.get().getState().getPdfPlaces().findGroupById( getGroupId() );
		}
		catch ( Throwable e )
		{
			return null;
		}

	}
	
	public int getGroupId()
	{
		return mGroupId;
	}

	public String getImage()
	{
		return mImage;
	}
	
	public int getIssuePositionId()
	{
		return mIssuePositionId;
	}

	public String getLinkText()
	{
		return mLinkText;
	}
	
	public String getLinkUrl()
	{
		return mUrl;
	}
	
	public String getModified()
	{
		return mModified;
	}
	
	public int getPositionId()
	{
		return mPositionId;
	}
	
	public String getSubline()
	{
		return mSubline;
	}
	
	/**
	 * Uses the same eight fields as equals, so equal advertisements share a hash code.
	 */
	@Override
	public int hashCode()
	{
		return Objects.hash( mPositionId, mIssuePositionId, mGroupId, mImage, mModified, mLinkText, mUrl, mSubline );
	}
	
	@Override
	public String toString()
	{
		return "Advertisement{" + "mPositionId=" + mPositionId + ", mIssuePositionId=" + mIssuePositionId + ", mGroupId=" + mGroupId + ", mImage='" + mImage + '\'' + ", mModified='" + mModified + '\''
				+ ", mLinkText='" + mLinkText + '\'' + ", mUrl='" + mUrl + '\'' + ", mSubline='" + mSubline + '\'' + '}';
	}
}
