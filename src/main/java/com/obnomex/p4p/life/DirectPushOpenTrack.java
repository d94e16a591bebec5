/*
 * Sends a POST to the P4PLife push/open endpoint with the track id, the user's udid and the
 * application id, and succeeds only if the reply's status is ok. A false or thrown result counts
 * as a failed trial in P4PLifeRequest.
 */
package com.obnomex.p4p.life;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports to P4PLife that the user opened a direct push (by the push's track id).
 */
class DirectPushOpenTrack extends P4PLifeRequest {

	protected final String mTrackId;

	DirectPushOpenTrack(String trackId) {
		mTrackId = trackId;
	}

	@Override
	protected boolean executeImpl() throws Exception {
		String url = P4PLife.get().getApiBaseUrl() + "/push/open";
		Map<String, String> params = new HashMap<String, String>();
		params.put("trackId", mTrackId);
		params.put("udid", App.get().getUserIdPolicy().getUserId().udid);
		params.put("application_id", App.get().getAppConsts().APPLICATION_ID());

		P4PHttp.Response response = App.get().p4pHttp().p4pPOST(url)
				.postParams(params)
				.processResponseAsString()
				.execSync();
		// A failed call or an empty body returns false, so the request can be tried again.
		if (response == null || !response.success() || response.getContentStr() == null) {
			return false;
		}
		String body = response.getContentStr().trim();
		// The reply may be an object or an array; for an array only its first element's status
		// counts, and a missing status reads as error.
		JSONObject json = body.startsWith("[") ? new org.json.JSONArray(body).getJSONObject(0) : new JSONObject(body);
		return json.optString("status", "error").equalsIgnoreCase("ok");
	}

	@Override
	public String toString() {
		return "DirectPushOpenTrack[" + mTrackId + "]";
	}
}
