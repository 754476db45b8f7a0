package com.velvator.galaxylink

import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NovaLinkTest {
    @Test fun activeNeedsAllFourAndBroadcastsToNovaWithPermission() {
        val sent = mutableListOf<Pair<Intent, String?>>()
        val context = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun sendBroadcast(intent: Intent, permission: String?) { sent += intent to permission }
        }
        NovaLink.reset(context)
        sent.clear()
        NovaLink.update(context) { it.copy(streaming = true, viewerLive = true, audioRunning = true, muted = true) }
        assertFalse(NovaLink.state.active)
        assertTrue(sent.isEmpty())
        NovaLink.update(context) { it.copy(muted = false) }
        val (intent, permission) = sent.single()
        assertEquals(NovaLink.ACTION, intent.action)
        assertEquals(NovaLink.NOVA_PACKAGE, intent.`package`)
        assertTrue(intent.getBooleanExtra(NovaLink.EXTRA_ACTIVE, false))
        assertEquals(NovaLink.PERMISSION, permission)
        NovaLink.update(context) { it }
        assertEquals(1, sent.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NovaLink.REPEAT_MS))
        NovaLink.update(context) { it }
        assertEquals(2, sent.size)
        NovaLink.reset(context)
        assertFalse(sent.last().first.getBooleanExtra(NovaLink.EXTRA_ACTIVE, true))
    }

    @Test fun shouldSendThrottlesKeepAlives() {
        assertTrue(NovaLink.shouldSend(false, true, 0, 1))
        assertTrue(NovaLink.shouldSend(true, false, 0, 1))
        assertFalse(NovaLink.shouldSend(false, false, 0, 99_999))
        assertFalse(NovaLink.shouldSend(true, true, 10_000, 39_999))
        assertTrue(NovaLink.shouldSend(true, true, 10_000, 40_000))
    }
}
