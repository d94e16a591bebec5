/*
 * Separates what an action does, runAction(), from where it runs, execute(), which the direct, UI
 * and general-worker subclasses override.
 */
package com.obnomex.p4p.core;

/**
 * An action for a popup button or similar callback. Subclasses decide on which thread
 * runAction() runs when execute() is called.
 */
public abstract class RunnableAction {

    public abstract void runAction();

    /**
     * Runs the action on the calling thread. Subclasses move it to another thread.
     */
    public void execute() {
        runAction();
    }
}
