/*
 * Keeps one shared connector for each kind of PDF service, thumbnail or tile, binds it to the
 * matching bound service through the app context, and forwards setup, page-map and render calls
 * over the IPdfServiceInterface binder. mPdfService stays null until onServiceConnected runs.
 * Calls made before then either return null (setup, getAllPdfRawPages, render) or are queued by
 * runWhenConnected and handed to the general executor once the binding arrives. setup must succeed
 * for a pdf id before getAllPdfRawPages can return its pages, because it records the issue id that
 * the page map is built with.
 */
package com.obnomex.pdf.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import com.obnomex.p4p.core.App;
import com.obnomex.pdf.engine.PPDPagesMap;
import com.obnomex.pdf.engine.PdfRawPage;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class PdfServiceConnector {

    private static final String TAG = "P4PLib2";

    public static final String
            PDF_URI_THUMB_SERVICE = "thumb",
            PDF_URI_TILE_SERVICE = "tile";

    private static PdfServiceConnector
            mTileServiceConnector = null,
            mThumbServiceConnector = null;

    /**
     * Creates a connector when none exists. An existing connector is kept while it waits for its
     * binding.
     */
    private static void major_renewal( String id ){
        // The match ignores case, and any id other than "thumb" selects the tile connector.
        if( id.equalsIgnoreCase(PDF_URI_THUMB_SERVICE) ){
            if( mThumbServiceConnector==null ){
                mThumbServiceConnector = new PdfServiceConnector( PdfThumbService.class );
            }
        }else{
            if( mTileServiceConnector==null ){
                mTileServiceConnector = new PdfServiceConnector( PdfTileService.class );
            }
        }
    }

    /**
     * Creates the shared connector on first use and returns it, so "THUMB" gives the thumbnail
     * connector and every other string gives the tile one. A null id throws at equalsIgnoreCase.
     */
    public static PdfServiceConnector getInstance( String id ){
        //renew?
        major_renewal( id );
        if(  id.equalsIgnoreCase(PDF_URI_THUMB_SERVICE) ){
            return mThumbServiceConnector;
        }else{
            return mTileServiceConnector;
        }
    }


    protected LinkedList<Runnable> mOpQueue = new LinkedList<>();

    /**
     * On connect, the queued operations are submitted in insertion order and the queue is emptied
     * under its lock, so runWhenConnected cannot add to it mid-drain. Disconnect or a dead binding
     * clears mPdfService, so isConnectedToService turns false and later calls start a new bind.
     */
    protected ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mPdfService = IPdfServiceInterface.Stub.asInterface(service);

            synchronized ( mOpQueue ) {
                for( Runnable r : mOpQueue ){
                    App.get().getGeneralExecutor().execute(r);
                }
                mOpQueue.clear();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mPdfService = null;
        }

        @Override
        public void onBindingDied(ComponentName name) {
            mPdfService = null;
        }
    };


    protected IPdfServiceInterface mPdfService;
    protected Class<? extends PdfService> mPdfServiceClass;
    /**
     * Page-size arrays cached per pdf id and filled by getAllPdfRawPages.
     */
    protected Map<String, PdfRawPage[]> mPages;
    /**
     * Maps each pdf id returned by the service's setup to the issue id it was registered with.
     */
    protected Map<String, Integer> mIssueids;
    /**
     * Timeout passed with every render request. It is never assigned in this class, so it keeps
     * its default of 0 unless a subclass sets it.
     */
    protected int mRenderThumbTimeout;

    private void connectToService(){
        Context c = App.get();
        Intent intent = new Intent( c, mPdfServiceClass);
        // BIND_AUTO_CREATE starts the service if it is not running. BIND_ADJUST_WITH_ACTIVITY ties
        // the service's importance to the app's visible activity.
        c.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
    }

    private void cleanup(){
    }

    public PdfServiceConnector(Class<? extends PdfService> clazz) {
        mPdfServiceClass = clazz;
        mPages = new HashMap<>();
        mIssueids = new HashMap<>();
    }

    /**
     * Returns an empty array for ids that never went through setup, and the cached array once one
     * has been built. It returns null when unbound or when the remote call or parsing fails.
     * Failures are not cached, so a later call tries again.
     */
    public PdfRawPage[] getAllPdfRawPages(String id) {
        if(!mIssueids.containsKey(id)) return new PdfRawPage[0];

        if(mPages.containsKey(id)) return mPages.get(id);

        if (isConnectedToService()) {
            try {
                String s = mPdfService.getPagesMap(id);
                PPDPagesMap map = new PPDPagesMap(mIssueids.get(id), s);
                PdfRawPage[] ps = new PdfRawPage[map.getPageCount()];
                for (int i = 0; i < ps.length; i++) {
                    // The page map counts pages from 1, while the array and PdfRawPage count from
                    // 0, so ps[0] holds page 1.
                    PPDPagesMap.PPDPage p = map.getPage(i + 1);
                    ps[i] = new PdfRawPage(i, p.getBox().width(), p.getBox().height());
                }
                mPages.put(id, ps);
                return ps;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public boolean isConnectedToService(){
        return this.mPdfService != null;
    }

    public PdfServiceBitmapInputStream render(String id, int page, boolean requestCrop, int pageWidth, int pageHeight,
                                              int x, int y, int width, int height) throws RemoteException {
        // If unbound or the binder has died, this starts a bind and returns null, so the caller
        // must handle null and retry.
        if( isConnectedToService() && mPdfService.asBinder().isBinderAlive() ){
            int token = mPdfService.requestRender(
                    id, page, requestCrop, pageWidth, pageHeight, x, y, width, height, mRenderThumbTimeout
            );

            // The token returned by the service identifies this render job; the stream reads its
            // result.
            return new PdfServiceBitmapInputStream(token, id);
        }else{
            connectToService();
            return null;
        }
    }

    /**
     * When bound, r runs at once on the caller's thread. An IllegalStateException, such as the one
     * setup throws on a dead binder, falls through: r is then queued and a bind started, so it
     * runs again later on the executor.
     */
    public void runWhenConnected( Runnable r ){
        if( isConnectedToService() ){
            try {
                r.run();
                return;
            }catch ( IllegalStateException t ){
                t.printStackTrace();
            }
        }

        synchronized ( mOpQueue ) {
            mOpQueue.addLast( r );
        }

        connectToService();
    }

    public void renderAllThumbsToCache(final String id, final int width, final int height) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    // Any failure is swallowed. mPdfService is read when the runnable runs, not
                    // when it is created.
                    mPdfService.requestRenderAllThumbsToCache(id, width, height, mRenderThumbTimeout);
                } catch (Throwable t) {}
            }
        };
        runWhenConnected(r);
    }

    /**
     * Registers a pdf with the service
     * @param path = Path to pdf
     * @param id = Issue id
     * @return The unique pdf id used to fetch and render single pages
     */
    public String setup(String path, int id, String password, boolean statPA) {
        if (!isConnectedToService()) return null;

        try {
            String pdfId = mPdfService.setup(path, id, password, statPA);
            mIssueids.put(pdfId, id);
            return pdfId;
        } catch (RemoteException e) {
            // A dead binder becomes an IllegalStateException, which lets runWhenConnected queue
            // and retry the work. Other remote errors give null.
            if (e instanceof DeadObjectException){
                throw new IllegalStateException("PdfServiceConnector.setup( pdfPath="+path+", ... )", e);
            }
        }

        return null;
    }
}
