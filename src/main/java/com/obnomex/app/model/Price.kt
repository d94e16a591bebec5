/*
 * Holds the text shown for a Button's price: a headline, a discount and a help string.
 */
package com.obnomex.app.model

data class Price(val headline: String, val discount: String, val help: String)
