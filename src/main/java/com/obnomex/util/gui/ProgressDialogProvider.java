/*
 * Lets a long operation block the screen with a dialog and remove it.
 */
package com.obnomex.util.gui;

/**
 * Shows and hides a blocking progress dialog while a long operation runs.
 */
public interface ProgressDialogProvider {

	void showBlockingProgressDialog();

	void hideBlockingProgressDialog();
}
