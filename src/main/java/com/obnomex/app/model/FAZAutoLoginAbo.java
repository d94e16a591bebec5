/*
 * External subscription whose access flag comes from an HTTP check against a URL given by the
 * "fazAutoLoginUrl" app parameter. The URL carries the device udid, a fixed application id and an
 * optional app id. The response {"result":"true"} grants access to every issue. The flag is
 * persisted as a version int plus one boolean, reported to tracking when it changes, and announced
 * by check when it differs from its value before the check. An inner accumulator asks for a check
 * after network, session or init events if a network is active.
 */
package com.obnomex.app.model;

import android.text.format.DateUtils;
import android.util.Log;

import com.obnomex.events.EV;
import com.obnomex.events.EventAccumulator;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Issue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class FAZAutoLoginAbo extends ExternalAbo {
    
	private final static String kFAZAutoLoginUrl = "fazAutoLoginUrl";
	public static final String EV_AUTO_LOGIN_STATE_UPDATED = "EvAutoLoginStateChanged";
	public static final String PRODUCT_ID = "FAZAutoLogin";
	private volatile boolean mState = false;
	private AutoLoginAccumulator mAccumulator;

	private final static String DBG_TAG = "FAZAutoLoginAbo"; 
	private final static boolean DBG = false;
	
	public FAZAutoLoginAbo() {
		super(300, false);
		// A fresh install has no stored state, so the default false is written once.
		if (!load())
			save ();
		mAccumulator = new AutoLoginAccumulator();
	}

	@Override
	public EXT_ABO_STATUS check(){
		// The state is recorded before super.check so that a change made by performCheck can be
		// detected and posted.
		boolean oldState = mState;
		EXT_ABO_STATUS status = super.check();
		if (oldState != mState){
			EV.post(EV_AUTO_LOGIN_STATE_UPDATED, this);
		}
		return status;
	}
	
	@Override
	protected boolean deserialize(DataInput input) throws IOException {
			
		input.readInt(); //version
		mState = input.readBoolean();
		
		return true;
	}
	
	protected AutoLoginAccumulator getAccumulator() {
		return mAccumulator;
	}
	
	@Override
	public long getCheckIntervalMillis(){
		// Checks run hourly; getMaxFailedCheckIntervalMillis allows up to 8 hours.
		return 1 * DateUtils.HOUR_IN_MILLIS;
	}

	@Override
	public String [] getDocAccessProducts(Issue issue) {
		if (hasDocAccess(issue))
			return new String [] {PRODUCT_ID};
		else return new String[0];
	}

	@Override
	protected Date getExpireDate() {
		return null;
	}

	@Override
	protected String getExternalAboUid() {
		return null;
	}
	
	@Override
	public long getMaxFailedCheckIntervalMillis() {
		return DateUtils.HOUR_IN_MILLIS * 8;
	}
	
	@Override
	public boolean hasDocAccess(Issue issue) {
		return mState;
	}
	
	public boolean isActive(){
		return mState;
	}
	
	@Override
	protected EXT_ABO_STATUS performCheck() {
		String urlString = getUrl();
		// Without a configured URL the flag is forced to false, yet the check still reports VALID.
		if (urlString == null || urlString.length() == 0){
			mState = false;
			App.get().p4pTracking().setAutoLogin(mState);
			return EXT_ABO_STATUS.VALID;
		}
		boolean state = false;
		try {		
			String uid = App.get().getUserIdPolicy().getUserId().udid;
			String appId = App.get().getUserIdPolicy().getUserId().appId; 
			// e.g. base "u" with udid "d" gives "u?udid=d&applicationId=com.obnomex.faz", plus
			// "&appid=..." when an app id exists.
			String url = String.format("%s?udid=%s&applicationId=%s", urlString, uid, "com.obnomex.faz");
			if (appId != null)
				url += "&appid=" + appId;
			if (DBG)
				Log.d(DBG_TAG,("autologin abo url " + url));
			P4PHttp.Response r = App.get().p4pHttp().p4pGET(url).build().execSync();
			if (r.commOk()){
				String result = r.getContentStr();
				/*
				 * {"result":"true"} 
				 */
				JSONObject json = new JSONObject(result);
				// A missing "result" key counts as "false", and the comparison ignores case.
				String resultStr = json.optString("result", "false");
				if(resultStr.equalsIgnoreCase("true")){
					state = true;
				}
			}
		} catch (Throwable t){
			
		}
		// Tracking is updated only when the flag actually changes.
		if (state != mState){
			mState = state;
			App.get().p4pTracking().setAutoLogin(mState);
		}
		return EXT_ABO_STATUS.VALID;
	}

	@Override
	protected boolean serialize(DataOutput output) throws IOException {
		output.writeInt(1); //version
		output.writeBoolean(mState);
		return true;
	}

	private String getUrl(){
		if (App.get() == null
				|| App.get().getState() == null
				|| App.get().getState().getP4PAppData() == null
				|| App.get().getState().getP4PAppData().getParameters() == null)
			return null;
		return App.get().getState().getP4PAppData().getParameters().optString(kFAZAutoLoginUrl);
	}
	
	private class AutoLoginAccumulator extends EventAccumulator {

		public AutoLoginAccumulator() {
			// The three event names are the ones this accumulator collects before
			// onAccumulatedEvents is called.
			super(2000L, "evNetworkMonitorStatusUpdate", "evAppSessionActive", "evAppInitDone");
		}

		@Override
		public void onAccumulatedEvents(List<AccumulatedEvent> arg0) {
			// The collected events are not inspected; they only request a check, and only when a
			// network is active.
			if (App.get().getNetworkPolicy().hasActiveNetwork())
				App.get().getAccessPolicy().checkExternalAbo(FAZAutoLoginAbo.this);			
		}
		
	}
	
}
