/*
 * Drives the pairing flow. open() starts the window and publishes this device's code through
 * StreamState. ask() posts a Request and blocks the handshake thread until its answer future
 * completes. paired() then consumes the granted request to record automatic control. Paired
 * devices persist in private SharedPreferences through PairedDevices. allowed is a single slot, so
 * ask must run before paired, and only the latest grant counts.
 */
package com.velvator.galaxylink

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

object Pairing {
    private const val PREFS = "pairing"
    private const val KEY_DEVICES = "devices"

    /** The one handshake window, on the monotonic clock. */
    val window = PairingWindow { SystemClock.elapsedRealtime() }

    /** The headset kind chosen when the window was opened. */
    @Volatile var chosenKind: Headsets.Kind? = null
        private set

    /** A headset asking to pair, awaiting the on-device prompt's answer. */
    class Request(val name: String, val address: String) {
        /**
         * Completing it with true or false unblocks the thread waiting in ask().
         */
        val answer = CompletableFuture<Boolean>()

        /** Whether the user opted this headset into automatic control. */
        @Volatile var autoControl = false
    }

    // The request granted by the last prompt, consumed by paired().
    @Volatile private var allowed: Request? = null

    fun devices(context: Context): PairedDevices {
        // The application context keeps the stored lambdas from holding a shorter-lived context.
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return PairedDevices(
            load = { prefs.getStringSet(KEY_DEVICES, emptySet())?.toSet() ?: emptySet() },
            save = { prefs.edit().putStringSet(KEY_DEVICES, it).commit() },
        )
    }

    fun open(kind: Headsets.Kind? = null) {
        chosenKind = kind
        // The window and the displayed pairingUntil each read the clock separately, so their
        // deadlines can differ slightly.
        window.open()
        // Show our own pairing code while the window is open.
        StreamState.update { it.copy(pairingCode = PairingCode.display(DeviceIdentity.pairingCode()),
            pairingUntil = SystemClock.elapsedRealtime() + PairingWindow.OPEN_MS) }
    }

    fun close() {
        window.close()
        StreamState.update { it.copy(pairingCode = null, pairRequest = null) }
    }

    /** Blocks the handshake thread (60 s cap) until the user answers the prompt. */
    fun ask(name: String, address: String): Boolean {
        val request = Request(name, address)
        StreamState.update { it.copy(pairRequest = request) }
        // A timeout after 60 s, an interrupt or an exceptional completion all throw from get, and
        // runCatching turns each into false.
        val granted = runCatching { request.answer.get(60, TimeUnit.SECONDS) }.getOrDefault(false)
        // Keep the request only when granted; a timeout or failure counts as a deny.
        allowed = if (granted) request else null
        StreamState.update { it.copy(pairingCode = null, pairRequest = null) }
        return granted
    }

    /** Records a completed pairing: grants automatic control if the user opted
     *  this headset in, and marks the question as asked. */
    fun paired(context: Context, deviceHash: String) {
        val request = allowed
        // Clearing the slot first means a second paired() without a new grant can't reuse the
        // opt-in.
        allowed = null
        if (request?.autoControl == true) {
            // A hash that is already in the set is not duplicated.
            val devices = PhoneSettings.autoControlDevices(context) + deviceHash
            PhoneSettings.setAutoControlDevices(context, devices)
            RemoteControl.loadAutoGrants(devices)
        }
        // Marked as asked whether or not the user opted in, and even when no granted request was
        // waiting.
        PhoneSettings.setAutoControlAsked(context)
    }
}
