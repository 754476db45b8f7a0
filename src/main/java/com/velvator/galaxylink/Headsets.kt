/*
 * The headsets the phone pairs with, and which automatic-control grants still stand.
 */
package com.velvator.galaxylink

object Headsets {
    /** The headset a pairing window is opened for. */
    enum class Kind { VISION_PRO }

    /** The automatic-control grants whose device is still paired. */
    fun activeGrants(autoControl: Set<String>, paired: List<String>): Set<String> =
        autoControl.intersect(paired.toSet())
}
