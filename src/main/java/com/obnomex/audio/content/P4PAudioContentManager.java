/*
 * Keeps per-issue lists of audio items and a list of downloaded ("archived") playable items,
 * persisted as one encrypted JSON file in the app's base data directory. update() queues an
 * IssueListTask on the app's serial executor. That task fetches each issue's item list over HTTP,
 * stores it under the issue id, refreshes matching archived entries, saves, and broadcasts the
 * items as JSON through LocalBroadcastManager. Lookup and download-marking methods synchronize on
 * the storage object, the same monitor its load() and save() take.
 */
package com.obnomex.audio.content;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obnomex.audio.media.PlayableItem;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.p4p.policies.userissues.UserIssuesPolicy;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.HttpHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class P4PAudioContentManager extends ContentManager  {

	/**
	 * Posted by the update task: started from onPreExecute, finished from onPostExecute after
	 * every issue has been handled.
	 */
	public final static String EV_CONTENT_UPDATE_STARTED = "ContentUpdateStarted";
	public final static String EV_CONTENT_UPDATE_FINISHED = "ContentUpdateFinished";

	/**
	 * Its monitor is the lock shared by the lookups, the update task and the storage's own load
	 * and save.
	 */
	protected P4PAudioContentManagerStorage mStorage;
	private String mApplicationId;

	public P4PAudioContentManager(Context context, String applicationId) {
		super(context);
		mApplicationId = applicationId;

		mStorage = new P4PAudioContentManagerStorage();
	}

	/**
	 * mData maps an issue id to that issue's ordered item list; mArchivedItems holds downloaded
	 * items and stays null until loaded or first marked.
	 */
	protected static class P4PAudioContentManagerStorage {

		public static final String MODEL_FILENAME = "audio";

		protected Map<Integer, List<P4PAudioItem>> mData;
		/**
		 * Null means nothing has been loaded or marked yet, so every reader checks for null first.
		 */
		protected List<PlayableItem> mArchivedItems;

		public P4PAudioContentManagerStorage() {
			mData = new HashMap<>();
		}

		public Map<Integer, List<P4PAudioItem>> getData(){
			return mData;
		}

		/**
		 * Returns true only when the whole file was read and parsed; every exception, including
		 * the missing-file case, is swallowed and yields false.
		 */
		public boolean load() {
			synchronized (this) {
				boolean result = false;
				BufferedReader reader;
				InputStream is = null;
				try{
					// Get the file
					File f = new File(App.get().getStoragePolicy().getBaseDataDir(), MODEL_FILENAME);
					if (!f.exists()) throw new NullPointerException(); // no stored model: load fails

					// Open and read file
					is = FilesUtil.openCryptedFileInputStream(f, App.get().getAppConsts().GENERAL_MODEL_PASSWORD());
					reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

					// Read file to string
					StringBuilder sb = new StringBuilder();
					String line = reader.readLine();
					while (line != null) {
						sb.append(line);
						line = reader.readLine();
					}
					reader.close();

					String content = sb.toString();
					JSONObject json = new JSONObject(content);

					// Cleared only after the JSON parsed, so a corrupt file leaves the in-memory
					// data untouched; a failure inside the loop below leaves only the lists read
					// so far.
					mData.clear();
					JSONObject jsonData = json.optJSONObject("data");
					if (jsonData != null) {
						Iterator<String> listNames = jsonData.keys();
						while (listNames.hasNext()) {
							String listName = listNames.next();
							// Keys are issue ids written as decimal strings by save(), e.g. "1234"
							// becomes 1234; a non-numeric key throws and the load returns false.
							int listId = Integer.parseInt(listName);
							JSONArray array = jsonData.optJSONArray(listName);
							List<P4PAudioItem> list = new ArrayList<>();
							for (int i = 0; i < array.length(); ++i) {
								list.add(loadItem(array.optJSONObject(i)));
							}
							// Empty lists are not kept, so an issue whose stored list is empty has
							// no key after loading.
							if (list.size() > 0) {
								mData.put(listId, list);
							}
						}
					}

					JSONArray jArrayArchive = json.optJSONArray("archive");
					if (jArrayArchive != null) {
						// Replaced only when the file has an "archive" key; save() omits it when
						// the archive is empty, so loading such a file keeps any archive already
						// in memory.
						mArchivedItems = new ArrayList<>();
						for (int i = 0; i < jArrayArchive.length(); ++i) {
							P4PAudioItem item = loadItem(jArrayArchive.optJSONObject(i));
							mArchivedItems.add(item);
						}
					}

					result = true;
				} catch (Throwable t) {} finally {
					// is is still null when opening failed; the resulting exception is swallowed
					// here.
					try {is.close();} catch (Throwable t) {}
				}
				return result;
			}
		}

		/**
		 * Subclass hook for building each stored item; used for both issue-list and archive
		 * entries, so archived items come back as P4PAudioItem.
		 */
		protected P4PAudioItem loadItem(JSONObject json) {
			return new P4PAudioItem(json);
		}

		/**
		 * Writes one JSON object whose "data" and "archive" keys are each left out when empty;
		 * returns false on any exception.
		 */
		public boolean save() {
			synchronized (this) {
				boolean result = false;
				PrintWriter writer;
				OutputStream os = null;
				try {
					File f = new File(App.get().getStoragePolicy().getBaseDataDir(), MODEL_FILENAME);
					os = FilesUtil.openCryptedFileOutputStream(f, App.get().getAppConsts().GENERAL_MODEL_PASSWORD());
					writer = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));

					JSONObject json = new JSONObject();
					if (mData != null && mData.size() > 0) {
						JSONObject jObjectData = new JSONObject();

						for (Integer listId : mData.keySet()) {
							List<P4PAudioItem> list = mData.get(listId);
							JSONArray jArray = new JSONArray();
							for (P4PAudioItem item : list) {
								jArray.put(item.toJSONObject());
							}
							// JSON object keys must be strings, so the id is written in decimal
							// and parsed back by load().
							jObjectData.put(Integer.toString(listId), jArray);
						}
						json.put("data", jObjectData);
					}
					if (mArchivedItems != null && mArchivedItems.size() > 0) {
						JSONArray jArray = new JSONArray();
						for (PlayableItem item : mArchivedItems) {
							jArray.put(item.toJSONObject());
						}
						json.put("archive", jArray);
					}

					writer.write(json.toString());
					writer.flush();
					writer.close();
					result = true;
				} catch (Throwable t) {} finally {
					try {os.close();} catch (Throwable t){}
				}
				return result;
			}
		}
	}

	protected P4PAudioContentManagerStorage getStorage() {
		return mStorage;
	}

	@Override
	public boolean load() {
		return mStorage.load();
	}

	@Override
	public boolean save() {
		return mStorage.save();
	}

	/**
	 * The serial executor runs updates one at a time in submission order; with a null resolver the
	 * task builds one from the issue's PDF media after a successful fetch.
	 */
	public void update(@NonNull Issue doc, @Nullable P4PAudioItemContentResolver resolver) {
		//ISSUES LIST UPDATE
		new IssueListTask(resolver).executeOnExecutor(App.get().getP4PSerialExecutor(), doc);
	}

	/**
	 * False for a null issue; otherwise true when the storage policy has no directory for the
	 * issue or its status is not 0.
	 */
	private boolean shouldKeepLocalDocument(Issue issue) {
		if (issue == null) return false;
		IssueDir internal = App.get().getStoragePolicy().getIssueDirForDoc(issue);
		return (internal == null || internal.getStatus() != 0);
	}

	/**
	 * Static accessor so the inner task can build its broadcast action from the application id.
	 */
	static String getApplicationId(P4PAudioContentManager contentManager) {
		return contentManager.mApplicationId;
	}

	//register local access to purchased docs
	//only Issue instances are registered
	@Override
	protected void addLocalAccess(Object relocatedObject) {
		// Any other object type is ignored, and nothing is registered when the app has no
		// user-issues policy.
		if (relocatedObject instanceof Issue) {
			Issue issue = (Issue)relocatedObject;
			UserIssuesPolicy policy = App.get().getUserIssuesPolicy();
			if (policy != null) {
				policy.addUserIssues(false, issue);
			}
		}
	}


	// local access is never revoked
	@Override
	protected void removeLocalAccess(Object relocatedObject) {
	}

	/**
	 * Matches archived items to freshly fetched ones with indexOf (equals) and swaps in the new
	 * object when its content differs, so the archive keeps its order but follows server changes.
	 * The update task calls this while holding the storage lock. At most one ev_downloads_changed
	 * event is posted, however many entries were replaced.
	 */
	protected void updateArchivedItems(List<P4PAudioItem> loadedItems) {
		boolean somethingChanged = false;
		if (mStorage.mArchivedItems != null) {
			for (int i = 0; i < mStorage.mArchivedItems.size(); i++) {
				PlayableItem archivedItem = mStorage.mArchivedItems.get(i);

				int idx = loadedItems.indexOf(archivedItem);
				if (idx != -1) {
					P4PAudioItem newItem = loadedItems.get(idx);
					if (!newItem.equalsContent(archivedItem)) {
						mStorage.mArchivedItems.set(i, newItem);
						somethingChanged = true;
					}
				}
			}
		}
		if (somethingChanged) {
			postEvent("ev_downloads_changed", null);
		}
	}

	@Override
	public PlayableItem findItem(String mediaId) {
		// Returns before taking the lock for a null or empty id.
		if (mediaId == null || mediaId.length() == 0) return null;

		synchronized (mStorage) {
			// Issue lists are searched first, in HashMap order, so an id present in several lists
			// may match any of them; archived items are checked only when no list matches, by
			// case-insensitive GUID or by article id.
			for (int issueId : mStorage.mData.keySet()) {
				List<P4PAudioItem> list = mStorage.mData.get(issueId);
				for (P4PAudioItem item : list) {
					if (item.hasArticleId(mediaId)) {
						return item;
					}
				}
			}
			if (mStorage.mArchivedItems != null) {
				for (PlayableItem archItem : mStorage.mArchivedItems) {
					if (mediaId.equalsIgnoreCase(archItem.getGuid())) {
						return archItem;
					} else if (archItem instanceof P4PAudioItem && ((P4PAudioItem)archItem).hasArticleId(mediaId)) {
						return archItem;
					}
				}
			}
			return null;
		}
	}

	@Override
	public List<PlayableItem> getDownloadeditems() {
		List<PlayableItem> result = new ArrayList<>();
		synchronized (mStorage) {
			for (int issueId : mStorage.mData.keySet()) {
				List<P4PAudioItem> list = mStorage.mData.get(issueId);
				for (P4PAudioItem item : list) {
					if (item.isDownloaded()) {
						if (!result.contains(item)) {
							result.add(item);
						}
					}
				}
			}
			if (mStorage.mArchivedItems != null) {
				for (PlayableItem archItem : mStorage.mArchivedItems) {
					if (archItem.isDownloaded()) {
						if (!result.contains(archItem)) {
							result.add(archItem);
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	public void markItemAsDownloaded(PlayableItem item, boolean downloaded, boolean needToSave) {
		if (item == null) return;

		synchronized (mStorage) {
			if (downloaded) {
				if (mStorage.mArchivedItems == null) {
					mStorage.mArchivedItems = new ArrayList<>();
				}
				if (!mStorage.mArchivedItems.contains(item)) {
					mStorage.mArchivedItems.add(item);
					if (needToSave) {
						save();
						addLocalAccess(item.getParent());
					}
				}
			} else {
				if (mStorage.mArchivedItems != null) {
					mStorage.mArchivedItems.remove(item);
					if (needToSave) {
						save();
						removeLocalAccess(item.getParent());
					}
				}
			}
		}
	}

	public List<P4PAudioItem> getItems(int docId) {
		// Returns the stored list itself, or null when the issue has none; the lock covers only
		// the lookup, not later use of the list.
		synchronized (mStorage) { return mStorage.mData.get(docId); }
	}

	// loads the audio item lists of the given issues
	private class IssueListTask extends AsyncTask<Issue,List,Void> {

		/**
		 * Null until the first successful fetch builds one; it is then reused for every later
		 * issue in the same task and released in notifyFinished.
		 */
		private P4PAudioItemContentResolver resolver;

		public IssueListTask(P4PAudioItemContentResolver resolver) {
			super();
			this.resolver = resolver;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			postEvent(EV_CONTENT_UPDATE_STARTED, null);
		}

		@Override
		protected Void doInBackground(Issue... doc) {
			return fetchIssueItems(doc);
		}

		@Override
		protected void onProgressUpdate(List[] values) {
			publishItems(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			notifyFinished(result);
		}

		/**
		 * A missing app state, parameters or "p4pAudio" prefix ends the whole run, not just the
		 * current issue, while any exception skips only that issue. For prefix P, application id A
		 * and issue 7 the endpoint is P + "download/list_v2/A/7".
		 */
		protected Void fetchIssueItems(Issue... docs) {
			if (docs == null) return null;

			for (Issue doc : docs) {
				try {
					int issueId = doc.getId();
					if (App.get().getState() == null || App.get().getState().getP4PAppData() == null
							|| App.get().getState().getP4PAppData().getParameters() == null) return null;

					String urlPrefix = App.get().getState().getP4PAppData().getParameters().getString("p4pAudio");

					if (urlPrefix == null || urlPrefix.length() == 0) return null;

					final String endpoint = urlPrefix + "download/list_v2/" + App.get().getAppConsts().APPLICATION_ID() + "/" + doc.getId();
					List<P4PAudioItem> list = new ArrayList<>();
					HttpHelper.Response<String> response = HttpHelper.RequestGet(endpoint);

					if (response != null && response.httpOK()) {
						if (resolver == null) {
							PdfMedia media = null;
							try {
								// The media manager is set up lazily with the downloads directory;
								// any failure leaves media null and the resolver is still built.
								if (PdfMediaManager.get() == null) {
									PdfMediaManager.init(App.get().getStoragePolicy().getBaseDownloadsDir());
								}
								media = PdfMediaManager.get().getMedia(doc);
							} catch (Throwable t) {
								//do nothing
							}

							resolver = new P4PAudioItemContentResolver(media, doc.getId());
						}

						JSONArray jArray = new JSONArray(response.getContent());
						for (int i = 0; i < jArray.length(); ++i) {
							JSONObject jObject = jArray.optJSONObject(i);
							P4PAudioItem item = new P4PAudioItem(jObject, doc, resolver);
							list.add(item);
						}
						// Sorted before storing, so the stored, saved and broadcast lists all
						// share the resolver's order.
						resolver.sort(list);
						// The new list and the archive refresh go in under one lock, so lookups
						// never see one without the other.
						synchronized (mStorage) {
							mStorage.mData.put(issueId, list);
							updateArchivedItems(list);
						}

						// Called outside the block because save() takes the storage lock itself.
						save();
						// Hands the list to onProgressUpdate on the main thread, where it is
						// broadcast.
						publishProgress(list);
					}
				} catch (Throwable t) { }
			}
			return null;
		}

		/**
		 * Runs on the main thread once all issues are done; resolver is still null when no fetch
		 * succeeded.
		 */
		protected void notifyFinished(Void result) {
			super.onPostExecute(result);
			postEvent(EV_CONTENT_UPDATE_FINISHED, null);

			P4PMediaBrowserService.unloadContentResolver(resolver);
		}

		/**
		 * Sends one local broadcast per published list, with action "<application
		 * id>.p4paudio.CONTENT_RECEIVED" and the items as a JSON array string in
		 * "p4paudio.content"; a list that fails to serialize is skipped.
		 */
		protected void publishItems(List[] values) {
			super.onProgressUpdate(values);
			if (values != null) {
				for (List list : values) {
					try {
						JSONArray jArray = new JSONArray();
						for (P4PAudioItem item : (List<P4PAudioItem>) list) {
							jArray.put(item.toJSONObject());
						}
						Intent intent = new Intent(getApplicationId(P4PAudioContentManager.this) + ".p4paudio.CONTENT_RECEIVED");
						intent.putExtra("p4paudio.content", jArray.toString());
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
					} catch (Throwable t) {

					}
				}
			}
		}
	}
}
