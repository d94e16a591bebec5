/*
 * Hides and later restores the Localytics test-mode button, a dialog fragment looked up in the
 * activity's fragmentManager under a fixed tag. hideTestModeButton waits for that fragment, keeps
 * it in the file-level sTestButton and dismisses it. showTestModeButton shows that kept instance
 * again, so it does something only after a hide call has found the button.
 */
package com.obnomex.app.gui

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.localytics.androidx.Localytics
import com.localytics.androidx.TestModeButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private const val TEST_MODE_BUTTON_TAG = "marketing_test_mode_button"
private var sTestButton: TestModeButton? = null

fun Fragment.hideTestModeButton(activity: AppCompatActivity) {
    if (Localytics.isTestModeEnabled()) {
        lifecycleScope.launchWhenStarted {
            withContext(Dispatchers.IO) {
                var found = false
                // Polls every 200 ms until the tagged fragment appears, with no limit on the
                // number of attempts.
                while (!found) {
                    val fm = activity.fragmentManager
                    val testModeBtn = fm?.findFragmentByTag(TEST_MODE_BUTTON_TAG) as? TestModeButton
                    if (testModeBtn != null) {
                        found = true
                        sTestButton = testModeBtn
                        testModeBtn.dismiss()
                    } else {
                        delay(200)
                    }
                }
            }
        }
    }
}

fun Fragment.showTestModeButton(activity: AppCompatActivity) {
    try {
        // Does nothing when no button was stored, or when the kept instance is still added or is
        // detached; any exception while showing is only printed.
        if (sTestButton != null && !sTestButton!!.isAdded && !sTestButton!!.isDetached) {
            sTestButton!!.show(activity.fragmentManager, TEST_MODE_BUTTON_TAG)
        }
    } catch (ex: Throwable) {
        ex.printStackTrace()
    }
}
