/*
 * Decodes live-drag messages and holds the timing limits a relayed drag runs under. parse reads
 * the payload as consecutive big-endian 4-byte ints, the ByteBuffer default. It turns a message
 * type into a drag command, or null when the size, coordinates, sequence or time fail their
 * checks. Summary and End describe how a finished drag went. Their ordinals are the numbers
 * LiveDragStats counts and packs into its snapshot.
 */
package com.velvator.galaxylink

import java.nio.ByteBuffer

/**
 * What a live drag relayed from the Vision Pro may do on the phone screen:
 * the wire messages it arrives as and the timing limits it runs under.
 */
object LiveDragRules {
    /** Shortest and longest span one segment may cover. */
    const val MIN_SEGMENT_MS = 8L
    const val MAX_SEGMENT_MS = 100L
    /** Bounded backlog of pending moves. */
    const val MAX_PENDING = 64
    /** Longest a drag may last. */
    const val MAX_DRAG_MS = 60_000
    const val TICK_MS = 100L
    const val STALL_MS = 400L
    const val STOPPED_MS = 40
    /** The buffering the setting starts from. */
    const val DEFAULT_BUFFER_MS = 33L
    /** The values the settings selector offers. */
    val BUFFER_CHOICES = listOf(0L, 33L, 66L)

    /** Where one segment stands. */
    enum class Active {
        // Only the ordinal of this value leaves a Summary, through toInts, so reordering these
        // entries changes what readers decode.
        FIRST,
        MOVE,
        HELD,
        END,
        LIFT,
    }

    /**
     * Returns null for an unknown type or any failed check, and never throws on bad input. Each
     * payload size is its int count times four: begin 4, move and end 5 (id, seq, x, y, t), hold
     * 2, cancel 1.
     */
    fun parse(type: Int, payload: ByteArray): ControlRules.Command? {
        val b = ByteBuffer.wrap(payload)
        // 105 begin, 106 move, 107 hold, 108 end, 109 cancel
        return when (type) {
            105 -> {
                if (payload.size != 16) return null
                // A begin whose point lies outside the coordinate range is dropped, not clamped.
                ControlRules.Command.DragBegin(b.int, b.int, b.int, b.int)
                    .takeIf { onScreen(it.x, it.y) }
            }
            106, 108 -> {
                if (payload.size != 20) return null
                val id = b.int
                val seq = b.int
                // The five ints are read in order, so x, y and t follow id and seq exactly as laid
                // out in the payload.
                val pt = SwipeRules.Point(b.int, b.int, b.int)
                // seq starts at 1; t may run from 0 up to MAX_DRAG_MS inclusive.
                if (seq < 1 || !onScreen(pt.x, pt.y) ||
                    pt.t !in 0..MAX_DRAG_MS) return null
                if (type == 106)
                    ControlRules.Command.DragMove(id, seq, pt)
                else ControlRules.Command.DragEnd(id, seq, pt)
            }
            107 -> {
                if (payload.size != 8) return null
                // A hold with sequence 0 or below is rejected, matching the rule for move and end.
                ControlRules.Command.DragHold(b.int, b.int).takeIf { it.seq >= 1 }
            }
            109 -> {
                if (payload.size != 4) return null
                ControlRules.Command.DragCancel(b.int)
            }
            else -> null
        }
    }

    /**
     * Both axes share one fixed range with both ends included, so 1,000,000 passes and 1,000,001
     * rejects the message.
     */
    fun onScreen(x: Int, y: Int) =
        x in 0..1_000_000 && y in 0..1_000_000

    /** One drag's last word.
     *
     *  `releaseGapMs`, `finalPx` and `liftGapMs` stay -1 when not known. */
    data class Summary(
        val reason: End,
        val durationMs: Int,
        val strokes: Int,
        val active: Active,
        val sinceMoveMs: Int,
        val deferred: Int,
        val releaseGapMs: Int = -1,
        val finalPx: Int = -1,
        val liftGapMs: Int = -1,
    ) {
        /**
         * Six ints in a fixed order, with reason and active as ordinals. LiveDragStats lays these
         * out back to back, six per summary.
         */
        fun toInts(): IntArray = intArrayOf(
            reason.ordinal, durationMs, strokes,
            active.ordinal, sinceMoveMs, deferred,
        )

        /** The release tail, kept apart from [toInts]. */
        fun releaseInts(): IntArray = intArrayOf(releaseGapMs, finalPx, liftGapMs)
    }

    /** Why a drag ended. */
    enum class End {
        /**
         * The ordinal picks the counter slot in LiveDragStats, at index 1 plus the ordinal.
         */
        RELEASED,
        VISION_CANCEL,
        PHONE_STOP,
        WATCHDOG,
        TIME_LIMIT,
        GATE,
        ANDROID_CANCELLED,
        ANDROID_REFUSED,
    }
}
