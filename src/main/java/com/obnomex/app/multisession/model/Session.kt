/*
 * Session holds one login session's fields, filled either by Gson through the SerializedName keys
 * or by from() from a raw JSON string. The lastActivity text is parsed once, on first access, into
 * lastActivityDate. That date is then formatted into activityDate. A value that cannot be parsed
 * yields null and then an empty string.
 */
package com.obnomex.app.multisession.model

import com.google.gson.annotations.SerializedName

import java.time.Instant

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

data class Session(
    @SerializedName("browser") val browser: String = "",
    @SerializedName("lastActivity") val lastActivity: String = "",
    @SerializedName("expireDate") val expireDate: String = "",
    @SerializedName("id") val id: String = "",
    @SerializedName("os") val os: String = "",
    @SerializedName("isAppSession") val isAppSession: Boolean = false,
    @SerializedName("isMobileSession") val isMobileSession: Boolean = false
) {
    /**
     * Parsed only on first read. parseDate throws on an empty or non-ISO-8601 value, including the
     * default "", so this getter returns null for such values.
     */
    val lastActivityDate: Date? by lazy { runCatching { parseDate(lastActivity) }.getOrNull() }
    /**
     * Uses the pattern day.month.year, an em dash, then 24-hour time, in the default locale and
     * time zone. It is empty when lastActivityDate is null.
     */
    val activityDate: String by lazy { format(lastActivityDate) }

    private fun format(date: Date?): String = date?.let { dt ->
        val sdf = SimpleDateFormat("dd.MM.yyyy \u2014 HH:mm", Locale.getDefault())
        sdf.format(dt)
    } ?: ""

    private fun parseDate(date: String?): Date =
        Date.from(Instant.parse(date))

    companion object {

        // Returns null when the text is not a valid JSON object. Missing keys fall back to the opt
        // defaults: "" for strings and false for booleans.
        fun from(jsonString: String): Session? = runCatching {
            val jsonObj = JSONObject(jsonString)
            val browser = jsonObj.optString("browser")
            val lastActivity = jsonObj.optString("lastActivity")
            val expireDate = jsonObj.optString("expireDate")
            val id = jsonObj.optString("id")
            val os = jsonObj.optString("os")
            val isAppSession = jsonObj.optBoolean("isAppSession")
            val isMobileSession = jsonObj.optBoolean("isMobileSession")
            Session(
                browser = browser,
                lastActivity = lastActivity,
                expireDate = expireDate,
                id = id,
                os = os,
                isAppSession = isAppSession,
                isMobileSession = isMobileSession
            )
        }.getOrNull()
    }
}
