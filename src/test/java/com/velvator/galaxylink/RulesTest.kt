package com.velvator.galaxylink

import com.velvator.galaxylink.ControlRules.Command
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    private fun ints(vararg v: Int) = StreamProtocol.ints(*v)

    @Test fun liveDragParseChecksSizesRangesSeqAndTime() {
        assertEquals(Command.DragBegin(7, 0, 1_000_000, 5), LiveDragRules.parse(105, ints(7, 0, 1_000_000, 5)))
        assertNull(LiveDragRules.parse(105, ints(7, 1_000_001, 0, 5)))
        assertNull(LiveDragRules.parse(105, ints(7, 0, 0)))
        assertEquals(Command.DragMove(7, 1, SwipeRules.Point(1, 2, 60_000)),
            LiveDragRules.parse(106, ints(7, 1, 1, 2, 60_000)))
        assertEquals(Command.DragEnd(7, 2, SwipeRules.Point(1, 2, 0)), LiveDragRules.parse(108, ints(7, 2, 1, 2, 0)))
        assertNull(LiveDragRules.parse(106, ints(7, 0, 1, 2, 3)))
        assertNull(LiveDragRules.parse(106, ints(7, 1, 1, 2, 60_001)))
        assertNull(LiveDragRules.parse(108, ints(7, 1, 1, -1, 3)))
        assertEquals(Command.DragHold(7, 1), LiveDragRules.parse(107, ints(7, 1)))
        assertNull(LiveDragRules.parse(107, ints(7, 0)))
        assertEquals(Command.DragCancel(7), LiveDragRules.parse(109, ints(7)))
        assertNull(LiveDragRules.parse(104, ints(7)))
    }

    @Test fun controlParseTapKeySwipe() {
        assertEquals(Command.Tap(0, 1_000_000), ControlRules.parse(102, ints(0, 1_000_000)))
        assertNull(ControlRules.parse(102, ints(-1, 5)))
        assertNull(ControlRules.parse(102, ints(5)))
        assertEquals(Command.Key(ControlRules.KEY_RECENTS), ControlRules.parse(104, ints(3)))
        assertNull(ControlRules.parse(104, ints(4)))
        assertEquals(Command.Swipe(listOf(SwipeRules.Point(1, 2, 0), SwipeRules.Point(3, 4, 60_000))),
            ControlRules.parse(103, ints(1, 2, 0, 3, 4, 60_000)))
        assertEquals(Command.DragCancel(1), ControlRules.parse(109, ints(1)))
        assertNull(ControlRules.parse(111, ByteArray(0)))
        assertNull(ControlRules.parse(103, ByteArray(5)))
    }

    @Test fun swipeMustStartAtZeroNeverFallAndFitAGesture() {
        val p = { t: Int -> SwipeRules.Point(5, 5, t) }
        assertTrue(SwipeRules.valid(listOf(p(0), p(0))))
        assertFalse(SwipeRules.valid(listOf(p(0))))
        assertFalse(SwipeRules.valid(listOf(p(1), p(2))))
        assertFalse(SwipeRules.valid(listOf(p(0), p(5), p(4))))
        assertFalse(SwipeRules.valid(listOf(p(0), p(60_001))))
        assertFalse(SwipeRules.valid(List(SwipeRules.MAX_POINTS + 1) { p(it) }))
        assertEquals(1L, SwipeRules.durationMs(listOf(p(0), p(0))))
        assertEquals(1079f, SwipeRules.toPixels(1_000_000, 1080))
    }

    @Test fun livenessBounds() {
        assertTrue(Liveness.fresh(1_000, 6_000))
        assertFalse(Liveness.fresh(1_000, 6_001))
        assertFalse(Liveness.fresh(0, 1))
        assertFalse(Liveness.stalled(1_000, 6_000))
        assertTrue(Liveness.stalled(1_000, 6_001))
        assertFalse(Liveness.stalled(0, 99_999))
    }

    @Test fun muteStepOwnsOverridesAndReleases() {
        val none = MuteRules.State()
        assertEquals(MuteRules.State(owned = true) to MuteRules.Action.MUTE, MuteRules.step(none, true, false))
        assertEquals(none to MuteRules.Action.NONE, MuteRules.step(none, true, true))
        val owned = MuteRules.State(owned = true)
        assertEquals(none to MuteRules.Action.UNMUTE, MuteRules.step(owned, false, true))
        assertEquals(MuteRules.State(overridden = true) to MuteRules.Action.NONE, MuteRules.step(owned, true, false))
        assertEquals(MuteRules.Action.NONE, MuteRules.step(MuteRules.State(overridden = true), true, false).second)
        assertFalse(MuteRules.wanted(true, true, false, volumeFixed = true))
    }

    @Test fun statsSnapshotLayout() {
        val before = LiveDragStats.snapshot()
        val summary = { r: LiveDragRules.End -> LiveDragRules.Summary(r, 10, 2, LiveDragRules.Active.LIFT, 3, 4, 5, 6, 7) }
        LiveDragStats.started(); LiveDragStats.refused()
        repeat(LiveDragStats.RECENT) { LiveDragStats.ended(summary(LiveDragRules.End.WATCHDOG)) }
        LiveDragStats.ended(summary(LiveDragRules.End.RELEASED))
        val s = LiveDragStats.snapshot()
        assertEquals(10 + 1 + 9 * LiveDragStats.RECENT, s.size)
        assertEquals(1, s[0] - before[0])
        assertEquals(1, s[1] - before[1])
        assertEquals(3, s[4] - before[4])
        assertEquals(1, s[9] - before[9])
        assertEquals(3, s[10])
        assertArrayEquals(intArrayOf(0, 10, 2, 4, 3, 4), s.copyOfRange(11, 17))
        assertArrayEquals(intArrayOf(5, 6, 7), s.copyOfRange(29, 32))
    }

    @Test fun pairingCodeFromFingerprintDisplayAndNormalize() {
        val code = PairingCode.fromFingerprint(byteArrayOf(0x18, 0, 0, 0, 0, 0, 0, 0x10, 9))
        assertEquals("300000000001", code)
        assertEquals("3000-0000-0001", PairingCode.display(code))
        assertEquals("ABCDEFGH1JK1", PairingCode.normalize(" abcd-efgh-ijkl "))
        assertEquals("000000000000", PairingCode.normalize("OOOO OOOO OOOO"))
        assertNull(PairingCode.normalize("ABCDEFGHJKMU"))
        assertNull(PairingCode.normalize("ABCDEFGHJKM"))
    }

    @Test fun pairingWindowOpensExpiresAndAdmitsOneHandshake() {
        var now = 1_000L
        val w = PairingWindow { now }
        assertFalse(w.begin())
        w.open()
        assertTrue(w.begin())
        assertFalse(w.begin())
        w.abandon()
        assertTrue(w.isOpen())
        assertTrue(w.begin())
        w.finish()
        assertFalse(w.isOpen())
        w.open()
        now += PairingWindow.OPEN_MS
        assertFalse(w.begin())
        w.open(); w.close()
        assertFalse(w.isOpen())
    }

    @Test fun pairedDevicesAddFindForget() {
        var store = setOf("short|skipped", "x".repeat(64))
        val devices = PairedDevices({ store }, { store = it })
        val a = ByteArray(32) { 1 }
        val b = ByteArray(32) { 2 }
        devices.add("Vision|Pro", a)
        devices.add("B", b)
        assertEquals(listOf("", "Vision Pro", "B").sorted(), devices.list().map { it.name }.sorted())
        assertEquals("Vision Pro", devices.find(a)?.name)
        assertNull(devices.find(ByteArray(31) { 1 }))
        assertTrue(runCatching { devices.add("x", ByteArray(31)) }.isFailure)
        devices.forget(PairedDevices.hash(a))
        assertNull(devices.find(a))
        assertEquals("B", devices.find(b)?.name)
        devices.forgetAll()
        assertTrue(devices.list().isEmpty())
    }
}
