/*
 * Wraps AsyncTask so subclasses implement one no-argument Boolean method, and starts tasks on
 * executors supplied by App.
 */
package com.obnomex.p4p.core;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

public abstract class P4PSimpleAsyncTask extends AsyncTask<Void, Void, Boolean> {

    protected abstract Boolean doInBackground();

    @Override
    protected final Boolean doInBackground(Void... params) {
        return doInBackground();
    }

    public void executeOnExecutor(Executor exec) {
        super.executeOnExecutor(exec, (Void[]) null);
    }

    public void executeOnP4PExecutor() {
        executeOnExecutor(App.get().getP4PSerialExecutor(), (Void[]) null);
    }
    public void executeOnP4PReportingExecutor() {
        executeOnExecutor(App.get().getGeneralExecutor(), (Void[]) null);
    }

}
