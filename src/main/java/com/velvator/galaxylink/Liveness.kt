/*
 * Pure timestamp checks. Both treat zero as "no timestamp": stale for Status, never a stall for
 * writing.
 */
package com.velvator.galaxylink

/**
 * Freshness and stall checks on timestamps.
 */
object Liveness {
    const val STATUS_FRESH_MS = 5_000L
    /**
     * The freshness bound includes exactly 5,000 ms, while a stall needs strictly more than 5,000
     * ms.
     */
    const val STALL_MS = 5_000L

    /** A Status is fresh if it arrived within [STATUS_FRESH_MS]. Zero is
     *  "never", treated as stale. */
    fun fresh(lastStatusAt: Long, now: Long) =
        lastStatusAt != 0L && now - lastStatusAt <= STATUS_FRESH_MS

    /** Writing for longer than [STALL_MS] is a stall. Zero is "not
     *  writing", never a stall. */
    fun stalled(writingSince: Long, now: Long) =
        writingSince != 0L && now - writingSince > STALL_MS
}
