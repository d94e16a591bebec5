/*
 * Describes one purchase option on a paywall, with its price and description lines.
 */
package com.obnomex.app.model

import com.obnomex.p4p.model.AboProduct
import java.util.ArrayList

/**
 * aboProduct and isExpanded can change after construction and default to null and false.
 */
data class Button(val headline: String?, val title: String, val price: Price?, val description: ArrayList<Description>, val type: String?, val product: String, var aboProduct: AboProduct? = null, var isExpanded: Boolean = false)
