/*
 * Folds four flags into one liveness bit and broadcasts that bit to NOVA_PACKAGE, readable only by
 * receivers holding PERMISSION. Callers pass a transform to update(), which applies it under the
 * object lock, asks shouldSend whether to emit, stamps lastSentAt, and then sends outside the
 * lock. Keep-alives only go out when some update() call arrives after REPEAT_MS, since nothing
 * here schedules them.
 */
package com.velvator.galaxylink

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log

/**
 * Tells Nova Assistant when the stream is delivering: an explicit broadcast to
 * Nova's package, guarded by PERMISSION.
 *
 * State fan-in: streaming on/off, a viewer is live, the audio session runs and
 * isn't muted. A broadcast goes out on each transition, plus a keep-alive while live.
 */
object NovaLink {

  const val ACTION = "com.velvator.galaxylink.action.VISION_AUDIO"
  const val EXTRA_ACTIVE = "active"
  const val PERMISSION = "com.velvator.galaxylink.permission.STREAM_STATE"
  const val NOVA_PACKAGE = "com.velvator.novaassistant"

  // Keep-alive interval while live.
  const val REPEAT_MS = 30_000L

  /**
   * Monotonic time of the last broadcast; it is read and written only inside update's lock.
   */
  private var lastSentAt = 0L

  data class State(
    val streaming: Boolean = false,
    val viewerLive: Boolean = false,
    val audioRunning: Boolean = false,
    val muted: Boolean = false,
  ) {
    /**
     * All four must hold: streaming with a live viewer and running audio but muted still gives
     * false.
     */
    val active: Boolean get() = streaming && viewerLive && audioRunning && !muted
  }

  /** The current link state. */
  @Volatile var state = State()
    private set

  /** Fan in one state change and broadcast the resulting liveness if it moved. */
  fun update(context: Context, change: (State) -> State) {
    // The transform, the send decision and the lastSentAt stamp happen atomically, so two
    // concurrent updates can't both send the same keep-alive; the block yields the bit to send, or
    // null.
    val sendSignal = synchronized(this) {
      val prev = state
      state = change(state)
      val now = SystemClock.elapsedRealtime()
      // Example: active stays true with lastSentAt 10_000; at now 39_999 nothing is sent, and at
      // 40_000 a keep-alive goes out.
      if (shouldSend(prev.active, state.active, lastSentAt, now)) {
        // Transitions also restamp lastSentAt, so the next keep-alive is timed from whichever
        // broadcast went last.
        state.active.also { lastSentAt = now }
      } else null
    }
    // Sending after the lock is released keeps a slow sendBroadcast from stalling other updaters.
    sendSignal?.let { tell(context, it) }
  }

  /** Full reset: everything down; Nova is told if it was active. */
  fun reset(context: Context) = update(context) { State() }

  private fun tell(context: Context, active: Boolean) {
    // A failed send is only logged by exception class and never reaches the caller.
    runCatching {
      context.sendBroadcast(
        Intent(ACTION).setPackage(NOVA_PACKAGE).putExtra(EXTRA_ACTIVE, active),
        PERMISSION,
      )
    }.onFailure { Log.w("GalaxyLink", "Couldn't tell Nova: ${it.javaClass.simpleName}") }
  }

  /** Throttle: transitions always send; while live, a keep-alive once REPEAT_MS has passed. */
  fun shouldSend(
    wasActive: Boolean, isActive: Boolean, lastSentAt: Long, now: Long,
  ): Boolean = wasActive != isActive || (isActive && now - lastSentAt >= REPEAT_MS)
}
