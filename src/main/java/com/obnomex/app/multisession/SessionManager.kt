/*
 * Tracks the multi-session state of one external subscription by listing, creating, refreshing and
 * deleting sessions on a server whose base address comes from app parameters. All network work
 * runs as coroutines on the app-wide scope with the IO dispatcher, and each request builds its
 * address from the current token split into token and hash parts. A manager with no saved session
 * loads the active-session list at once; on the app-ready event it refreshes the saved session or
 * reloads the list. A successful create or refresh stores the session, saves the subscription and
 * reloads the list. Each list load posts to LiveData and then, on the main thread, shows the
 * session wall if the subscription reports its limit exceeded.
 */
package com.obnomex.app.multisession

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonParser
import com.obnomex.app.R
import com.obnomex.app.model.FAZExternalAbo
import com.obnomex.app.multisession.model.ActiveSessions
import com.obnomex.app.multisession.model.Session
import com.obnomex.app.multisession.model.SessionData
import com.obnomex.app.multisession.view.PhoneSessionWallFragment
import com.obnomex.app.multisession.view.TabletSessionWallFragment
import com.obnomex.events.EV
import com.obnomex.events.EvReceiver
import com.obnomex.p4p.core.App
import com.obnomex.p4p.core.AppState
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class SessionManager(
    private val externalAbo: FAZExternalAbo,
    private val savedSession: Session?,
) : EvReceiver {
    /**
     * Each initializer object implements a function type, so lazy calls it once per manager on
     * first use.
     */
    private val externalScope by lazy(ExternalScopeInitializer)
    private val ioDispatcher by lazy(IoDispatcherInitializer)

    private val gson by lazy(GsonInitializer)

    /**
     * Only written via postValue from background coroutines, so readers on the main thread see a
     * new list slightly later; the limit checks read this value.
     */
    private val _activeSessions = MutableLiveData<ActiveSessions>()
    val activeSessions: LiveData<ActiveSessions> = _activeSessions

    /**
     * Set by a successful create or refresh; null means this device holds no session yet, which
     * the limit checks count as one extra session.
     */
    private var _currentSession: Session? = null
    val currentSession: Session?
        get() = _currentSession

    init {
        log("init | externalAbo: $externalAbo, session: $savedSession")
        // With no saved session there is nothing to refresh, so the list is fetched at once; it
        // may be fetched again when the app-ready event arrives.
        if (savedSession == null) {
            loadActiveSessions()
        }
        // Registration lets uiEvent receive the app-ready event, the only one it acts on.
        EV.register("evAppInitDone", this)
    }

    /**
     * Posts device details to <base>/user-access?t=<token>&h=<hash> and stores the returned
     * sessionData.session as the current session.
     */
    private fun createNewSession() {
        externalScope.launch(ioDispatcher) {
            runCatching {
                log("createNewSession | baseUrl: $baseUrl")
                val uri = Uri.parse(baseUrl).buildUpon()
                    .appendPath("user-access")
                    .appendQueryParameter("t", token)
                    .appendQueryParameter("h", hash)
                    .build()

                log("createNewSession | userAccessUri: $uri")

                val body = JSONObject().apply {
                    put("os", "Android")
                    put("browser", App.get().getString(R.string.app_name_in_xml))
                    put("isAppSession", true)
                }.toString().toRequestBody("application/json".toMediaType())

                val request = Request.Builder()
                    .url(uri.toString())
                    .post(body)
                    .build()

                // Uses the base OkHttp client directly, and execute blocks this IO coroutine until
                // the response arrives.
                val response = App.get().p4pHttp().baseHttpClient
                    .newCall(request)
                    .execute()

                log("createNewSession | response code: ${response.code}")

                when {
                    // Only 2xx and 5xx codes are handled; any other status, such as 4xx, ends with
                    // just the log line.
                    response.code in 200..299 -> {
                        val responseString = response.body?.string().orEmpty()
                        log("createNewSession | responseString: $responseString")

                        val responseJson = JsonParser.parseString(responseString).asJsonObject
                        log("createNewSession | responseJson: $responseJson")
                        val sessionDataJson = responseJson.getAsJsonObject("sessionData")
                        val sessionData = gson.fromJson(sessionDataJson, SessionData::class.java)
                        log("createNewSession | sessionData: $sessionData")

                        _currentSession = sessionData.session
                        log("createNewSession | session: $_currentSession")

                        // Once _currentSession is set, the limit checks stop counting an extra
                        // session for this device; the subscription is saved before the list is
                        // reloaded.
                        externalAbo.save()
                        loadActiveSessions()
                    }

                    // A server error hands a retry of the whole create call to showErrorDialog.
                    response.code in 500..599 -> {
                        showErrorDialog(this@SessionManager::createNewSession)
                    }
                }

            }.onFailure { throwable ->
                log("createNewSession | error: $throwable")
            }
        }
    }

    /**
     * Deletes the given session on the server, runs callback and by default reloads the list;
     * callback runs on the IO thread, also for a null session and after an error.
     */
    fun deleteSession(
        session: Session?,
        callback: (() -> Unit)? = null,
        reload: Boolean = true,
    ) {
        externalScope.launch(ioDispatcher) {

            runCatching {
                log("deleteSession | session: $session")

                if (session == null) {
                    callback?.invoke()
                    return@launch
                }

                val uri = Uri.parse(baseUrl).buildUpon()
                    .appendPath("session")
                    .appendPath(session.id)
                    .build()

                log("deleteSession | deleteSessionUri: $uri")

                val request = Request.Builder()
                    .url(uri.toString())
                    .delete()
                    .build()
                val response = App.get().p4pHttp().baseHttpClient
                    .newCall(request)
                    .execute()

                // Only 204 counts as success, and the result is only logged; callback and reload
                // run for any status.
                val success = (response.code == 204)

                callback?.invoke()
                log("deleteSession | success: $success")

                if (reload) {
                    loadActiveSessions()
                }
            }.onFailure { throwable ->
                log("deleteSession | error: $throwable")
                callback?.invoke()
            }
        }
    }


    /**
     * Read fresh on every baseUrl access, so a parameter change takes effect on the next request.
     */
    private fun findMultiSessionBaseUrl(): String {
        return App.get().state.p4PAppData.getParameters().optString("MultiSessionURL").also {
            log("findMultiSessionBaseUrl | result: $it")
        }
    }


    private val baseUrl: String
        get() {
            return findMultiSessionBaseUrl()
        }

    // The current token has the form "<token>__<hash>".
    private val hash: String
        get() {
            // Example: currentToken "abc__xyz" gives hash "xyz" and token "abc"; a token without
            // "__" makes this index throw, which the calling runCatching logs.
            val token = externalAbo.currentToken
            return token.split("__")[1]
        }

    private val token: String
        get() {
            val token = externalAbo.currentToken
            return token.split("__")[0]
        }

    /**
     * Applies only when the subscriber holds both subscriptions; counts the listed sessions plus
     * one for this device if it has no session yet and compares strictly against andLimit.
     */
    private fun isAndLimitExceeded(): Boolean {
        var andExceeded = false


        log("isAndLimitExceeded | sessionLimit: $sessionLimit")

        // With no limits parsed, this check returns false.
        if (sessionLimit.isEmpty()) return false


        // If the list has not arrived yet, the result stays false.
        _activeSessions.value?.apply {
            activeSessions?.apply {
                var sessionsCount = size
                val sessionExists = (_currentSession != null)
                // Example: 5 listed sessions and no current session give 6, which exceeds an
                // andLimit of 5; with a current session the count stays 5 and passes.
                if (!sessionExists) sessionsCount++

                log("isAndLimitExceeded | sessionsCount: $sessionsCount, exists: $sessionExists")
                log("isAndLimitExceeded | andLimit: $andLimit")

                if (externalAbo.isFAZSubscriber && externalAbo.isFASSubscriber) {
                    andExceeded = sessionsCount > andLimit

                    log("isAndLimitExceeded | andExceeded: $andExceeded")
                }
            }
        }

        return andExceeded
    }

    /**
     * Same counting as isAndLimitExceeded, but compared against orLimit whenever at least one
     * subscription is held.
     */
    private fun isOrLimitExceeded(): Boolean {
        var orExceeded = false

        log("isOrLimitExceeded | sessionLimit: $sessionLimit")

        if (sessionLimit.isEmpty()) return false
        _activeSessions.value?.apply {
            activeSessions?.apply {
                var sessionsCount = size
                val sessionExists = (_currentSession != null)
                if (!sessionExists) {
                    sessionsCount++
                }

                log("isOrLimitExceeded | sessionsCount: $sessionsCount, exists: $sessionExists")
                log("isOrLimitExceeded | orLimit: $orLimit")

                // Example: with orLimit 2 and 2 listed sessions, a device without a session counts
                // 3 and is over the limit.
                if (externalAbo.isFAZSubscriber || externalAbo.isFASSubscriber) {
                    orExceeded = sessionsCount > orLimit

                    log("isOrLimitExceeded | orExceeded: $orExceeded")
                } else {
                    // Returns from the whole function, since apply is inline; a user with neither
                    // subscription is not limited.
                    return false
                }
            }
        }

        return orExceeded
    }

    /**
     * Fetches the active-session list from <base>/sessions?t=<token>&h=<hash> with the app's GET
     * helper, publishes it and schedules the wall check.
     */
    private fun loadActiveSessions() {
        externalScope.launch(ioDispatcher) {
            runCatching {
                log("loadActiveSessions | baseUrl: $baseUrl")
                val uri = Uri.parse(baseUrl).buildUpon()
                    .appendPath("sessions")
                    .appendQueryParameter("t", token)
                    .appendQueryParameter("h", hash)
                    .build()

                log("loadActiveSessions | sessionsUri: $uri")

                val apiResponse = App.get().p4pHttp().GET(uri).execSync()
                log("loadActiveSessions | response: ${apiResponse.code()}")

                when {
                    apiResponse.code() in 200..299 -> {
                        val responseString = apiResponse.contentStr.orEmpty()
                        log("loadActiveSessions | responseString length: ${responseString.length}")
                        val responseJson = JsonParser.parseString(responseString).asJsonObject
                        log("loadActiveSessions | responseJson: $responseJson")

                        // The whole response object maps onto ActiveSessions; its activeSessions
                        // list may be null, which the limit checks treat as no data.
                        val sessions = gson.fromJson(responseJson, ActiveSessions::class.java)
                        log("loadActiveSessions | activeSessions count: ${sessions.activeSessions?.size}")

                        _activeSessions.postValue(sessions)
                        // Once they are delivered, the running activity shows the wall if they exceed the limit.
                        Handler(Looper.getMainLooper()).post(::showWallIfLimitExceeded)
                    }

                    // On a server error, the retry passed to showErrorDialog re-runs the whole
                    // load.
                    apiResponse.code() in 500..599 -> {
                        showErrorDialog(this@SessionManager::loadActiveSessions)
                    }
                }
            }.onFailure { throwable ->
                log("loadSessions | error: $throwable")
            }
        }
    }

    /**
     * Re-posts the saved session to <base>/session/<id> and replaces the current session with the
     * server's copy on success.
     */
    private fun refreshSession(
        session: Session?,
    ) {
        externalScope.launch(ioDispatcher) {
            runCatching {
                log("refreshSession | session: $session")

                if (session == null) return@launch

                val uri = Uri.parse(baseUrl).buildUpon()
                    .appendPath("session")
                    .appendPath(session.id)
                    .build()

                log("refreshSession | refreshSessionUri: $uri")

                val apiResponse = App.get().p4pHttp().POST(uri).execSync()
                log("refreshSession | response: ${apiResponse.code()}")

                when {
                    apiResponse.code() in 200..299 -> {
                        val responseString = apiResponse.contentStr.orEmpty()
                        log("refreshSession | responseString: $responseString")
                        val responseJson = JsonParser.parseString(responseString).asJsonObject
                        log("refreshSession | responseJson: $responseJson")

                        val sessionJson = responseJson.getAsJsonObject("session")
                        // Unlike createNewSession, this reads a top-level session field rather
                        // than sessionData.session.
                        _currentSession = gson.fromJson(sessionJson, Session::class.java)
                        log("refreshSession | session: $_currentSession")

                        externalAbo.save()
                        loadActiveSessions()
                    }

                    apiResponse.code() in 500..599 -> {
                        // The retry captures the same session object, so a retried refresh targets
                        // the same id.
                        showErrorDialog {
                            refreshSession(session)
                        }
                    }
                }
            }.onFailure { throwable ->
                log("refreshSession | error: $throwable")
            }
        }
    }

    /**
     * Shows the session wall (phone or tablet form) in the running activity, unless one is shown.
     */
    private fun showWallIfLimitExceeded() {
        // Without a running activity there is nowhere to show the wall, and the check is dropped.
        val activity = App.get().currentActivity ?: return
        val fragments = activity.supportFragmentManager
        // Skipping once state is saved avoids a fragment commit after onSaveInstanceState, which
        // the fragment manager rejects; the tag lookup keeps a second wall from stacking on one
        // already shown.
        if (!externalAbo.isSessionLimitExceeded() || fragments.isStateSaved || fragments.findFragmentByTag(WALL_TAG) != null) return
        val wall = if (activity.isSmartphoneUi) PhoneSessionWallFragment() else TabletSessionWallFragment()
        wall.show(fragments, WALL_TAG)
    }

    internal fun showErrorDialog(
        runnable: () -> Unit,
    ) {
    }

    /**
     * Creates a session only when none is held; the create runs asynchronously, so currentSession
     * stays null until the server answers.
     */
    fun createSessionIfNeeded() {
        log("createSessionIfNeeded | exists: ${_currentSession != null}")

        when {
            _currentSession != null -> return
            else -> createNewSession()
        }
    }

    /**
     * Gson writes a null session as the text null; an exception during serialization is logged and
     * yields an empty string, so getOrThrow does not throw here.
     */
    fun getSessionJson(): String {
        return runCatching {
            gson.toJson(_currentSession).also { result ->
                log("getSessionJson | result: $result")
            }
        }.recover { throwable ->
            log("getSessionJson | failed: $throwable")
            ""
        }.getOrThrow()
    }

    /**
     * Both subscriptions select the and-limit and anything else the or-limit, which returns false
     * when neither subscription is held.
     */
    fun isSessionLimitExceeded(): Boolean {
        log("isSessionLimitExceeded | sessionLimit: $sessionLimit")
        return when {
            externalAbo.isFAZSubscriber && externalAbo.isFASSubscriber -> isAndLimitExceeded()
            else -> isOrLimitExceeded()
        }
    }

    /**
     * Claims the app-ready event by returning true for it even when the app is not up to date;
     * other events return false.
     */
    override fun uiEvent(
        eventName: String?,
        data: Any?
    ): Boolean {
        if (eventName == "evAppInitDone") {
            // Anything but an AppState with isUpToDate true, including null data, counts as not up
            // to date, and then no request is made.
            val isUpToDate = (data as? AppState)?.isUpToDate == true
            log("uiEvent | eventName: $eventName, isUpToDate: $isUpToDate")

            if (isUpToDate) {
                if (savedSession != null) {
                    refreshSession(savedSession)
                } else {
                    loadActiveSessions()
                }
            }

            return true
        }

        return false
    }

    companion object {
        private const val TAG = "SessionManager"
        private const val WALL_TAG = "sessionWall"
        private const val DBG = false

        /**
         * Companion lazies are computed once per process on first access, so later changes to the
         * app parameters are not picked up.
         */
        val whitelistedIpAddresses by lazy(WhitelistInitializer)

        internal val sessionLimit by lazy(SessionLimitInitializer)

        val andLimit by lazy(AndLimitInitializer)

        val orLimit by lazy(OrLimitInitializer)

        /**
         * Parses the MultiSessLimit parameter as a JSON object of integer limits; for example
         * {"FAZandFAS":4,"FAZorFAS":1} becomes a map with those two entries.
         */
        internal fun findSessionLimits(): Map<String, Int> {
            return hashMapOf<String, Int>().also { result ->
                result.runCatching {
                    val appParamsObj = App.get().state.p4PAppData.getParameters()
                    val jsonStr = appParamsObj.optString("MultiSessLimit")
                    val asJo = JsonParser.parseString(jsonStr).asJsonObject
                    asJo.keySet().forEach { key ->
                        this[key] = asJo[key].asInt
                    }
                }.onFailure { throwable ->
                    log("findSessionLimits | error: $throwable")
                }
            }.also { result ->
                log("findSessionLimits | result: $result")
            }
        }

        /**
         * Splits MultiSessWList on commas without trimming, so "a, b" yields "a" and " b"; any
         * error is swallowed and leaves the list as filled so far.
         */
        internal fun findWhitelistedIpAddresses(): List<String> {
            return mutableListOf<String>().also { result ->
                result.runCatching {
                    App.get().state.p4PAppData.getParameters().getString("MultiSessWList")
                        .split(",").forEach { item ->
                            add(item)
                        }
                }
            }
        }

        /**
         * Writes to Logcat only while DBG is true; callers still build their message strings.
         */
        internal fun log(message: String) {
            if (DBG) Log.i(TAG, message)
        }

        /**
         * Rebuilds a manager from stored session JSON; a non-null saved session skips the
         * immediate list load and is refreshed on the app-ready event instead.
         */
        fun from(externalAbo: FAZExternalAbo, sessionJson: String): SessionManager {
            return SessionManager(
                externalAbo = externalAbo,
                savedSession = Session.from(sessionJson),
            )
        }
    }
}
