/*
 * Decides how incoming push messages trigger automatic issue downloads, and builds the
 * notifications shown while they run. processPush classifies a push and parses its action into an
 * AutoDownloadAction. When auto download is enabled, it stores that action as pending, registers
 * for the app-init-done event and asks the app to refresh user data. When uiEvent later receives
 * that event, the worker is started only if app state is up to date; otherwise the action stays
 * pending. The enable flag, the mobile-network flag and the last action timestamp live in the
 * default shared preferences. Subclasses supply availability, idleness and the queue, and may
 * override the notification builders, which share one lazily created channel.
 */
package com.obnomex.p4p.policies.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.SharedPreferences
import android.os.Build
import androidx.core.app.NotificationCompat
import com.obnomex.events.EV
import com.obnomex.events.EvReceiver
import com.obnomex.p4p.autodownload.AutoDownloadAction
import com.obnomex.p4p.autodownload.AutoDownloadService
import com.obnomex.p4p.autodownload.AutoDownloadWorker
import com.obnomex.p4p.core.App
import com.obnomex.p4p.model.Issue
import com.obnomex.p4p.policies.storage.IssueDir
import com.obnomex.p4plib.R
import com.obnomex.util.getNotificationManager
import com.obnomex.util.getString
import org.json.JSONObject
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

abstract class DownloadPolicy : EvReceiver {

    companion object {
        private const val DBG = false
        private const val TAG = "DownloadPolicy"
        /**
         * Window after the last stored download action during which a plain message push with no
         * action is swallowed: 8 hours is 28,800,000 ms.
         */
        private val CONSUME_NEW_ISSUE_PUSH_DELAY = TimeUnit.HOURS.toMillis(8)
    }

    /**
     * Keys of the push action JSON: a "download" object holding arrays of document ids and place
     * ids. isAutoDownloadPush also matches them as raw substrings of the action text.
     */
    object Action {
        const val DOWNLOAD = "download"
        const val DOWNLOAD_PDF_IDS = "pdfDocumentIds"
        const val DOWNLOAD_GROUP_IDS = "pdfPlaceIds"
    }

    /**
     * Lazy, so App.get() is first touched on the first preference read or write.
     */
    private val preferences: SharedPreferences by lazy { App.get().defaultPreferences }

    /**
     * Set by processPush and cleared by offerPendingAction once the worker starts. A newer push
     * overwrites an action that has not started yet.
     */
    private var pendingDownloadAction: AutoDownloadAction? = null

    open val isAutoDownloadEnabledByDefault: Boolean
        get() = false

    /**
     * processPush stores and offers an action only while this is true.
     */
    open val isAutoDownloadAvailable: Boolean
        get() = false

    /**
     * Factory of the service-based auto download ([AutoDownloadService]); null switches that path off.
     */
    open val autoDownloadActionFactory: AutoDownloadService.ActionFactory?
        get() = null

    /**
     * The stored flag defaults to isAutoDownloadEnabledByDefault when the user never set it.
     */
    open val isAutoDownloadEnabled: Boolean
        get() = preferences.getBoolean("prefAutoDownloadEnabled", isAutoDownloadEnabledByDefault)

    /**
     * Stays false until setMobileNetworkAllowed stores true.
     */
    val isMobileNetworkAllowed: Boolean
        get() = preferences.getBoolean(
            "prefAutoDownloadAllowMobileNetwork",
            false
        )


    open fun setAutoDownloadEnabled(enabled: Boolean) {
        preferences.edit().putBoolean("prefAutoDownloadEnabled", enabled).apply()
    }

    fun setMobileNetworkAllowed(allowed: Boolean) {
        preferences.edit()
            .putBoolean("prefAutoDownloadAllowMobileNetwork", allowed).apply()
    }

    /**
     * Here the result is never null. An override returning null makes processPush treat the push
     * as having no action.
     */
    open fun getAutoDownloadAction(actionJSON: JSONObject?): AutoDownloadAction? {
        return AutoDownloadAction(actionJSON)
    }

    /**
     * @return [NotificationChannel] used for presenting automatic download notifications to user
     */
    private val autoDownloadChannel: NotificationChannel? by lazy {
        // Runs once, on first access. Below API 26 the cached value stays null.
        createAutoDownloadNotificationChannel()
    }

    private val autoDownloadChannelId: String by lazy {
        getAutoDownloadNotificationChannelId()
    }

    /**
     * Read only when the channel is first built, so a change after creation does not reach the
     * existing channel.
     */
    open val autoDownloadNotificationImportance: Int
        get() = NotificationManager.IMPORTANCE_LOW

    private fun createAutoDownloadNotificationChannel(): NotificationChannel? {
        var channel: NotificationChannel? = null
        // Notification channels exist only from API 26 (O).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = NotificationChannel(
                "auto_download_channel_01",
                getString(R.string.autoDownloadNotificationChannelName),
                autoDownloadNotificationImportance
            )
            channel.description =
                getString(R.string.autoDownloadNotificationChannelDescription)
            channel.setShowBadge(true)
            channel.enableLights(true)
            getNotificationManager().createNotificationChannel(channel)
        }
        return channel
    }


    private fun log(message:String) {
        // DBG is a false constant, so nothing is logged unless it is changed.
        if(DBG) Timber.tag(TAG).d(message)
    }

    /**
     * Returns whether the push counts as consumed. With an available action, the result is the
     * action's consumedPush flag, even when auto download is disabled. An action-less message push
     * within CONSUME_NEW_ISSUE_PUSH_DELAY of the last action gives true. Everything else gives
     * false, including any thrown exception such as malformed action JSON.
     */
    fun processPush(action: String?, messageData: Map<String, String>): Boolean {
        try {
            log("processPush(action=$action, messageData=$messageData)")
            val isAutoDownloadPush = isAutoDownloadPush(action, messageData)
            log("processPush (isAutoDownloadPush=$isAutoDownloadPush)")
            if (isAutoDownloadPush) {
                // Store the action
                val actionJSON = if (action == null || action.isEmpty()) null else JSONObject(action)
                // The JSONObject built just above throws on malformed text; the outer catch turns
                // that into false.
                val downloadAction = getAutoDownloadAction(actionJSON)
                if (isAutoDownloadAvailable && downloadAction != null) {
                    // When disabled, the action is neither stored nor offered, but its consumed
                    // flag is still returned below.
                    if (isAutoDownloadEnabled) {
                        // Store last action date
                        preferences.edit()
                            .putLong(
                                "prefAutoDownloadLastActionTsMillis", App.get().currTimeMillis()
                            )
                            .apply()

                        // Offer to app for user data update
                        pendingDownloadAction = downloadAction
                        //When app init is done, we get notified for offering for download
                        EV.register("evAppInitDone", this)
                        // The register call above comes first, so the evAppInitDone that ends this
                        // refresh reaches uiEvent.
                        App.get().appInitPolicy.onUserDataRefreshRequest()
                    } else {
                        log("processPush | AutoDownload disabled")
                    }
                    return downloadAction.getConsumedPush()
                } else {
                    log("processPush | no AutoDownloadAction")
                }

                // A push with a message but without action, received shortly after the last download action, is consumed
                if (actionJSON == null && messageData.containsKey("message")) {
                    // A missing timestamp reads as 0. Example: last action stored 3 h ago gives
                    // 10,800,000 < 28,800,000, so the push is consumed. At 9 h it falls through to
                    // false.
                    val lastActionDate =
                        preferences.getLong("prefAutoDownloadLastActionTsMillis", 0)
                    val timeElapsed = (App.get().currTimeMillis() - lastActionDate)
                    if (timeElapsed < CONSUME_NEW_ISSUE_PUSH_DELAY) {
                        return true
                    }
                }
            }
        } catch (e: Throwable) {
            log( "processPush | failed: $e")
            e.printStackTrace()
        }
        return false
    }

    /**
     * A present "apps" entry decides alone: its content-available must be 1, and the action is
     * ignored. Otherwise the action text must contain "download" and one of the two id keys. These
     * are substring checks, not JSON parsing. Invalid "apps" JSON throws, and processPush catches
     * it.
     */
    private fun isAutoDownloadPush(action: String?, messageData: Map<String,String>): Boolean {
        return messageData["apps"]?.let { appsObjectJSON->
            val appsObject = JSONObject(appsObjectJSON)
            val isAutoDownloadPush = appsObject.optInt("content-available",0) == 1
            log("isAutoDownloadPush | appsObject result (isAutoDownloadPush:$isAutoDownloadPush)")
            return isAutoDownloadPush
        } ?: action?.let { action->
            if(action.contains(Action.DOWNLOAD)) {
                val isAutoDownloadPush =
                    action.contains(Action.DOWNLOAD_PDF_IDS) || action.contains(Action.DOWNLOAD_GROUP_IDS)
                log("isAutoDownloadPush | ACTION result (isAutoDownloadPush:$isAutoDownloadPush)")
                return isAutoDownloadPush
            } else {
                return false
            }
        } ?: false
    }

    /**
     * Returns true only for evAppInitDone, after trying to start the pending action.
     */
    override fun uiEvent(eventName: String?, data: Any?): Boolean {
        log("uiEvent (eventName:$eventName, data:$data)")
        if ("evAppInitDone" == eventName) {
            offerPendingAction()
            return true
        }
        return false
    }

    /**
     * Manually kicks off offering the pending action for download.
     */
    private fun offerPendingAction() {
        // Read into a local so the check and the worker start use the same value.
        val action = pendingDownloadAction
        log("offerPendingAction (action:$action)")
        // On failure the action stays pending for the next evAppInitDone.
        if (startDownloadWorker(action)) {
            pendingDownloadAction = null
        }
    }


    private fun startDownloadWorker(action: AutoDownloadAction?): Boolean {
        val appState = App.get().state
        log("startDownloadWorker (action:$action, state:$appState)")
        // Needs a pending action, a non-null app state and that state being up to date.
        if (action != null && appState != null && appState.isUpToDate) {
            AutoDownloadWorker.start(action)
            return true
        }
        return false
    }

    /**
     * Subclass should determine if download is idle and return the state
     * @return true if AutoDownloadWorker is idle
     */
    abstract val isIdle: Boolean

    /**
     * @return [List] of [IssueDir]s currently in the queue
     */
    abstract val downloadQueue: List<IssueDir>?

    val isSecureDownload: Boolean
        get() {
            // True only when the "secureDownload" parameter equals "1". Missing state, data or
            // parameters give false.
            return App.get().state
                ?.p4PAppData
                ?.parameters
                ?.optString("secureDownload", "0") == "1"
        }

    private fun getAutoDownloadNotificationChannelId(): String {
        // From O, the id comes from the lazily created channel, which is non-null there. Below O,
        // the fixed id "miscellaneous" is used.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) autoDownloadChannel!!.id else "miscellaneous"
    }

    /**
     * Joins formatted release dates with ", " and a final " und ". Example with three issues A, B,
     * C: i=0 appends A and then ", " (0 < 1); i=1 appends B with no comma (1 < 1 fails); i=2 is
     * last, so " und " comes before C, giving "A, B und C". Two issues give "A und B", one gives
     * "A", and an empty list gives "".
     */
    protected fun createDatesString(issues: List<Issue>): String {
        val dateFormat =
            SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        val sb = StringBuilder()
        for ((i, issue) in issues.withIndex()) {
            if (i == issues.size - 1 && issues.size > 1) {
                sb.append(" und ")
            }
            sb.append(dateFormat.format(issue.releaseDateFull))
            if (i < issues.size - 2) {
                sb.append(", ")
            }
        }
        return sb.toString()
    }

    /**
     * Shared base: app-name title, a tap opens the app, and the notification is ongoing. The
     * builders below add icon and text and may override these.
     */
    private fun getDefaultNotificationBuilder(): NotificationCompat.Builder {
        return NotificationCompat.Builder(
            App.get(),
            autoDownloadChannelId
        )
            .setContentTitle(getString(R.string.app_name))
            .setContentIntent(App.get().appInitPolicy.getSimpleAppStartPendingIntent(null))
            .setStyle(NotificationCompat.BigTextStyle())
            .setOngoing(true)
    }

    /**
     * The null content intent replaces the app-start intent from the base, so a tap opens nothing.
     */
    open fun createAutoDownloadInitNotification(): NotificationCompat.Builder {
        return getDefaultNotificationBuilder()
            .setSmallIcon(R.drawable.autoDownloadNotificationIconDownloadInit)
            .setTicker(getString(R.string.autoDownloadNotifyInitializing))
            .setContentText(getString(R.string.autoDownloadNotifyInitializing))
            .setContentIntent(null)
    }

    /**
     * The release date is formatted dd.MM.yyyy in the default locale and inserted into the
     * downloading message.
     */
    open fun createAutoDownloadProgressNotification(issue: Issue): NotificationCompat.Builder {
        val dateFormat =
            SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        val message = App.get()
            .getString(R.string.autoDownloadNotifyDownloading, dateFormat.format(issue.releaseDateFull))
        return getDefaultNotificationBuilder()
            .setSmallIcon(R.drawable.autoDownloadNotificationIconDownloadInProgress)
            .setTicker(message)
            .setContentText(message)
    }

    /**
     * The success line always ends with a newline, even when no failure line follows. Two empty
     * lists give empty text. Ongoing is turned off and auto cancel on, so the user can dismiss it.
     */
    open fun createAutoDownloadFinishedNotification(
        downloadedIssues: List<Issue>,
        failedIssues: List<Issue>
    ): NotificationCompat.Builder {
        val text = StringBuilder()
        if (downloadedIssues.isNotEmpty()) {
            val issuesString = createDatesString(downloadedIssues)
            text.append(App.get().getString(R.string.autoDownloadNotifyDownloadSuccess, issuesString))
            text.append("\n")
        }
        if (failedIssues.isNotEmpty()) {
            val issuesString = createDatesString(failedIssues)
            text.append(App.get().getString(R.string.autoDownloadNotifyDownloadFailed, issuesString))
        }
        val stringText = text.toString()
        return getDefaultNotificationBuilder()
            .setSmallIcon(R.drawable.autoDownloadNotificationIconDownloadDone)
            .setTicker(stringText)
            .setContentText(stringText)
            .setOngoing(false)
            .setAutoCancel(true)
    }

}
