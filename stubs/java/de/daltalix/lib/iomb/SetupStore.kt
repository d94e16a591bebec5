/*
 * Stand-in for the DaltaLix audience-measurement SDK (de.daltalix.lib.iomb), which no registry serves.
 * Only the members the SDK's own Kotlin files in the tree use. No measurement service is reached.
 */
package de.daltalix.lib.iomb

import de.daltalix.lib.iomb.measurements.Measurement
import java.util.concurrent.ConcurrentHashMap

/** Keeps the identifier and type changes asked for through a setup, keyed by the current value. */
object SetupStore {
    val store: Store = Store()

    class Store internal constructor() {
        private val identifiers = ConcurrentHashMap<String, String>()
        private val types = ConcurrentHashMap<Measurement.Type, Measurement.Type>()

        fun updateIdentifier(new: String, current: String) {
            identifiers[current] = new
        }

        fun updateType(new: Measurement.Type, current: Measurement.Type) {
            types[current] = new
        }
    }
}
