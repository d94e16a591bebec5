/*
 * Offline manager built from only a base directory and key: save-and-update only saves locally
 * under the lock, while reset, applying sync results and SSO merge do nothing.
 */
package com.obnomex.p4p.cloud;

import java.io.File;

public class CloudManagerOffline extends CloudManager {
    protected CloudManagerOffline(File baseDir, String skey) {
        super(baseDir, skey);
    }

    @Override
    public void syncSaveAndUpdate() {
        synchronized (this) {
            saveLocal();
        }
    }

    @Override
    public void syncResetToServerState() {
        synchronized (this) {}
    }

    @Override
    void applySync(CloudSync sync) {
        synchronized (this) {}
    }

    @Override
    public void mergeToSso(CloudManager fromManager) {}
}
