/*
 * External subscription that grants access to every issue while the "aboFallback" app parameter is
 * above zero. The flag is read in the constructor when app data already exists, and read again on
 * "evAppInitDone". It is then saved, this object is added to the access policy, and events
 * announce the new state. The flag is persisted as a version int followed by one boolean.
 */
package com.obnomex.app.model;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Issue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

public class FAZAboFallback extends ExternalAbo implements EvReceiver {

	public static final String EV_ABO_FALLBACK_STATE_UPDATED = "EvAboFallbackStateUpdated";
	
	private boolean mHasAccess;   
	
	private static final String ABO_FREE_MODE = "aboFallback";
	
	public FAZAboFallback() {
		super(100, false);
		mHasAccess = false;
		
		EV.register("evAppInitDone", this);

		if (App.get().getState() != null && App.get().getState().getP4PAppData() != null){
			// Any value above 0 enables free mode, and a missing parameter counts as 0.
			mHasAccess = (App.get().getState().getP4PAppData().getParameters().optInt(ABO_FREE_MODE, 0) > 0);
			save();
		}
	}

	@Override
	public String[] getDocAccessProducts(Issue doc) {
		if (isFreeMode())
			return new String[]{"fazAboFallback"};
		
		return new String[0];
	}

	@Override
	protected boolean deserialize(DataInput input) throws IOException {
		// The version int is read only to keep the stream in step with serialize.
		int version = input.readInt();
		mHasAccess = input.readBoolean();
		return true;
	}

	@Override
	protected Date getExpireDate() {
		return null;
	}

	@Override
	protected String getExternalAboUid() {
		return null;
	}

	/* grants access to every issue while the free mode is active */
	@Override
	public boolean hasDocAccess(Issue doc) {
		return isFreeMode();
	}

	/**
	 * 
	 * @return true, if free mode is active
	 */
	public boolean isFreeMode(){
		return mHasAccess;
	}
	
	@Override
	protected EXT_ABO_STATUS performCheck() {
		// The check always reports VALID; access depends only on mHasAccess.
		return EXT_ABO_STATUS.VALID;
	}

	@Override
	protected boolean serialize(DataOutput output) throws IOException {
		output.writeInt(1); //version
		output.writeBoolean(mHasAccess);
		return true;
	}
	
	@Override
	public boolean uiEvent(String event, Object payload) {
		
		if (event != null){
			
			if (event.equalsIgnoreCase("evAppInitDone")){
				if (payload instanceof AppState){
					AppState fS = (AppState) payload;
					
					// If parameters are missing, the previous flag is kept and still saved.
					if (fS.getP4PAppData() != null && fS.getP4PAppData().getParameters() != null)
						mHasAccess = (fS.getP4PAppData().getParameters().optInt(ABO_FREE_MODE, 0) > 0);
					save();
					
					App.get().getAccessPolicy().addExternalAbo(this);
					
					EV.post(EV_ABO_FALLBACK_STATE_UPDATED, this);
					EV.post("evDocAccessUpdated", null);
										
					// When free mode is off, the access policy is asked to check the other
					// external subscriptions.
					if (!mHasAccess)
						App.get().getAccessPolicy().checkExternalAbos();
				}
			}
		}
		
		return true;
	}

}
