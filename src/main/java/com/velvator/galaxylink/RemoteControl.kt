/*
 * Turns the headset's commands into touches through the remote-touch accessibility service while
 * control is allowed and active. The gate is derived from the state its callers report: sharing,
 * the viewer's fresh consent, the touch service, the session mode or an automatic grant, and the
 * owner's stop. Every change recomputes the control-state flags and reports them when they move.
 * A live drag relays one finger as continued strokes, one segment in flight at a time, and reports
 * how it went to LiveDragStats. All state is guarded by this object's lock.
 */
package com.velvator.galaxylink

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.accessibilityservice.GestureDescription.StrokeDescription
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Path
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Display
import com.velvator.galaxylink.ControlRules.Command
import com.velvator.galaxylink.LiveDragRules.Active
import com.velvator.galaxylink.LiveDragRules.End
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Every public mutator holds the object lock, and the drag callbacks and tick lock on
 * RemoteControl too, so all state is read and written under one lock.
 */
object RemoteControl {
    private const val TAG = "GalaxyLinkControl"
    /** How long a tap holds the finger down. */
    private const val TAP_MS = 50L

    /** Control-state flags. */
    const val FLAG_READY = 1
    const val FLAG_ALLOWED = 2
    const val FLAG_ACTIVE = 4
    const val FLAG_AUTOMATIC = 8
    /**
     * The flags combine as a bit set; ready, allowed and active together give 1 or 2 or 4 = 7.
     */
    const val FLAG_LIVE = 16

    /**
     * Drag ticks run on the main looper, outside the lock until they take it.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The application context, needed for the screen-off receiver and session info; until it is
     * set, both are skipped.
     */
    private var context: Context? = null
    private var touch: AccessibilityService? = null
    private var sharing = false
    private var connected = false
    private var enabled = false
    private var declined = false
    private var stopped = false
    private var device: String? = null
    private var grants = emptySet<String>()
    private var sessionMode = PhoneSettings.SessionMode.VIEW_ONLY
    private var swipeMode = SwipeRules.Mode.REPLAY
    private var bufferMs = LiveDragRules.DEFAULT_BUFFER_MS
    private var generation = 0
    /**
     * No combination of flags equals -1, so the next changed() always reports.
     */
    private var flags = -1
    private var onChange: ((Int) -> Unit)? = null
    private var onSessionInfo: ((ByteArray) -> Unit)? = null
    private var drag: Drag? = null

    /** The power button ends control the way Stop control does. */
    private val screenOff = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = stop()
    }

    /**
     * A grant counts only for a known device that is in the grant set and has not declined.
     */
    private val granted get() = device != null && device in grants && !declined
    private val allowed get() = sessionMode == PhoneSettings.SessionMode.CONTROL || granted
    /**
     * Every condition must hold; losing any one makes changed() end a running drag.
     */
    private val active get() =
        sharing && connected && enabled && touch != null && !stopped && allowed

    /** Active control that rests on an automatic grant rather than the session mode. */
    val automatic: Boolean
        @Synchronized get() = active && sessionMode != PhoneSettings.SessionMode.CONTROL

    @Synchronized fun setAppContext(context: Context) { this.context = context.applicationContext }

    @Synchronized fun setSessionMode(mode: PhoneSettings.SessionMode) { sessionMode = mode; changed() }

    @Synchronized fun loadSwipeSettings(mode: SwipeRules.Mode, liveBufferMs: Long) {
        swipeMode = mode
        bufferMs = liveBufferMs
        changed()
    }

    /** The automatic-control grants, at session start and after a pairing added one. */
    @Synchronized fun loadAutoGrants(devices: Set<String>) { grants = devices; changed() }

    /**
     * Resetting flags makes a new listener receive the current flags on the next change, even if
     * they are unchanged.
     */
    @Synchronized fun setOnChange(listener: ((Int) -> Unit)?) { onChange = listener; flags = -1 }

    @Synchronized fun setOnSessionInfo(listener: ((ByteArray) -> Unit)?) { onSessionInfo = listener }

    @Synchronized fun sharingStarted() {
        sharing = true
        stopped = false
        // Registered on each start; sharingStopped unregisters only while sharing, and runCatching
        // absorbs an unregister that fails.
        context?.registerReceiver(screenOff, IntentFilter(Intent.ACTION_SCREEN_OFF))
        sendSessionInfo()
        changed()
    }

    @Synchronized fun sharingStopped() {
        if (sharing) runCatching { context?.unregisterReceiver(screenOff) }
        sharing = false
        changed()
    }

    @Synchronized fun setShapeGeneration(generation: Int) {
        // The session info is re-sent only when the generation really changes, and only while
        // sharing.
        if (generation == this.generation) return
        this.generation = generation
        if (sharing) sendSessionInfo()
    }

    /** The viewer's consent as the server judges it; control off clears an earlier stop. */
    @Synchronized fun viewer(connected: Boolean, enabled: Boolean, declined: Boolean) {
        // Turning control off clears an owner's stop, so turning it off and on again restores
        // control.
        if (!enabled) stopped = false
        this.connected = connected
        this.enabled = enabled
        this.declined = declined
        changed()
    }

    /** The connected viewer's device hash; a new viewer clears an earlier stop. */
    @Synchronized fun viewerDevice(hash: String?) {
        if (hash != null) stopped = false
        device = hash
        changed()
    }

    @Synchronized fun goodbye() = viewer(false, false, false)

    /** Ends control now and keeps it off until the headset turns it off and on, or reconnects. */
    @Synchronized fun stop() {
        // The stop is recorded before the drag ends, and changed() then sees control inactive with
        // no drag left.
        stopped = true
        drag?.finish(End.PHONE_STOP, SystemClock.elapsedRealtime())
        changed()
    }

    fun securityFailure() {
        Log.w(TAG, "A connection failed the security checks; remote control stopped")
        stop()
    }

    /** The remote-touch service came up. */
    @Synchronized fun serviceConnected(service: AccessibilityService) { touch = service; changed() }

    @Synchronized fun serviceGone(service: AccessibilityService) {
        // Only the service instance that is stored is cleared, so a late disconnect from an older
        // instance cannot drop a newer one.
        if (touch !== service) return
        touch = null
        changed()
    }

    @Synchronized fun handle(command: Command, now: Long) {
        val service = touch
        if (!active || service == null) {
            // Only DragBegin is counted as refused; other commands from a closed gate are dropped
            // silently.
            if (command is Command.DragBegin) LiveDragStats.refused()
            return
        }
        val screen = screenSize(service)
        when (command) {
            is Command.Tap -> dispatch(service, StrokeDescription(Path().apply {
                // A tap is a single-point stroke held for TAP_MS at the pixel position of the
                // millionth coordinates.
                moveTo(SwipeRules.toPixels(command.x, screen.x), SwipeRules.toPixels(command.y, screen.y))
            }, 0, TAP_MS))
            is Command.Swipe -> dispatch(service, StrokeDescription(Path().apply {
                command.points.forEachIndexed { i, p ->
                    val x = SwipeRules.toPixels(p.x, screen.x)
                    val y = SwipeRules.toPixels(p.y, screen.y)
                    if (i == 0) moveTo(x, y) else lineTo(x, y)
                }
            }, 0, SwipeRules.durationMs(command.points)))
            is Command.Key -> service.performGlobalAction(when (command.action) {
                ControlRules.KEY_BACK -> AccessibilityService.GLOBAL_ACTION_BACK
                ControlRules.KEY_HOME -> AccessibilityService.GLOBAL_ACTION_HOME
                else -> AccessibilityService.GLOBAL_ACTION_RECENTS
            })
            is Command.DragBegin ->
                if (swipeMode != SwipeRules.Mode.LIVE || drag != null) LiveDragStats.refused()
                else Drag(service, screen, command, now).also { drag = it }.start()
            else -> drag?.message(command, now)
        }
    }

    private fun changed() {
        // Any change that closes the gate ends a running drag with GATE before the flags are
        // computed.
        if (!active) drag?.finish(End.GATE, SystemClock.elapsedRealtime())
        val next = (if (touch != null) FLAG_READY else 0) or
            (if (allowed) FLAG_ALLOWED else 0) or
            (if (active) FLAG_ACTIVE else 0) or
            (if (automatic) FLAG_AUTOMATIC else 0) or
            (if (swipeMode == SwipeRules.Mode.LIVE) FLAG_LIVE else 0)
        if (next != flags) {
            flags = next
            onChange?.invoke(next)
        }
    }

    /** Screen width, height and shape generation, then the phone's model in UTF-8. */
    private fun sendSessionInfo() {
        // Without a context, no session info is sent.
        val screen = screenSize(context ?: return)
        onSessionInfo?.invoke(StreamProtocol.ints(screen.x, screen.y, generation) +
            Build.MODEL.toByteArray(Charsets.UTF_8))
    }

    @Suppress("DEPRECATION")
    private fun screenSize(context: Context) = Point().also {
        context.getSystemService(DisplayManager::class.java)
            .getDisplay(Display.DEFAULT_DISPLAY).getRealSize(it)
    }

    /**
     * Returns whether Android accepted the gesture; taps and swipes pass no callback.
     */
    private fun dispatch(service: AccessibilityService, stroke: StrokeDescription,
                         callback: AccessibilityService.GestureResultCallback? = null) =
        service.dispatchGesture(GestureDescription.Builder().addStroke(stroke).build(), callback, null)

    /** One relayed finger: begin presses, moves follow as continued strokes, end lifts. */
    private class Drag(
        private val service: AccessibilityService,
        private val screen: Point,
        begin: Command.DragBegin,
        private val startedAt: Long,
    ) : AccessibilityService.GestureResultCallback() {
        private val id = begin.id
        // The finger's current pixel position, which is where the last dispatched segment ends.
        private var x = SwipeRules.toPixels(begin.x, screen.x)
        private var y = SwipeRules.toPixels(begin.y, screen.y)
        // The viewer's time of the last applied point, used to size the next segment's span.
        private var lastT = begin.t
        // Starting at 0 means any sequence number of 1 or more is accepted first.
        private var lastSeq = 0
        private var stroke: StrokeDescription? = null
        private var state = Active.FIRST
        private var inFlight = false
        private var holding = false
        private val pending = ArrayDeque<Command>()
        private var deferred = 0
        private var strokes = 0
        private var lastMessageAt = startedAt
        private var lastMoveAt = startedAt
        private var endAt = 0L
        // -1 until a DragEnd supplies a value, and reported as -1 otherwise.
        private var releaseGapMs = -1
        private var finalPx = -1
        // The runnable runs on the main looper, so it takes the RemoteControl lock before touching
        // state.
        private val tick = Runnable { synchronized(RemoteControl) { tick() } }

        fun start() {
            LiveDragStats.started()
            // The first segment's path has only a moveTo, which presses the finger at the begin
            // point.
            segment(Active.FIRST, x, y, LiveDragRules.MIN_SEGMENT_MS)
            main.postDelayed(tick, LiveDragRules.TICK_MS)
        }

        fun message(command: Command, now: Long) {
            val (commandId, seq) = when (command) {
                is Command.DragMove -> command.id to command.seq
                is Command.DragEnd -> command.id to command.seq
                is Command.DragHold -> command.id to command.seq
                is Command.DragCancel -> command.id to Int.MAX_VALUE
                else -> return
            }
            // A message for another id is ignored and does not refresh the stall watchdog.
            if (commandId != id) return
            lastMessageAt = now
            // A cancel bypasses the sequence check and ends the drag at once.
            if (command is Command.DragCancel) return finish(End.VISION_CANCEL, now)
            // Stale or duplicate sequence numbers are dropped.
            if (seq <= lastSeq) return
            lastSeq = seq
            if (!inFlight) return apply(command, now)
            // While a segment is in flight, messages queue; when the queue is full the oldest is
            // dropped, so the newest always survive.
            if (pending.size == LiveDragRules.MAX_PENDING) pending.removeFirst()
            pending.addLast(command)
            // Counts every queued message, including any dropped later.
            deferred++
        }

        private fun apply(command: Command, now: Long) {
            when (command) {
                is Command.DragMove -> {
                    // A move ends holding, so the tick stops refreshing the stationary segment.
                    holding = false
                    val p = command.point
                    val span = span(p.t - lastT)
                    lastT = p.t
                    lastMoveAt = now
                    segment(Active.MOVE, SwipeRules.toPixels(p.x, screen.x), SwipeRules.toPixels(p.y, screen.y), span)
                }
                is Command.DragHold -> {
                    holding = true
                    // A hold sends a stationary segment, and the tick repeats it whenever nothing
                    // is in flight.
                    segment(Active.HELD, x, y, LiveDragRules.TICK_MS)
                }
                is Command.DragEnd -> {
                    val p = command.point
                    endAt = now
                    releaseGapMs = p.t - lastT
                    // A gap of at least STOPPED_MS since the last point means the finger is lifted
                    // in place with the shortest span; otherwise it moves to the end point first.
                    val still = releaseGapMs >= LiveDragRules.STOPPED_MS
                    val toX = if (still) x else SwipeRules.toPixels(p.x, screen.x)
                    val toY = if (still) y else SwipeRules.toPixels(p.y, screen.y)
                    // Straight-line pixel distance of the last movement: from (100,100) to
                    // (130,140) gives 50.
                    finalPx = hypot(toX - x, toY - y).roundToInt()
                    val span = if (still) LiveDragRules.MIN_SEGMENT_MS else span(releaseGapMs)
                    lastT = p.t
                    segment(Active.END, toX, toY, span)
                }
                else -> Unit
            }
        }

        /** A segment's span: the viewer's time step, clamped to the segment limits. */
        private fun span(stepMs: Int) =
            stepMs.toLong().coerceIn(LiveDragRules.MIN_SEGMENT_MS, LiveDragRules.MAX_SEGMENT_MS)

        /** Continues the finger from where it is to (toX, toY), held back by the live buffer. */
        private fun segment(kind: Active, toX: Float, toY: Float, span: Long, willContinue: Boolean = true) {
            // Each path starts at the current position; a FIRST path has no line, so it presses
            // without moving.
            val path = Path().apply {
                moveTo(x, y)
                if (kind != Active.FIRST) lineTo(toX, toY)
            }
            // After the first segment, each one continues the previous stroke, keeping the same
            // finger down. bufferMs is the start delay, and willContinue true keeps the finger
            // pressed.
            val next = stroke?.continueStroke(path, bufferMs, span, willContinue)
                ?: StrokeDescription(path, bufferMs, span, willContinue)
            stroke = next
            state = kind
            inFlight = true
            strokes++
            x = toX
            y = toY
            // A false return from dispatch means Android refused the gesture, which ends the drag.
            if (!dispatch(service, next, this)) finish(End.ANDROID_REFUSED, SystemClock.elapsedRealtime())
        }

        override fun onCompleted(gestureDescription: GestureDescription) = synchronized(RemoteControl) {
            // Callbacks that arrive after this drag has ended are ignored.
            if (drag !== this) return@synchronized
            inFlight = false
            val now = SystemClock.elapsedRealtime()
            // Completing END sends the final LIFT segment with willContinue false; completing LIFT
            // ends the drag as RELEASED; otherwise the oldest queued message is applied.
            when (state) {
                Active.LIFT -> finish(End.RELEASED, now)
                Active.END -> segment(Active.LIFT, x, y, LiveDragRules.MIN_SEGMENT_MS, willContinue = false)
                else -> pending.removeFirstOrNull()?.let { apply(it, now) } ?: Unit
            }
        }

        override fun onCancelled(gestureDescription: GestureDescription) = synchronized(RemoteControl) {
            if (drag === this) finish(End.ANDROID_CANCELLED, SystemClock.elapsedRealtime())
        }

        private fun tick() {
            if (drag !== this) return
            val now = SystemClock.elapsedRealtime()
            when {
                // The time limit is checked before the stall; the stall watchdog does not apply
                // once the drag is ending.
                now - startedAt > LiveDragRules.MAX_DRAG_MS -> finish(End.TIME_LIMIT, now)
                state != Active.END && state != Active.LIFT &&
                    now - lastMessageAt > LiveDragRules.STALL_MS -> finish(End.WATCHDOG, now)
                else -> {
                    // Re-sends the hold segment when it has finished, so the finger stays down.
                    if (holding && !inFlight) segment(Active.HELD, x, y, LiveDragRules.TICK_MS)
                    main.postDelayed(tick, LiveDragRules.TICK_MS)
                }
            }
        }

        fun finish(reason: End, now: Long) {
            // Only the first finish counts; later calls return because drag no longer points here.
            if (drag !== this) return
            drag = null
            main.removeCallbacks(tick)
            // Android already dropped the finger when it cancelled or refused; otherwise lift it.
            if (reason != End.RELEASED && reason != End.ANDROID_CANCELLED && reason != End.ANDROID_REFUSED)
                // The lift is dispatched without a callback, and any exception from it is dropped
                // so the summary is still reported.
                stroke?.let { last ->
                    runCatching {
                        dispatch(service, last.continueStroke(Path().apply { moveTo(x, y) }, 0,
                            LiveDragRules.MIN_SEGMENT_MS, false))
                    }
                }
            // Release latency runs from the end message to now, and is reported only for RELEASED;
            // otherwise it is -1.
            LiveDragStats.ended(LiveDragRules.Summary(
                reason, (now - startedAt).toInt(), strokes, state, (now - lastMoveAt).toInt(),
                deferred, releaseGapMs, finalPx,
                if (reason == End.RELEASED) (now - endAt).toInt() else -1,
            ))
        }
    }
}
