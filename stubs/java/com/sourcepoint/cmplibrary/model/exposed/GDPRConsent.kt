/*
 * Stand-in for the Sourcepoint consent library (com.sourcepoint.cmplibrary), which no registry serves.
 * Only the members the app uses. No Sourcepoint service is reached: no message is loaded or shown, and
 * every request for consent is answered with consents in which no vendor is granted.
 */
package com.sourcepoint.cmplibrary.model.exposed

/** GDPR consent: the grant of each vendor (by vendor id) and the accepted category ids. */
data class GDPRConsent(
    val grants: Map<String, GDPRPurposeGrants> = emptyMap(),
    val acceptedCategories: List<String>? = emptyList()
)

/** One vendor's grant and the grants of its purposes (by purpose id). */
data class GDPRPurposeGrants(
    val granted: Boolean = false,
    val purposeGrants: Map<String, Boolean> = emptyMap()
)
