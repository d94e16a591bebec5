/*
 * Stand-in for the Localytics SDK (com.localytics.androidx), which no registry serves.
 * Only the members the app calls. No Localytics service is reached: nothing is tagged, sent or shown.
 */
package com.localytics.androidx;

import android.app.DialogFragment;

/** The SDK's test-mode overlay button, a platform dialog fragment. The stand-in never creates one. */
public class TestModeButton extends DialogFragment {
}
