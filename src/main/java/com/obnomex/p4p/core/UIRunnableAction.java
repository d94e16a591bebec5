/*
 * Posts runAction() through App.runOnUiThread, so the action runs on the UI thread whichever
 * thread calls execute().
 */
package com.obnomex.p4p.core;

/**
 * Runs the action on the UI thread through App.runOnUiThread.
 */
public abstract class UIRunnableAction extends RunnableAction {

    @Override
    public void execute() {
        App.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                runAction();
            }
        });
    }
}
