/*
 * The sharing status the main screen shows. Producers on any thread replace it through update,
 * which applies the change under the lock and then tells every listener the new status.
 */
package com.velvator.galaxylink

import java.util.concurrent.CopyOnWriteArrayList

/**
 * What the phone is doing right now: sharing, where, with whom, and any pairing in progress.
 */
object StreamState {
    data class Status(
        val sharing: Boolean = false,
        val address: String? = null,
        val videoSize: String? = null,
        val audio: String? = null,
        val client: String? = null,
        val error: String? = null,
        val pairingCode: String? = null,
        val pairingUntil: Long = 0,
        val pairRequest: Pairing.Request? = null,
    )

    @Volatile var status = Status()
        private set

    private val listeners = CopyOnWriteArrayList<(Status) -> Unit>()

    fun update(change: (Status) -> Status) {
        val next = synchronized(this) { change(status).also { status = it } }
        listeners.forEach { it(next) }
    }

    fun listen(listener: (Status) -> Unit) { listeners += listener }

    fun unlisten(listener: (Status) -> Unit) { listeners -= listener }
}
