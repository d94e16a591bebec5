/*
 * Models one file kept in cloud storage: its name, last-modified date, JSON metadata and flags for
 * sync, download and deletion. The CloudManager maps the name to a local File and a URL, and
 * toJSONObject and fromJSON round-trip the record. Downloads run either asynchronously through a
 * P4PHttp request, whose completion returns via "P4PHttp_asyncReqDone" into uiEvent, or blocking
 * in run(). On success both paths mark the file downloaded, save the manager's index and post
 * "evCloudManagerFileReady"; on failure they post a CloudError. setMeta clears the sync flag so
 * the edit counts as unsent.
 */
package com.obnomex.p4p.cloud;

import android.util.Log;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.SimpleGMTDateFormat;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class defines file on cloud storage
 */
public class CloudFile implements EvReceiver
{
    private static final String TAG = "P4PLib2";
    private static final String BAD_META_NAME = "Cloud file meta key must be like 'Xxxxxx' - first letter upper case other lower case";
    public static final String METADATA = "metadata";
    public static final String NAME = "name";
    public static final String IS_SYNC = "isSync";
    public static final String IS_DELETED = "isDeleted";
    public static final String IS_DOWNLOADED = "isDownloaded";
    public static final String CLOUD_FILE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String LAST_MODIFIED = "lastModified";
    protected boolean mDeleted;
    protected boolean mDownloaded;
    /**
     * The latest download request; uiEvent compares event sources against it so it reacts only to
     * its own completion.
     */
    protected P4PHttp.Request mDownloadRequest = null;
    protected boolean mSync;
    protected CloudManager mCM;
    protected String mName;
    protected Date mLastModified;
    protected JSONObject mMetaData;

    /**
     * Constructor
     *
     * @param cm cloud manager instance
     * @param name file name
     * @param lastModified last modified date
     * @param metaData extra info about file
     * @param sync updated on server
     */
    public CloudFile(CloudManager cm, String name, Date lastModified, JSONObject metaData, boolean sync)
    {
        mCM = cm;
        mName = name;
        mLastModified = lastModified;
        mMetaData = metaData;
        mDownloaded = false;
        mSync = sync;
    }

    /**
     * Any missing key, bad date or wrong type is caught, printed and turned into a null result.
     * The manager comes from CloudManager.get(), not from the caller.
     */
    public static CloudFile fromJSON(JSONObject json)
    {
        if(json == null)
        {
            return null;
        }

        try
        {
            DateFormat lastModifiedDf = new SimpleGMTDateFormat(CLOUD_FILE_DATE_FORMAT);
            CloudFile cf = new CloudFile(
                    CloudManager.get(),
                    json.getString(NAME),
                    lastModifiedDf.parse(json.getString(LAST_MODIFIED)),
                    json.getJSONObject(METADATA),
                    json.getBoolean(IS_SYNC)
            );

            // Restored before the deleted check so that delete() can override it: a record flagged
            // deleted also has its local file removed and its downloaded flag cleared.
            cf.setDownloaded(json.getBoolean(IS_DOWNLOADED));

            if(json.getBoolean(IS_DELETED))
            {
                cf.delete();
            }

            return cf;
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }

        return null;
    }

    public void clearMeta(String keyName)
    {
        mMetaData.remove(keyName);
    }

    /**
     * Delete the file from disk and mark it as deleted
     */
    public boolean delete()
    {
        // Counts as deleted when the file is already absent or File.delete() succeeds. If deletion
        // fails, mDeleted becomes false and the downloaded flag is kept.
        mDeleted = !getFile().exists() || getFile().delete();
        if(mDeleted)
        {
            mDownloaded = false;
        }
        return mDeleted;
    }

    /**
     * Download the file unless it is already downloaded or requested
     */
    public void downloadAsync()
    {
        // The lock makes check-and-start atomic, so concurrent callers build at most one request.
        // Once a request exists, later calls do nothing, and forceDownloadAsync is the way to
        // start another.
        synchronized(this)
        {
            if(isDownloaded())
            {
                return;
            }

            if(mDownloadRequest == null)
            {
                EV.register("P4PHttp_asyncReqDone", this);
                mDownloadRequest = App.get().p4pHttp().p4pGET(getFileUrl()).processResponseWith(new P4PHttp.DownloadFileProcessor(getFile())).build();
                mDownloadRequest.execAsync();
            }
        }
    }

    /**
     * Mark file for re-download and initiate the download
     */
    public void forceDownloadAsync()
    {
        synchronized(this)
        {
            // Skips both guards of downloadAsync and replaces mDownloadRequest, so a completion
            // event from an earlier request no longer matches in uiEvent.
            mDownloaded = false;
            EV.register("P4PHttp_asyncReqDone", this);
            mDownloadRequest = App.get().p4pHttp().p4pGET(getFileUrl()).processResponseWith(new P4PHttp.DownloadFileProcessor(getFile())).build();
            mDownloadRequest.execAsync();
        }
    }

    public File getFile()
    {
        return mCM.getFileOnDisk(mName);
    }

    public String getFileUrl()
    {
        return mCM.getFileUrl(mName);
    }

    public Date getLastModified()
    {
        return mLastModified;
    }

    /**
     * Returns defaultVal when the key is absent.
     */
    public String getMeta(String keyName, String defaultVal)
    {
        return mMetaData.optString(keyName, defaultVal);
    }

    public JSONObject getMetadataObj()
    {
        return mMetaData;
    }

    public String getName()
    {
        return mName;
    }

    public boolean isDeleted()
    {
        return mDeleted;
    }

    public boolean isDownloaded()
    {
        return mDownloaded;
    }

    public boolean isSync()
    {
        return mSync;
    }

    public boolean needsSync()
    {
        return !mSync;
    }


    public void run()
    {
        boolean downloaded;

        // Holds the lock for the whole blocking download, so downloadAsync, forceDownloadAsync and
        // setDownloaded on this object wait until it ends. A false result is turned into an
        // exception so both failure kinds reach downloadFileError.
        synchronized(this)
        {
            try
            {
                Log.e("CloudFile.run()", "downloading: " + getFile().getName());
                downloaded = FilesUtil.downloadFileSync(getFileUrl(), getFile(), true);
                if(!downloaded)
                {
                    throw new Exception("File not downloaded");
                }

                setDownloaded(true);
                mCM.saveFileIndexLocal();
                EV.post("evCloudManagerFileReady", this);
            }
            catch(Throwable t)
            {
                Log.e("CloudFile.run()", "error", t);
                CloudError.downloadFileError(mCM, this, t);
            }
        }
    }

    public void setDownloaded(boolean downloaded)
    {
        synchronized(this)
        {
            mDownloaded = downloaded;
        }
    }

    public void setLastModified(Date lastModified)
    {
        mLastModified = lastModified;
    }

    /**
     * The key is checked before anything is stored, so a bad name throws IllegalArgumentException
     * and leaves metadata and sync untouched. A stored value marks the file as needing sync.
     */
    public void setMeta(String keyName, String value)
    {
        verifyMetaName(keyName);
        try
        {
            mMetaData.put(keyName, value);
            setSync(false);

        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void setSync(boolean sync)
    {
        mSync = sync;
    }

    public JSONObject toJSONObject()
    {
        try
        {
            JSONObject root = new JSONObject();
            root.put(NAME, mName);

            DateFormat lastModifiedDf = new SimpleGMTDateFormat(CLOUD_FILE_DATE_FORMAT);
            // LAST_MODIFIED is written as the current time, not mLastModified, in the same GMT
            // pattern that fromJSON parses.
            root.put(LAST_MODIFIED, lastModifiedDf.format(new Date()));
            root.put(METADATA, mMetaData);
            root.put(IS_SYNC, mSync);
            root.put(IS_DELETED, mDeleted);
            root.put(IS_DOWNLOADED, mDownloaded);

            return root;
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }

        return new JSONObject();
    }

    @Override
    public boolean uiEvent(String eventName, Object source)
    {
        // Only the completion of the current download request is handled; events from other
        // sources fall through to return true.
        if((source == mDownloadRequest) && (eventName.equals("P4PHttp_asyncReqDone")))
        {
            if(mDownloadRequest.getLastResponse().success())
            {
                // Failures while saving the index after a successful transfer are reported as
                // download errors, even though the file is already on disk and flagged downloaded.
                try
                {
                    setDownloaded(true);
                    mCM.saveFileIndexLocal();
                    EV.post("evCloudManagerFileReady", this);
                }
                catch(Throwable t)
                {
                    CloudError.downloadFileError(mCM, this, t);
                }
            }
            else
            {
                Throwable t = mDownloadRequest.getLastResponse().getError();
                CloudError.downloadFileError(mCM, this, t);
            }

            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Keys must not start with a lower-case letter and must have no upper-case letter after the
     * first character. "Color" and "1st" pass, while "color" and "ColorId" throw
     * IllegalArgumentException. An empty key throws StringIndexOutOfBoundsException from
     * charAt(0).
     */
    public String verifyMetaName(String keyName)
    {
        char first = keyName.charAt(0);
        if(Character.isLowerCase(first))
        {
            throw new IllegalArgumentException(BAD_META_NAME);
        }

        for(int i=1; i<keyName.length(); i++)
        {
            char n = keyName.charAt(i);
            if(Character.isUpperCase(n))
            {
                throw new IllegalArgumentException(BAD_META_NAME);
            }
        }

        return keyName;
    }
}
