/*
 * Stand-in for the Sourcepoint consent library (com.sourcepoint.cmplibrary), which no registry serves.
 * Only the members the app uses. No Sourcepoint service is reached: no message is loaded or shown, and
 * every request for consent is answered with consents in which no vendor is granted.
 */
package com.sourcepoint.cmplibrary

import android.view.View
import com.sourcepoint.cmplibrary.exception.CampaignType

interface SpConsentLib {
    fun loadMessage(authId: String?)
    fun loadPrivacyManager(pmId: String, campaignType: CampaignType)
    fun showView(view: View)
    fun removeView(view: View)
    fun dispose()
}
