/*
 * Decides when to mute and what one evaluation does to the ownership and override state, with no
 * device calls.
 */
package com.velvator.galaxylink

/**
 * The phone's media-mute decision. Pure, so a device is never needed to
 * prove it.
 */
object MuteRules {
    /**
     * Whether the media stream should be muted right now. A fixed-volume
     * device is never muted.
     */
    fun wanted(
        settingOn: Boolean,
        listening: Boolean,
        locked: Boolean,
        volumeFixed: Boolean,
    ) = settingOn && listening && !locked && !volumeFixed

    /**
     * @param owned we muted the stream.
     * @param overridden the user unmuted the stream we had muted; no new
     * mute is applied while this is set.
     */
    data class State(val owned: Boolean = false, val overridden: Boolean = false)

    enum class Action { NONE, MUTE, UNMUTE }

    /**
     * One evaluation, from one reading of the stream's own mute flag.
     */
    fun step(s: State, wanted: Boolean, mutedNow: Boolean): Pair<State, Action> = when {
        // We owned a mute and that flag is down: the user moved it.
        s.owned && !mutedNow -> State(overridden = true) to Action.NONE
        s.owned && !wanted -> s.copy(owned = false) to Action.UNMUTE
        s.owned -> s to Action.NONE
        // Muting needs no override and a currently unmuted stream, so a stream already muted by
        // someone else is never claimed as owned.
        wanted && !s.overridden && !mutedNow -> s.copy(owned = true) to Action.MUTE
        else -> s to Action.NONE
    }
}
