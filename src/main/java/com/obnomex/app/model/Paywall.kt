/*
 * Groups the Button options that are shown together under one headline and type.
 */
package com.obnomex.app.model

import java.util.ArrayList

data class Paywall(val headline: String, val type: String, val buttons: ArrayList<Button>)
