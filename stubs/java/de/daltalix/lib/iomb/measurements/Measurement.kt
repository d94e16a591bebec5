/*
 * Stand-in for the DaltaLix audience-measurement SDK (de.daltalix.lib.iomb), which no registry serves.
 * Only the members the SDK's own Kotlin files in the tree use. No measurement service is reached.
 */
package de.daltalix.lib.iomb.measurements

/** A configured measurement. */
interface Measurement {
    enum class Type {
        IOMB,
        IOMB_AT;

        val defaultIdentifier: String
            get() = name
    }

    interface Setup {
        val offerIdentifier: String
        val hybridIdentifier: String?
        val customerData: String?
        val configServerUrl: String
        val eventServerUrl: String
        val identifier: String
        val type: Type
    }
}
