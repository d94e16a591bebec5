package de.daltalix.lib.iomb.measurements.iombat

import androidx.annotation.Keep

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import de.daltalix.lib.iomb.SetupStore
import de.daltalix.lib.iomb.measurements.Measurement

/**
 * Used to configure the IOMb-OEWA measurement.
 *
 * @property baseUrl base URL for tracking calls (base.io)
 * @property offerIdentifier offer identification, at most 255 characters
 * @property hybridIdentifier hybrid measurement identifier, at most 255 characters
 * @property customerData additional reference, at most 255 characters
 */
@Keep
@JsonClass(generateAdapter = true)
data class IOMBATSetup @JvmOverloads constructor(
    val baseUrl: String,
    @Json(name = "offerIdentifier")
    override val offerIdentifier: String,
    @Json(name = "hybridIdentifier")
    override val hybridIdentifier: String? = null,
    @Json(name = "customerData")
    override val customerData: String? = null
) : Measurement.Setup {

    @Json(name = "configServerUrl")
    override val configServerUrl: String
        get() = ""

    /**
     * Always derived from baseUrl, so "B" gives "B/base.io", and a trailing slash in baseUrl gives
     * a double slash.
     */
    @Json(name = "eventServerUrl")
    override val eventServerUrl: String
        get() = "$baseUrl/base.io"

    override val identifier: String get() = Measurement.Type.IOMB_AT.defaultIdentifier

    override val type: Measurement.Type
        get() = Measurement.Type.IOMB_AT

    /**
     * Each require throws IllegalArgumentException, so an over-long value fails construction, also
     * when the setup is decoded from JSON.
     */
    init {
        require(offerIdentifier.length <= 255)
        require(hybridIdentifier == null || hybridIdentifier.length <= 255)
        require(customerData == null || customerData.length <= 255)
    }

    /**
     * The store receives the new and current identifiers, but this getter stays fixed to the type
     * default.
     */
    fun setIdentifier(value: String) {
        SetupStore.store.let {
            it.updateIdentifier(value, identifier)
        }
    }

    /**
     * The store receives the new and current types, but this type getter always stays IOMB_AT.
     */
    fun setType(value: Measurement.Type) {
        SetupStore.store.let {
            it.updateType(value, type)
        }
    }
}
