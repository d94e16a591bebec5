/*
 * Implements the bookmarks manager by forwarding each call to a bound service through its binder
 * interface. The factory starts the bind and hands this object out at once, so mService stays null
 * until onServiceConnected runs, and again after a disconnect; while it is null, queries return
 * false or 0 and updates do nothing. A RemoteException is printed and treated the same way.
 * Successful updates, and the connection itself, fire the bookmarks-updated event so listeners
 * reload.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface;
import com.obnomex.p4p.core.App;

import java.util.Date;

public class CloudBookmarksManagerViaService extends CloudBookmarksManager {

    /**
     * Binder proxy; null before connection and after disconnection, and checked by each forwarding
     * method except shutdown.
     */
    ICloudBookmarksServiceInterface mService;


    /**
     * Passed to bindService by the factory and to unbindService in shutdown, so the same instance
     * serves both calls.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            mService = ICloudBookmarksServiceInterface.Stub.asInterface(service);

            // Fired on connect because calls made before this point returned defaults, so
            // listeners must reread now that real data is reachable.
            fireBookmarksUpdatedEvent();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            mService = null;

        }

    };

    @Override
    public void synchronize() {

        if (mService == null) return;

        try {

            mService.synchronize();

        } catch (RemoteException e) {

            e.printStackTrace();

        }
    }

    @Override
    public boolean hasBookmark(int groupId, int pdfId) {

        if (mService == null) return false;

        try {

            return mService.hasBookmark(groupId, pdfId);

        } catch (RemoteException e) {

            e.printStackTrace();

        }

        return false;

    }

    @Override
    public void unsetBookmark(int groupId, int pdfId) {

        if (mService == null) return;

        try {

            mService.unsetBookmark(groupId, pdfId);

            fireBookmarksUpdatedEvent();

        } catch (RemoteException e) {

            e.printStackTrace();

        }

    }

    @Override
    public void setBookmark(int groupId, int pdfId, Date timestamp, int position) {

        if (mService == null) return;

        try {

            // The service interface takes the time as epoch milliseconds.
            mService.setBookmark(groupId, pdfId, timestamp.getTime(), position);

            fireBookmarksUpdatedEvent();

        } catch (RemoteException e) {

            e.printStackTrace();

        }

    }

    @Override
    public void shutdown() {

        // Asks the service to sync before unbinding; any failure is caught, so mService is still
        // cleared afterwards.
        try {

            mService.synchronize();
            App.get().unbindService(mServiceConn);

        } catch (Throwable t) {

            t.printStackTrace();

        }

        mService = null;

    }

    @Override
    public boolean addBookmark(CloudBookmark cb) {

        if (mService == null) return false;

        try {

            // The service receives the bookmark as JSON text and returns a path; the bookmark's
            // own data is then written there, and the result of that write is returned.
            return cb.saveDataToPath(mService.addCustomBookmark(cb.toJSONObject().toString()));

        } catch (RemoteException e) {

            e.printStackTrace();

        }

        return false;

    }

    @Override
    public void setLastReadPage(int issueId, int pageNo) {

        if (mService == null) return;

        try {

            mService.setLastReadPage(issueId, pageNo);

        } catch (RemoteException e) {

            e.printStackTrace();

        }

    }


    @Override
    public int getLastReadRawPageIdx(int issueId) {

        // 0 is both the fallback and a valid first page index, so callers cannot tell the two
        // apart.
        if (mService == null) return 0;

        try {

            return mService.getLastReadRawPageIdx(issueId);

        } catch (RemoteException e) {

            e.printStackTrace();

        }

        return 0;

    }


    @Override
    public boolean hasAvBookmark(int groupId, int pdfId, String articleId) {

        if (mService == null) return false;

        try {

            return mService.hasAvBookmark(groupId, pdfId, articleId);

        } catch (RemoteException e) {

            e.printStackTrace();

        }

        return false;

    }

    @Override
    public void setAvBookmark(int groupId, int pdfId, String articleId) {

        if (mService == null) return;

        try {

            mService.setAvBookmark(groupId, pdfId, articleId);

            fireBookmarksUpdatedEvent();

        } catch (RemoteException e) {

            e.printStackTrace();

        }

    }

    @Override
    public void unsetAvBookmark(int groupId, int pdfId, String articleId) {

        if (mService == null) return;

        try {

            mService.unsetAvBookmark(groupId, pdfId, articleId);

            fireBookmarksUpdatedEvent();

        } catch (RemoteException e) {

            e.printStackTrace();

        }

    }

}
