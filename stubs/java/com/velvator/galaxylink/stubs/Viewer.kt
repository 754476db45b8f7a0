/*
 * Stand-in for the headset (the viewer): a plain JVM program, no Robolectric. It connects over
 * TLS 1.3 to ADDRESS:27183, pairs (checking the typed code against the certificate it sees) or
 * reconnects with the saved token, then prints every packet that arrives, sends a status message
 * each second and turns typed lines into control messages.
 *
 *   viewer ADDRESS pair NAME CODE [muted] [control] [declined]
 *   viewer ADDRESS connect [muted] [control] [declined]
 *
 * Typed lines: tap X Y | swipe X1 Y1 X2 Y2 MS | back | home | recents | begin ID X Y T |
 * move ID SEQ X Y T | hold ID SEQ | end ID SEQ X Y T | cancel ID | status [muted] [control]
 * [declined] (what the status message says from then on) | bye. Coordinates are
 * millionths of the screen. The token is kept in the file GALAXYLINK_VIEWER_TOKEN names
 * (default target/viewer.token).
 */
package com.velvator.galaxylink.stubs

import com.velvator.galaxylink.ControlRules
import com.velvator.galaxylink.PairedDevices
import com.velvator.galaxylink.PairingCode
import com.velvator.galaxylink.StreamProtocol
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager

/** One TLS connection to the phone, in the framing of StreamProtocol. */
class Viewer(address: String, localAddress: String? = null) {
    private val socket: SSLSocket
    val input: DataInputStream
    private val output: DataOutputStream

    init {
        // The phone's certificate is self-signed; it is checked through the pairing code instead.
        val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = Unit
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }
        val context = SSLContext.getInstance("TLSv1.3").apply { init(null, arrayOf(trustAll), null) }
        socket = context.socketFactory.createSocket() as SSLSocket
        localAddress?.let { socket.bind(InetSocketAddress(it, 0)) }
        socket.connect(InetSocketAddress(address, 27183), 5_000)
        socket.soTimeout = 10_000
        socket.enabledProtocols = arrayOf("TLSv1.3")
        socket.startHandshake()
        input = DataInputStream(socket.inputStream)
        output = DataOutputStream(socket.outputStream)
    }

    /** The code the phone should show, from the certificate this connection sees. */
    fun serverCode(): String = PairingCode.fromFingerprint(MessageDigest.getInstance("SHA-256")
        .digest(socket.session.peerCertificates[0].encoded))

    /** Asks to pair; the phone's answer byte and, when accepted, the new token. */
    fun pair(name: String, code: String): Pair<Int, ByteArray?> {
        require(PairingCode.normalize(code) == serverCode()) { "The code doesn't match this phone" }
        output.writeByte(2)
        output.writeUTF(name)
        output.flush()
        // The phone's prompt waits up to 60 s for the owner's answer.
        socket.soTimeout = 60_000
        val answer = input.readUnsignedByte()
        socket.soTimeout = 10_000
        return answer to if (answer == 0) ByteArray(PairedDevices.TOKEN_BYTES).also { input.readFully(it) } else null
    }

    /** Reconnects with a saved token; the phone's answer byte. */
    fun connect(token: ByteArray): Int {
        output.writeByte(1)
        output.write(token)
        output.flush()
        return input.readUnsignedByte()
    }

    /** MAGIC and the protocol version, sent first after acceptance. */
    fun readHello(): Pair<ByteArray, Int> = ByteArray(4).also { input.readFully(it) } to input.readUnsignedByte()

    fun read(): StreamProtocol.Packet {
        val type = input.readUnsignedByte()
        val pts = input.readLong()
        val payload = ByteArray(input.readInt()).also { input.readFully(it) }
        return StreamProtocol.Packet(type, pts, payload)
    }

    @Synchronized fun send(type: Int, payload: ByteArray) {
        output.writeByte(type)
        output.writeLong(0)
        output.writeInt(payload.size)
        output.write(payload)
        output.flush()
    }

    fun close() = runCatching { socket.close() }

    companion object {
        @Volatile private var status = ByteArray(3)
        private val tokenFile = File(System.getenv("GALAXYLINK_VIEWER_TOKEN") ?: "target/viewer.token")

        @JvmStatic fun main(args: Array<String>) {
            if (args.size < 2) return println("viewer ADDRESS pair NAME CODE | connect [muted] [control] [declined]")
            val viewer = Viewer(args[0])
            val flags = args.drop(if (args[1] == "pair") 4 else 2)
            val answer = if (args[1] == "pair") {
                println("Phone's code: ${PairingCode.display(viewer.serverCode())}")
                viewer.pair(args[2], args[3]).also { (_, token) -> token?.let { tokenFile.writeBytes(it) } }.first
            } else viewer.connect(tokenFile.readBytes())
            if (answer != 0) return println("Refused: $answer")
            val (magic, version) = viewer.readHello()
            println("Connected: ${String(magic)} version $version")
            status = statusOf(flags)
            Thread {
                while (true) { runCatching { viewer.send(101, status) }.onFailure { return@Thread }; Thread.sleep(1000) }
            }.apply { isDaemon = true }.start()
            Thread {
                try { while (true) println(describe(viewer.read())) }
                catch (e: IOException) { println("Disconnected"); System.exit(0) }
            }.apply { isDaemon = true }.start()
            generateSequence(::readLine).forEach { line -> command(line.trim().split(Regex("\\s+")))?.let { (type, payload) ->
                viewer.send(type, payload)
                if (type == 101) status = payload
                if (type == 110) { viewer.close(); return }
            } ?: println("?") }
        }

        private fun bit(on: Boolean): Byte = if (on) 1 else 0

        private fun statusOf(flags: List<String>) =
            byteArrayOf(bit("muted" in flags), bit("control" in flags), bit("declined" in flags))

        /** A typed line as a message type and payload, or null. */
        private fun command(words: List<String>): Pair<Int, ByteArray>? {
            if (words[0] == "status") return 101 to statusOf(words.drop(1))
            val n = words.drop(1).map { it.toIntOrNull() ?: return null }.toIntArray()
            val type = when (words[0]) {
                "tap" -> 102
                "swipe" -> return if (n.size == 5) 103 to StreamProtocol.ints(n[0], n[1], 0, n[2], n[3], n[4]) else null
                "back" -> return 104 to StreamProtocol.ints(ControlRules.KEY_BACK)
                "home" -> return 104 to StreamProtocol.ints(ControlRules.KEY_HOME)
                "recents" -> return 104 to StreamProtocol.ints(ControlRules.KEY_RECENTS)
                "begin" -> 105
                "move" -> 106
                "hold" -> 107
                "end" -> 108
                "cancel" -> 109
                "bye" -> 110
                else -> return null
            }
            return type to StreamProtocol.ints(*n)
        }

        private fun describe(p: StreamProtocol.Packet): String {
            val ints = ByteBuffer.wrap(p.payload).let { b -> IntArray(p.payload.size / 4) { b.int } }
            return "packet ${p.type}, ${p.payload.size} bytes" + when (p.type) {
                1 -> ": format ${ints[0]}x${ints[1]}, generation ${ints[2]}"
                5 -> ": ${ints[0]} fps, dropped ${ints[1]}, ${ints[2]} bit/s, audio dropped ${ints[3]}, " +
                    "drags started ${ints[4]}, ended ${ints.slice(5..12)}, refused ${ints[13]}"
                8 -> ": control state ${ints[0]}"
                9 -> ": screen ${ints[0]}x${ints[1]}, generation ${ints[2]}, " +
                    String(p.payload, 12, p.payload.size - 12, Charsets.UTF_8)
                else -> ""
            }
        }
    }
}
