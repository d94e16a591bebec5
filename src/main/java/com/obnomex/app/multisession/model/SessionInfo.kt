/*
 * Two fixed offer variants each bundle a header and a package string resource, an upgrade URL key
 * and a session limit. The limit is read from SessionManager when the variant is constructed.
 * getOfferItems resolves each variant's texts against a Context and inserts sessionLimit into the
 * max-sessions line.
 */
package com.obnomex.app.multisession.model

import android.content.Context

import androidx.annotation.StringRes

import com.obnomex.app.R
import com.obnomex.app.multisession.SessionManager

sealed class SessionInfo constructor(
    @StringRes val headerResId: Int,
    @StringRes val packetResId: Int,
    val packetUrlParam: String,
    val sessionLimit: Int,
) {
    /**
     * The base class returns no items, and both variants override it.
     */
    open fun getOfferItems(context: Context): List<String> = emptyList()

    class AndSessionInfo : SessionInfo(
        R.string.multisession_tab_faz_and_fas_info,
        R.string.multisession_packet_team,
        "UpgradePackURL5",
        SessionManager.andLimit
    ) {
        // The max-sessions string takes sessionLimit as its format argument. It is second here but
        // first in OrSessionInfo.
        override fun getOfferItems(context: Context): List<String> = listOf(
            context.getString(R.string.multisession_option_faz_and_fas_1),
            context.getString(R.string.multisession_max_sessions, sessionLimit),
            context.getString(R.string.multisession_option_faz_and_fas_3)
        )
    }

    class OrSessionInfo : SessionInfo(
        R.string.multisession_tab_faz_or_fas_info,
        R.string.multisession_packet_digital,
        "UpgradePackURL",
        SessionManager.orLimit
    ) {
        override fun getOfferItems(context: Context): List<String> = listOf(
            context.getString(R.string.multisession_max_sessions, sessionLimit),
            context.getString(R.string.multisession_option_faz_or_fas_2),
            context.getString(R.string.multisession_option_faz_or_fas_3)
        )
    }
}
