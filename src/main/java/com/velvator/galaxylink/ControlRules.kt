/*
 * Decodes the control messages the headset sends (tap, swipe, key and live drag) into commands.
 * Payloads are consecutive big-endian 4-byte ints. Anything that fails a size, range or order
 * check gives null, so nothing malformed reaches the screen.
 */
package com.velvator.galaxylink

import java.nio.ByteBuffer

/**
 * The one door for remote input: every control message becomes a [Command] or nothing.
 */
object ControlRules {
    /** Global actions a Key command may ask for. */
    const val KEY_BACK = 1
    const val KEY_HOME = 2
    const val KEY_RECENTS = 3

    /** What the headset asked the phone to do; coordinates are millionths of the screen. */
    sealed class Command {
        data class Tap(val x: Int, val y: Int) : Command()
        data class Swipe(val points: List<SwipeRules.Point>) : Command()
        data class Key(val action: Int) : Command()
        data class DragBegin(val id: Int, val x: Int, val y: Int, val t: Int) : Command()
        data class DragMove(val id: Int, val seq: Int, val point: SwipeRules.Point) : Command()
        data class DragEnd(val id: Int, val seq: Int, val point: SwipeRules.Point) : Command()
        data class DragHold(val id: Int, val seq: Int) : Command()
        data class DragCancel(val id: Int) : Command()
    }

    /** 102 tap, 103 swipe, 104 key, 105 to 109 live drag; null for anything else or any failed check. */
    fun parse(type: Int, payload: ByteArray): Command? {
        val b = ByteBuffer.wrap(payload)
        return when (type) {
            102 -> {
                if (payload.size != 8) return null
                Command.Tap(b.int, b.int).takeIf { LiveDragRules.onScreen(it.x, it.y) }
            }
            103 -> {
                if (payload.size % 12 != 0) return null
                val points = List(payload.size / 12) { SwipeRules.Point(b.int, b.int, b.int) }
                if (!SwipeRules.valid(points) || points.any { !LiveDragRules.onScreen(it.x, it.y) }) return null
                Command.Swipe(points)
            }
            104 -> {
                if (payload.size != 4) return null
                Command.Key(b.int).takeIf { it.action in KEY_BACK..KEY_RECENTS }
            }
            in 105..109 -> LiveDragRules.parse(type, payload)
            else -> null
        }
    }
}
