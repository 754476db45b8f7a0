package com.velvator.galaxylink

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.graphics.RectF
import android.media.AudioManager
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import com.velvator.galaxylink.ControlRules.Command
import com.velvator.galaxylink.LiveDragRules.End
import com.velvator.galaxylink.PhoneSettings.SessionMode
import com.velvator.galaxylink.stubs.KeyStoreStub
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class RemoteControlTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.setupService(RemoteTouchService::class.java)
    private val touch get() = shadowOf(service)
    private val flags = mutableListOf<Int>()
    private val infos = mutableListOf<ByteArray>()
    private val now get() = SystemClock.elapsedRealtime()

    @Before fun connect() {
        RemoteControl.setAppContext(app)
        RemoteControl.setOnChange { flags += it }
        RemoteControl.setOnSessionInfo { infos += it }
        RemoteControl.setSessionMode(SessionMode.CONTROL)
        RemoteControl.loadSwipeSettings(SwipeRules.Mode.LIVE, 33)
        RemoteControl.loadAutoGrants(emptySet())
        service.onServiceConnected()
        RemoteControl.setShapeGeneration(4)
        RemoteControl.sharingStarted()
        RemoteControl.viewerDevice("dev")
        RemoteControl.viewer(true, true, false)
    }

    @After fun reset() {
        RemoteControl.sharingStopped()
        RemoteControl.goodbye()
        RemoteControl.viewerDevice(null)
        RemoteControl.serviceGone(service)
        RemoteControl.setOnChange(null)
    }

    private val active get() = flags.last() and RemoteControl.FLAG_ACTIVE != 0
    private fun stroke(i: Int = touch.gesturesDispatched.size - 1) = touch.gesturesDispatched[i].description().getStroke(0)
    private fun bounds(s: GestureDescription.StrokeDescription) = RectF().also { s.path.computeBounds(it, true) }
    private fun complete() = touch.gesturesDispatched.last().let { it.callback().onCompleted(it.description()) }
    private fun summary(): IntArray = LiveDragStats.snapshot().let { it.copyOfRange(11, 17) }
    private fun release(): IntArray = LiveDragStats.snapshot().let { it.copyOfRange(11 + 6 * it[10], 14 + 6 * it[10]) }
    private fun drag(type: Int, vararg ints: Int) = RemoteControl.handle(ControlRules.parse(type, StreamProtocol.ints(*ints))!!, now)

    @Test fun gateFlagsAndSessionInfo() {
        assertEquals(23, flags.last())
        assertArrayEquals(StreamProtocol.ints(320, 470, 4) + Build.MODEL.toByteArray(), infos.last())
        RemoteControl.setShapeGeneration(5)
        assertEquals(5, java.nio.ByteBuffer.wrap(infos.last()).getInt(8))
        val offs = listOf<Pair<() -> Unit, () -> Unit>>(
            { RemoteControl.sharingStopped() } to { RemoteControl.sharingStarted() },
            { RemoteControl.viewer(false, true, false) } to { RemoteControl.viewer(true, true, false) },
            { RemoteControl.serviceGone(service) } to { service.onServiceConnected() },
            { RemoteControl.setSessionMode(SessionMode.VIEW_ONLY) } to { RemoteControl.setSessionMode(SessionMode.CONTROL) },
        )
        for ((off, on) in offs) { off(); assertFalse(active); on(); assertTrue(active) }
        RemoteControl.stop()
        assertFalse(active)
        RemoteControl.viewer(true, true, false)
        assertFalse(active)
        RemoteControl.viewer(true, false, false)
        RemoteControl.viewer(true, true, false)
        assertTrue(active)
        app.sendBroadcast(android.content.Intent(android.content.Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(active)
        RemoteControl.viewerDevice("dev")
        assertTrue(active)

        RemoteControl.setSessionMode(SessionMode.VIEW_ONLY)
        RemoteControl.loadAutoGrants(setOf("dev"))
        assertEquals(31, flags.last())
        assertTrue(RemoteControl.automatic)
        RemoteControl.viewer(true, true, true)
        assertEquals(RemoteControl.FLAG_READY or RemoteControl.FLAG_LIVE, flags.last())
    }

    @Test fun tapSwipeAndKeyBecomeGesturesAtScreenPixels() {
        RemoteControl.handle(Command.Tap(500_000, 1_000_000), now)
        assertEquals(RectF(159.5f, 469f, 159.5f, 469f), bounds(stroke()))
        RemoteControl.handle(ControlRules.parse(103, StreamProtocol.ints(0, 0, 0, 1_000_000, 1_000_000, 300))!!, now)
        assertEquals(RectF(0f, 0f, 319f, 469f), bounds(stroke()))
        assertEquals(300L, stroke().duration)
        RemoteControl.handle(Command.Key(ControlRules.KEY_HOME), now)
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), touch.globalActionsPerformed)
        RemoteControl.setSessionMode(SessionMode.VIEW_ONLY)
        val refused = LiveDragStats.snapshot()[9]
        RemoteControl.handle(Command.Tap(1, 1), now)
        drag(105, 1, 0, 0, 0)
        assertEquals(2, touch.gesturesDispatched.size)
        assertEquals(refused + 1, LiveDragStats.snapshot()[9])
    }

    @Test fun liveDragRelaysContinuedStrokesAndEndsReleased() {
        drag(105, 1, 0, 0, 0)
        assertTrue(stroke().willContinue())
        drag(106, 1, 1, 1_000_000, 0, 500)
        drag(106, 1, 2, 1_000_000, 1_000_000, 501)
        assertEquals(1, touch.gesturesDispatched.size)
        complete()
        assertEquals(LiveDragRules.MAX_SEGMENT_MS, stroke().duration)
        assertEquals(33L, stroke().startTime)
        assertEquals(RectF(0f, 0f, 319f, 0f), bounds(stroke()))
        drag(108, 1, 3, 0, 1_000_000, 510)
        complete()
        assertEquals(LiveDragRules.MIN_SEGMENT_MS, stroke().duration)
        complete()
        assertEquals(9L, stroke().duration)
        assertEquals(RectF(0f, 469f, 319f, 469f), bounds(stroke()))
        complete()
        assertFalse(stroke().willContinue())
        complete()
        assertArrayEquals(intArrayOf(End.RELEASED.ordinal, 0, 5, LiveDragRules.Active.LIFT.ordinal, 0, 3), summary())
        assertArrayEquals(intArrayOf(9, 319, 0), release())
    }

    @Test fun holdCancelWatchdogTimeLimitStopAndPendingBound() {
        val looper = shadowOf(Looper.getMainLooper())
        drag(105, 1, 0, 0, 0); complete()
        drag(107, 1, 1)
        complete()
        looper.idleFor(Duration.ofMillis(LiveDragRules.TICK_MS))
        assertEquals(3, touch.gesturesDispatched.size)
        assertEquals(LiveDragRules.TICK_MS, stroke().duration)
        drag(109, 1)
        assertEquals(End.VISION_CANCEL.ordinal, summary()[0])
        assertFalse(stroke().willContinue())

        drag(105, 2, 0, 0, 0)
        looper.idleFor(Duration.ofMillis(LiveDragRules.STALL_MS + LiveDragRules.TICK_MS))
        assertEquals(End.WATCHDOG.ordinal, summary()[0])

        drag(105, 3, 0, 0, 0)
        repeat(LiveDragRules.MAX_DRAG_MS / 300) { drag(107, 3, it + 1); looper.idleFor(Duration.ofMillis(300)) }
        looper.idleFor(Duration.ofMillis(300))
        assertEquals(End.TIME_LIMIT.ordinal, summary()[0])

        drag(105, 4, 0, 0, 0)
        repeat(LiveDragRules.MAX_PENDING + 6) { drag(106, 4, it + 1, 5, 5, it) }
        RemoteControl.stop()
        assertArrayEquals(intArrayOf(End.PHONE_STOP.ordinal, 0, 1, 0, 0, LiveDragRules.MAX_PENDING + 6), summary())
        val ended = touch.gesturesDispatched.size
        RemoteControl.viewerDevice("dev")
        drag(105, 5, 0, 0, 0)
        repeat(LiveDragRules.MAX_PENDING + 6) { drag(106, 5, it + 1, 5, 5, it) }
        repeat(LiveDragRules.MAX_PENDING + 1) { complete() }
        assertEquals(ended + 1 + LiveDragRules.MAX_PENDING, touch.gesturesDispatched.size)
    }

    @Test fun pairingAskAndAutoControlGrantThroughHandshake() {
        KeyStoreStub.install()
        RemoteControl.setSessionMode(SessionMode.VIEW_ONLY)
        Pairing.devices(app).forgetAll()
        Pairing.open(Headsets.Kind.VISION_PRO)
        assertEquals(PairingCode.display(DeviceIdentity.pairingCode()), StreamState.status.pairingCode)
        val handshake = SecureHandshake(Pairing.devices(app), Pairing.window, { Pairing.paired(app, it) }, Pairing::ask)
        val hello = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeByte(2); writeUTF("Vision") } }
        val reply = ByteArrayOutputStream()
        var result: SecureHandshake.Result? = null
        val t = thread { result = handshake.run(DataInputStream(hello.toByteArray().inputStream()), reply, "10.0.0.9") }
        while (StreamState.status.pairRequest == null) Thread.sleep(10)
        StreamState.status.pairRequest!!.apply { autoControl = true; answer.complete(true) }
        t.join()
        val hash = (result as SecureHandshake.Result.Accepted).deviceHash
        assertEquals(setOf(hash), PhoneSettings.autoControlDevices(app))
        assertTrue(PhoneSettings.autoControlAsked(app))
        RemoteControl.viewerDevice(hash)
        assertTrue(RemoteControl.automatic)
    }

    @Test fun mediaMuteFollowsTheSettingAndTheOwner() {
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        val muted = { app.getSystemService(AudioManager::class.java).isStreamMute(AudioManager.STREAM_MUSIC) }
        MediaMute.newSession(app)
        MediaMute.update(app, listening = true, locked = false)
        assertTrue(muted())
        MediaMute.update(app, listening = false, locked = false)
        assertFalse(muted())
        MediaMute.update(app, listening = true, locked = false)
        audio.setIsStreamMute(AudioManager.STREAM_MUSIC, false)
        MediaMute.update(app, listening = true, locked = false)
        assertFalse(muted())
        PhoneSettings.setMediaMute(app, false)
        MediaMute.update(app, listening = true, locked = false)
        assertFalse(muted())
        app.getSharedPreferences("media_mute", 0).edit().putBoolean("mutedByGalaxyLink", true).commit()
        audio.setIsStreamMute(AudioManager.STREAM_MUSIC, true)
        MediaMute.recover(app)
        assertFalse(muted())
    }
}
