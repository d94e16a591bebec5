/*
 * Extends the base user-id policy so the user id carries an SSO id taken from a valid external
 * subscription. It posts "evSsoStateChanged" with true or false when the SSO id appears or
 * disappears compared with the previous id. The init block subscribes to two external-subscription
 * events. uiEvent handles them by recomputing the hash and token, and it calls setUserId only when
 * either one differs. Both setters run under the policy's own lock.
 */
package com.obnomex.app.policies

import com.obnomex.app.model.FAZExternalAbo
import com.obnomex.events.EV
import com.obnomex.p4p.core.App
import com.obnomex.p4p.policies.userid.BaseUserIdPolicy
import com.obnomex.p4p.policies.userid.UserIdPolicy
import com.obnomex.util.CryptoUtil

class FAZUserIdPolicy : BaseUserIdPolicy() {
    /**
     * Registering here routes both subscription events to uiEvent from construction on.
     */
    init {
        EV.register("EvExternalAboLoginFinished", this)
        EV.register("EvExternalAboStateUpdated", this)
    }

    override fun isLoggedInToSSO(): Boolean {
        // A missing user id counts as not logged in.
        return getUserId()?.isLoggedInToSSO ?: false
    }

    override fun setLoadedUserId(newUserId: UserIdPolicy.UserId) {
        synchronized(this) {
            super.setLoadedUserId(newUserId)
            // Events fire only on transitions: null to non-null posts true, non-null to null posts
            // false. A change between two non-null ids, or no previous id, posts nothing.
            val prevUserId = newUserId.prev
            if (prevUserId != null) {
                if (prevUserId.p4pSsoId == null && newUserId.p4pSsoId != null) EV.post("evSsoStateChanged", true)
                else if (prevUserId.p4pSsoId != null && newUserId.p4pSsoId == null) EV.post("evSsoStateChanged", false)
            }
        }
    }

    override fun setUserId(newUserId: UserIdPolicy.UserId) {
        var newUserId = newUserId
        synchronized(this) {
            // Only a valid FAZExternalAbo overrides the SSO id; otherwise the given user id is
            // stored unchanged.
            val abo = App.get().accessPolicy.firstValidExternalAbo
            if (abo is FAZExternalAbo && abo.isValid) {
                var ssoIdHash = abo.currentSsoIDHash

                // If the subscription has no SSO hash, the MD5 of its login is used instead.
                if (ssoIdHash == null || ssoIdHash.isEmpty()) ssoIdHash = CryptoUtil.calculateMD5(abo.currentLogin)
                newUserId = newUserId.withNewP4pSsoId(ssoIdHash, abo.currentToken)
            }
            super.setUserId(newUserId)
            val prevUserId = newUserId.prev
            if (prevUserId != null) {
                if (prevUserId.p4pSsoId == null && newUserId.p4pSsoId != null) EV.post("evSsoStateChanged", true)
                else if (prevUserId.p4pSsoId != null && newUserId.p4pSsoId == null) EV.post("evSsoStateChanged", false)
            }
        }
    }

    override fun uiEvent(eventName: String?, data: Any?): Boolean {
        when (eventName) {
            "EvExternalAboLoginFinished", "EvExternalAboStateUpdated" -> {
                if (data is FAZExternalAbo) {

                    val abo: FAZExternalAbo = data

                    var ssoIdHash = abo.currentSsoIDHash
                    // Unlike setUserId, this falls back to the login hash only when a login
                    // exists, so the hash can remain null or empty.
                    if (ssoIdHash.isNullOrEmpty() && abo.currentLogin != null) ssoIdHash = CryptoUtil.calculateMD5(abo.currentLogin)
                    val token = abo.currentToken

                    // When both the hash and the token already match, nothing is stored and no SSO
                    // event is posted.
                    if (getUserId()?.p4pSsoId == ssoIdHash && getUserId()?.p4pUserSsoToken == token) return true //Nothing to do here, identical already
                    // setUserId may still replace this SSO id with one from the first valid
                    // subscription, which need not be the event's subscription.
                    setUserId(getUserId().withNewP4pSsoId(ssoIdHash, token))
                }
            }
            else -> return super.uiEvent(eventName, data)
        }
        // Both handled event names report handled, even when the data is not a FAZExternalAbo.
        return true
    }
}
