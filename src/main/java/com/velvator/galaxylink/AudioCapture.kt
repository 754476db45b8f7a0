/*
 * Captures the media and game sound other apps play, through the screen-capture grant, and
 * encodes it to AAC-LC at 48 kHz stereo. The audio config packet (6) is ready when construction
 * returns; one thread then reads PCM into the encoder and hands each encoded frame on as an audio
 * packet (7) timed by the samples read.
 */
package com.velvator.galaxylink

import android.annotation.SuppressLint
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.MediaProjection
import com.velvator.galaxylink.StreamProtocol.Packet

/**
 * Construction leaves recording, the encoder and the reading thread all running, so the owner must
 * call release to stop them; the sink is called on that thread, never on the caller's. Properties
 * initialise in declaration order, so record, codec and config all exist before init starts
 * recording.
 */
class AudioCapture(projection: MediaProjection, private val sink: (Packet) -> Unit) {
    companion object {
        const val SAMPLE_RATE = 48_000
        const val CHANNELS = 2
        private const val BIT_RATE = 128_000
        /** AAC's sampling-frequency index for 48 kHz. */
        private const val FREQUENCY_INDEX = 3
        /**
         * A 16-bit stereo frame takes 2 bytes per sample times 2 channels, which is 4 bytes; loop
         * divides byte counts by this to count sample frames for timestamps.
         */
        private const val FRAME_BYTES = 2 * CHANNELS
    }

    @SuppressLint("MissingPermission") // StreamService checks RECORD_AUDIO first.
    private val record = AudioRecord.Builder()
        .setAudioFormat(AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
            .build())
        .setAudioPlaybackCaptureConfig(AudioPlaybackCaptureConfiguration.Builder(projection)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .build())
        .build()

    /**
     * The encoder is configured with no surface or crypto and started at once, so its input
     * buffers are ready when the thread begins.
     */
    private val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
        configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNELS).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
        }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        start()
    }

    /** Sample rate and channels, then the two-byte AudioSpecificConfig: AAC-LC, 48 kHz, stereo. */
    val config: Packet = run {
        // Bit layout: a 5-bit object type in bits 15 to 11, a 4-bit frequency index in bits 10 to
        // 7 and a 4-bit channel count in bits 6 to 3. With AAC-LC as 2: 0x1000 or 0x180 or 0x10
        // gives 0x1190, sent as bytes 0x11, 0x90.
        val asc = (MediaCodecInfo.CodecProfileLevel.AACObjectLC shl 11) or
            (FREQUENCY_INDEX shl 7) or (CHANNELS shl 3)
        Packet(6, 0, StreamProtocol.ints(SAMPLE_RATE, CHANNELS) +
            byteArrayOf((asc shr 8).toByte(), asc.toByte()))
    }

    /**
     * Volatile because release writes the flag on another thread while loop reads it.
     */
    @Volatile private var running = true
    private val thread: Thread

    init {
        record.startRecording()
        thread = Thread({ loop() }, "GalaxyLinkAudio").apply { start() }
    }

    private fun loop() {
        val pcm = ByteArray(4096)
        val info = MediaCodec.BufferInfo()
        var frames = 0L
        while (running) {
            // The 10 ms timeout (given in microseconds) keeps the loop checking running even when
            // no input buffer frees up.
            val input = codec.dequeueInputBuffer(10_000)
            if (input >= 0) {
                val buffer = codec.getInputBuffer(input) ?: break
                buffer.clear()
                // A negative read error becomes 0, so an empty buffer is queued and the frame
                // count does not move.
                val read = record.read(pcm, 0, minOf(pcm.size, buffer.remaining())).coerceAtLeast(0)
                buffer.put(pcm, 0, read)
                // The timestamp counts samples, not wall time. A full 4096-byte read adds 1024
                // frames, so the next buffer is stamped 21333 µs later.
                codec.queueInputBuffer(input, 0, read, frames * 1_000_000 / SAMPLE_RATE, 0)
                frames += read / FRAME_BYTES
            }
            // Drains every output that is ready without waiting; any negative result, such as
            // try-again or a format change, ends the drain.
            while (running) {
                val output = codec.dequeueOutputBuffer(info, 0)
                if (output < 0) break
                val buffer = codec.getOutputBuffer(output)
                if (buffer != null && info.size > 0 &&
                    info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                    val bytes = ByteArray(info.size)
                    buffer.position(info.offset)
                    buffer.get(bytes)
                    sink(Packet(7, info.presentationTimeUs, bytes))
                }
                // Every dequeued buffer is returned, including skipped ones; otherwise the encoder
                // would run out of output buffers.
                codec.releaseOutputBuffer(output, false)
            }
        }
    }

    fun release() {
        running = false
        // Waits at most half a second for the loop to see the flag. The stop calls are wrapped so
        // that release still runs if stopping throws.
        thread.join(500)
        runCatching { record.stop() }
        record.release()
        runCatching { codec.stop() }
        codec.release()
    }
}
