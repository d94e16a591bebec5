package com.obnomex.p4p.core;

/**
 * Implemented by fragments and dialogs that can consume the back key. Activities ask them first.
 */
public interface BackPressHandler {

    /**
     * @return true if the back press was handled and must not be passed on
     */
    boolean handleBackPressed();
}
