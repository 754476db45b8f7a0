/*
 * Applies MuteRules to the real music stream, holding its state in memory under the object's lock.
 * newSession recovers and resets at relay start. update reads the stream flag, steps the rules,
 * and mutes or unmutes. A persisted flag records ownership before muting and is removed once
 * ownership ends, so recover can undo a mute left by a dead process.
 */
package com.velvator.galaxylink

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.util.Log

/**
 * Mutes the phone's media stream while the Vision Pro plays sound.
 *
 * The flag is persisted before the mute, so a mute left behind by a crash
 * can be undone by [recover].
 */
object MediaMute {
    private const val TAG = "GalaxyLinkAudio"
    private const val PREFS = "media_mute"
    private const val KEY_OWNED = "mutedByGalaxyLink"

    private var state = MuteRules.State()

    /** Whether the phone's media stream is currently held muted by us. */
    val active: Boolean
        @Synchronized get() = state.owned

    private fun audio(context: Context) =
        context.getSystemService(AudioManager::class.java)

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A relay starting: undo a mute left by a previous process, then clear
     * any override from the last session.
     */
    @Synchronized
    fun newSession(context: Context) {
        recover(context)
        // Keeps ownership but clears any override, so a user unmute from the last session no
        // longer blocks muting.
        state = MuteRules.State(state.owned)
    }

    /**
     * Re-evaluate the mute from the current listening and lock state.
     */
    @Synchronized
    fun update(context: Context, listening: Boolean, locked: Boolean) {
        // Without an AudioManager nothing is evaluated and state is left unchanged.
        val am = audio(context) ?: return
        val wanted = MuteRules.wanted(
            PhoneSettings.mediaMute(context),
            listening,
            locked,
            am.isVolumeFixed,
        )
        // The stream's own mute flag, not its level.
        val (next, action) = MuteRules.step(state, wanted, am.isStreamMute(AudioManager.STREAM_MUSIC))
        // Logged only on the transition into overridden, not on every later update.
        if (next.overridden && !state.overridden)
            Log.i(TAG, "Media unmuted by the owner; left as it is this session")
        when (action) {
            MuteRules.Action.MUTE -> {
                // Persist first, so a crash can't leave an unrecorded mute.
                prefs(context).edit().putBoolean(KEY_OWNED, true).commit()
                adjust(am, AudioManager.ADJUST_MUTE)
                Log.i(TAG, "Phone media muted while the Vision Pro plays sound")
            }
            MuteRules.Action.UNMUTE -> {
                adjust(am, AudioManager.ADJUST_UNMUTE)
                Log.i(TAG, "Phone media unmuted")
            }
            MuteRules.Action.NONE -> Unit
        }
        // Covers both ways ownership ends: our own unmute and a user override.
        if (state.owned && !next.owned) prefs(context).edit().remove(KEY_OWNED).commit()
        state = next
    }

    /**
     * The setting was switched: clear the override, then let [update]
     * apply the new setting.
     */
    @Synchronized
    fun settingChanged(context: Context) {
        state = state.copy(overridden = false)
        // locked is passed as false here whatever the lock state is.
        update(context, NovaLink.state.active, false)
    }

    /** Release any mute we hold. */
    fun release(context: Context) = update(context, false, false)

    /**
     * Undo a mute that outlived a crash, if this process doesn't own one.
     */
    @Synchronized
    fun recover(context: Context) {
        // A mute this process owns is left alone; update manages it.
        if (state.owned) return
        if (!prefs(context).getBoolean(KEY_OWNED, false)) return
        val am = audio(context)
        // The stream is unmuted only if it is still muted. The flag is removed in every case, so
        // recovery runs at most once per stale flag.
        if (am != null && am.isStreamMute(AudioManager.STREAM_MUSIC)) {
            adjust(am, AudioManager.ADJUST_UNMUTE)
            Log.i(TAG, "Phone media unmuted after Galaxy Link restarted")
        }
        prefs(context).edit().remove(KEY_OWNED).commit()
    }

    private fun adjust(am: AudioManager, direction: Int) {
        // A failed volume change is logged by exception class only and never propagates, so state
        // may still change as if the call succeeded.
        runCatching {
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0)
        }.exceptionOrNull()?.let {
            Log.w(TAG, "Couldn't change media mute: " + it.javaClass.simpleName)
        }
    }
}
