/*
 * Stand-in for Android's playback capture, which Robolectric lacks. As a shadow of AudioManager
 * it registers the capture's audio policy the way the audio service would; its AudioRecord source
 * stands in for the sound other apps play: a 440 Hz tone, 16-bit stereo at 48 kHz, delivered in
 * real time.
 */
package com.velvator.galaxylink.stubs

import android.media.AudioManager
import android.media.audiopolicy.AudioPolicy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.PI
import kotlin.math.sin

@Implements(AudioManager::class)
class PlaybackCaptureStub : ShadowAudioManager() {
    companion object {
        private var policies = 0

        @JvmStatic @Implementation
        protected fun registerAudioPolicyStatic(policy: AudioPolicy): Int {
            policy.setRegistration("playback-capture-${++policies}")
            return AudioManager.SUCCESS
        }

        fun install() {
            var frame = 0L
            ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                    val frames = size / 4
                    Thread.sleep(frames * 1000L / 48_000)
                    for (i in 0 until frames) {
                        val v = (sin(2 * PI * 440 * frame++ / 48_000) * 8_000).toInt()
                        for (c in 0 until 4) data[offset + 4 * i + c] = (v shr (8 * (c % 2))).toByte()
                    }
                    return frames * 4
                }
            })
        }
    }
}
