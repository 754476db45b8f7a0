/*
 * Stand-in for the phone's hardware encoders, on top of Robolectric's ShadowMediaCodec. The
 * encoders registered here copy each input buffer to the output. An encoder fed from an input
 * surface (the virtual display's target) gets no input buffers from the app, so this shadow fills
 * each free input buffer with a frame FRAME_MS later: first the codec config, then a key frame,
 * then deltas, with a key frame again whenever a sync frame is requested.
 */
package com.velvator.galaxylink.stubs

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Bundle
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@Implements(MediaCodec::class)
class SurfaceEncoderStub : ShadowMediaCodec() {
    @RealObject private lateinit var codec: MediaCodec
    @Volatile private var surfaceFed = false
    @Volatile private var keyWanted = true
    private var frames = 0L

    companion object {
        const val FRAME_MS = 30L
        private val feeder = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }

        /** Registers the H.264 and AAC encoders; Robolectric clears them between tests. */
        fun install() {
            for (type in listOf(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC))
                addEncoder(type, CodecConfig(65_536, 65_536) { input, output -> output.put(input) })
        }
    }

    @Implementation
    protected fun createInputSurface(): Surface {
        surfaceFed = true
        return Surface(SurfaceTexture(0))
    }

    @Implementation
    protected fun setParameters(params: Bundle) {
        if (params.containsKey(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) keyWanted = true
    }

    /** Input-buffer events of a surface-fed encoder become frames; all others go to the app. */
    @Implementation
    protected fun postEventFromNative(what: Int, arg1: Int, arg2: Int, obj: Any?) {
        if (surfaceFed && what == 1 && arg1 == 1) feeder.schedule({ frame(arg2) }, FRAME_MS, TimeUnit.MILLISECONDS)
        else reflector(CodecReflector::class.java, codec).postEventFromNative(what, arg1, arg2, obj)
    }

    @ForType(MediaCodec::class)
    private interface CodecReflector {
        @Direct fun postEventFromNative(what: Int, arg1: Int, arg2: Int, obj: Any?)
    }

    /** What the display drew since the last frame, as the encoder would hand it on. */
    private fun frame(index: Int) {
        val flags = when {
            frames == 0L -> MediaCodec.BUFFER_FLAG_CODEC_CONFIG
            keyWanted -> MediaCodec.BUFFER_FLAG_KEY_FRAME.also { keyWanted = false }
            else -> 0
        }
        runCatching {
            val buffer = codec.getInputBuffer(index) ?: return
            buffer.clear()
            buffer.putLong(frames)
            codec.queueInputBuffer(index, 0, 8, frames * FRAME_MS * 1000, flags)
            frames++
        }
    }
}
