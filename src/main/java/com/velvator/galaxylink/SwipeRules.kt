/*
 * The rules a whole swipe from the headset must meet before it is replayed on the phone, and the
 * swipe mode that decides whether swipes arrive whole or as live drags. A swipe is a list of
 * points in millionths of the screen with times in ms from its start.
 */
package com.velvator.galaxylink

import android.accessibilityservice.GestureDescription

/**
 * Swipes from the Vision Pro: their points, their checks, and how they are sent.
 */
object SwipeRules {
    /** Most points one swipe message may carry. */
    const val MAX_POINTS = 64

    /** One point of a swipe; t is ms from the swipe's start. */
    data class Point(val x: Int, val y: Int, val t: Int)

    /** REPLAY: the headset sends whole swipes and live drags are refused. LIVE: drags are relayed. */
    enum class Mode { REPLAY, LIVE }

    /**
     * A swipe starts at t 0, its times never fall, and it ends within the longest gesture Android
     * dispatches.
     */
    fun valid(points: List<Point>): Boolean =
        points.size in 2..MAX_POINTS && points.first().t == 0 &&
            points.zipWithNext().all { (a, b) -> b.t >= a.t } &&
            points.last().t <= GestureDescription.getMaxGestureDuration()

    /** How long the stroke through the points lasts: the last t, at least 1 ms. */
    fun durationMs(points: List<Point>): Long = maxOf(1L, points.last().t.toLong())

    /** A coordinate in millionths mapped onto a side of [size] pixels. */
    fun toPixels(coordinate: Int, size: Int): Float = (coordinate.toDouble() * (size - 1) / 1_000_000).toFloat()
}
