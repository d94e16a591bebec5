/*
 * Counts each run of a request and turns any exception from executeImpl into a logged false, so
 * the P4PLife queue sees only true or false. canExecute and hasExecutionTrialsLeft let the queue
 * decide whether to run the request now and whether to try it again.
 */
package com.obnomex.p4p.life;

import com.obnomex.p4p.core.App;

/**
 * A request to the P4PLife API that P4PLife queues until it can run and repeats while it fails,
 * up to a number of trials.
 */
abstract class P4PLifeRequest {

	public static final int DEFAULT_MAX_EXECUTION_TRIALS = 3;

	protected final int mMaxExecutionTrials;
	protected int mExecutionTrials = 0;

	protected P4PLifeRequest() {
		this(DEFAULT_MAX_EXECUTION_TRIALS);
	}

	protected P4PLifeRequest(int maxExecutionTrials) {
		mMaxExecutionTrials = maxExecutionTrials;
	}

	/**
	 * Runs the request once; true on success.
	 */
	public final boolean execute() {
		synchronized (this) {
			// The trial counts even when executeImpl then throws; after three runs with the
			// default of 3, hasExecutionTrialsLeft returns false.
			mExecutionTrials++;
		}
		try {
			return executeImpl();
		} catch (Throwable t) {
			App.logf("P4PLife", "request failed: " + this, t);
			return false;
		}
	}

	protected abstract boolean executeImpl() throws Exception;

	public boolean hasExecutionTrialsLeft() {
		synchronized (this) {
			return mExecutionTrials < mMaxExecutionTrials;
		}
	}

	/**
	 * The API url comes with the app data and the request needs the user id.
	 */
	public boolean canExecute() {
		return P4PLife.get().getApiBaseUrl() != null
				&& App.get().getUserIdPolicy() != null
				&& App.get().getUserIdPolicy().getUserId() != null;
	}
}
