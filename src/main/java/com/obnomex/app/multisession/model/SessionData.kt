/*
 * A Gson-mapped payload that pairs the current session with the active sessions, the allowed
 * maximum and the auto-delete session id.
 */
package com.obnomex.app.multisession.model

import com.google.gson.annotations.SerializedName

data class SessionData(
    @SerializedName("maxAllowedSessions") val maxAllowedSessions: Int = 0,
    @SerializedName("session") val session: Session,
    @SerializedName("activeSessions") val activeSessions: List<Session>?,
    @SerializedName("autoDeleteSessionId") val autoDeleteSessionId: String = "",
    @SerializedName("offerType") val offerType: String = "",
    @SerializedName("validSession") val validSession: Boolean = false
)
