/*
 * Wraps one line of description text, and a Button holds a list of these.
 */
package com.obnomex.app.model

data class Description(val text: String)
