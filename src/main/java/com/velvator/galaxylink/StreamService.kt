/*
 * Turns a screen-capture grant into a stream served over home Wi-Fi. onStartCommand dispatches on
 * the intent action. A plain start finds the Wi-Fi address, opens the StreamServer, takes the
 * MediaProjection, and builds an encoder whose input surface feeds a mirroring VirtualDisplay. It
 * then adds audio and wires RemoteControl's callbacks back to the server and the notification. The
 * fields projection, display, encoder, audio and server hold one session; a non-null projection
 * marks it live. Resizes and preset changes swap in a fresh encoder from startEncoder before
 * releasing the old one, and every failure goes through fail, whose stopSelf leads to onDestroy
 * tearing all of it down.
 */
package com.velvator.galaxylink

import android.Manifest
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

import java.net.Inet4Address
import java.net.InetAddress

/**
 * Every branch of onStartCommand returns START_NOT_STICKY, so the system does not recreate a
 * killed session on its own; a null intent, should one arrive, is treated as a stop.
 */
class StreamService : Service() {
    /**
     * Non-null only during a live session; it guards against a repeated start and against
     * reposting notifications after teardown.
     */
    private var projection: MediaProjection? = null
    /**
     * Its surface is always the current encoder's input surface; resize and restartVideo repoint
     * it at a new encoder.
     */
    private var display: VirtualDisplay? = null
    private var audio: AudioCapture? = null
    /**
     * Replaced, never reconfigured, on a size or preset change; the server lambdas read this field
     * at call time, so they always reach the current encoder.
     */
    private var encoder: VideoEncoder? = null
    // Bumps on every encoder start; sent to the viewer with the stream format.
    private var shapeGeneration = 0
    private var server: StreamServer? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Taken from EXTRA_DPI at start and reused by resize, so the virtual display keeps its
     * density.
     */
    private var dpi = 1
    // True once the stop was asked for (the Stop action or onDestroy). Any
    // other projection stop while the phone is locked offers a resume
    // notification instead.
    private var stoppingOnRequest = false
    // Whether remote control is active, as shown in the notification.
    private var controlActive = false

    /**
     * The order of checks matters: control actions come first, so they never start a session; stop
     * comes next; then the duplicate-start guard; only then does the service go foreground.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification's "Stop control" action.
        if (intent?.action == ACTION_STOP_CONTROL) {
            // Ends remote control only; sharing keeps running.
            RemoteControl.stop()
            return START_NOT_STICKY
        }
        // The control notification was swiped away while control is still
        // on: post it again.
        if (intent?.action == ACTION_CONTROL_DISMISSED) {
            // Reposts only while control is on and a session is live, so a delete intent arriving
            // after teardown posts nothing.
            if (controlActive && projection != null) {
                getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification())
            }
            return START_NOT_STICKY
        }
        if (intent?.action == ACTION_VIDEO_PRESET) {
            // A preset change with no live session, such as one that created the service just now,
            // stops the service again.
            if (projection == null) stopSelf() else restartVideo()
            return START_NOT_STICKY
        }
        // A stop request, or a start without an intent, tears down.
        if (intent?.action == ACTION_STOP || intent == null) {
            stoppingOnRequest = true
            stopSelf()
            return START_NOT_STICKY
        }
        // Already sharing: ignore a repeated start.
        if (projection != null) return START_NOT_STICKY
        // A new session is starting, so any earlier resume offer is cleared.
        getSystemService(NotificationManager::class.java).cancel(RESUME_NOTIFICATION_ID)
        // Goes foreground with the media-projection type before getMediaProjection is called, as
        // Android requires for capture.
        startForeground(NOTIFICATION_ID, notification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)

        // Needed first: the server is built on this address, and it appears in the status shown to
        // the user.
        val address = wifiAddress()
        if (address == null) {
            fail("Connect the phone to your home Wi-Fi first.")
            return START_NOT_STICKY
        }
        try {
            // The server exists before the projection and encoder, so startEncoder and startAudio
            // can send their format and config to it. Its encoder lambdas return 0 or do nothing
            // while no encoder exists.
            server = StreamServer(
                address, DeviceIdentity.serverContext(),
                SecureHandshake(Pairing.devices(this), Pairing.window,
                    { Pairing.paired(this, it) }, Pairing::ask),
                { client ->
                    StreamState.update { it.copy(client = client) }
                },
                { encoder?.requestKeyFrame() },
                { encoder?.bitRate ?: 0 },
                { connected, muted ->
                    NovaLink.update(this) { it.copy(viewerLive = connected, muted = muted) }
                    // Recomputes muting from the current NovaLink state and the lock state each
                    // time the viewer reports these flags.
                    MediaMute.update(this, NovaLink.state.active, phoneLocked())
                },
                { connected, enabled, declined ->
                    RemoteControl.viewer(connected, enabled, declined)
                },
                { command -> RemoteControl.handle(command, SystemClock.elapsedRealtime()) },
                RemoteControl::viewerDevice,
                RemoteControl::goodbye,
                RemoteControl::securityFailure
            )
        } catch (error: Exception) {
            Log.w(TAG, "Secure server start failed", error)
            // Any exception from building the server or handshake ends up here; only the exception
            // class reaches the user.
            fail("Couldn't start the secure connection on port 27183: ${error.javaClass.simpleName}")
            return START_NOT_STICKY
        }

        val projectionManager = getSystemService(MediaProjectionManager::class.java)
        @Suppress("DEPRECATION") val data = intent.getParcelableExtra<Intent>(EXTRA_DATA)
        // A missing EXTRA_DATA and a null result from getMediaProjection both end in the same
        // failure; EXTRA_RESULT defaults to 0.
        val granted = if (data != null)
            projectionManager.getMediaProjection(intent.getIntExtra(EXTRA_RESULT, 0), data) else null
        if (granted == null) {
            fail("Screen capture wasn't allowed.")
            return START_NOT_STICKY
        }
        projection = granted
        // Callbacks run on the main handler, and each posts its work again, so stopSelf and resize
        // run after the callback returns.
        granted.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                // The lock state is sampled right here, when the projection stops; a stop set off
                // by ACTION_STOP or onDestroy never offers a resume.
                if (!stoppingOnRequest && phoneLocked()) showResumeNotification()
                main.post { stopSelf() }
            }
            override fun onCapturedContentResize(width: Int, height: Int) {
                main.post { resize(width, height) }
            }
        }, main)

        // Defaults of 320 dpi and 1080×2520 apply when the extras are absent;
        // VideoEncoder.videoSize maps the capture size to the encoded size.
        dpi = intent.getIntExtra(EXTRA_DPI, 320)
        val (videoWidth, videoHeight) = VideoEncoder.videoSize(
            intent.getIntExtra(EXTRA_WIDTH, 1080), intent.getIntExtra(EXTRA_HEIGHT, 2520))
        val display = try {
            // The encoder must exist first, because its input surface is the virtual display's
            // target.
            val codec = startEncoder(videoWidth, videoHeight)
            granted.createVirtualDisplay("GalaxyLink", videoWidth, videoHeight, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, codec.inputSurface, null, null)
        } catch (error: Exception) {
            Log.w(TAG, "Capture start failed", error)
            fail("Couldn't start the video encoder: ${error.javaClass.simpleName}")
            return START_NOT_STICKY
        }
        this.display = display

        // Audio problems never abort the session; they only change the status text.
        val audioStatus = startAudio(granted)

        // Session-wide helpers are set up only after video works, so earlier failures leave them
        // untouched.
        MediaMute.newSession(this)
        NovaLink.update(this) { it.copy(streaming = true, audioRunning = audio != null) }
        RemoteControl.setAppContext(applicationContext)
        RemoteControl.setSessionMode(PhoneSettings.sessionMode(this))
        RemoteControl.loadSwipeSettings(PhoneSettings.swipeMode(this), PhoneSettings.liveBufferMs(this))
        RemoteControl.loadAutoGrants(Headsets.activeGrants(
            PhoneSettings.autoControlDevices(this),
            Pairing.devices(this).list().map { it.tokenHash }))
        // The state goes to the viewer at once, while the notification update is posted to the
        // main thread, where controlActive is also read and written.
        RemoteControl.setOnChange { state ->
            server?.sendControlState(state)
            val active = (state and RemoteControl.FLAG_ACTIVE) != 0
            main.post { showControlInNotification(active) }
        }
        RemoteControl.setOnSessionInfo { info -> server?.sendSessionInfo(info) }
        RemoteControl.sharingStarted()
        // Replaces the whole status, dropping any earlier error or client value.
        StreamState.update {
            StreamState.Status(
                sharing = true,
                address = "${address.hostAddress}:27183",
                videoSize = "${videoWidth}×$videoHeight",
                audio = audioStatus
            )
        }
        return START_NOT_STICKY
    }

    // Starts capturing the shared audio; returns the status shown to the user.
    private fun startAudio(projection: MediaProjection): String {
        // Without RECORD_AUDIO, audio stays null, so NovaLink is told audioRunning = false.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) return "off (audio permission not allowed)"
        return try {
            // The config is sent once construction succeeds; packets go to whichever server is
            // current when they are produced.
            audio = AudioCapture(projection) { packet -> server?.send(packet) }
                .also { server?.send(it.config) }
            "on (media and game sound)"
        } catch (error: Exception) {
            Log.w(TAG, "Audio capture unavailable", error)
            "unavailable (${error.javaClass.simpleName})"
        }
    }

    private fun startEncoder(width: Int, height: Int): VideoEncoder {
        // Pre-increment: the first encoder gets generation 1 and each resize or preset change adds
        // one, with RemoteControl and the format message always sharing the number.
        RemoteControl.setShapeGeneration(++shapeGeneration)
        // The format is sent before the encoder exists, so it is queued ahead of any packet from
        // that encoder.
        server?.send(StreamProtocol.format(width, height, shapeGeneration))
        // The bit-rate cap is read from the preset each time, which is how restartVideo picks up a
        // new preset.
        return VideoEncoder(width, height, PhoneSettings.videoPreset(this).maxBitRate) { packet ->
            server?.send(packet)
        }.also { encoder = it }
    }

    private fun resize(width: Int, height: Int) {
        // A resize that arrives before the display exists is ignored.
        val virtualDisplay = display ?: return
        val (videoWidth, videoHeight) = VideoEncoder.videoSize(width, height)
        val current = encoder
        // No work when the encoded size would not change, for example two capture sizes that
        // videoSize maps to the same pair.
        if (current != null && current.width == videoWidth && current.height == videoHeight) return
        Log.i(TAG, "Captured size changed to ${width}×$height; video ${videoWidth}×$videoHeight")
        // New encoder first, then resize and repoint the display, and only then release the old
        // one, so the display never targets a released surface.
        val replacement = startEncoder(videoWidth, videoHeight)
        virtualDisplay.resize(videoWidth, videoHeight, dpi)
        virtualDisplay.surface = replacement.inputSurface
        current?.release()
        // copy keeps the address, client and audio fields.
        StreamState.update {
            it.copy(
                videoSize = "${videoWidth}×$videoHeight"
            )
        }
    }

    // Apply the chosen speed/quality trade by rebuilding only the encoder. The
    // MediaProjection, VirtualDisplay, Wi-Fi server, and audio thread keep the
    // same identity; the new codec inherits the current capture dimensions.
    private fun restartVideo() {
        val virtualDisplay = display ?: return
        // With no display or encoder, there is no session to rebuild.
        val current = encoder ?: return
        Log.i(TAG, "Video preset now ${PhoneSettings.videoPreset(this)}; restarting the encoder")
        // Same dimensions as before; only the preset-driven bit-rate cap changes.
        virtualDisplay.surface = startEncoder(current.width, current.height).inputSurface
        current.release()
    }

    // Pick the phone's home Wi-Fi and return its IPv4 address on that network.
    // Candidates: the active network first (common case), then any other
    // Wi-Fi; none may be a VPN — which handles VPNs, where getActiveNetwork() is
    // the tunnel.
    private fun wifiAddress(): InetAddress? {
        val manager = getSystemService(ConnectivityManager::class.java)
        val active = manager.activeNetwork
        // The active network is tried first, then every other network, with the active one not
        // repeated.
        val candidates = listOfNotNull(active) + manager.allNetworks.filter { it != active }
        for (network in candidates) {
            val caps = manager.getNetworkCapabilities(network) ?: continue
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue
            // No network may be a VPN: a VPN over Wi-Fi reports the Wi-Fi transport too.
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) continue
            val link = manager.getLinkProperties(network) ?: continue
            // Takes the first site-local IPv4 address (10/8, 172.16/12 or 192.168/16); IPv6
            // addresses are skipped.
            val address = link.linkAddresses
                .map { it.address }
                .filterIsInstance<Inet4Address>()
                .firstOrNull { it.isSiteLocalAddress } ?: continue
            if (network != active) {
                Log.i(TAG, "Default network has no home Wi-Fi address (VPN?); using Wi-Fi $address")
            }
            return address
        }
        Log.w(TAG, "No home Wi-Fi address found on any network")
        return null
    }

    // Locked right now? Determined at the moment the projection stops, since
    // later the user may unlock and mask the cause of the stop.
    private fun phoneLocked(): Boolean {
        val keyguard = getSystemService(KeyguardManager::class.java)
        val power = getSystemService(PowerManager::class.java)
        // Counts as locked if the keyguard is showing or the screen is not interactive.
        return keyguard.isKeyguardLocked || !power.isInteractive
    }

    // Shown when the projection stopped because the phone locked; tapping it
    // opens MainActivity to resume sharing.
    private fun showResumeNotification() {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(RESUME_CHANNEL, "Resume sharing",
            NotificationManager.IMPORTANCE_LOW))
        // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with this request code instead
        // of keeping its old contents.
        val open = PendingIntent.getActivity(this, RESUME_NOTIFICATION_ID,
            Intent(this, MainActivity::class.java).setAction(MainActivity.ACTION_RESUME),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        manager.notify(RESUME_NOTIFICATION_ID, Notification.Builder(this, RESUME_CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_view)
            .setContentTitle("Sharing stopped when the phone locked")
            .setContentText("Tap to resume sharing with your headset.")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build())
    }

    private fun fail(message: String) {
        // A fresh Status holding only the error; onDestroy then keeps this error instead of
        // clearing it.
        StreamState.update { StreamState.Status(error = message) }
        stopSelf()
    }

    override fun onDestroy() {
        // Set first, so the projection.stop() below sets off onStop without a resume offer.
        stoppingOnRequest = true
        NovaLink.reset(this)
        MediaMute.release(this)
        Pairing.close()
        RemoteControl.sharingStopped()
        RemoteControl.setOnChange(null)
        RemoteControl.setOnSessionInfo(null)
        // The display is released before the encoder whose surface it targets; the projection
        // stops last.
        display?.release(); display = null
        audio?.release(); audio = null
        encoder?.release(); encoder = null
        server?.close(); server = null
        projection?.stop(); projection = null
        StreamState.update {
            // A recorded error stays visible with sharing off; otherwise the status resets to its
            // defaults.
            if (it.error != null) it.copy(sharing = false, client = null) else StreamState.Status()
        }
        super.onDestroy()
    }

    private fun showControlInNotification(active: Boolean) {
        // Reposts only on a real change and only while a session is live.
        if (active != controlActive && projection != null) {
            controlActive = active
            getSystemService(NotificationManager::class.java).notify(
                NOTIFICATION_ID, notification())
        }
    }

    /**
     * Rebuilt from controlActive on every call, so the channel, colour and actions always match
     * the current mode.
     */
    private fun notification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Screen streaming",
            NotificationManager.IMPORTANCE_LOW))
        // Silent channel for the remote-control notification.
        manager.createNotificationChannel(
            NotificationChannel(CONTROL_CHANNEL, "Remote control",
                NotificationManager.IMPORTANCE_DEFAULT).apply {
                setSound(null, null)
                enableVibration(false)
                setShowBadge(false)
            }
        )
        // Request codes 0, 1, 3 and 4 differ, so these PendingIntents never replace one another.
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        val stop = PendingIntent.getService(this, 1,
            Intent(this, StreamService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE)
        // Control mode uses the silent default-importance channel; plain sharing uses the
        // low-importance one.
        val builder = Notification.Builder(this,
            if (controlActive) CONTROL_CHANNEL else CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_view)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
        if (controlActive) {
            // Remote control must be hard to miss: the notification is
            // orange, has a Stop control action, and swiping it away posts
            // it again.
            val stopControl = PendingIntent.getService(this, 3,
                Intent(this, StreamService::class.java).setAction(ACTION_STOP_CONTROL),
                PendingIntent.FLAG_IMMUTABLE)
            val dismissed = PendingIntent.getService(this, 4,
                Intent(this, StreamService::class.java).setAction(ACTION_CONTROL_DISMISSED),
                PendingIntent.FLAG_IMMUTABLE)
            val automatic = RemoteControl.automatic
            builder
                .setColor(Color.rgb(255, 120, 0))
                .setColorized(true)
                .setContentTitle(if (automatic)
                    "Automatic remote control ON: your headset can tap this phone"
                else
                    "Remote control ON: your headset can tap this phone")
                .setContentText("Tap Stop control, or press the power button, to end it now.")
                .setDeleteIntent(dismissed)
                .addAction(Notification.Action.Builder(null, "Stop control", stopControl).build())
        } else {
            builder
                .setContentTitle("Galaxy Link is sharing your screen")
                .setContentText("Only on your home Wi-Fi. Tap Stop to end.")
        }
        // Stop sharing is present in both modes.
        return builder.addAction(
            Notification.Action.Builder(null, "Stop sharing", stop).build()
        ).build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "GalaxyLink"
        private const val CHANNEL = "streaming"
        const val ACTION_STOP = "com.velvator.galaxylink.STOP"
        const val ACTION_VIDEO_PRESET = "com.velvator.galaxylink.VIDEO_PRESET"
        const val ACTION_STOP_CONTROL = "com.velvator.galaxylink.STOP_CONTROL"
        const val ACTION_CONTROL_DISMISSED = "com.velvator.galaxylink.CONTROL_DISMISSED"
        private const val CONTROL_CHANNEL = "remote_control"
        private const val RESUME_CHANNEL = "resume"
        private const val NOTIFICATION_ID = 1
        private const val RESUME_NOTIFICATION_ID = 2

        /**
         * Read by onStartCommand: RESULT and DATA are the capture grant, and WIDTH, HEIGHT and DPI
         * size the capture.
         */
        const val EXTRA_RESULT = "result"
        const val EXTRA_DATA = "data"
        const val EXTRA_WIDTH = "width"
        const val EXTRA_HEIGHT = "height"
        const val EXTRA_DPI = "dpi"

        fun stop(context: Context) {
            // Delivered through startService; if the service was not running, the ACTION_STOP
            // branch stops the instance just created.
            context.startService(Intent(context, StreamService::class.java).setAction(ACTION_STOP))
        }

        fun applyVideoPreset(context: Context) {
            // Handled by restartVideo when a session is live, otherwise by stopSelf.
            context.startService(
                Intent(context, StreamService::class.java).setAction(ACTION_VIDEO_PRESET))
        }
    }
}
