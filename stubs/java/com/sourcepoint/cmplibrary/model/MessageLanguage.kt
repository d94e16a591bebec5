/*
 * Stand-in for the Sourcepoint consent library (com.sourcepoint.cmplibrary), which no registry serves.
 * Only the members the app uses. No Sourcepoint service is reached: no message is loaded or shown, and
 * every request for consent is answered with consents in which no vendor is granted.
 */
package com.sourcepoint.cmplibrary.model

/**
 * Only two of the library's many message languages are defined.
 */
enum class MessageLanguage(val value: String) {
    ENGLISH("EN"),
    GERMAN("DE")
}
