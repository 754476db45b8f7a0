/*
 * Accepts TLS 1.3 connections on a fixed port, drops any that are not from a local network, and
 * authenticates each survivor on its own thread before making it the single current Viewer,
 * closing the one before it. Producers call send, sendSessionInfo and sendControlState. The server
 * caches the latest format, config, audio config, control state and session info so that each new
 * Viewer gets them replayed. Each Viewer has bounded video and audio queues drained by one writer
 * thread, and a reader thread that reports the viewer's messages through the constructor
 * callbacks. A one-second ticker sends statistics and control state, and checkViewer closes a
 * stalled viewer or withdraws its consent.
 */
package com.velvator.galaxylink

import android.os.SystemClock
import android.util.Log
import com.velvator.galaxylink.StreamProtocol.Packet
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import java.net.Socket

/**
 * The LAN endpoint: waits for the viewer over TLS on the home network, then
 * feeds it the encoded stream. One viewer at a time; a newer connection
 * replaces the older one.
 *
 * Everything on this port is TLS 1.3, and the viewer has to pass
 * SecureHandshake before anything is served.
 *
 * Handshakes run on their own thread, one per connection attempt, so a client
 * that connects and then says nothing cannot freeze the accept loop and lock
 * the real viewer out. Only a few handshakes may run at once and a short
 * deadline cuts off anything that stalls.
 */
class StreamServer(
    bindAddress: InetAddress,
    tls: SSLContext,
    private val handshake: SecureHandshake,
    private val onViewer: (String?) -> Unit,
    private val requestKeyFrame: () -> Unit,
    private val bitRate: () -> Int,
    private val onViewerAudio: (connected: Boolean, muted: Boolean) -> Unit,
    private val onViewerControl: (connected: Boolean, enabled: Boolean, declined: Boolean) -> Unit,
    private val onCommand: (ControlRules.Command) -> Unit,
    private val onViewerDevice: (hash: String?) -> Unit,
    private val onGoodbye: () -> Unit,
    private val onSecurityFailure: () -> Unit,
) {
    companion object {
        private const val TAG = "GalaxyLink"

        /** Video packets buffered before the viewer counts as behind. */
        private const val QUEUE_SIZE = 30

        /** Audio packets buffered; the oldest is dropped when full. */
        private const val AUDIO_QUEUE_SIZE = 30

        /** Most handshakes allowed at once. Small so nothing can stack up. */
        private const val MAX_HANDSHAKES = 4

        /** Largest payload accepted from the viewer. Refuse more than that. */
        private const val MAX_CLIENT_PACKET = 4096

        /**
         * Finish the security exchange within this window or hang up, so a
         * client that connected and went silent cannot sit there holding a slot.
         */
        private const val HANDSHAKE_TIMEOUT_MS = 15_000
    }

    /**
     * Listens only on bindAddress, with a backlog of 4 pending connections, so a burst of connects
     * beyond that is refused by the platform before acceptLoop sees it.
     */
    private val server = tls.serverSocketFactory.createServerSocket(
        27183, 4, bindAddress,
    ) as SSLServerSocket

    init {
        // Set before the acceptor thread is created further down, so no connection is ever
        // accepted with an older protocol enabled; a client without TLS 1.3 fails in
        // startHandshake inside authenticate.
        server.enabledProtocols = arrayOf("TLSv1.3")
    }

    /**
     * Replaced only under the lock in authenticate and cleared only by that viewer's own close.
     * Send paths and the ticker read it without the lock, so they may briefly hold a viewer that
     * has just closed; its offer methods then return early because open is false.
     */
    @Volatile
    private var viewer: Viewer? = null

    /** Agreeing a key costs CPU, so bound how many run at once. */
    private val handshakes = AtomicInteger()

    @Volatile
    private var running = true

    /** Encoded frames since the last tick, reported back to the viewer each second. */
    private val encodedFrames = AtomicInteger()

    /**
     * The latest packet of each kind that a new decoder needs before it can start. send writes
     * them and Viewer init replays them. A new format (type 1) clears lastConfig, so a config
     * belonging to the previous format is never replayed after it.
     */
    @Volatile private var lastFormat: Packet? = null
    @Volatile private var lastConfig: Packet? = null
    @Volatile private var lastAudioConfig: Packet? = null
    @Volatile private var lastControlState: Packet? = null
    /** Device identity for this session, replayed to every new viewer. */
    @Volatile private var lastSessionInfo: Packet? = null
    /**
     * A single thread, so statistics, control state and checkViewer never run at the same time as
     * each other.
     */
    private val ticker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    /**
     * Property initialisers run in order, so server exists and its protocols are restricted before
     * this thread starts accepting.
     */
    private val acceptor = Thread({ acceptLoop() }, "GalaxyLinkAccept").apply { start() }

    init {
        // The first run is one second after construction, then one second after each run finishes.
        // getAndSet(0) makes each report cover only the frames since the previous tick; 30 sends
        // of type 3 or 4 in that second report 30.
        ticker.scheduleWithFixedDelay({
            val frames = encodedFrames.getAndSet(0)
            viewer?.offerStats(frames, bitRate())
            // Control state rides the same slow beat. It is state resent whole,
            // and a late copy tells the truth again, so nothing is owed to it.
            lastControlState?.let { viewer?.offerBestEffort(it) }
            checkViewer()
        }, 1, 1, TimeUnit.SECONDS)
    }

    /**
     * The only place that turns "no status for a while" and "stopped reading"
     * into an actual decision; the rules themselves are in [Liveness] where they can be tested.
     * Runs on the ticker rather than the network callback because silence is not an event.
     */
    private fun checkViewer() {
        // With no viewer both consents are reported withdrawn on every tick, so these callbacks
        // receive the same false values again and again.
        val current = viewer ?: run {
            onViewerAudio(false, false)
            onViewerControl(false, false, false)
            return
        }
        val now = SystemClock.elapsedRealtime()
        // writingSince is nonzero only while the writer is inside a write or a flush, so only a
        // write that is actually blocked can count as stalled. close clears the viewer and fires
        // the disconnect callbacks because this is still the current viewer.
        if (Liveness.stalled(current.writingSince, now)) {
            Log.i(TAG, "Viewer stopped reading; closing the connection")
            current.close()
            return
        }
        // Derived, not stored: a viewer that quietly stops talking withdraws
        // its consent the same second, without anything having to notice.
        val fresh = Liveness.fresh(current.lastStatusAt, now)
        // lastStatusAt stays 0 until the first status message arrives, so freshness depends only
        // on what the viewer has sent, never on when it connected.
        onViewerAudio(fresh, current.muted)
        // Both halves of consent share that one answer:
        // control counts as "on" only while the viewer both enables it AND recently proved it is there.
        onViewerControl(fresh, current.controlOn, current.declined)
    }

    /**
     * Device identity. It is cached and replayed whenever the viewer
     * reconnects mid-session.
     */
    fun sendSessionInfo(payload: ByteArray) {
        val packet = StreamProtocol.sessionInfo(payload)
        // Cached before it is offered. A viewer created between these two lines gets the packet
        // from the replay in its init and may also get it from the offer, so it can receive it
        // twice.
        lastSessionInfo = packet
        viewer?.offerBestEffort(packet)
    }

    /** Current control state flags, cached and replayed to every new viewer. */
    fun sendControlState(flags: Int) {
        val packet = StreamProtocol.controlState(flags)
        lastControlState = packet
        viewer?.offerBestEffort(packet)
    }

    /**
     * Caches are updated before queuing so a viewer built concurrently replays the newest values.
     * Types 3 and 4 are counted for statistics even when no viewer exists or the viewer discards
     * them.
     */
    fun send(packet: Packet) {
        when (packet.type) {
            1 -> { lastFormat = packet; lastConfig = null }
            2 -> lastConfig = packet
            6 -> lastAudioConfig = packet
            3, 4 -> encodedFrames.incrementAndGet()
        }
        // Audio is the one part of the stream that is NOT recoverable by
        // waiting. Give it its own queue so it can only ever lose to itself,
        // never drown behind video.
        if (packet.type == 7 || packet.type == 6) {
            // Types 6 and 7 go to the audio queue, so video backlog can never delay or evict them.
            viewer?.offerAudio(packet)
        } else {
            viewer?.offer(packet)
        }
    }

    /**
     * server.close in close makes accept throw an IOException, which is the normal way this loop
     * ends.
     */
    private fun acceptLoop() {
        while (running) {
            val socket = try {
                server.accept()
            } catch (e: IOException) {
                return
            }
            // A connection from outside the home network is never a viewer and
            // never a probe worth answering.
            val address = socket.inetAddress
            // Java treats 10/8, 172.16/12 and 192.168/16 as site-local and 169.254/16 and
            // fe80::/10 as link-local. Loopback and public addresses are neither, so they are
            // refused.
            if (!address.isSiteLocalAddress && !address.isLinkLocalAddress) {
                Log.w(TAG, "Refused a viewer outside the home network")
                runCatching { socket.close() }
                continue
            }
            // Bound concurrent handshakes. The handshake runs off the accept
            // loop, so even a connect-and-say-nothing cannot block the real
            // viewer behind it.
            if (handshakes.incrementAndGet() > MAX_HANDSHAKES) {
                handshakes.decrementAndGet()
                runCatching { socket.close() }
                continue
            }
            Thread({ authenticate(socket) }, "GalaxyLinkHandshake").start()
        }
    }

    private fun authenticate(socket: Socket) {
        val address = socket.inetAddress.hostAddress ?: "?"
        try {
            // The timeout applies to each blocking read during both the TLS handshake and
            // SecureHandshake.run. A silent client gets a SocketTimeoutException after 15 s, which
            // the catch below treats as an ordinary failure.
            socket.soTimeout = HANDSHAKE_TIMEOUT_MS
            (socket as SSLSocket).startHandshake()
            val input = DataInputStream(socket.getInputStream())
            val output = socket.getOutputStream()

            val result = handshake.run(input, output, address)
            if (result is SecureHandshake.Result.Refused) {
                Log.i(TAG, "Refused a viewer (reason ${result.reason})")
                runCatching { socket.close() }
                // onSecurityFailure fires for refusals and TLS handshake exceptions only; timeouts
                // and other I/O errors are just logged.
                onSecurityFailure()
                return
            }
            val ok = result as SecureHandshake.Result.Accepted

            // The timeout is cleared so the reader can block indefinitely between viewer messages;
            // liveness is judged by the ticker instead.
            socket.soTimeout = 0
            // The lock serialises handshakes that finish together, so each one closes exactly the
            // viewer installed before it. The running check keeps a viewer that authenticated
            // after close began from being installed.
            synchronized(this) {
                if (!running) {
                    runCatching { socket.close() }
                    return
                }
                Log.i(
                    TAG,
                    if (ok.newlyPaired) "Paired and connected: ${ok.name}"
                    else "Connected: ${ok.name}",
                )
                // The old viewer is closed while it is still current, so its close fires
                // onViewer(null) and the other disconnect callbacks before the new Viewer's init
                // announces the new address. During that init viewer is null, so the new reader
                // ignores messages until the assignment.
                viewer?.close()
                viewer = Viewer(socket, ok.deviceHash)
            }
            // A new Viewer starts with waitingForKey set and discards deltas, so a key frame is
            // requested straight away.
            requestKeyFrame()
        } catch (e: Exception) {
            Log.i(TAG, "Handshake failed: ${e.javaClass.simpleName}")
            runCatching { socket.close() }
            if (e is SSLHandshakeException) onSecurityFailure()
        } finally {
            handshakes.decrementAndGet()
        }
    }

    /**
     * Stops accepting and ticking before closing the current viewer. Handshake threads already in
     * flight see running is false under the lock and close their own sockets.
     */
    fun close() {
        // Under the lock, so a handshake that passed its running check installs its viewer
        // before the close below, which then closes it.
        synchronized(this) { running = false }
        ticker.shutdownNow()
        runCatching { server.close() }
        viewer?.close()
        // Waits at most 500 ms for the accept loop, which ends once the closed server socket makes
        // accept throw.
        acceptor.join(500)
    }

    private inner class Viewer(
        private val socket: Socket,
        private val deviceHash: String,
    ) {
        /**
         * Shared by video, format, config, session info, control state and statistics, so a
         * backlog of frames can crowd out the best-effort packets.
         */
        private val queue = ArrayBlockingQueue<Packet>(QUEUE_SIZE)
        private val audioQueue = ArrayBlockingQueue<Packet>(AUDIO_QUEUE_SIZE)

        /**
         * Time this viewer started handing the network a buffer that has not
         * gone anywhere yet, or 0 when it is between writes. Waiting and
         * sending are told apart on purpose: a steady audio stream will
         * always trip a fixed-age test, so a busy stream could be torn down at
         * the exact moment it is healthiest. Only one thread writes, therefore
         * one value is enough.
         */
        @Volatile
        var writingSince = 0L
        /**
         * Counts only evicted type 7 packets and is reported in every statistics packet.
         */
        private val audioDropped = AtomicInteger()
        /**
         * Each offer adds a permit. The writer drains all of them after waking, so many offers
         * cause a single pass that empties both queues.
         */
        private val wake = Semaphore(0)
        @Volatile private var open = true
        /** Video is useless until the viewer can decode from a key frame. */
        @Volatile private var waitingForKey = true
        /** Frames the viewer should know it never received. */
        private val dropped = AtomicInteger()
        // Time of the last status message from the viewer, judged by the
        // ticker rather than by the reader thread that delivered it.
        @Volatile var lastStatusAt = 0L
        /**
         * Written by the reader from the latest status message and read by the ticker in
         * checkViewer.
         */
        @Volatile var muted = false
        @Volatile var controlOn = false
        @Volatile var declined = false

        private val writer = Thread({ writeLoop() }, "GalaxyLinkWriter").apply { start() }
        private val reader = Thread({ readLoop() }, "GalaxyLinkReader").apply { start() }

        init {
            onViewer(socket.inetAddress.hostAddress)
            onViewerDevice(deviceHash)
            // Configuration is not optional, the decoder cannot start without
            // it and a reconnect after the coded stream started would otherwise leave it frozen forever.
            lastSessionInfo?.let { queue.offer(it) }
            // The queues are still empty and hold 30 entries, so the five replayed packets always
            // fit, in the order session info, format, config, control state.
            lastFormat?.let { queue.offer(it) }
            lastConfig?.let { queue.offer(it) }
            // Same for sound: without the codec description the viewer cannot
            // build its decoder and every audio packet after it is undecodable.
            lastAudioConfig?.let { audioQueue.offer(it) }
            // The viewer must know the current state now, because it only
            // ever hears about later CHANGES and one lost packet would leave
            // it wrong forever.
            lastControlState?.let { queue.offer(it) }
            // Wakes the writer for the replayed packets. The writer thread was already started by
            // the property initialiser above.
            wake.release()
        }

        /** Best effort: dropped if the queue is full. */
        fun offerBestEffort(packet: Packet) {
            // Nothing is evicted to make room, unlike offer and offerAudio.
            if (open && queue.offer(packet)) wake.release()
        }

        fun offer(packet: Packet) {
            if (!open) return
            when (packet.type) {
                1, 2 -> {
                    // A new format or config restarts the decoder, so video has
                    // to restart from a key frame. If the queue is full, what is
                    // queued is stale anyway and gives way to this packet.
                    waitingForKey = true
                    // For example, with 30 queued deltas the queue is cleared and holds only this
                    // packet, which the writer sends next.
                    if (!queue.offer(packet)) {
                        queue.clear()
                        queue.offer(packet)
                    }
                    wake.release()
                    return
                }
                // A key frame clears waitingForKey before it is queued. If the queue then turns
                // out to be full, the branch below sets it again and discards this key frame along
                // with the rest.
                3 -> waitingForKey = false
                4 -> if (waitingForKey) {
                    // A delta references a frame the viewer never received.
                    // Showing it now would paint confident garbage, so count
                    // it as dropped and keep waiting for a standalone one.
                    dropped.incrementAndGet()
                    return
                }
            }
            if (!queue.offer(packet)) {
                // The viewer fell behind. Skip ahead to the next key frame so
                // the picture recovers quickly.
                Log.i(TAG, "Viewer fell behind; skipping to the next key frame")
                // A queue holding 28 frames and 2 other packets adds 28 plus 1 for the rejected
                // packet, so 29. Stats, control state and session info in the queue are discarded
                // without being counted.
                dropped.addAndGet(queue.count { it.type == 3 || it.type == 4 } + 1)
                queue.clear()
                // Format and config are queued again so the viewer restarts its decoder cleanly,
                // and waitingForKey drops deltas until the requested key frame arrives.
                lastFormat?.let { queue.offer(it) }
                lastConfig?.let { queue.offer(it) }
                waitingForKey = true
                requestKeyFrame()
            }
            wake.release()
        }

        /**
         * Sound must never be dropped silently. Losing one audio packet loses
         * PCM that existed once and is gone, unlike a video frame which the
         * viewer simply holds. When the queue is full the writer has stalled,
         * the stream is already broken and dropping one of these is the cost
         * of recovering, but it is counted so the skip shows up in the
         * statistics rather than happening without anyone knowing.
         */
        fun offerAudio(packet: Packet) {
            if (!open) return
            // poll frees one slot, but another caller can take it before the retry, so this loops
            // until the offer succeeds. An evicted type 6 packet is not counted as dropped.
            while (!audioQueue.offer(packet)) {
                // Drop the OLDEST, not this one. A full queue means the writer
                // has stopped draining, so everything already in it is stale
                // anyway, and by the time the writer resumes only the newest
                // packet is even worth sending.
                val candidate = audioQueue.poll()
                if (candidate != null && candidate.type == 7) audioDropped.incrementAndGet()
            }
            wake.release()
        }

        fun offerStats(encodedFps: Int, bitRate: Int) {
            // Always a NEWER value than whatever is queued, so losing an old
            // one is correct, this is best effort.
            if (!open) return
            // Reads the counters without resetting them, so dropped and audioDropped are running
            // totals for this viewer.
            val packet = StreamProtocol.stats(
                encodedFps, dropped.get(), bitRate,
                audioDropped.get(), LiveDragStats.snapshot(),
            )
            if (queue.offer(packet)) wake.release()
        }

        private fun writeLoop() {
            try {
                socket.tcpNoDelay = true
                val output = DataOutputStream(socket.getOutputStream().buffered(65_536))
                // The magic bytes and the byte 9 are always the first thing sent, before any
                // queued packet.
                output.write(StreamProtocol.MAGIC)
                output.writeByte(9)
                output.flush()

                while (open) {
                    // The 250 ms limit lets the loop notice open turning false even when nothing
                    // wakes it.
                    if (!wake.tryAcquire(250, TimeUnit.MILLISECONDS)) continue
                    wake.drainPermits()
                    while (open) {
                        // Sound first. Audio that arrives late plays wrongly,
                        // while a frame waiting a few milliseconds is invisible.
                        val packet = audioQueue.poll() ?: queue.poll() ?: break
                        writingSince = SystemClock.elapsedRealtime()
                        // Each packet goes out as a type byte, an 8-byte timestamp, a 4-byte
                        // length and the payload, big-endian per DataOutputStream.
                        output.writeByte(packet.type)
                        output.writeLong(packet.ptsMicros)
                        output.writeInt(packet.payload.size)
                        output.write(packet.payload)
                        // Only time the part that can actually wait on the viewer.
                        // Timing the whole loop would make a busy stream look
                        // stalled, because every entry has to start somewhere.
                        writingSince = 0L
                    }
                    // Writes mostly land in the 64 KiB buffer, so the flush is where a viewer that
                    // is not reading makes the writer block, and it is timed too.
                    writingSince = SystemClock.elapsedRealtime()
                    output.flush()
                    writingSince = 0L
                }
            } catch (e: IOException) {
                Log.i(TAG, "Viewer disconnected: ${e.javaClass.simpleName}")
            } finally {
                // Any exit, including an I/O error or open turning false, ends the whole viewer.
                close()
            }
        }

        private fun readLoop() {
            try {
                // Reads the same frame layout that writeLoop sends.
                val input = DataInputStream(socket.getInputStream().buffered())
                while (open) {
                    val type = input.readUnsignedByte()
                    // Timestamp field; the host has no use for it.
                    input.readLong()
                    val length = input.readInt()
                    // Nothing the viewer legitimately sends is near this large.
                    if (length < 0 || length > MAX_CLIENT_PACKET) return
                    val payload = ByteArray(length)
                    input.readFully(payload)
                    // A superseded viewer is still pumping its reader until its
                    // socket closes. Its messages must not be able to change
                    // anything about the stream the CURRENT viewer is getting.
                    if (viewer !== this) continue
                    // ONE message tells the host both things the display said.
                    // They describe the same conversation, so they travel
                    // together rather than as two heartbeats that could
                    // disagree.
                    if (type == 101 && length >= 1) {
                        muted = payload[0] != 0.toByte()
                        // For example, a payload of 0,1 gives muted false and controlOn true, and
                        // a payload of 1 gives muted true with control off.
                        controlOn = length >= 2 && payload[1] != 0.toByte()
                        // The third byte is optional, so a viewer that omits it
                        // is never read as having declined.
                        declined = length >= 3 && (payload[2].toInt() and 1) != 0
                        lastStatusAt = SystemClock.elapsedRealtime()
                        // The callbacks run at once instead of waiting for the next tick;
                        // afterwards checkViewer keeps them current from lastStatusAt.
                        onViewerAudio(true, muted)
                        onViewerControl(true, controlOn, declined)
                    } else if (type == 110) {
                        onGoodbye()
                    } else if (type in 102..109) {
                        // One door in: every control message goes through
                        // ControlRules, and anything that does not parse is ignored.
                        ControlRules.parse(type, payload)?.let(onCommand)
                    }
                }
            } catch (e: IOException) {
                // The viewer dropped or closed the socket; the write loop has the same socket.
                // Whichever blocks first hits an IOException, so both mean: tear down and wait for a new viewer.
            } finally {
                close()
            }
        }

        fun close() {
            // The open check lets the writer, the reader, the ticker and the server all call
            // close; normally only the first call acts.
            if (!open) return
            open = false
            // A TLS socket's close first sends its closing record, which waits for a writer that is
            // blocked on a viewer that stopped reading, so the close runs on its own thread. Once
            // it is through, the other blocked loop thread fails with an IOException and both end.
            Thread({ runCatching { socket.close() } }, "GalaxyLinkClose").start()
            // A viewer that has already been replaced closes quietly, so it never clears the state
            // of its successor. The check and the clear hold the lock that installs a successor.
            synchronized(this@StreamServer) {
                if (viewer === this) {
                    viewer = null
                    onViewer(null)
                    // Nobody is watching any more: no audio, no control, no device.
                    onViewerAudio(false, false)
                    onViewerControl(false, false, false)
                    onViewerDevice(null)
                }
            }
        }
    }
}
