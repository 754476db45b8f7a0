package com.velvator.galaxylink

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.widget.CheckBox
import com.velvator.galaxylink.stubs.KeyStoreStub
import com.velvator.galaxylink.stubs.PhoneHost
import com.velvator.galaxylink.stubs.ProjectionStub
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

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity

    @Before fun launch() {
        KeyStoreStub.install()
        StreamState.update { StreamState.Status() }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        activity = Robolectric.setupActivity(MainActivity::class.java)
    }

    private fun views() = PhoneHost.views(activity.window.decorView)
    private fun shown(text: String) = PhoneHost.shown(activity.window.decorView, text)
    private fun click(text: String) = assertTrue(text, shown(text)!!.performClick())
    private fun screen() = PhoneHost.screen(activity.window.decorView)

    @Test fun startAndResumeAskConsentThenStartTheServiceWithExtras() {
        click("Start sharing")
        val ask = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, ProjectionStub().grant())
        val start = shadowOf(app).nextStartedService
        assertEquals(StreamService::class.java.name, start.component!!.className)
        assertEquals(listOf(Activity.RESULT_OK, 320, 470, 160), listOf(StreamService.EXTRA_RESULT,
            StreamService.EXTRA_WIDTH, StreamService.EXTRA_HEIGHT, StreamService.EXTRA_DPI).map { start.getIntExtra(it, 0) })
        assertTrue(start.hasExtra(StreamService.EXTRA_DATA))
        shadowOf(app).clearNextStartedActivities()
        val resumed = Robolectric.buildActivity(MainActivity::class.java, Intent(MainActivity.ACTION_RESUME)).setup().get()
        assertEquals(ask.intent.action, shadowOf(resumed).nextStartedActivityForResult.intent.action)
    }

    @Test fun statusAndStop() {
        assertFalse(shown("Stop sharing")!!.isEnabled)
        StreamState.update { it.copy(sharing = true, address = "10.0.0.2:27183", videoSize = "816×1920", client = "10.0.0.9") }
        val text = screen()
        listOf("Sharing at 10.0.0.2:27183", "Video: 816×1920", "Headset connected: 10.0.0.9").forEach { assertTrue(it, it in text) }
        click("Stop sharing")
        assertEquals(StreamService.ACTION_STOP, shadowOf(app).nextStartedService.action)
    }

    @Test fun pairingCodePromptAndForget() {
        click("Pair a headset")
        assertTrue(PairingCode.display(DeviceIdentity.pairingCode()) in screen())
        val request = Pairing.Request("Vision", "10.0.0.9")
        StreamState.update { it.copy(pairRequest = request) }
        assertTrue("Vision at 10.0.0.9 wants to pair." in screen())
        views().filterIsInstance<CheckBox>().single().isChecked = true
        click("Allow")
        assertTrue(request.answer.get() && request.autoControl)
        PhoneSettings.setAutoControlAsked(app)
        val denied = Pairing.Request("Other", "10.0.0.8")
        StreamState.update { it.copy(pairRequest = denied) }
        assertTrue(views().filterIsInstance<CheckBox>().none { it.isShown })
        click("Deny")
        assertFalse(denied.answer.get())

        Pairing.devices(app).add("A", ByteArray(32) { 1 })
        Pairing.devices(app).add("B", ByteArray(32) { 2 })
        StreamState.update { it }
        click("Forget")
        assertEquals(1, Pairing.devices(app).list().size)
        click("Forget all")
        assertTrue(Pairing.devices(app).list().isEmpty())
    }

    @Test fun settingsApplyThroughPhoneSettings() {
        shown("Mute phone media while the headset plays sound")!!.performClick()
        assertFalse(PhoneSettings.mediaMute(app))
        click("Sharp")
        assertEquals(PhoneSettings.VideoPreset.SHARP, PhoneSettings.videoPreset(app))
        assertEquals(StreamService.ACTION_VIDEO_PRESET, shadowOf(app).nextStartedService.action)
        click("View and control")
        assertEquals(PhoneSettings.SessionMode.CONTROL, PhoneSettings.sessionMode(app))
        click("Live drags")
        assertEquals(SwipeRules.Mode.LIVE, PhoneSettings.swipeMode(app))
        click("66 ms")
        assertEquals(66L, PhoneSettings.liveBufferMs(app))
        click("Turn on remote touch")
        assertEquals(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }
}
