/*
 * Runs one pass against the service and records what it found in result lists and flags instead of
 * changing the local store; it only marks sent files as synced. run picks the steps by op type and
 * always ends with the file index. It then reports any collected errors as one batch and passes
 * itself to applySync while the manager is still active. Every network answer goes through
 * readKVAnswer, which adds to mErrors and returns null on failure.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.util.HttpHelper;
import com.obnomex.util.SimpleGMTDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One synchronisation of a CloudManager with the cloud service (E17), run on the manager's task
 * executor. Op type 0 replaces the local state by the server state; op type 2 sends the local
 * changes and takes over the changes of the server. The result is handed to the manager
 * (applySync), which merges it.
 *
 * Protocol: the key/value store answers {errorCode:"OK"|"ERROR", error, data:{key:value}} to a GET
 * of the kvstore url and to a POST of the changes (form "set" = JSON object of changed values,
 * "del" = JSON array of deleted keys). Files go up with a multipart POST to the add url (fields
 * name, metadata, lastModified, file) and are removed with a POST to the del url (field name); the
 * file index (index.json) is a JSON array of {name, lastModified, metadata}.
 */
public class CloudSync implements Runnable {

	/**
	 * In run, any op type other than OP_SAVE_AND_UPDATE downloads values; in downloadFileIndex,
	 * only OP_RESET_TO_SERVER_STATE takes all server files as added.
	 */
	public static final int OP_RESET_TO_SERVER_STATE = 0;
	public static final int OP_SAVE_AND_UPDATE = 2;

	public static final int STATE_CREATED = 0;
	public static final int STATE_RUNNING = 1;
	public static final int STATE_DONE = 2;
	public static final int STATE_DONE_WITH_ERRORS = 3;

	protected final CloudManager mCM;
	protected final int mOpType;
	/**
	 * Volatile because getState may be read from another thread while run updates the state on the
	 * executor.
	 */
	protected volatile int mState = STATE_CREATED;

	/**
	 * Each success flag is set only after its step got a valid answer; for files, the flag is also
	 * set when at least one item went through.
	 */
	protected boolean mValuesSent;
	protected boolean mValuesDownloaded;
	protected boolean mFileIndexDownloaded;
	protected boolean mFilesUploaded;
	protected boolean mFilesDeleted;

	protected final List<CloudKV> mAllRemoteValues = new ArrayList<CloudKV>();
	protected final List<CloudKV> mRemotelyRemovedValues = new ArrayList<CloudKV>();
	protected final List<CloudFile> mFilesLocallyAdded = new ArrayList<CloudFile>();
	protected final List<CloudFile> mFilesLocallyDeleted = new ArrayList<CloudFile>();
	protected final List<CloudFile> mFilesRemotelyAdded = new ArrayList<CloudFile>();
	protected final List<CloudFile> mFilesRemotelyDeleted = new ArrayList<CloudFile>();
	protected final List<CloudFile> mFilesRemotelyModified = new ArrayList<CloudFile>();
	protected final List<CloudError> mErrors = new ArrayList<CloudError>();

	public CloudSync(CloudManager cm, int opType) {
		mCM = cm;
		mOpType = opType;
	}

	@Override
	public void run() {
		// An inactive manager leaves the state at STATE_CREATED and produces no result.
		if (!mCM.isActive()) {
			return;
		}
		mState = STATE_RUNNING;

		if (mOpType == OP_SAVE_AND_UPDATE) {
			sendValues();
			uploadFiles();
			deleteFiles();
		} else {
			downloadValues();
		}
		// Runs in both modes, even after earlier steps failed, so every pass tries to learn the
		// server's file list.
		downloadFileIndex();

		if (!mErrors.isEmpty()) {
			// The errors are passed on as a copy, so the list handed on does not change along with
			// this object's own list.
			CloudError.syncError(mCM, this, new ArrayList<CloudError>(mErrors));
		}
		mState = mErrors.isEmpty() ? STATE_DONE : STATE_DONE_WITH_ERRORS;

		// Checked again because the manager may have been deactivated while the requests ran; in
		// that case the result is dropped.
		if (mCM.isActive()) {
			mCM.applySync(this);
		}
	}

	/////////////////////////////////////////////////////////////////////
	// values

	protected String kvStoreUrl() {
		// The auth parameters go in the query string; the same suffix is added to the file add and
		// delete urls, but not to the index url.
		return mCM.getKVStoreUrl() + "?" + mCM.getUrlAuthParams();
	}

	protected void downloadValues() {
		JSONObject data = readKVAnswer(HttpHelper.RequestGet(kvStoreUrl()), "download values");
		if (data != null) {
			takeRemoteValues(data);
			mValuesDownloaded = true;
		}
	}

	protected void sendValues() {
		try {
			JSONObject set = new JSONObject();
			JSONArray del = new JSONArray();
			// Only entries flagged needsSync are sent: a deleted entry goes to del by key and any
			// other to set with key and value, so an unchanged store sends {} and [].
			for (CloudKV kv : mCM.getValues()) {
				if (!kv.needsSync()) {
					continue;
				}
				if (kv.isDeleted()) {
					del.put(kv.key());
				} else {
					set.put(kv.key(), kv.val());
				}
			}
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("set", set.toString());
			params.put("del", del.toString());
			// The POST answer carries the server state after the change, so one request both sends
			// and downloads, and mValuesDownloaded is set here too.
			JSONObject data = readKVAnswer(HttpHelper.RequestPost(kvStoreUrl(), params), "send values");
			if (data != null) {
				mValuesSent = true;
				takeRemoteValues(data);
				mValuesDownloaded = true;
			}
		} catch (Throwable t) {
			addError("send values", "error", t);
		}
	}

	/**
	 * The answer's data is the complete server state; local keys missing there were removed.
	 */
	protected void takeRemoteValues(JSONObject data) {
		Map<String, CloudKV> remote = new HashMap<String, CloudKV>();
		Iterator<String> keys = data.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Each remote entry is built as already synced (last argument true) and kept both in
			// the map for the lookup below and in mAllRemoteValues.
			CloudKV kv = new CloudKV(mCM, key, data.optString(key, CloudKV.DELETED_KV_VAL), true);
			remote.put(key, kv);
			mAllRemoteValues.add(kv);
		}
		for (CloudKV local : mCM.getValues()) {
			// Example: local keys a and b with remote {a:1} put b into mRemotelyRemovedValues;
			// membership alone decides, whatever the local entry's sync or deleted state.
			if (!remote.containsKey(local.key())) {
				mRemotelyRemovedValues.add(local);
			}
		}
	}

	protected JSONObject readKVAnswer(HttpHelper.Response<String> res, String what) {
		try {
			// A missing response, a failed transfer or empty content all count as a communication
			// error, with the response's thrown error attached when there is one.
			if (res == null || !res.commStatusOk() || res.getContent() == null) {
				addError(what, "commStatus NOT Ok", res != null ? res.getThrownError() : null);
				return null;
			}
			JSONObject obj = new JSONObject(res.getContent());
			// A missing errorCode counts as ERROR, so only an explicit other code such as OK
			// passes; the comparison ignores case.
			if (obj.optString("errorCode", "ERROR").equalsIgnoreCase("ERROR")) {
				addError(what, obj.optString("error", "No Error Msg"), null);
				return null;
			}
			JSONObject data = obj.optJSONObject("data");
			// An answer without data still counts as success and yields an empty object; after a
			// send, takeRemoteValues then lists every local key as remotely removed.
			return data != null ? data : new JSONObject();
		} catch (Throwable t) {
			addError(what, "invalid answer", t);
			return null;
		}
	}

	/////////////////////////////////////////////////////////////////////
	// files

	protected void uploadFiles() {
		boolean allOk = true;
		DateFormat df = new SimpleGMTDateFormat(CloudFile.CLOUD_FILE_DATE_FORMAT);
		for (CloudFile file : mCM.getFiles()) {
			// Deleted files are left to deleteFiles, and files already in sync are skipped.
			if (!file.needsSync() || file.isDeleted()) {
				continue;
			}
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("name", file.getName());
				params.put("metadata", file.getMetadataObj().toString());
				// The date is formatted in GMT with CLOUD_FILE_DATE_FORMAT, the same format
				// downloadFileIndex parses; a file without a date is sent without this field.
				if (file.getLastModified() != null) {
					params.put("lastModified", df.format(file.getLastModified()));
				}
				HttpHelper.Response<String> res = HttpHelper.RequestPostWithFile(
						mCM.getFileAddUrl() + "?" + mCM.getUrlAuthParams(), params, "file", file.getFile());
				// The upload answer is checked with readKVAnswer like the value calls, so it must
				// use the same errorCode envelope.
				if (readKVAnswer(res, "upload " + file.getName()) != null) {
					file.setSync(true);
					mFilesLocallyAdded.add(file);
				} else {
					allOk = false;
				}
			} catch (Throwable t) {
				allOk = false;
				addError("upload " + file.getName(), "error", t);
			}
		}
		// True when nothing failed (also when nothing was due) or when at least one file went up;
		// with 3 files due and 1 failing, it is still true.
		mFilesUploaded = allOk || !mFilesLocallyAdded.isEmpty();
	}

	protected void deleteFiles() {
		boolean allOk = true;
		for (CloudFile file : mCM.getFiles()) {
			if (!file.needsSync() || !file.isDeleted()) {
				continue;
			}
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("name", file.getName());
			if (readKVAnswer(HttpHelper.RequestPost(mCM.getFileDeleteUrl() + "?" + mCM.getUrlAuthParams(), params), "delete " + file.getName()) != null) {
				file.setSync(true);
				mFilesLocallyDeleted.add(file);
			} else {
				allOk = false;
			}
		}
		// Same rule as for uploads: false only when some delete failed and none succeeded.
		mFilesDeleted = allOk || !mFilesLocallyDeleted.isEmpty();
	}

	protected void downloadFileIndex() {
		try {
			HttpHelper.Response<String> res = HttpHelper.RequestGet(mCM.getFileIndexUrl());
			if (res == null || !res.commStatusOk() || res.getContent() == null) {
				addError("download file index", "commStatus NOT Ok", res != null ? res.getThrownError() : null);
				return;
			}
			// a failed index download keeps the local files, also when resetting to the server state
			if (!res.httpOK() && res.getHttpCode() != 404) {
				addError("download file index", "HTTP " + res.getHttpCode(), null);
				return;
			}
			// a user without files has no index yet
			String content = res.getContent().trim();
			// A 404 or a blank body gives an empty index; any other non-OK code has already
			// returned above.
			JSONArray index = res.httpOK() && content.length() > 0 ? new JSONArray(content) : new JSONArray();

			DateFormat df = new SimpleGMTDateFormat(CloudFile.CLOUD_FILE_DATE_FORMAT);
			Map<String, CloudFile> remote = new HashMap<String, CloudFile>();
			for (int i = 0; i < index.length(); i++) {
				JSONObject o = index.getJSONObject(i);
				Date modified = null;
				try {
					// An entry with a missing or unparsable date is kept with a null date, while a
					// missing name or a non-object entry throws and makes the whole index invalid.
					modified = df.parse(o.getString(CloudFile.LAST_MODIFIED));
				} catch (Throwable t) {
					// no date
				}
				JSONObject meta = o.optJSONObject(CloudFile.METADATA);
				CloudFile cf = new CloudFile(mCM, o.getString(CloudFile.NAME), modified, meta != null ? meta : new JSONObject(), true);
				remote.put(cf.getName(), cf);
			}

			// A reset reports every server file as added and never works out modified or deleted
			// files.
			if (mOpType == OP_RESET_TO_SERVER_STATE) {
				mFilesRemotelyAdded.addAll(remote.values());
			} else {
				Map<String, CloudFile> local = mCM.getCloudFilesByName();
				for (CloudFile r : remote.values()) {
					CloudFile l = local.get(r.getName());
					if (l == null) {
						mFilesRemotelyAdded.add(r);
					} else if (!l.isDeleted() && r.getLastModified() != null
							&& (l.getLastModified() == null || r.getLastModified().after(l.getLastModified()))) {
						mFilesRemotelyModified.add(r);
					}
				}
				for (CloudFile l : local.values()) {
					// only files the server had once can have been removed there
					if (res.httpOK() && l.isSync() && !l.isDeleted() && !remote.containsKey(l.getName()) && !mFilesLocallyAdded.contains(l)) {
						mFilesRemotelyDeleted.add(l);
					}
				}
			}
			// Set only when the whole index was read and compared; any exception above leaves it
			// false and records an invalid-index error.
			mFileIndexDownloaded = true;
		} catch (Throwable t) {
			addError("download file index", "invalid index", t);
		}
	}

	protected void addError(String errCode, String msg, Throwable t) {
		// Every error is recorded as SYNC_SUB_ERROR with this sync attached, and the step name
		// serves as the error code.
		mErrors.add(new CloudError(mCM, CloudError.SYNC_SUB_ERROR, errCode, msg, t, this, null));
	}

	/////////////////////////////////////////////////////////////////////
	// results

	public int getOpType() {
		return mOpType;
	}

	public int getState() {
		return mState;
	}

	public boolean valuesSent() {
		return mValuesSent;
	}

	public boolean valuesDownloaded() {
		return mValuesDownloaded;
	}

	public boolean fileIndexDownloaded() {
		return mFileIndexDownloaded;
	}

	public boolean filesUploaded() {
		return mFilesUploaded;
	}

	public boolean filesDeleted() {
		return mFilesDeleted;
	}

	/**
	 * The lists are returned as they are, not copied; run never clears them, so running the same
	 * object twice would append to them.
	 */
	public List<CloudKV> getAllRemoteValues() {
		return mAllRemoteValues;
	}

	public List<CloudKV> getRemotelyRemovedValues() {
		return mRemotelyRemovedValues;
	}

	public List<CloudFile> getFilesLocallyAdded() {
		return mFilesLocallyAdded;
	}

	public List<CloudFile> getFilesLocallyDeleted() {
		return mFilesLocallyDeleted;
	}

	public List<CloudFile> getFilesRemotelyAdded() {
		return mFilesRemotelyAdded;
	}

	public List<CloudFile> getFilesRemotelyDeleted() {
		return mFilesRemotelyDeleted;
	}

	public List<CloudFile> getFilesRemotelyModified() {
		return mFilesRemotelyModified;
	}
}
