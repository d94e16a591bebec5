/*
 * Downloads playable items into a ".zips" folder on primary storage and tracks each item with a
 * DownloadInfo record kept in mCurrentDownloads. startDownload queues a request that writes to a
 * ".temp" file. The listener callbacks find the record by download id, update progress, and on
 * success rename the temp file onto the final name and mark the item downloaded through the
 * content manager. Status queries go through getDownloadInfo(item), which creates a record on
 * first use and derives its state from any file already on disk. Storage events cancel active
 * downloads before a switch and re-point the base folder after it, and most changes are broadcast
 * as events.
 */
package com.obnomex.audio.content;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v4.media.session.MediaControllerCompat;

import com.obnomex.audio.media.PlayableItem;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.storage.P4PStorageManager;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadManager;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class P4PAudioContentDownloadManager extends ContentDownloadManager implements EvReceiver{

	private static final boolean DBG = false;
    private static final String DBG_TAG = "DownloadManager";


    /**
     * Single-thread scheduler created once for the class and handed out through
     * getDownloadTaskExecutor.
     */
    private static ScheduledExecutorService DOWNLOAD_TASK_EXECUTOR = Executors.newSingleThreadScheduledExecutor();
    /**
     * One record per item that has been queried or downloaded; the lookups and most mutating
     * methods guard it with synchronized(this), and entries are dropped on removal,
     * cancelDownloads or a storage switch.
     */
    private List<DownloadInfo> mCurrentDownloads = new ArrayList<DownloadInfo>();

    private File mBaseDir;
    private DownloadManager mDownloadManager;
    private static ContentDownloadManager mSingleton;
    
    public static ScheduledExecutorService getDownloadTaskExecutor() {
    	return DOWNLOAD_TASK_EXECUTOR;
    }

    // status values are the ones reported by DownloadManager.query()
    private class DownloadInfo {
        private PlayableItem item;
        private long totalBytes;
        private long downloadedBytes;
        private int status;
        private int downloadId;

        /**
         * Status -1 marks the state as undetermined, so with no download id the closing
         * refreshStatus call takes its disk branch and sets 16 or 64 from the cached file.
         */
        DownloadInfo(PlayableItem _item) {
        	item = _item;
        	status = -1;
        	totalBytes = 0;
        	downloadedBytes = 0;
        	downloadId = -1;
        	refreshStatus();
		}

        static PlayableItem getItemOf(DownloadInfo info){
        	return info.item;
        }

        static int getDownloadId(DownloadInfo info){
        	return info.downloadId;
        }
        
        private File cachedFile;
        /**
         * The final file is cached only once it exists; while it is missing each call checks the
         * path again, so a file that appears later is picked up.
         */
        private File getCachedFile(){
        	if (cachedFile == null){
        		Uri u = getDownloadedUri(item);
            	if (u != null && u.getPath() != null){
            		File f = new File(u.getPath());
        			if (f.exists()){
        				cachedFile = f;
        			}
            	}        		
        	}
        	return cachedFile;
        }

       public PlayableItem getItem(){
        	return item;
        }

        /**
         * Deletes the final file, and with delDownLoaded also the ".temp" partial, cancels any
         * running request, then resets to status 64 with zero bytes and posts a status event.
         */
        void clearDownload(boolean delDownLoaded){
        	File f = getCachedFile();
	        if (f != null && f.exists()){
	        	f.delete();
	        }
	        if (delDownLoaded){
	        	Uri u = getTempDownloadedUri(item);
	        	if (u != null && u.getPath() != null){
	        		File f2 = new File(u.getPath());
	        		if (f2.exists()){
	        			f2.delete();
	        		}
	        	}
	        }
	    	if (downloadId != -1) {
		        DownloadManager downloadManager = getDownloadManager(P4PAudioContentDownloadManager.this);
		        downloadManager.cancel(downloadId);
	    	}
	    	downloadId = -1;
	        status = 64;
	        totalBytes = downloadedBytes = 0;
	        mContentManager.postEvent("ev_download_status_changed", getItem().getGuid());
        }
        
        /**
         * The old final file is deleted before the rename, and the temp file is renamed only if it
         * exists and is readable. Id and status are then reset to -1 so refreshStatus re-derives
         * the state from disk, giving 16 when the renamed file is non-empty.
         */
        void completeDownload(){
        	Uri u = getDownloadedUri(item);
        	File fInner = null;
        	if (u != null && u.getPath() != null){
        		File f2 = new File(u.getPath());
        		if (f2.exists()){
        			f2.delete();
        		}
        		fInner = f2;
        	}
        	u = getTempDownloadedUri(item);
        	File fTemp = null;
        	if (u != null && u.getPath() != null){
        		File f2 = new File(u.getPath());
        		if (f2.exists() && f2.canRead()){
        			fTemp = f2;
        		}
        	}
        	// Now rename ...
        	if (fTemp != null && fInner != null ){
        		fTemp.renameTo(fInner);
        	}
	    	downloadId = -1;
	        status = -1;
	        totalBytes = downloadedBytes = 0;
	        refreshStatus();
        }
        
        /**
         * progress is the scale of the result and the multiply comes before the divide to keep
         * integer precision, e.g. 3,000 of 12,000 bytes at scale 100 gives 25. A zero total
         * returns 0 instead of dividing by zero.
         */
        int getProgress(int progress){
        	if (totalBytes > 0){
        		return (int) ((downloadedBytes * progress) / totalBytes);
        	} else {
        		return 0;
        	}
        }
        
        boolean isDownloaded(){
        	if (status == 16){
        		File f = getCachedFile();
        		if (f != null && f.exists() && f.canRead()){
        			return true;
        		}	
        	}
        	return false;
        }
        
        /**
         * When the item has a modified date, only that date is compared with the file's timestamp.
         * The file length is compared with the content size only when there is no date.
         */
        boolean isUpdated(){
        	if (status == 16){
        		File f = getCachedFile();
        		if (f != null && f.exists() && f.canRead()){
        			if (item.getDateModified() != null){
        				Date d = new Date(f.lastModified());
            			return item.getDateModified().after(d);
        			} 
        			if (f.length() !=  item.getContentSize()){
        				return true;
        			}
        		}	
        	}
        	return false;
        }
        
        boolean isDownloading(){
        	return (status == 1 ||
        			status == 2 ||
        			status == 4 ||
        			status == 8);
        }
        
        /**
         * With an id, the status comes from the download manager. With no id and an undetermined
         * status, it comes from disk. With no id and a known status, nothing changes and no event
         * is posted.
         */
        void refreshStatus(){
        	if (downloadId != -1) {
    	        DownloadManager downloadManager = getDownloadManager(P4PAudioContentDownloadManager.this);
    	        status = downloadManager.query(downloadId);
    	        mContentManager.postEvent("ev_download_status_changed", getItem().getGuid());
        	} else if (status == -1) { // status not determined yet
        		File f = getCachedFile();
        		if (f != null && f.exists() && f.canRead() && f.length() > 0 ){
        			status = 16;
        			totalBytes = f.length();
        			downloadedBytes = f.length();
        		} else {
        			status = 64;
        			totalBytes = 0;
        			downloadedBytes = 0;
        		}
        		mContentManager.postEvent("ev_download_status_changed", getItem().getGuid());
        	}
			
        }
                
        void setDownloadId(int id){
        	downloadId = id;
        	refreshStatus();
        }

        /**
         * Progress is compared on a 0–50 scale before and after, so an event fires only when a
         * 1/50 step is crossed. For 10,000 bytes, going from 100 to 150 stays at 0 and posts
         * nothing, while reaching 200 gives 1 and posts.
         */
        void updateProgress(long downloadedBytes, long totalBytes){
        	if (this.totalBytes != totalBytes || this.downloadedBytes != downloadedBytes ){
        		int old = getProgress(50);
        		this.totalBytes = totalBytes;
        		this.downloadedBytes = downloadedBytes;
        		int current = getProgress(50);
        		
        		if (downloadId != -1) {
        			DownloadManager downloadManager = getDownloadManager(P4PAudioContentDownloadManager.this);
        			status = downloadManager.query(downloadId);
        		}
        		if (old != current){
        			mContentManager.postEvent("ev_download_status_changed", getItem().getGuid());
        		}
        	}
        }

        @Override
        public String toString() {
        	return super.toString();
        }
    }

    /**
     * Records are matched with equals. Any non-null item without a record gets a new one added, so
     * this returns null only for a null item.
     */
    private DownloadInfo getDownloadInfo(PlayableItem item){
		synchronized (this){
	    	if (item != null){
		    	for (DownloadInfo di : mCurrentDownloads){
		    		if(item.equals(di.getItem())){ 
		   				return di; 
		   			}
		    	}
		    	DownloadInfo di = new DownloadInfo(item);
		    	mCurrentDownloads.add(di);
		    	return di;
	    	}
	    	return null;
		}
    }
    

    /**
     * Returns null when no record holds the id, and the listener callbacks then do nothing, e.g.
     * after the item was removed mid-download.
     */
    private DownloadInfo getDownloadInfo(int downloadId){
		synchronized (this){
	    	for (DownloadInfo di : mCurrentDownloads){
	    		if(downloadId == DownloadInfo.getDownloadId(di) ){ 
	   				return di; 
	   			}
	    	}
	    	return null;
		}
    }

    static DownloadManager getDownloadManager(P4PAudioContentDownloadManager parent){
    	return parent.mDownloadManager;
    }

    static DownloadInfo getDownloadInfoById(P4PAudioContentDownloadManager parent, int downloadId){
		return parent.getDownloadInfo(downloadId);
    }

    /**
     * The storage events registered here let uiEvent follow primary storage switches; the base
     * folder is created if absent.
     */
    public P4PAudioContentDownloadManager(Context context, ContentManager content) {
		super(context, content);
        P4PStorageManager.Storage root = P4PStorageManager.get().getPrimaryStorage(true);
        // downloaded files are kept in the ".zips" folder of the primary storage
        mBaseDir = new File(root.getRootDir(), ".zips");
        if (!mBaseDir.exists()) {
            mBaseDir.mkdirs();
        }
        EV.register("evP4PStoragePrimaryStorageChanged", this);
        EV.register("evP4PStoragePrimaryStorageWillChange", this);	
        mDownloadManager = new ThinDownloadManager(1);
	}

    
	@Override
	public void cancelDownload(PlayableItem item){
		synchronized (this){
			if (item == null)
				return;
			
	        DownloadInfo downloadInfo = getDownloadInfo(item);
	        if (downloadInfo == null){
	        	return;
	        }
	        if (downloadInfo.isDownloading()) {
	            mDownloadManager.cancel(DownloadInfo.getDownloadId(downloadInfo));
	            downloadInfo.refreshStatus();
	        }
		}
    }

	@Override
	public boolean cancelDownloadeds(List<? extends PlayableItem> items){
		synchronized (this){
			if (items == null || items.size() == 0){
				return false;
			}
			for (PlayableItem item : items){
				cancelDownload(item);
			}
			return true;
		}
    }

	@Override
	public void cancelDownloads() {
        mDownloadManager.pauseAll();
        mDownloadManager.cancelAll();
        mCurrentDownloads.clear();
	}

	public int getDownloadProgress(PlayableItem item, int progress){
		DownloadInfo di = getDownloadInfo(item);
		if (di == null){
			return 0;
		} else {
			return di.getProgress(progress);
		}
	}
	
	public Uri getDownloadedUri(PlayableItem item){
		File f = new File(mBaseDir, item.getFilename());
		return Uri.parse("file://" + f.getAbsolutePath());
	};

	Uri getTempDownloadedUri(PlayableItem item){
		File f = new File(mBaseDir, item.getFilename() + ".temp");
		return Uri.parse("file://" + f.getAbsolutePath());
	};
	
	public boolean isItemDownloaded(PlayableItem item) {
		DownloadInfo di = getDownloadInfo(item);
		if (di == null){
			return false;
		} else {
			return di.isDownloaded();
		}
	}

	public boolean isItemDownloading(PlayableItem item) {
		DownloadInfo di = getDownloadInfo(item);
		if (di == null){
			return false;
		} else {
			return di.isDownloading();
		}
	}
	
	public boolean isItemUpdated(PlayableItem item) {
		DownloadInfo di = getDownloadInfo(item);
		if (di == null){
			return false;
		} else {
			return di.isUpdated();
		}
	}
	
	@Override
	public boolean removeDownloadedItem(PlayableItem item) {
		synchronized (this){			
	        DownloadInfo downloadInfo = getDownloadInfo(item);
	        if (downloadInfo != null){
	       		downloadInfo.clearDownload(true); // del also download partial
	       		mCurrentDownloads.remove(downloadInfo);
	    		mContentManager.markItemAsDownloaded(downloadInfo.getItem(), false, true);
		    	mContentManager.postEvent("ev_downloads_changed", item.getGuid());
	        	return true;
	        } else {
	        	return false;
	        }
		}
	}

	@Override
	public boolean removeDownloadedItems(List<? extends PlayableItem> items) {
		synchronized (this){			
			if (items == null || items.size() == 0){
				return false;
			}
			boolean changed = false;
			List<PlayableItem> changedItems = new ArrayList<PlayableItem>();
			for (PlayableItem item : items){
				DownloadInfo downloadInfo = getDownloadInfo(item);
				if (downloadInfo == null){
					continue;
				}
		       	downloadInfo.clearDownload(true); // del also download partial
		       	mCurrentDownloads.remove(downloadInfo);
	    		mContentManager.markItemAsDownloaded(downloadInfo.getItem(), false, false);
		    	mContentManager.postEvent("ev_downloads_changed", downloadInfo.getItem().getGuid());
		    	changedItems.add(item);
	            changed = true;
			}
	        if (changed){
	        	mContentManager.save();
	        	mContentManager.onItemsRemoved(changedItems);
	        }
			return true;
		}
	}

	@Override
	public void startDownload(PlayableItem item) {
		synchronized (this){
			if (item == null)
				return;
			if (item.isDownloaded() && !item.isUpdated())
				return; // Download already done
	        
	        DownloadInfo downloadInfo = getDownloadInfo(item);
	        if (downloadInfo == null){
	        	return;
	        }
	        if (downloadInfo.isDownloading()) // dl in progress ?
	        	return;
	
			final Uri contentUri = item.getContentUrl();
			final Uri dstUri = getTempDownloadedUri(item);

	        DownloadRequest request = new DownloadRequest(contentUri)
		            .setRetryPolicy(new DefaultRetryPolicy())
		            .setDestinationURI(dstUri).setPriority(DownloadRequest.Priority.NORMAL).setDownloadContext(item)
		            .setDeleteDestinationFileOnFailure(true).setDownloadResumable(true)
		            .setStatusListener(new DownloadStatusListenerV1() {
		                @Override
		                public void onDownloadComplete(DownloadRequest downloadRequest) {
		                	DownloadInfo d = getDownloadInfoById(P4PAudioContentDownloadManager.this,  downloadRequest.getDownloadId());
		                	if (d != null){
		                		d.completeDownload();
		                		mContentManager.markItemAsDownloaded(d.getItem(), true, true);
			                	if (d.getItem() != null) {
			                		mContentManager.postEvent("ev_downloads_changed",  d.getItem().getGuid());
			                	} else {
			                		mContentManager.postEvent("ev_downloads_changed",  null);
			                	}
		                	}
		                }
	
		                @Override
		                public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {
		                	DownloadInfo d = getDownloadInfoById(P4PAudioContentDownloadManager.this, downloadRequest.getDownloadId());
		                	if (d != null){
		                		// For error code 1008 the partial ".temp" file is kept; any other
		                		// code deletes it along with the final file.
		                		d.clearDownload(errorCode != 1008);
			                	if (d.getItem() != null) {
			                		mContentManager.postEvent("ev_downloads_changed",  d.getItem().getGuid());
			                	} else {
			                		mContentManager.postEvent("ev_downloads_changed", null);
			                	}
		                	}
		                }
	
		                @Override
		                public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {
		                	DownloadInfo d = getDownloadInfoById(P4PAudioContentDownloadManager.this, downloadRequest.getDownloadId());
		                	if (d != null){
		                		d.updateProgress(downloadedBytes, totalBytes);
		                	}
		                }
		            });
	
	        int v = mDownloadManager.add(request);
	        downloadInfo.setDownloadId(v);
	        mContentManager.postEvent("ev_downloads_changed",  item.getGuid());
		}
    }  

	@Override
	public boolean uiEvent(String ev, Object obj) {
		if (ev != null && ev.equals("evP4PStoragePrimaryStorageWillChange")) {
			for(DownloadInfo d : mCurrentDownloads){
				if (d.isDownloading()){
					cancelDownload(DownloadInfo.getItemOf(d));
				}
			}
	        mCurrentDownloads.clear();
	        Activity context = App.get().getCurrentActivity();
	        MediaControllerCompat controller = context != null ? MediaControllerCompat.getMediaController(context) : null;
			if (controller != null) {
				controller.getTransportControls().stop();
			}
		} else if (ev != null && ev.equals("evP4PStoragePrimaryStorageChanged")) {
            P4PStorageManager.Storage root = P4PStorageManager.get().getPrimaryStorage(true);
            mBaseDir = new File(root.getRootDir(), ".zips");
            if (!mBaseDir.exists()) {
                mBaseDir.mkdirs();
            }
            mContentManager.postEvent("ev_downloads_changed", null);
		}
		return true;
	}
}
