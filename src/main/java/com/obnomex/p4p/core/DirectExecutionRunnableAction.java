/*
 * Calls runAction() synchronously on whatever thread calls execute(), with no handoff.
 */
package com.obnomex.p4p.core;

/**
 * Runs the action at once on the thread that calls execute().
 */
public abstract class DirectExecutionRunnableAction extends RunnableAction {

    @Override
    public void execute() {
        runAction();
    }
}
