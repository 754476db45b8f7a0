package com.velvator.galaxylink

import com.velvator.galaxylink.stubs.HomeWifi
import com.velvator.galaxylink.stubs.KeyStoreStub
import com.velvator.galaxylink.stubs.Viewer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class SecureLinkTest {
    private val address = HomeWifi.address
    private var store = emptySet<String>()
    private val devices = PairedDevices({ store }, { store = it })
    private val window = PairingWindow { System.nanoTime() / 1_000_000 }
    private var answer = true
    private val events = LinkedBlockingQueue<String>()
    private val commands = LinkedBlockingQueue<ControlRules.Command>()
    private lateinit var server: StreamServer

    @Before fun start() {
        KeyStoreStub.install()
        server = StreamServer(InetAddress.getByName(address), DeviceIdentity.serverContext(),
            SecureHandshake(devices, window, { events += "paired $it" }, { name, _ -> events += "ask $name"; answer }),
            { viewers += "$it" }, {}, { 1234 },
            { connected, muted -> if (connected) events += "audio $muted" },
            { connected, on, declined -> if (connected) events += "control $on $declined" },
            { commands += it }, { events += "device $it" }, {}, { events += "security" })
    }

    @After fun stop() = server.close()

    private val viewers = LinkedBlockingQueue<String>()

    private fun event(prefix: String): String {
        val deadline = System.currentTimeMillis() + 5_000
        while (true) events.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
            ?.let { if (it.startsWith(prefix)) return it } ?: throw AssertionError("no $prefix")
    }

    private fun pair(): ByteArray {
        window.open()
        val viewer = Viewer(address)
        val (reply, token) = viewer.pair("Vision", PairingCode.display(DeviceIdentity.pairingCode()))
        viewer.close()
        assertEquals(0, reply)
        return token!!
    }

    @Test fun pairingThenReconnectAndRefusals() {
        val token = pair()
        assertEquals("Vision", devices.find(token)?.name)
        assertEquals("paired ${PairedDevices.hash(token)}", event("paired"))
        assertFalse(window.isOpen())
        assertEquals(2, Viewer(address).pair("Other", DeviceIdentity.pairingCode()).first)
        window.open()
        answer = false
        assertEquals(3, Viewer(address).pair("Other", DeviceIdentity.pairingCode()).first)
        assertTrue(window.isOpen() && window.begin())
        assertEquals(1, Viewer(address).connect(ByteArray(32)))
        assertEquals(0, Viewer(address).connect(token))
        assertEquals("device ${PairedDevices.hash(token)}", event("device"))
    }

    @Test fun loopbackPeerIsRefused() {
        assertTrue(runCatching { Viewer(address, "127.0.0.1").connect(ByteArray(32)) }.isFailure)
        assertNull(viewers.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test fun streamReplayStatusCommandsAndStats() {
        val token = pair()
        server.sendSessionInfo(byteArrayOf(9))
        server.send(StreamProtocol.format(640, 480, 1))
        server.send(StreamProtocol.Packet(2, 0, byteArrayOf(2)))
        server.sendControlState(5)
        server.send(StreamProtocol.Packet(6, 0, byteArrayOf(6)))
        // Frames sent with no viewer are not reported to the next one.
        repeat(3) { server.send(StreamProtocol.Packet(4, 0, byteArrayOf(4))) }
        Thread.sleep(1_100)
        val viewer = Viewer(address)
        assertEquals(0, viewer.connect(token))
        val (magic, version) = viewer.readHello()
        assertArrayEquals(StreamProtocol.MAGIC, magic)
        assertEquals(9, version)
        assertEquals(listOf(6, 9, 1, 2, 8), List(5) { viewer.read().type })
        // The replay can arrive before the server makes this connection its current viewer, and
        // stats go to the current viewer only.
        val early = generateSequence { viewer.read() }.first { it.type == 5 }
        assertTrue(early.payload.take(4).all { it == 0.toByte() })
        server.send(StreamProtocol.Packet(3, 77, byteArrayOf(3)))
        assertEquals(77L, generateSequence { viewer.read() }.first { it.type == 3 }.ptsMicros)

        viewer.send(101, byteArrayOf(1, 1, 1))
        assertEquals("audio true", event("audio"))
        assertEquals("control true true", event("control"))
        viewer.send(102, StreamProtocol.ints(10, 20))
        viewer.send(105, StreamProtocol.ints(1, 30, 40, 0))
        assertEquals(ControlRules.Command.Tap(10, 20), commands.poll(5, TimeUnit.SECONDS))
        assertEquals(ControlRules.Command.DragBegin(1, 30, 40, 0), commands.poll(5, TimeUnit.SECONDS))

        val stats = generateSequence { viewer.read() }.first { it.type == 5 }
        assertArrayEquals(StreamProtocol.ints(1, 0, 1234, 0, *LiveDragStats.snapshot()), stats.payload)

        viewers.clear()
        val second = Viewer(address)
        assertEquals(0, second.connect(token))
        assertNotNull(second.readHello())
        assertEquals(listOf("null", address), List(2) { viewers.poll(5, TimeUnit.SECONDS) })
        assertTrue(runCatching { while (true) viewer.read() }.isFailure)
    }

    @Test fun closeDoesNotWaitForAViewerThatStoppedReading() {
        val token = pair()
        val viewer = Viewer(address)
        assertEquals(0, viewer.connect(token))
        server.send(StreamProtocol.format(640, 480, 1))
        repeat(4) { server.send(StreamProtocol.Packet(3, 0, ByteArray(4 shl 20))) }
        Thread.sleep(500)
        val closing = thread { server.close() }
        closing.join(2_000)
        viewer.close()
        assertFalse(closing.isAlive)
    }
}
