/*
 * Replaces the download manager when no accessible storage exists, as installed by
 * initWithPrimaryStorage with a context but no base directory. It keeps no queue and scans no
 * directory, returns an InactiveZipDir for any requested name, and reports no stored zips.
 */
package com.obnomex.p4p.policies.storage.download.zip;

import java.util.ArrayList;
import java.util.List;

public class InactiveZipDlManager extends ZipDlManager {

    public InactiveZipDlManager() {}

    @Override
    public void stopAllTasks() {
        synchronized( this ) {
            if( notInitialized() )
                return;
        }
    }

    @Override
    public ZipDir getZipDir( final String dirName, final String issueName, final String timestampStr, final long length ) {
        // Any Throwable from building the InactiveZipDir yields null, the same result the base
        // class gives when a directory cannot be made.
        try { return new InactiveZipDir( this, null, dirName, issueName, timestampStr, length ); }
        catch( Throwable ex ) { /* relax */ }
        return null;
    }

    @Override
    public ZipDir getZipDir( final String dirName, final String[] urlComps, final String timestampStr, final long length ) {
        try { return new InactiveZipDir( this, null, dirName, urlComps, timestampStr, length ); }
        catch( Throwable ex ) { /* relax */ }
        return null;
    }

    @Override
    public List<ZipDir> getAllZipDirs() {
        return new ArrayList<ZipDir>();
    }

    /**
     * Hides the static ZipDlManager.isIdle, so a call through this class reports idle regardless
     * of any instance.
     */
    public static boolean isIdle() { return true; }
    private boolean notInitialized() { synchronized( this ) { return false; } }

}
