/*
 * The phone host: stands in for Android itself for running the app here. It boots the app on
 * Robolectric with the other stand-ins in place (keystore, home Wi-Fi, encoders, playback capture,
 * remote touch enabled and connected), launches MainActivity as the launcher would and keeps the
 * main looper running. It plays the system's part: the capture consent is answered yes, services
 * the app starts are run, activities it opens for MainActivity reach it, and gestures the
 * remote-touch service dispatches complete, a tap reaching the screen; its global actions are
 * printed. Typed lines: screen (the texts shown) | tap TEXT (click what shows TEXT, else a
 * notification's action by its label or the notification by its title) | notifications (also
 * pulls down the shade, so the next tap tries the notifications first) |
 * lock | unlock (the power button) | rotate | refuse (the next consent) | wifi off | wifi on |
 * shot FILE (a PNG of the screen) | quit. Started by stubs/phone, inside stubs/netns.
 */
package com.velvator.galaxylink.stubs

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.RectF
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvator.galaxylink.MainActivity
import com.velvator.galaxylink.RemoteTouchService
import com.velvator.galaxylink.StreamService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDisplay
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneHost {
    companion object {
        fun views(v: View): List<View> = listOf(v) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

        /** The control on screen that shows exactly this text. */
        fun shown(root: View, text: String) =
            views(root).filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == text }

        fun screen(root: View) =
            views(root).filterIsInstance<TextView>().filter { it.isShown }.joinToString("\n") { it.text }
    }

    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        KeyStoreStub.install()
        SurfaceEncoderStub.install()
        PlaybackCaptureStub.install()
        HomeWifi.connect(app)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, RemoteTouchService::class.java).flattenToString())
        val touch = shadowOf(Robolectric.setupService(RemoteTouchService::class.java).apply { onServiceConnected() })
        var projection = ProjectionStub()
        var refuse = false
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        val activity = controller.get()
        val root = activity.window.decorView
        val notifications = app.getSystemService(NotificationManager::class.java)
        val display = ShadowDisplay.getDefaultDisplay()
        var service: ServiceController<StreamService>? = null
        var startId = 0
        var gestures = 0
        var actions = 0
        var shade = false

        /** Sends what a tap on a notification's action (by label) or on it (by title) sends. */
        fun tapNotification(text: String): Boolean {
            for (posted in shadowOf(notifications).activeNotifications) {
                val n = posted.notification
                n.actions?.firstOrNull { it.title.toString() == text }?.let { it.actionIntent.send(); return true }
                if (n.contentIntent == null || n.extras.getCharSequence(Notification.EXTRA_TITLE).toString() != text) continue
                n.contentIntent.send()
                if (n.flags and Notification.FLAG_AUTO_CANCEL != 0) notifications.cancel(posted.tag, posted.id)
                return true
            }
            return false
        }

        /** The power button: the screen goes off or on, and the keyguard locks or unlocks. */
        fun power(on: Boolean) {
            shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(on)
            shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(!on)
        }
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { generateSequence(::readLine).forEach { lines += it }; lines += "quit" }
        println("Galaxy Link is running. Type: screen | tap TEXT | notifications | lock | unlock | rotate | " +
            "refuse | wifi off | wifi on | shot FILE | quit")
        while (true) {
            val line = lines.poll(50, TimeUnit.MILLISECONDS)?.trim()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            shadowOf(activity).nextStartedActivityForResult?.let {
                projection = ProjectionStub()
                if (refuse) shadowOf(activity).receiveResult(it.intent, Activity.RESULT_CANCELED, null)
                else shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, projection.grant())
                refuse = false
            }
            generateSequence { shadowOf(app).nextStartedActivity }
                .filter { it.component?.className == MainActivity::class.java.name }
                .forEach { controller.newIntent(it) }
            generateSequence { shadowOf(app).nextStartedService }
                .filter { it.component?.className == StreamService::class.java.name }
                .forEach { intent ->
                    val running = service ?: Robolectric.buildService(StreamService::class.java, intent).create()
                    service = running
                    running.withIntent(intent).startCommand(0, ++startId)
                }
            service?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); service = null } }
            touch.gesturesDispatched.drop(gestures).forEach { dispatch ->
                gestures++
                val stroke = dispatch.description().getStroke(0)
                val at = RectF().also { @Suppress("DEPRECATION") stroke.path.computeBounds(it, true) }
                println("Remote touch: stroke over $at for ${stroke.duration} ms")
                if (at.width() == 0f && at.height() == 0f && !stroke.willContinue()) {
                    val down = SystemClock.uptimeMillis()
                    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
                        root.dispatchTouchEvent(MotionEvent.obtain(down, down, action, at.left, at.top, 0))
                }
                dispatch.callback()?.onCompleted(dispatch.description())
            }
            touch.globalActionsPerformed.drop(actions).forEach {
                actions++
                println("Remote touch: ${listOf("back", "home", "recents")[it - 1]}")
            }
            if (line == null || line.isEmpty()) continue
            val pulled = shade
            shade = line == "notifications"
            when {
                line == "quit" -> break
                line == "screen" -> println(screen(root))
                line.startsWith("tap ") -> {
                    val text = line.drop(4)
                    val onScreen = { shown(root, text)?.performClick() != null }
                    val tapped = if (pulled) tapNotification(text) || onScreen() else onScreen() || tapNotification(text)
                    println(if (tapped) "Tapped" else "Not on screen or in a notification")
                }
                line == "notifications" -> shadowOf(notifications).activeNotifications.forEach { posted ->
                    val n = posted.notification
                    println("${n.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}" +
                        (n.actions?.joinToString("") { " [${it.title}]" } ?: ""))
                }
                line == "lock" -> {
                    power(false)
                    app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
                    projection.stop()
                    println("Locked")
                }
                line == "unlock" -> { power(true); println("Unlocked") }
                line == "rotate" -> {
                    val size = Point().also { @Suppress("DEPRECATION") display.getRealSize(it) }
                    shadowOf(display).setRealWidth(size.y)
                    shadowOf(display).setRealHeight(size.x)
                    projection.resize(size.y, size.x)
                    println("Turned: ${size.y}x${size.x}")
                }
                line == "refuse" -> { refuse = true; println("The next capture consent will be refused") }
                line == "wifi off" || line == "wifi on" -> { HomeWifi.connect(app, line == "wifi on"); println("Wi-Fi ${line.drop(5)}") }
                line.startsWith("shot ") -> {
                    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                    root.draw(Canvas(bitmap))
                    File(line.drop(5)).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("Saved ${line.drop(5)}")
                }
                else -> println("?")
            }
        }
        service?.destroy()
    }
}
