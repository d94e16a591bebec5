/*
 * Keeps one process-wide consent manager that runs the Sourcepoint consent library for a GDPR
 * campaign. It turns the results into tracking switches and a stored external-content flag. An
 * activity calls loadConsentView or showConsentView, which build or reuse an SpConsentLib bound to
 * that activity. The library reports back through ConsentClient, whose onConsentReady and
 * onSpFinished both feed parseConsents. parseConsents records the latest GDPR consent, switches
 * each known vendor on or off in the tracking manager, persists whether external content is
 * disabled and posts an event with that value.
 */
package com.obnomex.app.tracking

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import android.view.View
import androidx.core.content.edit
import com.obnomex.app.R
import com.obnomex.events.EV
import com.obnomex.p4p.core.App
import com.obnomex.p4p.policies.userid.UserIdPolicy
import com.obnomex.util.CryptoUtil
import com.sourcepoint.cmplibrary.NativeMessageController
import com.sourcepoint.cmplibrary.SpClient
import com.sourcepoint.cmplibrary.SpConsentLib
import com.sourcepoint.cmplibrary.core.nativemessage.MessageStructure
import com.sourcepoint.cmplibrary.creation.SpConfigDataBuilder
import com.sourcepoint.cmplibrary.creation.config
import com.sourcepoint.cmplibrary.creation.makeConsentLib
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.ConsentAction
import com.sourcepoint.cmplibrary.model.MessageLanguage
import com.sourcepoint.cmplibrary.model.exposed.GDPRConsent
import com.sourcepoint.cmplibrary.model.exposed.SPConsents
import com.sourcepoint.cmplibrary.model.exposed.SpCampaign
import java.lang.ref.WeakReference
import org.json.JSONObject

class ConsentManager private constructor() {

    companion object {
        /**
         * Uses double-checked locking: the unlocked read of the volatile field serves the common
         * case, and the second check inside the lock stops two threads that both saw null from
         * each building an instance.
         */
        @JvmStatic
        fun get(): ConsentManager {
            val current = instance
            if (current != null) {
                return current
            }

            return synchronized(this) {
                instance ?: ConsentManager().also { instance = it }
            }
        }

        /**
         * Volatile so that a thread taking the fast path in get sees an instance fully published
         * by another thread.
         */
        @Volatile
        private var instance: ConsentManager? = null

        /**
         * Compile-time switch for log; while it is false, log writes nothing.
         */
        private const val DBG = false

        private const val TAG = "ConsentManager"
        /**
         * Preference key written by parseConsents and read by readExternalContentDisabled.
         */
        private const val PREF_KEY_EXTERNAL_CONTENT = "ExternalContentDisabled"

        /**
         * Event name posted through EV, with the new disabled flag as payload, each time a GDPR
         * consent is parsed.
         */
        const val EV_EXTERNAL_CONTENT_CHANGED = "ExternalContentChanged"
    }

    /**
     * Ids compared against the keys of GDPRConsent.grants in parseConsents; a grant key not listed
     * here is ignored.
     */
    object Vendor {
        const val GOOGLE_ADS = "5e74df5ff443bb795772df9c"
        const val ADJUST = "5e68dbdd69e7a93e0b259030"
        const val ADOBE = "5ed7a9a9e0e22001da9d52ad"
        const val P4P_ANALYTICS = "5f0dd11cbd0dd26150ff1df5"
        const val LOCALYTICS = "5e71714d69966540e4554eff"
    }

    /**
     * Purpose ids that must all be granted before Google adverts are enabled in parseConsents.
     */
    object Purpose {
        const val ADS_1 = "5ea6ed10b1eb955488d29c0f"
        const val ADS_2 = "5ea6ed10b1eb955488d29c0b"
        const val ADS_3 = "5ea6ed10b1eb955488d29c07"
        const val ADS_4 = "5ea6ed10b1eb955488d29c09"
        const val ADS_5 = "5ea6ed10b1eb955488d29c11"
        const val ADS_6 = "5ea6ed10b1eb955488d29c0d"
    }

    /**
     * Function object passed to lazy for preferences, so App.get() is first consulted on the first
     * preference access.
     */
    private class PreferencesProvider private constructor() : () -> SharedPreferences {

        companion object {
            val instance = PreferencesProvider()
        }

        override fun invoke(): SharedPreferences = App.get().defaultPreferences
    }

    /**
     * Function object passed to lazy for trackingManager, so FAZTrackingManager.get() runs on
     * first use.
     */
    private class TrackingManagerProvider private constructor() : () -> FAZTrackingManager {

        companion object {
            val instance = TrackingManagerProvider()
        }

        override fun invoke(): FAZTrackingManager = FAZTrackingManager.get()
    }

    /**
     * Builder block passed to config when spConfig is created; it sets account and property ids,
     * German message language and a single GDPR campaign.
     */
    private class ConsentConfigurer private constructor() : (SpConfigDataBuilder) -> Unit {

        companion object {
            val instance = ConsentConfigurer()
        }

        fun configure(builder: SpConfigDataBuilder) = with(builder) {
            accountId = 329
            propertyId = 9716
            propertyName = "YOUR_PROPERTY_NAME"
            messLanguage = MessageLanguage.GERMAN
            +SpCampaign(CampaignType.GDPR)
        }

        override fun invoke(builder: SpConfigDataBuilder) {
            configure(builder)
        }
    }

    /**
     * Last GDPR consent stored by parseConsents; it is read only by debugInfo.
     */
    private var latestConsent: GDPRConsent? = null
    private val preferences: SharedPreferences by lazy(PreferencesProvider.instance)
    private val trackingManager by lazy(TrackingManagerProvider.instance)
    /**
     * Activity the current library was built for, held weakly so the singleton does not keep a
     * finished activity alive.
     */
    private var callerActivity: WeakReference<Activity?> = WeakReference(null)
    /**
     * Set by initConsentLib; consentLib dereferences it with !!, so initConsentLib must have run
     * before any consentLib access.
     */
    private var _consentLib: SpConsentLib? = null

    /**
     * Inner class so the callbacks can reach consentLib, parseConsents and
     * shouldLoadConsentMessage of the owning manager.
     */
    private inner class ConsentClient : SpClient {
        /**
         * Returns the action unchanged, so the library applies it as it arrived.
         */
        override fun onAction(view: View, consentAction: ConsentAction): ConsentAction {
            log("onAction | consentAction: ${consentAction}")
            return consentAction
        }

        override fun onConsentReady(consent: SPConsents) {
            log("onConsentReady")
            parseConsents(consent)
        }

        override fun onError(error: Throwable) {
            // Re-arms loadConsentView so that its next call loads the message again after a
            // failure.
            this@ConsentManager.shouldLoadConsentMessage = true
            log("onError | error: ${error}")
        }

        override fun onMessageReady(message: JSONObject) {
            log("onMessageReady | message: ${message}")
        }

        override fun onNativeMessageReady(
            message: MessageStructure,
            messageController: NativeMessageController
        ) {
            log("onNativeMessageReady | message: ${message}")
        }

        override fun onNoIntentActivitiesFound(url: String) {
            log("onNoIntentActivitiesFound | url: ${url}")
        }

        override fun onSpFinished(sPConsents: SPConsents) {
            log("onSpFinished")
            parseConsents(sPConsents)
        }

        override fun onUIFinished(view: View) {
            log("onUIFinished")
            // The library hands back the view it produced, and it is added and removed through the
            // same consentLib.
            consentLib.removeView(view)
        }

        override fun onUIReady(view: View) {
            log("onUIReady")
            consentLib.showView(view)
        }
    }

    /**
     * Each call creates a new library with a fresh ConsentClient, tied to the given activity and
     * the shared spConfig.
     */
    private fun buildConsentLib(activity: Activity): SpConsentLib {
        return makeConsentLib(
            spConfig, activity, ConsentClient()
        )
    }

    /**
     * Returns the id stored under ConsentAuthId if present; otherwise it hashes the udid plus
     * "_CMP" plus the current millis with MD5, stores the result and returns it. Because the time
     * is part of the input, a regenerated id differs from the last one, so storing it is what
     * keeps it stable across launches. Any failure is printed and yields null.
     */
    private fun generateAuthId(): String? {
        val cached = preferences.getString("ConsentAuthId", null)

        if (!cached.isNullOrEmpty()) {
            return cached
        }

        return try {
            CryptoUtil.calculateMD5(UserIdPolicy.getUdid() + "_CMP" + System.currentTimeMillis())
                .apply {
                    preferences.edit {
                        putString("ConsentAuthId", this@apply)
                    }
                }
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Lazy, so the preference read and any hashing happen once per process, on first access.
     */
    val authId: String? by lazy { generateAuthId() }

    /**
     * Built once when the singleton is created and shared by every library built later.
     */
    private val spConfig = config(ConsentConfigurer.instance)

    /**
     * Gate for loadConsentView: true at start and after onError, false once a load has been
     * requested.
     */
    private var shouldLoadConsentMessage: Boolean = true

    private val consentLib: SpConsentLib
        get() = _consentLib!!

    private val debugInfo: String
        get() = latestConsent?.toString() ?: "missing data"

    /**
     * Reuses the current library while called with the same activity. A different activity, or a
     * cleared weak reference, builds a new one. Example: calls with A then A build once; A then B
     * builds again for B.
     */
    private fun initConsentLib(activity: Activity): SpConsentLib {
        if (activity != callerActivity.get()) {
            _consentLib = buildConsentLib(activity)
        }

        callerActivity = WeakReference(activity)

        return consentLib
    }

    private fun log(message: String) {
        if (DBG) {
            Log.d(TAG, message)
        }
    }

    private fun parseConsents(spConsents: SPConsents) {
        // Locked on the manager because both onConsentReady and onSpFinished call this; a result
        // without a GDPR consent changes nothing.
        synchronized(this) {
            log("parseConsents | spConsents: ${spConsents}")

            spConsents.gdpr?.consent?.let { gdprConsent ->
                latestConsent = gdprConsent

                for (it in gdprConsent.grants.keys) {
                    // A vendor whose grant entry is null counts as not granted.
                    val granted = gdprConsent.grants[it]?.granted ?: false
                    val purposeGrants = gdprConsent.grants[it]!!.purposeGrants
                    when (it) {
                        Vendor.P4P_ANALYTICS -> {
                            log("parseConsents | P4P_ANALYTICS enabled ? ${granted}, purposeGrants: ${purposeGrants}")
                            trackingManager.setP4PAnalyticsEnabled(granted)
                        }
                        Vendor.LOCALYTICS -> {
                            log("parseConsents | LOCALYTICS enabled ? ${granted}, purposeGrants: ${purposeGrants}")
                            trackingManager.setLocalyticsTrackingEnabled(granted)
                        }
                        Vendor.ADOBE -> {
                            log("parseConsents | ADOBE enabled ? ${granted}, purposeGrants: ${purposeGrants}")
                            trackingManager.setAdobeTrackingEnabled(granted)
                        }
                        Vendor.ADJUST -> {
                            log("parseConsents | ADJUST enabled ? ${granted}, purposeGrants: ${purposeGrants}")
                            trackingManager.setAdjustTrackingEnabled(granted)
                        }
                        // A missing purpose key reads as null and fails the == true test. For
                        // example, a vendor grant with ADS_1 to ADS_5 true and ADS_6 absent leaves
                        // adverts disabled.
                        Vendor.GOOGLE_ADS -> {
                            // Google ads need the vendor grant plus every ad purpose
                            val enabled = granted
                                    && purposeGrants[Purpose.ADS_1] == true
                                    && purposeGrants[Purpose.ADS_2] == true
                                    && purposeGrants[Purpose.ADS_3] == true
                                    && purposeGrants[Purpose.ADS_4] == true
                                    && purposeGrants[Purpose.ADS_5] == true
                                    && purposeGrants[Purpose.ADS_6] == true
                            log("parseConsents | GOOGLE_ADS enabled ? ${granted} | purposeGrants: ${purposeGrants}")
                            trackingManager.setGoogleAdvertsEnabled(enabled)
                        }
                    }
                }

                // A null category list counts as not accepted; otherwise the flag is true only if
                // the fixed category id appears in the list.
                val externalContentAccepted = gdprConsent.acceptedCategories?.let { cats ->
                    cats.contains("5f10948f14c76c6b7b0f9067")
                } ?: false
                log("parseConsents | EXTERNAL_CONTENT accepted ? ${externalContentAccepted}")

                val externalContentDisabled = !externalContentAccepted
                // commit = true makes the write synchronous, so it has finished before the event
                // below is posted.
                preferences.edit(commit = true) { putBoolean(PREF_KEY_EXTERNAL_CONTENT, externalContentDisabled) }
                EV.post(EV_EXTERNAL_CONTENT_CHANGED, externalContentDisabled)
            }
        }
    }

    /**
     * Defaults to true, so external content stays disabled until a parsed consent says otherwise.
     */
    private fun readExternalContentDisabled(): Boolean =
        preferences.getBoolean(PREF_KEY_EXTERNAL_CONTENT, true)

    fun dispose () {
        // Swallows any error, including the one raised when no library has been built yet.
        try {
            consentLib.dispose()
        } catch (e: Throwable) {
            // ignore
        }
    }

    fun getExternalContentDisabled(): Boolean = readExternalContentDisabled()

    fun isConsentEnabled(): Boolean = _isConsentEnabled

    /**
     * Requests the consent message at most once unless onError re-arms the gate. The flag is
     * cleared only after loadMessage returns, so a throwing call leaves it set.
     */
    fun loadConsentView (activity: Activity) {
        if (!shouldLoadConsentMessage) {
            return
        }

        initConsentLib(activity).loadMessage(authId)
        shouldLoadConsentMessage = false
    }

    fun onBackPressed (): Boolean {
        return false
    }

    private var _isConsentEnabled: Boolean = true

    /**
     * True only for a non-empty URL whose host equals the fixed publisher domain, or ends with a
     * dot followed by it, ignoring case. A subdomain therefore matches, while a host that merely
     * ends in the same letters without the dot does not. Parse failures and URLs without a host
     * give false.
     */
    fun shouldAuthenticateRequest (url: String?): Boolean {
        if (url.isNullOrEmpty()) {
            return false
        }

        try {
            val host = Uri.parse(url).host ?: return false
            return host.equals("publisher.example", ignoreCase = true)
                    || host.endsWith(".publisher.example", ignoreCase = true)
        } catch (e: Throwable) {
            return false
        }
    }

    /**
     * Opens the privacy manager for the GDPR campaign; unlike loadConsentView, it is not gated by
     * shouldLoadConsentMessage.
     */
    fun showConsentView (activity: Activity) {
        initConsentLib(activity)
            .loadPrivacyManager("YOUR_PM_ID", CampaignType.GDPR)
    }

    fun showDebugInfo (activity: Activity?) {
        // Returns early for a null or finishing activity, so no dialog is attached to a window
        // that is going away.
        if (activity == null || activity.isFinishing) {
            return
        }

        val message = activity.getString(
            R.string.consent_debug_dialog_message,
            FAZTrackingManager.get().debugInfoString(),
            debugInfo
        )

        // The copy button puts only the consent part, debugInfo, on the clipboard, not the
        // tracking manager's string.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.ad_debug_dialog_title)
            .setMessage(message)
            .setPositiveButton(R.string.ok, null)
            .setNeutralButton(R.string.consent_debug_dialog_copy) { _, _ ->
                (activity.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
                    ?.setPrimaryClip(ClipData.newPlainText("info", debugInfo))
            }

        dialog.show()
    }
}
