/*
 * The exchange that runs inside TLS before anything is served. The viewer sends 1 and its 32-byte
 * token to reconnect, or 2 and its name (writeUTF) to pair. Pairing needs the pairing window and a
 * yes on the phone; it then issues a fresh token, stores the device by the token's hash and
 * finishes the window. The phone answers one byte: 0 for accepted, followed by the token when newly
 * paired, or the refusal's number.
 */
package com.velvator.galaxylink

import java.io.DataInputStream
import java.io.OutputStream
import java.security.SecureRandom

/**
 * Decides whether a connection is a paired viewer, a viewer allowed to pair now, or neither.
 */
class SecureHandshake(
    private val devices: PairedDevices,
    private val window: PairingWindow,
    private val paired: (String) -> Unit,
    private val ask: (String, String) -> Boolean,
) {
    /** Why a viewer was turned away; code is the byte it is told. */
    enum class Reason(val code: Int) { UNKNOWN_DEVICE(1), NOT_PAIRING(2), DENIED(3), MALFORMED(4) }

    sealed class Result {
        data class Accepted(val name: String, val deviceHash: String, val newlyPaired: Boolean) : Result()
        data class Refused(val reason: Reason) : Result()
    }

    fun run(input: DataInputStream, output: OutputStream, address: String): Result =
        when (input.readUnsignedByte()) {
            1 -> {
                val token = ByteArray(PairedDevices.TOKEN_BYTES).also { input.readFully(it) }
                val device = devices.find(token)
                if (device == null) refuse(output, Reason.UNKNOWN_DEVICE)
                else reply(output, Result.Accepted(device.name, device.tokenHash, false))
            }
            2 -> pair(input.readUTF(), address, output)
            else -> refuse(output, Reason.MALFORMED)
        }

    private fun pair(name: String, address: String, output: OutputStream): Result {
        if (!window.begin()) return refuse(output, Reason.NOT_PAIRING)
        try {
            if (!ask(name, address)) {
                window.abandon()
                return refuse(output, Reason.DENIED)
            }
            val token = ByteArray(PairedDevices.TOKEN_BYTES).also { SecureRandom().nextBytes(it) }
            devices.add(name, token)
            val hash = PairedDevices.hash(token)
            val result = reply(output, Result.Accepted(name, hash, true), token)
            paired(hash)
            window.finish()
            return result
        } catch (e: Exception) {
            window.abandon()
            throw e
        }
    }

    private fun reply(output: OutputStream, result: Result, token: ByteArray? = null): Result {
        output.write(0)
        token?.let { output.write(it) }
        output.flush()
        return result
    }

    private fun refuse(output: OutputStream, reason: Reason): Result {
        output.write(reason.code)
        output.flush()
        return Result.Refused(reason)
    }
}
