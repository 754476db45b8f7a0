/*
 * Counts drag starts, ends by reason and refused begins in one atomic array, and keeps the newest
 * few summaries in a deque guarded by its own lock. snapshot flattens both into one IntArray for
 * reporting.
 */
package com.velvator.galaxylink

import java.util.concurrent.atomic.AtomicIntegerArray

/**
 * Live-drag lifetime counters plus the most recent drag summaries.
 */
object LiveDragStats {
    /** How many per-drag summaries are kept, newest first. */
    const val RECENT = 3

    private val ends = LiveDragRules.End.values()
    /**
     * With eight End values this gives ten slots: 0 for started, 1 to 8 for each End, and 9 for
     * refused.
     */
    private val counts = AtomicIntegerArray(ends.size + 2)
    private val recent = ArrayDeque<LiveDragRules.Summary>()

    fun started() { counts.incrementAndGet(0) }
    fun ended(summary: LiveDragRules.Summary) {
        counts.incrementAndGet(1 + summary.reason.ordinal)
        synchronized(recent) {
            recent.addFirst(summary)
            // addFirst then trim from the back, so the deque holds at most RECENT summaries,
            // newest at the front.
            while (recent.size > RECENT) recent.removeLast()
        }
    }
    /** A begin that had to be refused. */
    fun refused() { counts.incrementAndGet(1 + ends.size) }

    /** [started, count per End…, refused, recentCount, recent×toInts…,
     *  recent×releaseInts…] — totals first, then the [RECENT] newest
     *  summaries' [LiveDragRules.Summary.toInts], then their release tails. */
    fun snapshot(): IntArray {
        val summaries = synchronized(recent) { recent.toList() }
        // Counters are read one at a time, so the totals are not one atomic moment. With two
        // summaries the result is 10 counts, 1 size, 12 summary ints and 6 release ints, 29 in
        // all.
        return IntArray(counts.length()) { counts.get(it) } +
            summaries.size + summaries.flatMap { it.toInts().toList() } +
            summaries.flatMap { it.releaseInts().toList() }
    }
}
