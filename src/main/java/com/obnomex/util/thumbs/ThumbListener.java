/*
 * A callback pair: one call when a thumb is ready, another with a status when it failed.
 */
package com.obnomex.util.thumbs;

/**
 * Receives the result of a thumb request.
 */
public interface ThumbListener {

	void thumbAvailable(Thumb t);

	void thumbError(Thumb t, int status);
}
