/*
 * The phone host: stands in for Android itself for running the app here. It boots the app on
 * Robolectric with the other stand-ins in place (keystore, home Wi-Fi, encoders, playback capture,
 * remote touch enabled and connected), launches MainActivity as the launcher would and keeps the
 * main looper running. It plays the system's part: the capture consent is answered yes, services
 * the app starts are run, and gestures the remote-touch service dispatches complete, a tap
 * reaching the screen. Typed lines: screen (the texts shown) | tap TEXT (click what shows TEXT) |
 * shot FILE (a PNG of the screen) | quit. Started by stubs/phone, inside stubs/netns.
 */
package com.velvator.galaxylink.stubs

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.os.Looper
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
        val projection = ProjectionStub()
        val activity = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        val root = activity.window.decorView
        var service: ServiceController<StreamService>? = null
        var startId = 0
        var gestures = 0
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { generateSequence(::readLine).forEach { lines += it }; lines += "quit" }
        println("Galaxy Link is running. Type: screen | tap TEXT | shot FILE | quit")
        while (true) {
            val line = lines.poll(50, TimeUnit.MILLISECONDS)?.trim()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            shadowOf(activity).nextStartedActivityForResult?.let {
                shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, projection.grant())
            }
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
            when {
                line == null || line.isEmpty() -> continue
                line == "quit" -> break
                line == "screen" -> println(screen(root))
                line.startsWith("tap ") -> println(shown(root, line.drop(4))?.performClick()?.let { "Tapped" } ?: "Not on screen")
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
