/*
 * Decides on each call whether the existing CloudManager can stay or a new one is built. The user
 * id names the store folder with an MD5 of the SSO or app id plus the application id, and the app
 * parameters decide between online and offline. A new manager may first take in the old one's data
 * through mergeToSso, and initInstance always runs last.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.policies.userid.UserIdPolicy;
import com.obnomex.util.CryptoUtil;

import org.json.JSONObject;

import java.io.File;

/**
 * Creates the CloudManager for the current user. The cloud service is configured by the app data
 * parameters "cloudServiceUrl", "cloudContentUrl" and "cloudSalt"; without a service url the
 * manager works offline (local store only). The local store lies in the data dir, in a folder
 * named after the user (the SSO id when logged in, else the app id), and is crypted with the
 * general model password.
 */
public class CloudManagerFactory {

	public static final String PARAM_SERVICE_URL = "cloudServiceUrl";
	public static final String PARAM_CONTENT_URL = "cloudContentUrl";
	public static final String PARAM_SALT = "cloudSalt";

	/**
	 * Keeps the current manager while the user is the same; otherwise a new manager is created,
	 * initialised and, when the user just logged in, the previous data (its unsent changes sent
	 * first) is merged into the SSO account.
	 */
	public CloudManager createAndInitCloudManager(CloudManager current) {
		UserIdPolicy.UserId userId = App.get().getUserIdPolicy().getUserId();
		if (userId == null) {
			// Without a user id nothing is created or initialised, and the given manager, possibly
			// null, comes back unchanged.
			return current;
		}
		String appId = userId.appId;
		String ssoId = userId.p4pSsoId;

		String skey = App.get().getAppConsts().GENERAL_MODEL_PASSWORD();
		File baseDir = new File(App.get().getStoragePolicy().getBaseDataDir(),
				"cm" + CryptoUtil.calculateMD5("" + (ssoId == null ? appId : ssoId) + App.get().getAppConsts().APPLICATION_ID()));

		boolean online = hasService();
		// Reuse needs the same folder and a matching mode: an offline manager is kept only while
		// no service url is set, and an online one only while one is.
		if (current != null && current.mBaseDir.equals(baseDir) && (current instanceof CloudManagerOffline) != online) {
			current.initInstance();
			return current;
		}

		CloudManager cm;
		JSONObject params = getParameters();
		// The content url falls back to the service url, and the salt falls back to an empty
		// string when it is unset.
		if (params != null && online) {
			cm = new CloudManager(baseDir, params.optString(PARAM_SALT, ""), skey,
					params.optString(PARAM_SERVICE_URL), params.optString(PARAM_CONTENT_URL, params.optString(PARAM_SERVICE_URL)),
					appId, ssoId);
		} else {
			cm = new CloudManagerOffline(baseDir, skey);
		}

		// the merge is queued before the init, so the first read of the account's store holds the merged data
		if (current != null && ssoId != null && current.getSsoId() == null) {
			// changes not yet sent (a bookmark set since the login) go to the app id's store first, which the merge moves
			try {
				// get() blocks until the save has run on the old manager's executor; a failure is
				// only printed and the merge goes ahead anyway.
				current.getTaskExecutor().submit(new CloudSync(current, CloudSync.OP_SAVE_AND_UPDATE)).get();
			} catch (Exception e) {
				e.printStackTrace();
			}
			cm.mergeToSso(current);
		}
		cm.initInstance();
		return cm;
	}

	protected boolean hasService() {
		JSONObject params = getParameters();
		// An empty service url counts as no service, the same as missing parameters.
		return params != null && params.optString(PARAM_SERVICE_URL, "").length() > 0;
	}

	protected JSONObject getParameters() {
		AppState state = App.get().getState();
		if (state == null || state.getP4PAppData() == null) {
			return null;
		}
		return state.getP4PAppData().getParameters();
	}
}
