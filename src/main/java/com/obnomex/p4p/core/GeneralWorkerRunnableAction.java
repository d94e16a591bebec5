/*
 * Hands runAction() to the app's general executor, so execute() returns before the action runs and
 * the action itself runs on an executor thread.
 */
package com.obnomex.p4p.core;

/**
 * Runs the action on the app's general worker executor, off the UI thread.
 */
public abstract class GeneralWorkerRunnableAction extends RunnableAction {

    @Override
    public void execute() {
        App.get().getGeneralExecutor().execute(new Runnable() {
            @Override
            public void run() {
                runAction();
            }
        });
    }
}
