/*
 * The phone's own settings, kept in private SharedPreferences. Readers give the default when
 * nothing was stored; each setter stores the value and applies it at once to the part that uses it.
 */
package com.velvator.galaxylink

import android.content.Context

object PhoneSettings {
    private const val PREFS = "settings"

    /** Speed against sharpness: the encoder's bit-rate cap. */
    enum class VideoPreset(val maxBitRate: Int) { SMOOTH(4_000_000), BALANCED(8_000_000), SHARP(16_000_000) }

    /** VIEW_ONLY: the headset watches. CONTROL: it may also tap the phone. */
    enum class SessionMode { VIEW_ONLY, CONTROL }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private inline fun <reified T : Enum<T>> read(context: Context, key: String, default: T): T =
        prefs(context).getString(key, null)
            ?.let { name -> enumValues<T>().firstOrNull { it.name == name } } ?: default

    fun mediaMute(context: Context) = prefs(context).getBoolean("mediaMute", true)
    fun setMediaMute(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("mediaMute", on).commit()
        MediaMute.settingChanged(context)
    }

    fun videoPreset(context: Context) = read(context, "videoPreset", VideoPreset.BALANCED)
    fun setVideoPreset(context: Context, preset: VideoPreset) {
        prefs(context).edit().putString("videoPreset", preset.name).commit()
        StreamService.applyVideoPreset(context)
    }

    fun sessionMode(context: Context) = read(context, "sessionMode", SessionMode.VIEW_ONLY)
    fun setSessionMode(context: Context, mode: SessionMode) {
        prefs(context).edit().putString("sessionMode", mode.name).commit()
        RemoteControl.setSessionMode(mode)
    }

    fun swipeMode(context: Context) = read(context, "swipeMode", SwipeRules.Mode.REPLAY)
    fun setSwipeMode(context: Context, mode: SwipeRules.Mode) {
        prefs(context).edit().putString("swipeMode", mode.name).commit()
        RemoteControl.loadSwipeSettings(mode, liveBufferMs(context))
    }

    fun liveBufferMs(context: Context): Long = prefs(context)
        .getLong("liveBufferMs", LiveDragRules.DEFAULT_BUFFER_MS)
        .takeIf { it in LiveDragRules.BUFFER_CHOICES } ?: LiveDragRules.DEFAULT_BUFFER_MS
    fun setLiveBufferMs(context: Context, ms: Long) {
        prefs(context).edit().putLong("liveBufferMs", ms).commit()
        RemoteControl.loadSwipeSettings(swipeMode(context), liveBufferMs(context))
    }

    /** Device hashes the owner let take control without switching the session mode. */
    fun autoControlDevices(context: Context): Set<String> =
        prefs(context).getStringSet("autoControlDevices", emptySet())?.toSet() ?: emptySet()
    fun setAutoControlDevices(context: Context, devices: Set<String>) {
        prefs(context).edit().putStringSet("autoControlDevices", devices).commit()
    }

    /** Whether the automatic-control question was put to the owner yet. */
    fun autoControlAsked(context: Context) = prefs(context).getBoolean("autoControlAsked", false)
    fun setAutoControlAsked(context: Context) {
        prefs(context).edit().putBoolean("autoControlAsked", true).commit()
    }
}
