/*
 * Holds a parsed session-limit response; Gson fills each field from the JSON key named in its
 * @SerializedName annotation.
 */
package com.obnomex.app.multisession.model

import com.google.gson.annotations.SerializedName

data class ActiveSessions(
    @SerializedName("maxAllowedSessions")
    val maxAllowedSessions: Int = 0,

    @SerializedName("activeSessions")
    val activeSessions: List<Session>?,

    @SerializedName("autoDeleteSessionId")
    val autoDeleteSessionId: String = "",

    @SerializedName("offerType")
    val offerType: String = ""
)
