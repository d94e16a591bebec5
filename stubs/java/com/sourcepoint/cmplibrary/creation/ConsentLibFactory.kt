/*
 * Stand-in for the Sourcepoint consent library (com.sourcepoint.cmplibrary), which no registry serves.
 * Only the members the app uses. No Sourcepoint service is reached: no message is loaded or shown, and
 * every request for consent is answered with consents in which no vendor is granted.
 */
package com.sourcepoint.cmplibrary.creation

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.sourcepoint.cmplibrary.SpClient
import com.sourcepoint.cmplibrary.SpConsentLib
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.exposed.GDPRConsent
import com.sourcepoint.cmplibrary.model.exposed.SPConsents
import com.sourcepoint.cmplibrary.model.exposed.SPGDPRConsent
import com.sourcepoint.cmplibrary.model.exposed.SpConfig

/** Makes the consent lib bound to one activity, reporting to spClient. */
fun makeConsentLib(spConfig: SpConfig, activity: Activity, spClient: SpClient): SpConsentLib =
    LocalConsentLib(spConfig, activity, spClient)

/**
 * Shows no message and asks no server. Each load reports, on the main thread, consents in which no
 * vendor and no category is granted: first onConsentReady, then onSpFinished.
 */
private class LocalConsentLib(
    private val spConfig: SpConfig,
    private val activity: Activity,
    private val spClient: SpClient
) : SpConsentLib {

    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    private var disposed = false

    override fun loadMessage(authId: String?) {
        reportNoConsent()
    }

    override fun loadPrivacyManager(pmId: String, campaignType: CampaignType) {
        reportNoConsent()
    }

    private fun reportNoConsent() {
        // The library fetches consent from its servers, but here only the campaign types count:
        // with a GDPR campaign, the result is a GDPRConsent with nothing granted. Otherwise it is
        // an SPConsents holding none. The account, property, authId and pmId are ignored.
        val consents = if (spConfig.campaigns.any { it.campaignType == CampaignType.GDPR }) {
            SPConsents(SPGDPRConsent(GDPRConsent()))
        } else {
            SPConsents()
        }
        handler.post {
            if (!disposed) {
                spClient.onConsentReady(consents)
                spClient.onSpFinished(consents)
            }
        }
    }

    override fun showView(view: View) {
        if (view.parent == null) {
            activity.addContentView(
                view,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
        }
    }

    override fun removeView(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
    }

    override fun dispose() {
        disposed = true
        handler.removeCallbacksAndMessages(null)
    }
}
