/*
 * Stand-in for the DaltaLix audience-measurement SDK (de.daltalix.lib.iomb), which no registry serves.
 * Only the members the SDK's own Kotlin files in the tree use. No measurement service is reached.
 */
package de.daltalix.lib.iomb

import de.daltalix.lib.iomb.measurements.Measurement

object IOMB {
    /** Returns the running measurement of the type; the stand-in never starts one, so this is null. */
    fun getBlocking(type: Measurement.Type): Measurement? = null
}
