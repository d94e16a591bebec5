/*
 * Holds one in-app message and keeps its fields in step with a backing JSON object that also
 * carries extra keys such as resend and resendAfterHours. It can be built from JSON, from a
 * DataInput record or from a Parcel. Both binary readers accept plain text or a whole JSON string
 * in the text slot and recover the msg field from the JSON. writeToParcel writes the full JSON
 * into that slot, so a parcel round trip keeps the extra keys. For the HTML type,
 * getDownloadedHtmlMsgFileUrl serves a cached index.html per message id and starts a download when
 * none exists.
 */
package com.obnomex.p4p.inappmsg;

import android.os.Parcel;
import android.os.Parcelable;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;

import java.io.DataInput;
import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class InappMessage implements Parcelable {

	private int mId;
	private String mMessgeText; // For "html" msg type it's an URL of html file
	private String mFormat;
	private String mType;
	private boolean mConfirmed;
	private boolean mSync;
	
	/**
	 * Created lazily by toJSONObject when absent; the setters write through it so it matches the
	 * fields.
	 */
	private JSONObject mJson;
	
	private File mDownloadedMsgFile;
	
	public static final String DOWNLOADED_HTML_FILENAME = "index.html";
	
	public static final String TYPE_HTML = "HTML";
	public static final String TYPE_PLAIN_TEXT = "PLAIN";
	public static final String TYPE_COUPON = "COUPON";
	
	public static final Creator<InappMessage> CREATOR = new Creator<InappMessage>() {

		@Override
		public InappMessage createFromParcel(Parcel source) {
			return new InappMessage(source);
		}

		@Override
		public InappMessage[] newArray(int size) {
			return new InappMessage[size];
		}
	};
	
	/**
	 * Reads id, text, format, type, confirmed and sync in this fixed order, which the writer of
	 * the record must match.
	 */
	public InappMessage(DataInput dIn) throws IOException{
		mId = dIn.readInt();
		mMessgeText = dIn.readUTF();
		// If the text parses as JSON, its msg field replaces it; if the JSON parses but lacks msg,
		// mJson is kept and the raw text stays; otherwise mJson stays null.
		try{
			mJson = new JSONObject(mMessgeText);
			mMessgeText = mJson.getString("msg");
		}catch(Throwable th){
			// ignore
		}
		mFormat = dIn.readUTF();
		mType = dIn.readUTF();
		mConfirmed = dIn.readBoolean();
		mSync = dIn.readBoolean();
	}
	
	/**
	 * id, msg, format and type are required, and a missing one rethrows the JSONException
	 * unwrapped through sneakyThrow; confirmed and sync default to false.
	 */
	InappMessage(JSONObject json) {
		try {
			mJson = json;
			mId = json.getInt("id");
			mMessgeText = json.getString("msg");
			mFormat = json.getString("format");
			mType = json.getString("type");
			mConfirmed = json.optBoolean("confirmed", false);
			mSync = json.optBoolean("sync", false);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Reads fields in the order writeToParcel writes them.
	 */
	InappMessage(Parcel source){
		mId = source.readInt();
		mMessgeText = source.readString();
		try{
			mJson = new JSONObject(mMessgeText);
			mMessgeText = mJson.getString("msg");
		}catch(Throwable th){
			// ignore
		}
		mFormat = source.readString();
		mType = source.readString();
		// Any byte other than 1 reads as false.
		mConfirmed = source.readByte() == 1;
		mSync = source.readByte() == 1;
	}
	
	void setConfirmed(boolean confirmed) {
		mConfirmed = confirmed;
		try{
			// toJSONObject creates the JSON if needed, so the new flag is carried into
			// writeToParcel.
			toJSONObject().put("confirmed", confirmed);
		}catch(JSONException px){
		}
	}
	
	void setSync(boolean sync) {
		mSync = sync;
		try{
			toJSONObject().put("sync", sync);
		}catch(JSONException px){}
	}
	
	void setType(String type) {
		mType = type;
		try{
			toJSONObject().put("type", type);
		}catch(JSONException px){}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Equality and hashCode depend only on the id, so two messages with the same id but different
	 * text are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		InappMessage other = (InappMessage) obj;
		if (mId != other.mId)
			return false;
		return true;
	}

	public File getDownloadedHtmlMsgDir() {
		return new File(InappMessageModel.getDownloadedMsgContentDir(), mId +"");
	}
	
	/**
	 * Returns a file URL only when index.html exists and is not empty. For the HTML type, the call
	 * otherwise starts an asynchronous download of the text URL and returns null.
	 */
	public String getDownloadedHtmlMsgFileUrl() {
		if (mDownloadedMsgFile == null)
			mDownloadedMsgFile = new File(getDownloadedHtmlMsgDir(), DOWNLOADED_HTML_FILENAME);
		
		// An existing but empty file counts as not downloaded, so the empty placeholder made below
		// triggers another download on the next call.
		if (mDownloadedMsgFile.exists() && mDownloadedMsgFile.length() > 0) {
			return "file://" + mDownloadedMsgFile.getAbsolutePath();
		}else if(getType().equals(InappMessage.TYPE_HTML)){
			try{
				File dir = getDownloadedHtmlMsgDir();
				if (!dir.isDirectory())
					dir.mkdirs();
				File destFile = new File(dir, DOWNLOADED_HTML_FILENAME);
				if (!destFile.exists())
					destFile.createNewFile();
				
				// For HTML messages the text is the URL; the download runs asynchronously, so this
				// call returns null and a later call finds the file.
				App.get().p4pHttp()
				.GET(getMessgeText())
				.processResponseWith(new P4PHttp.DownloadFileProcessor(
						destFile
						))
						.build()
						.execAsync();
			}catch(Throwable t){
				//ignore
			}
			return null;			
		} else 
			return null;
	}

	public String getFormat() {
		return mFormat;
	}

	public Integer getId() {
		return mId;
	}

	public String getMessgeText() {
		return mMessgeText;
	}
	
	public int getResendAfterHours(){
		// -1 means no value, either because there is no JSON or because the key is absent.
		if(mJson == null) return -1;
		return mJson.optInt("resendAfterHours", -1);
	}
	
	public String getStrParam(String key, String defValue){
		if(mJson == null) return defValue;
		return mJson.optString(key, defValue);
	}

	public String getType() {
		return mType;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// E.g. id 5 gives 31 * 1 + 5 = 36.
		result = prime * result + mId;
		return result;
	}

	public boolean isConfirmed() {
		return mConfirmed;
	}

	public boolean isSync() {
		return mSync;
	}
	
	public boolean resend(){
		if(mJson == null) return false;
		return mJson.optBoolean("resend", false);
	}
	
	public void setResend(boolean resend){
		try{
			toJSONObject().put("resend", resend);
		}catch(Throwable t){}
	}

	public JSONObject toJSONObject(){
		if(mJson == null){
			try{
				mJson = new JSONObject();
				mJson.put("id", mId);
				mJson.put("msg", mMessgeText);
				mJson.put("format", mFormat);
				mJson.put("type", mType);
				mJson.put("confirmed", mConfirmed);
				mJson.put("sync", mSync);
			}catch(Throwable px){
			}
		}
		return mJson;
	}
	
	@Override
	public String toString() {
		return "InappMessage [mId=" + mId + ", mMessgeText=" + mMessgeText
				+ ", mFormat=" + mFormat + ", mType=" + mType + ", mConfirmed="
				+ mConfirmed + ", mSync=" + mSync + "]";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mId);
		// The full JSON goes into the text slot, and the Parcel constructor unpacks it back into
		// text and JSON.
		dest.writeString(toJSONObject().toString());
		dest.writeString(mFormat);
		dest.writeString(mType);
		dest.writeByte((byte) (mConfirmed ? 1 : 0));
		dest.writeByte((byte) (mSync ? 1 : 0));
	}

	// rethrows the original throwable without wrapping it or declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Erasure turns the cast into a no-op at run time, so the throwable escapes even when it
		// is checked, and the declared return is never reached.
		throw (T) thrown;
	}

}
