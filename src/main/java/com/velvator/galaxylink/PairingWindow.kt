/*
 * Holds a deadline and a busy flag under the instance lock. begin() admits one handshake at a time
 * while the window is open. finish() closes the window, and abandon() frees the slot and keeps the
 * deadline. Both open() and close() clear busy.
 */
package com.velvator.galaxylink

/**
 * Pure state for the pairing WINDOW (no Android types): serializes handshake
 * attempts and owns the open/close/expiry/mutual-exclusion logic. The clock is
 * injected so that logic is testable without a device.
 */
class PairingWindow(private val clock: () -> Long) {
    /**
     * A value of 0 keeps isOpen false for any clock reading at or above zero.
     */
    private var openUntil = 0L
    // A connection is inside the handshake; begin() refuses others until
    // finish() or abandon() releases it.
    private var busy = false

    /**
     * Restarts a full OPEN_MS and clears any claimed handshake.
     */
    @Synchronized
    fun open() { openUntil = clock() + OPEN_MS; busy = false }

    @Synchronized
    fun close() { openUntil = 0L; busy = false }

    /**
     * Expiry is checked lazily on each call; busy may stay set after expiry, but begin refuses
     * anyway.
     */
    @Synchronized
    fun isOpen(): Boolean = clock() < openUntil

    /**
     * Serialize handshakes. Returns true if this connection may enter the
     * handshake (window open and none in flight); the caller MUST pair with
     * either finish() or abandon(). Returns false (caller drops the socket)
     * otherwise.
     */
    fun begin(): Boolean = synchronized(this) {
        // The check and the claim share one lock, so when two connections race, one gets true and
        // the other false.
        if (!isOpen() || busy) false else { busy = true; true }
    }

    /** A pairing completed: end the run (closes the window). */
    @Synchronized
    fun finish() = close()

    /** The attempt failed/denied: release for a retry, window left as-is. */
    @Synchronized
    fun abandon() { busy = false }

    companion object {
        // How long the window stays open: two minutes.
        const val OPEN_MS = 2 * 60_000L
    }
}
