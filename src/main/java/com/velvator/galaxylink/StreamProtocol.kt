/*
 * The wire format between the phone and the headset. After TLS and the handshake the phone sends
 * MAGIC and the version byte 9, then packets framed as a type byte, an 8-byte presentation time in
 * microseconds, a 4-byte length and the payload, all big-endian. The headset's messages use the
 * same framing. The builders here make the packets whose payload is a row of ints.
 */
package com.velvator.galaxylink

import java.nio.ByteBuffer

/**
 * Packet numbers, phone to headset: 1 format, 2 video codec config, 3 key frame, 4 delta frame,
 * 5 stats, 6 audio config, 7 audio, 8 control state, 9 session info. Headset to phone: 101
 * status, 102 tap, 103 swipe, 104 key, 105 to 109 live drag, 110 goodbye.
 */
object StreamProtocol {
    val MAGIC = "GLNK".toByteArray(Charsets.US_ASCII)

    /** One framed message; ptsMicros is 0 where no media time applies. */
    class Packet(val type: Int, val ptsMicros: Long, val payload: ByteArray)

    /** The encoded video's size and the shape generation it belongs to. */
    fun format(width: Int, height: Int, generation: Int) = Packet(1, 0, ints(width, height, generation))

    /** Once a second: four counters, then LiveDragStats' snapshot. */
    fun stats(encodedFps: Int, dropped: Int, bitRate: Int, audioDropped: Int, drag: IntArray) =
        Packet(5, 0, ints(encodedFps, dropped, bitRate, audioDropped, *drag))

    /** RemoteControl's flags. */
    fun controlState(flags: Int) = Packet(8, 0, ints(flags))

    /** The phone's screen and model, as RemoteControl lays them out. */
    fun sessionInfo(payload: ByteArray) = Packet(9, 0, payload)

    fun ints(vararg values: Int): ByteArray =
        ByteBuffer.allocate(4 * values.size).apply { values.forEach { putInt(it) } }.array()
}
