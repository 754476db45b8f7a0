package com.velvator.galaxylink

import android.app.NotificationManager
import android.app.KeyguardManager
import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Looper
import com.velvator.galaxylink.stubs.HomeWifi
import com.velvator.galaxylink.stubs.KeyStoreStub
import com.velvator.galaxylink.stubs.PlaybackCaptureStub
import com.velvator.galaxylink.stubs.ProjectionStub
import com.velvator.galaxylink.stubs.SurfaceEncoderStub
import com.velvator.galaxylink.stubs.Viewer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class StreamServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val projection = ProjectionStub()
    private lateinit var controller: ServiceController<StreamService>
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun host() {
        KeyStoreStub.install()
        SurfaceEncoderStub.install()
        PlaybackCaptureStub.install()
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        StreamState.update { StreamState.Status() }
    }

    @After fun stop() { controller.destroy() }

    private fun start(grant: Intent? = projection.grant()) {
        controller = Robolectric.buildService(StreamService::class.java, Intent(app, StreamService::class.java)
            .putExtra(StreamService.EXTRA_RESULT, -1).putExtra(StreamService.EXTRA_DATA, grant)
            .putExtra(StreamService.EXTRA_WIDTH, 1080).putExtra(StreamService.EXTRA_HEIGHT, 2520))
            .create().startCommand(0, 1)
        idle()
    }

    private fun command(action: String) { controller.withIntent(Intent(action)).startCommand(0, 2); idle() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun eventually(check: () -> Boolean) {
        repeat(250) { idle(); if (check()) return; Thread.sleep(20) }
        throw AssertionError("never happened")
    }

    private fun viewer(): Viewer {
        val token = ByteArray(32) { 7 }
        Pairing.devices(app).add("Vision", token)
        return Viewer(HomeWifi.address).also { assertEquals(0, it.connect(token)); it.readHello() }
    }

    private fun Viewer.next(type: Int) = generateSequence { read() }.first { it.type == type }
    private fun Viewer.collect(vararg types: Int) = mutableMapOf<Int, StreamProtocol.Packet>().apply {
        while (!keys.containsAll(types.toList())) read().let { put(it.type, it) }
    }
    private fun ints(p: StreamProtocol.Packet) = ByteBuffer.wrap(p.payload).let { b -> List(p.payload.size / 4) { b.int } }

    @Test fun sharingStreamsAndFollowsPresetAndSize() {
        HomeWifi.connect(app)
        start()
        val s = StreamState.status
        assertEquals(listOf(true, "${HomeWifi.address}:27183", "816×1920", "on (media and game sound)"),
            listOf(s.sharing, s.address, s.videoSize, s.audio))
        val v = viewer()
        assertEquals(listOf(816, 1920, 1), ints(v.collect(1, 2, 3, 6, 7)[1]!!))
        PhoneSettings.setVideoPreset(app, PhoneSettings.VideoPreset.SHARP)
        command(StreamService.ACTION_VIDEO_PRESET)
        assertEquals(listOf(816, 1920, 2), ints(v.next(1)))
        v.next(2)
        eventually { ints(v.next(5))[2] == PhoneSettings.VideoPreset.SHARP.maxBitRate }
        projection.resize(1080, 1080)
        idle()
        assertEquals("1072×1072", StreamState.status.videoSize)
        assertEquals(listOf(1072, 1072, 3), ints(v.next(1)))
        v.next(3)
    }

    @Test fun aVpnOverWifiIsPassedOverForTheHomeWifiBeneathIt() {
        HomeWifi.connect(app)
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val vpn = manager.allNetworks.first { it != manager.activeNetwork }
        shadowOf(manager).setNetworkCapabilities(vpn, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            shadowOf(it).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        })
        shadowOf(manager).setLinkProperties(vpn, LinkProperties().apply { addLinkAddress(LinkAddress("10.8.0.2/24")) })
        shadowOf(manager).setActiveNetworkInfo(manager.getNetworkInfo(vpn))
        start()
        assertEquals("${HomeWifi.address}:27183", StreamState.status.address)
        viewer()
    }

    @Test fun viewerStatusDrivesNovaMuteAndTheControlNotification() {
        val touch = Robolectric.setupService(RemoteTouchService::class.java).apply { onServiceConnected() }
        PhoneSettings.setSessionMode(app, PhoneSettings.SessionMode.CONTROL)
        HomeWifi.connect(app)
        start()
        val v = viewer()
        // Status is resent, as the headset does each second: one sent before the server has made
        // this connection its current viewer is ignored.
        eventually { v.send(101, byteArrayOf(0, 1)); NovaLink.state.active && notifications.getNotification(1).actions.size == 2 }
        assertTrue(app.getSystemService(AudioManager::class.java).isStreamMute(AudioManager.STREAM_MUSIC))
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == NovaLink.ACTION && it.getBooleanExtra(NovaLink.EXTRA_ACTIVE, false) })
        assertEquals("Stop control", notifications.getNotification(1).actions[0].title)
        app.getSystemService(NotificationManager::class.java).cancelAll()
        command(StreamService.ACTION_CONTROL_DISMISSED)
        assertEquals(2, notifications.getNotification(1).actions.size)
        command(StreamService.ACTION_STOP_CONTROL)
        eventually { notifications.getNotification(1).actions.size == 1 }
        v.send(101, byteArrayOf(1, 1))
        eventually { !NovaLink.state.active }
        assertFalse(app.getSystemService(AudioManager::class.java).isStreamMute(AudioManager.STREAM_MUSIC))
        RemoteControl.serviceGone(touch)
    }

    @Test fun failuresAreShownAndStopTheService() {
        start()
        assertEquals("Connect the phone to your home Wi-Fi first.", StreamState.status.error)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy()
        HomeWifi.connect(app)
        start(grant = null)
        assertEquals("Screen capture wasn't allowed.", StreamState.status.error)
        assertFalse(StreamState.status.sharing)
    }

    @Test fun stopTearsDownAndALockedStopOffersResume() {
        HomeWifi.connect(app)
        start()
        StreamService.stop(app)
        command(StreamService.ACTION_STOP)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertEquals(StreamService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        controller.destroy()
        assertEquals(StreamState.Status(), StreamState.status)
        assertTrue(runCatching { Viewer(HomeWifi.address) }.isFailure)
        assertNull(notifications.getNotification(2))

        start()
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        projection.stop()
        idle()
        assertEquals("Sharing stopped when the phone locked",
            notifications.getNotification(2).extras.getString("android.title"))
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }
}
