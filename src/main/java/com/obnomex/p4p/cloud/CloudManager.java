/*
 * Keeps the app's cloud state in memory as two maps, key-value entries by key and cloud files by
 * name, and persists both to two encrypted files in a base directory. One current instance is held
 * statically and replaced through a swappable factory. Loading at start-up, syncs, merges and
 * async saves all run on one single-thread executor, so they run one at a time in the order
 * queued. Sync tasks report back through applySync, which merges remote results into the maps,
 * saves to disk and posts an event, all under the instance lock. The public getters return copies
 * taken under that same lock.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.events.EV;
import com.obnomex.util.CryptoUtil;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.HttpHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudManager {

    public static final String TAG = "P4PLib2";

    public static final int KV_STORE_FILE_FORMAT_VERSION = 1;
    public static final int FILE_INDEX_FILE_FORMAT_VERSION = 1;

    /**
     * Guarded by this instance's monitor. Every read and write in this class is inside
     * synchronized(this).
     */
    protected HashMap<String, CloudFile> mCloudFilesByName = new HashMap<String, CloudFile>();
    protected HashMap<String, CloudKV> mValuesByName = new HashMap<String, CloudKV>();
    protected final File mBaseDir;
    protected final File mKVStoreFile;
    protected final File mFileIndexFile;
    protected final String mSkey;
    protected final String mSalt;
    protected final String mServiceUrl;
    protected final String mContentUrl;
    protected final String mAppId;
    protected final String mSsoId;
    protected final String mAuthParams;
    protected final String mKVStoreUrl;
    protected final String mFileAddUrl;
    protected final String mFileDeleteUrl;
    protected final String mMergeToSsoUrl;
    protected final String mFileUrlPreffix;
    protected final String mFileIndexUrl;
    private static CloudManager mSingleton;
    private static CloudManagerFactory mFactory = new CloudManagerFactory();
    /**
     * Non-null from the moment the load task is queued until it finishes running, so initInstance
     * cannot queue it twice.
     */
    private InitTask mInitTask;
    /**
     * Single thread, so queued tasks never overlap and run in submission order.
     */
    private ExecutorService mTaskExecutor;
    private boolean mInitialized = false;
    private boolean mActive = true;

    /**
     * Used by the offline subclass. Only the base directory, the key and the two storage files are
     * set from arguments.
     */
    protected CloudManager(File baseDir, String skey) {
        mBaseDir = baseDir;
        mKVStoreFile = new File(baseDir, "kv");
        mFileIndexFile = new File(baseDir, "fi");
        mSkey = skey;

        mSalt = "";
        mServiceUrl = "";
        mContentUrl = "";
        mAppId = "";
        mSsoId = "";
        mAuthParams = "";
        mKVStoreUrl = "";
        mFileAddUrl = "";
        mFileDeleteUrl = "";
        mMergeToSsoUrl = "";
        mFileUrlPreffix = "";
        mFileIndexUrl = "";
        mTaskExecutor = Executors.newSingleThreadExecutor();
    }

    protected CloudManager(File baseDir, String salt, String skey, String serviceUrl, String contentUrl, String appId, String ssoId){
        mBaseDir = baseDir;
        mKVStoreFile = new File(baseDir, "kv");
        mFileIndexFile = new File(baseDir, "fi");

        mSalt = salt;
        mSkey = skey;
        mServiceUrl = serviceUrl;
        mContentUrl = contentUrl;

        mAppId = appId;
        mSsoId = ssoId;

        // For example, appId "a" with ssoId "s" gives "appId=a&ssoId=s", and with a null ssoId it
        // gives just "appId=a".
        mAuthParams = "appId="+appId+(ssoId != null?"&ssoId="+ssoId:"");

        mKVStoreUrl = serviceUrl + "kvstore";

        mFileAddUrl = serviceUrl + "add";
        mFileDeleteUrl = serviceUrl + "del";
        mMergeToSsoUrl = serviceUrl + "merge";

        // Per-account content directory: the content URL, then the MD5 of ssoId+salt (or
        // appId+salt when ssoId is null), then "/". getFileUrl("x") then yields that prefix
        // followed by "x".
        mFileUrlPreffix = contentUrl + CryptoUtil.calculateMD5(ssoId == null ? appId+salt : ssoId+salt) + "/";
        mFileIndexUrl = mFileUrlPreffix + "index.json";

        mTaskExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Only clears the flag, which makes isActive return false for this instance.
     */
    private void dispose(){
        mActive = false;
    }

    public static CloudManager get() {
        return mSingleton;
    }

    /**
     * The factory receives the previous instance. The old instance is disposed only after the new
     * one is installed, so get() never returns null during the swap unless the factory returns
     * null.
     */
    public static void init() {
        CloudManager old = mSingleton;
        mSingleton = mFactory.createAndInitCloudManager(mSingleton);
        if(old != null){
            old.dispose();
        }
    }

    public static boolean isInitialized(){
        // Reads the static field once, so the null check and the flag read apply to the same
        // instance.
        CloudManager _inst = mSingleton;
        return _inst!=null && _inst.mInitialized;
    }

    public static void setFactory(CloudManagerFactory fac) {
        mFactory = fac;
    }

    /**
     * Op type 0 replaces local state with the remote one and op type 2 merges both ways. Any other
     * op type changes no map but still saves and may still post the event.
     */
    void applySync(CloudSync sync) {
        synchronized (this) {
            switch (sync.getOpType()) {
                // do first sync
                case 0: {

                    // When the values were not downloaded, local values are kept as they are
                    // instead of being wiped.
                    if (sync.valuesDownloaded()) {
                        mValuesByName.clear();
                        for (CloudKV remote : sync.getAllRemoteValues()) {
                            mValuesByName.put(remote.key(), remote);
                        }
                    }

                    if (sync.fileIndexDownloaded()) {
                        mCloudFilesByName.clear();
                        for (CloudFile remote : sync.getFilesRemotelyAdded()) {
                            mCloudFilesByName.put(remote.getName(), remote);
                            // Each remote file is installed in the map before its content download
                            // starts.
                            remote.downloadAsync();
                        }
                    }


                }
                break;
                // values have modifications
                case 2: {

                    // Both steps must have succeeded; otherwise local values stay untouched so
                    // unsent changes are not lost.
                    if (sync.valuesSent() && sync.valuesDownloaded()) {
                        for (CloudKV remote : sync.getAllRemoteValues()) {
                            mValuesByName.put(remote.key(), remote);
                        }
                        for (CloudKV removed : sync.getRemotelyRemovedValues()) {
                            mValuesByName.remove(removed.key());
                        }
                    }

                    if (sync.filesUploaded()) {
                        for (CloudFile add : sync.getFilesLocallyAdded()) {
                            mCloudFilesByName.put(add.getName(), add);
                        }
                    }

                    // Only deletions already marked as synced are dropped from the map; unsynced
                    // deletions stay so a later sync can retry them.
                    if (sync.filesDeleted()) {
                        for (CloudFile del : sync.getFilesLocallyDeleted()) {
                            if (del.isSync()) {
                                mCloudFilesByName.remove(del.getName());
                            }
                        }
                    }

                    // Remote removals are applied before additions and modifications, so a name
                    // that appears in both removed and added/modified ends up present.
                    if (sync.fileIndexDownloaded()) {
                        for (CloudFile add : sync.getFilesRemotelyDeleted()) {
                            mCloudFilesByName.remove(add.getName());
                        }

                        for (CloudFile add : sync.getFilesRemotelyAdded()) {
                            mCloudFilesByName.put(add.getName(), add);
                            add.downloadAsync();
                        }

                        for (CloudFile mod : sync.getFilesRemotelyModified()) {
                            mCloudFilesByName.put(mod.getName(), mod);
                            mod.downloadAsync();
                        }
                    }

                }
                break;
            }

            // Runs for every op type and outcome. A failed save is reported through CloudError
            // inside saveLocal.
            saveLocal();

            // The event goes out only for sync states STATE_DONE and STATE_DONE_WITH_ERRORS, after the
            // save has finished.
            if (sync.getState() == CloudSync.STATE_DONE || sync.getState() == CloudSync.STATE_DONE_WITH_ERRORS) {
                EV.post("evCloudManagerSync", sync);
            }
        }
    }

    public String getAppId() {
        return mAppId;
    }

    /**
     * Returns a copy, so callers can iterate it while syncs change the live map.
     */
    public HashMap<String, CloudFile> getCloudFilesByName() {
        synchronized(this) {
            return new HashMap<String, CloudFile>(mCloudFilesByName);
        }
    }

    public String getFileAddUrl() {
        return mFileAddUrl;
    }

    public CloudFile getFileByName(String name) {
        synchronized(this) {
            return mCloudFilesByName.get(name);
        }
    }

    public String getFileDeleteUrl() {
        return mFileDeleteUrl;
    }

    public String getFileIndexUrl() {
        return mFileIndexUrl;
    }

    /**
     * Files are stored directly under the base directory, the same place as the "kv" and "fi"
     * state files.
     */
    public File getFileOnDisk(String name){
        return new File(mBaseDir, name);
    }

    public String getFileUrl(String name){
        return mFileUrlPreffix + name;
    }

    public List<CloudFile> getFiles(){
        synchronized(this) {
            return new ArrayList<CloudFile>(mCloudFilesByName.values());
        }
    }

    public String getKVStoreUrl() {
        return mKVStoreUrl;
    }

    public String getSsoId() {
        return mSsoId;
    }

    public ExecutorService getTaskExecutor() {
        return mTaskExecutor;
    }

    public String getUrlAuthParams() {
        return mAuthParams;
    }

    public CloudKV getValue(String key){
        synchronized(this) {
            return mValuesByName.get(key);
        }
    }

    public List<CloudKV> getValues() {
        synchronized(this) {
            return new ArrayList<CloudKV>(mValuesByName.values());
        }
    }

    public HashMap<String, CloudKV> getValuesByName() {
        synchronized(this) {
            return new HashMap<String, CloudKV>(mValuesByName);
        }
    }

    /**
     * Does nothing while a load is queued or running, or after one has completed.
     */
    public void initInstance(){
        if(!mInitialized && mInitTask == null){
            mInitTask = new InitTask();
            mTaskExecutor.execute(mInitTask);
        }
    }

    /**
     * False once disposed or once init() has installed another instance.
     */
    public boolean isActive(){
        return mActive && mSingleton == this;
    }

    /**
     * Reads, in order: a version int (read but not checked), a file count, then for each file its
     * name, its modified time (Long.MIN_VALUE meaning no date), the sync, downloaded and deleted
     * flags, and its metadata as a JSON string. Entries are added without clearing the map first.
     */
    protected void loadLocalFileIndex() throws IOException, JSONException{
        synchronized(this) {
            InputStream is = FilesUtil.openCryptedFileInputStream(mFileIndexFile, mSkey);
            DataInputStream dis = new DataInputStream(is);

            @SuppressWarnings("unused")
            int version = dis.readInt();

            String name;
            long modified;
            boolean sync;
            boolean downloaded;
            boolean deleted;

            int numFiles = dis.readInt();
            for(int i = 0; i < numFiles; i++){

                name = dis.readUTF();
                modified = dis.readLong();

                Date date = null;

                if(modified != Long.MIN_VALUE) {
                    date = new Date(modified);
                }

                sync = dis.readBoolean();
                downloaded = dis.readBoolean();
                deleted = dis.readBoolean();
                JSONObject metaObj = new JSONObject(dis.readUTF());

                CloudFile cf = new CloudFile(this, name, date, metaObj, sync);

                cf.setDownloaded(downloaded);

                // Deleted entries are kept in the map and only marked, so a sync can still send
                // the deletion.
                if(deleted) {
                    cf.delete();
                }

                mCloudFilesByName.put(cf.getName(), cf);

            }

            is.close();
            dis.close();
        }
    }

    /**
     * Clears the map first, then reads a version int (not checked), a count and, for each entry,
     * its key, value, sync flag and deleted flag.
     */
    protected void loadLocalKVStoreState() throws IOException {
        synchronized(this) {
            mValuesByName.clear();

            InputStream is = FilesUtil.openCryptedFileInputStream(mKVStoreFile, mSkey);
            DataInputStream dis = new DataInputStream(is);

            @SuppressWarnings("unused")
            int version = dis.readInt();

            String name;
            String value;
            boolean sync;
            boolean deleted;

            int numValues = dis.readInt();
            for(int i = 0; i < numValues; i++){

                name = dis.readUTF();
                value = dis.readUTF();
                sync = dis.readBoolean();
                deleted = dis.readBoolean();

                CloudKV ckv = new CloudKV(this, name, value);
                ckv.setSync(sync);

                if(deleted){
                    ckv.delete();
                }

                mValuesByName.put(name, ckv);

            }

            is.close();
            dis.close();
        }
    }

    public void mergeToSso(CloudManager fromManager){
        // A null ssoId ends the call here; otherwise the merge request is queued on the task
        // executor.
        if(mSsoId == null) {
            // merging only allowed for ssoId cloudManager
            return;
        }

        getTaskExecutor().execute(new MergeToSsoTask(fromManager));
    }

    public void putFile(CloudFile file){
        synchronized(this) {
            mCloudFilesByName.put(file.getName(), file);
        }
    }

    /**
     * Replaces any existing entry with the same key. Nothing is written to disk until saveLocal
     * runs.
     */
    public CloudKV putKV(String key, String val){
        synchronized(this) {
            CloudKV ckv = new CloudKV(this, key, val);
            mValuesByName.put(key, ckv);
            return ckv;
        }
    }

    public void putKV(CloudKV ckv){
        synchronized(this) {
            mValuesByName.put(ckv.key(), ckv);
        }
    }

    /**
     * Writes in exactly the order loadLocalFileIndex reads, so both methods must change together.
     * A null modified date is written as Long.MIN_VALUE.
     */
    protected void saveFileIndexLocal() throws IOException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            NoSuchPaddingException
    {
        synchronized(this) {
            if(!mBaseDir.exists()) {
                mBaseDir.mkdirs();
            }

            OutputStream os = FilesUtil.openCryptedFileOutputStream(mFileIndexFile, mSkey);
            DataOutputStream dos = new DataOutputStream(os);

            dos.writeInt(FILE_INDEX_FILE_FORMAT_VERSION);
            dos.writeInt(mCloudFilesByName.size());

            for(CloudFile cf : mCloudFilesByName.values()) {
                dos.writeUTF(cf.getName());
                dos.writeLong(cf.getLastModified() == null ? Long.MIN_VALUE : cf.getLastModified().getTime());
                dos.writeBoolean(cf.isSync());
                dos.writeBoolean(cf.isDownloaded());
                dos.writeBoolean(cf.isDeleted());
                dos.writeUTF(cf.getMetadataObj().toString());
            }

            dos.flush();
            dos.close();
        }
    }

    /**
     * Runs after any task already queued; a failure is only printed.
     */
    protected void saveFileIndexLocalAsync() {
        getTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    saveFileIndexLocal();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }

    protected void saveKVStoreLocal() throws IOException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            NoSuchPaddingException
    {
        synchronized(this) {
            if(!mBaseDir.exists()) {
                mBaseDir.mkdirs();
            }

            OutputStream os = FilesUtil.openCryptedFileOutputStream(mKVStoreFile, mSkey);
            DataOutputStream dos = new DataOutputStream(os);

            dos.writeInt(KV_STORE_FILE_FORMAT_VERSION);
            dos.writeInt(mValuesByName.size());

            for(CloudKV ckv : mValuesByName.values()) {

                dos.writeUTF(ckv.key());
                dos.writeUTF(ckv.val());
                dos.writeBoolean(ckv.isSync());
                dos.writeBoolean(ckv.isDeleted());
            }

            dos.flush();
            dos.close();
        }
    }

    /**
     * The KV store is written before the file index. If the index write throws, the KV file has
     * already been rewritten; any throwable is reported to CloudError and yields false.
     */
    public boolean saveLocal(){
        synchronized(this) {
            try {
                if(!mBaseDir.exists()) {
                    mBaseDir.mkdirs();
                }

                saveKVStoreLocal();
                saveFileIndexLocal();

            } catch(Throwable e) {
                CloudError.saveLocalError(this, e);
                return false;
            }

            return true;
        }
    }

    public void syncResetToServerState(){
        // first sync (op type 0): erase all local values and files and replace
        // with remote values.
        synchronized(this) {
            CloudSync sync = new CloudSync(this, 0);
            mTaskExecutor.execute(sync);
        }
    }


    /**
     * Both tasks go to the same single-thread executor, so the local save and the event post
     * finish before the sync itself starts. applySync posts the same sync object again when it
     * finishes in a done state.
     */
    public void syncSaveAndUpdate() {
        // save all local modifications, post the sync event, then execute the cloud sync.

        final CloudSync sync = new CloudSync(this, 2);
        mTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                saveLocal();

                EV.post("evCloudManagerSync", sync);
            }
        });

        mTaskExecutor.execute(sync);
    }

    /**
     * If either load throws, the error is reported and a reset-to-server sync is queued, which
     * runs after this task. The instance is marked initialized and the event is posted even on
     * failure; clearing mInitTask last lets a new load be queued only once this one is done.
     */
    private class InitTask implements Runnable {

        @Override
        public void run() {
            try{
                loadLocalKVStoreState();
                loadLocalFileIndex();
            } catch (Throwable t) {

                CloudError.initError(CloudManager.this, t);
                syncResetToServerState();
            }

            mInitialized = true;

            EV.post("evCloudManagerInitialized", CloudManager.this);

            mInitTask = null;
        }
    }

    private class MergeToSsoTask implements Runnable {
        CloudManager manager;
        MergeToSsoTask(CloudManager manager) {
            this.manager = manager;
        }

        @Override
        public void run() {
            try {

                // Sends a GET to the merge URL with this manager's auth parameters.
                HttpHelper.Response res = HttpHelper.RequestGet(mMergeToSsoUrl + "?" + getUrlAuthParams());

                if(!res.commStatusOk()){
                    CloudError.mergeToSsoError(
                            CloudManager.this,
                            "MergeToSsoTask",
                            "commStatus NOT Ok",
                            res.getThrownError()
                    );
                } else {
                    // The content is cast to String and parsed as JSON. A missing errorCode makes
                    // getString throw, and the catch below reports it.
                    JSONObject res_obj = new JSONObject( (String)res.getContent());
                    String errorCode = res_obj.getString("errorCode");
                    String error = res_obj.optString("error", "No Error Msg");

                    // Only an errorCode of "ERROR", compared case-insensitively, is reported; any
                    // other code counts as success.
                    if(errorCode.equalsIgnoreCase("ERROR")){
                        CloudError.mergeToSsoError(
                                CloudManager.this,
                                "MergeToSsoTask: "+errorCode,
                                error,
                                res.getThrownError());
                    }
                }
            } catch (Throwable t){
                CloudError.mergeToSsoError(
                        CloudManager.this,
                        "MergeToSsoTask",
                        "run() Error",
                        t);
            }
        }
    }
}
