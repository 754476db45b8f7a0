/*
 * The app's one screen, built in code. It starts sharing (permissions, the capture consent, then
 * StreamService with the grant and the real display's size) and stops it, shows the status kept in
 * StreamState, opens the pairing window and answers a headset's request, lists paired headsets to
 * forget, and holds the settings, each applied through PhoneSettings. The resume notification's
 * RESUME action starts sharing again.
 */
package com.velvator.galaxylink

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

/**
 * Each view field is assigned in onCreate and used by render, so nothing may call render before
 * onCreate finishes.
 */
class MainActivity : Activity() {
    private lateinit var status: TextView
    private lateinit var start: Button
    private lateinit var stop: Button
    private lateinit var pairing: TextView
    private lateinit var prompt: LinearLayout
    private lateinit var promptText: TextView
    private lateinit var autoControl: CheckBox
    private lateinit var devices: LinearLayout
    private lateinit var touchSettings: Button
    /**
     * StreamState may report from any thread, so the redraw is moved to the UI thread.
     */
    private val listener: (StreamState.Status) -> Unit = { runOnUiThread { render() } }
    /**
     * Posted on the status view and removed from it; it redraws only the pairing countdown.
     */
    private val ticker = Runnable { renderPairing() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }
        // Returns the view it adds, so the caller can keep a field or set the text size.
        fun <T : View> add(view: T): T = view.also { column.addView(it) }
        fun text(value: String) = add(TextView(this).apply { text = value })
        fun button(label: String, action: () -> Unit) =
            add(Button(this).apply { text = label; setOnClickListener { action() } })

        text("Galaxy Link").textSize = 24f
        status = text("")
        start = button("Start sharing") { startSharing() }
        stop = button("Stop sharing") { StreamService.stop(this) }
        touchSettings = button("Turn on remote touch") {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }

        // Only opens the window; the code shows once StreamState reports it and render runs.
        button("Pair a headset") { Pairing.open(Headsets.Kind.VISION_PRO) }
        pairing = text("")
        // Holds the request text, the checkbox and Allow/Deny, and stays hidden unless a pairing
        // request is pending.
        prompt = add(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL })
        promptText = TextView(this).also { prompt.addView(it) }
        autoControl = CheckBox(this).apply {
            text = "Let this headset control the phone without asking"
            prompt.addView(this)
        }
        prompt.addView(Button(this).apply { text = "Allow"; setOnClickListener { answer(true) } })
        prompt.addView(Button(this).apply { text = "Deny"; setOnClickListener { answer(false) } })

        text("Paired headsets")
        devices = add(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL })
        button("Forget all") {
            Pairing.devices(this).forgetAll()
            render()
        }

        add(Switch(this).apply {
            text = "Mute phone media while the headset plays sound"
            isChecked = PhoneSettings.mediaMute(this@MainActivity)
            setOnCheckedChangeListener { _, on -> PhoneSettings.setMediaMute(this@MainActivity, on) }
        })
        text("Video")
        // Labels come from enum names with the first letter capitalised, for example BALANCED
        // becomes "Balanced".
        add(choices(PhoneSettings.VideoPreset.values().toList(), PhoneSettings.videoPreset(this),
            { it.name.lowercase().replaceFirstChar(Char::uppercase) }) { PhoneSettings.setVideoPreset(this, it) })
        text("Session")
        add(choices(PhoneSettings.SessionMode.values().toList(), PhoneSettings.sessionMode(this),
            { if (it == PhoneSettings.SessionMode.CONTROL) "View and control" else "View only" })
            { PhoneSettings.setSessionMode(this, it) })
        text("Swipes")
        add(choices(SwipeRules.Mode.values().toList(), PhoneSettings.swipeMode(this),
            { if (it == SwipeRules.Mode.LIVE) "Live drags" else "Whole swipes" })
            { PhoneSettings.setSwipeMode(this, it) })
        text("Live drag buffer")
        add(choices(LiveDragRules.BUFFER_CHOICES, PhoneSettings.liveBufferMs(this), { "$it ms" })
            { PhoneSettings.setLiveBufferMs(this, it) })

        setContentView(ScrollView(this).apply { addView(column) })
        // Handles a RESUME action that launches the activity; onNewIntent covers the case where it
        // is already running.
        resumeIfAsked(intent)
    }

    /** One radio button a value, the stored one checked. */
    private fun <T> choices(values: List<T>, current: T, label: (T) -> String, choose: (T) -> Unit) =
        RadioGroup(this).apply {
            values.forEach { value ->
                addView(RadioButton(this@MainActivity).apply {
                    // A RadioGroup unchecks its other buttons by id, so each button needs a unique
                    // id or several could stay checked.
                    id = View.generateViewId()
                    text = label(value)
                    isChecked = value == current
                    // A click both stores the value and applies it, through the setter that was
                    // passed in.
                    setOnClickListener { choose(value) }
                })
            }
        }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        resumeIfAsked(intent)
    }

    private fun resumeIfAsked(intent: Intent?) {
        if (intent?.action == ACTION_RESUME) startSharing()
    }

    override fun onStart() {
        super.onStart()
        // The listener is registered only between onStart and onStop, and onStop also removes any
        // pending ticker so no redraw happens while hidden.
        StreamState.listen(listener)
        render()
    }

    override fun onStop() {
        StreamState.unlisten(listener)
        status.removeCallbacks(ticker)
        super.onStop()
    }

    private fun render() {
        val s = StreamState.status
        // Null entries are dropped. For example, sharing with no headset and no error gives two
        // lines: the address, then "No headset connected".
        status.text = listOfNotNull(
            if (s.sharing) "Sharing at ${s.address}" else "Not sharing",
            s.videoSize?.let { "Video: $it" },
            s.audio?.let { "Sound: $it" },
            if (s.client != null) "Headset connected: ${s.client}" else if (s.sharing) "No headset connected" else null,
            s.error,
        ).joinToString("\n")
        status.setTextColor(if (s.error != null) Color.rgb(183, 28, 28) else Color.BLACK)
        start.isEnabled = !s.sharing
        stop.isEnabled = s.sharing
        // The shortcut to accessibility settings is shown only while remote touch is off.
        touchSettings.visibility = if (touchEnabled()) View.GONE else View.VISIBLE

        renderPairing()

        val request = s.pairRequest
        prompt.visibility = if (request != null) View.VISIBLE else View.GONE
        promptText.text = request?.let { "${it.name} at ${it.address} wants to pair." } ?: ""
        // The auto-control checkbox is offered only until the question has been asked once.
        autoControl.visibility = if (PhoneSettings.autoControlAsked(this)) View.GONE else View.VISIBLE

        // The device list is rebuilt from the store on every render, and each Forget renders
        // again.
        devices.removeAllViews()
        val store = Pairing.devices(this)
        store.list().forEach { device ->
            devices.addView(LinearLayout(this).apply {
                addView(TextView(this@MainActivity).apply { text = device.name.ifEmpty { "Headset" } })
                addView(Button(this@MainActivity).apply {
                    text = "Forget"
                    setOnClickListener { store.forget(device.tokenHash); render() }
                })
            })
        }
    }

    /** The pairing code and its time left, redrawn each second while the window is open. */
    private fun renderPairing() {
        val s = StreamState.status
        // Removing the pending tick before posting another keeps at most one queued.
        status.removeCallbacks(ticker)
        // Whole seconds left, by integer division. 125 400 ms left gives 125, shown as "2:05".
        val left = (s.pairingUntil - SystemClock.elapsedRealtime()) / 1000
        // Once the code is gone or the time has run out, the text is cleared and nothing is
        // reposted, which stops the countdown.
        pairing.text = if (s.pairingCode != null && left > 0) {
            status.postDelayed(ticker, 1000)
            "Type this code on your headset: ${s.pairingCode} (${left / 60}:%02d left)".format(left % 60)
        } else ""
    }

    private fun answer(allow: Boolean) {
        // Returns without doing anything if the request has already gone.
        val request = StreamState.status.pairRequest ?: return
        // Auto-control is set only when the owner allows and ticks the box; it is written before
        // complete so the waiting side can read it.
        request.autoControl = allow && autoControl.isChecked
        request.answer.complete(allow)
    }

    private fun touchEnabled(): Boolean {
        // The setting holds the enabled services' flattened component names; null means none, and
        // a substring test finds this one.
        val enabled = Settings.Secure.getString(contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        return ComponentName(this, RemoteTouchService::class.java).flattenToString() in enabled
    }

    /** Sound and notifications first, then the capture consent. */
    private fun startSharing() {
        // RECORD_AUDIO is always checked; POST_NOTIFICATIONS is checked only on Android 13 and
        // later, where it is a runtime permission.
        val missing = listOfNotNull(Manifest.permission.RECORD_AUDIO,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.POST_NOTIFICATIONS else null)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // Goes straight to the capture prompt when nothing is missing.
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), REQUEST_PERMISSIONS)
        else askCapture()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Sharing goes on without sound when audio is refused; StreamService says so.
        if (requestCode == REQUEST_PERMISSIONS) askCapture()
    }

    private fun askCapture() {
        @Suppress("DEPRECATION")
        startActivityForResult(getSystemService(MediaProjectionManager::class.java)
            .createScreenCaptureIntent(), REQUEST_CAPTURE)
    }

    @Deprecated("Activity result API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // resultCode and data are forwarded as received, and StreamService reads them from the
        // extras.
        if (requestCode != REQUEST_CAPTURE) return
        val metrics = DisplayMetrics()
        // getRealMetrics reports the full display, including system bars.
        @Suppress("DEPRECATION") windowManager.defaultDisplay.getRealMetrics(metrics)
        startForegroundService(Intent(this, StreamService::class.java)
            .putExtra(StreamService.EXTRA_RESULT, resultCode)
            .putExtra(StreamService.EXTRA_DATA, data)
            .putExtra(StreamService.EXTRA_WIDTH, metrics.widthPixels)
            .putExtra(StreamService.EXTRA_HEIGHT, metrics.heightPixels)
            .putExtra(StreamService.EXTRA_DPI, metrics.densityDpi))
    }

    companion object {
        const val ACTION_RESUME = "com.velvator.galaxylink.RESUME"
        private const val REQUEST_PERMISSIONS = 1
        private const val REQUEST_CAPTURE = 2
    }
}
