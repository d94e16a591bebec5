/*
 * Stand-in for the Sourcepoint consent library (com.sourcepoint.cmplibrary), which no registry serves.
 * Only the members the app uses. No Sourcepoint service is reached: no message is loaded or shown, and
 * every request for consent is answered with consents in which no vendor is granted.
 */
package com.sourcepoint.cmplibrary.model

/** A user's action on a consent message; the stand-in shows none, so none is made. */
interface ConsentAction
