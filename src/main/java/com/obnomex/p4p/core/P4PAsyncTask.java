/*
 * Adds launch helpers to AsyncTask so that subclasses run on one of three executors supplied
 * elsewhere in the app instead of the default. Each executor has a no-argument form and a varargs
 * form.
 */
package com.obnomex.p4p.core;

import android.os.AsyncTask;

import com.obnomex.p4p.policies.storage.download.zip.ZipDlManager;

public abstract class P4PAsyncTask <_PARAMS, _PROGRESS, _RESULT> extends AsyncTask<_PARAMS, _PROGRESS, _RESULT> {

    public void executeOnP4PExecutor() {
        // The cast passes a null params array, so doInBackground receives null rather than an
        // empty array. As with any AsyncTask, a task instance can be executed only once.
        this.executeOnExecutor(App.get().getP4PSerialExecutor(), (_PARAMS[])null);
    }

    public void executeOnP4PExecutor(_PARAMS... _params) {
        this.executeOnExecutor(App.get().getP4PSerialExecutor(), _params);
    }

    public void executeOnP4PReportingExecutor() {
        // This uses the general executor, not the one used by executeOnP4PExecutor.
        this.executeOnExecutor(App.get().getGeneralExecutor(), (_PARAMS[])null);
    }

    public void executeOnP4PReportingExecutor(_PARAMS... _params) {
        this.executeOnExecutor(App.get().getGeneralExecutor(), _params);
    }

    public void executeOnZipDownloadExecutor() {
        // The executor comes from ZipDlManager, not App.
        this.executeOnExecutor(ZipDlManager.getTaskExecutor(), (_PARAMS[])null);
    }

    public void executeOnZipDownloadExecutor(_PARAMS... _params) {
        this.executeOnExecutor(ZipDlManager.getTaskExecutor(), _params);
    }

}
