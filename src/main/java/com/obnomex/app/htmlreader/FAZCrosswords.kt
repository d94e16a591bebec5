/*
 * Recognises crossword links by their host and adds the ssoIdHash and hasIAP query parameters to
 * them. Each instance reads its host list once, from the app parameter crosswordsHost parsed as a
 * JSON array, or else from the two defaults. All hosts are lowercased, so isCrosswordUrl compares
 * hosts without regard to case. crosswordsAuthenticatedUrl returns any URL that does not match
 * unchanged.
 */
package com.obnomex.app.htmlreader

import android.net.Uri
import com.obnomex.app.model.FAZExternalAbo
import com.obnomex.p4p.core.App
import com.obnomex.p4p.model.Issue
import org.json.JSONArray
import java.util.Locale

class FAZCrosswords {

    companion object {
        val DEFAULT_CROSSWORDS_URLS = arrayOf("puzzles-a.example", "puzzles-b.example")
    }

    /**
     * Any failure while reading or parsing the parameter yields null and so the defaults. A valid
     * but empty JSON array gives an empty list, which matches no URL.
     */
    val crosswordsHosts: List<String> = try {
            val hosts = App.get().state.p4PAppData.parameters.optString("crosswordsHost", null)
            JSONArray(hosts).let { hostsArray ->
                mutableListOf<String>().also {
                    it.apply {
                        for (i in 0 until hostsArray.length())
                            add(hostsArray.optString(i).lowercase(Locale.ROOT))
                    }
                }
            }
        } catch (t: Throwable) {
            null
        } ?: run {
            mutableListOf<String>().also {
                it.apply {
                    for (item in DEFAULT_CROSSWORDS_URLS)
                        add(item.lowercase(Locale.ROOT))
                }
            }
        }

    fun isCrosswordUrl(urlString: String): Boolean {
        // A URL without a host gives null, which the list never contains, so the result is false.
        return crosswordsHosts.contains(Uri.parse(urlString).getHost()?.lowercase(Locale.ROOT))
    }

    fun crosswordsAuthenticatedUrl(urlString: String, issue: Issue?): String {
        if (!isCrosswordUrl(urlString))
            return urlString
        val uri = Uri.parse(urlString)
        val builder = uri.buildUpon()
        val accessPolicy = App.get().accessPolicy
        var ssoIdHash = uri.getQueryParameter("ssoIdHash")
        var hasIAP = uri.getQueryParameter("hasIAP")

        val firstValidExternalAbo = accessPolicy.firstValidExternalAbo
        // Values already in the URL are kept. ssoIdHash is added only when it is absent, the first
        // valid external subscription is a FAZExternalAbo, and its hash is non-empty.
        if (ssoIdHash == null && firstValidExternalAbo != null && firstValidExternalAbo.isValid && firstValidExternalAbo is FAZExternalAbo) {
            ssoIdHash = firstValidExternalAbo.currentSsoIDHash
            if (ssoIdHash != null && ssoIdHash.isNotEmpty())
                builder.appendQueryParameter("ssoIdHash", ssoIdHash)
        }

        // For example, with an issue the user has access to, ...?a=1 becomes ...?a=1&hasIAP=true.
        // The parameter is never added when the URL already has it or no issue is given.
        if (hasIAP == null && issue != null && accessPolicy.hasDocAccess(issue)) {
            builder.appendQueryParameter("hasIAP", "true")
        }
        return builder.build().toString()

    }
}
