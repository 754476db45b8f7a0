/*
 * Stand-in for the system's screen-capture grant. The Intent that the capture consent returns
 * carries this binder, and MediaProjectionManager turns it into a real MediaProjection. It keeps
 * the projection's callback so that the system's side can be played: stop() ends the capture and
 * resize() reports a new captured size.
 */
package com.velvator.galaxylink.stubs

import android.app.ActivityOptions
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Bundle

class ProjectionStub : IMediaProjection.Stub() {
    private val callbacks = mutableListOf<IMediaProjectionCallback>()

    /** What the consent dialog hands back when the owner allows capture. */
    fun grant(): Intent = Intent().putExtras(Bundle().apply {
        putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, this@ProjectionStub)
    })

    fun resize(width: Int, height: Int) = callbacks.toList().forEach { it.onCapturedContentResize(width, height) }

    override fun start(callback: IMediaProjectionCallback) { callbacks += callback }
    override fun stop() = callbacks.toList().forEach { it.onStop() }
    override fun canProjectAudio() = true
    override fun canProjectVideo() = true
    override fun canProjectSecureVideo() = false
    override fun applyVirtualDisplayFlags(flags: Int) = flags
    override fun registerCallback(callback: IMediaProjectionCallback) { callbacks += callback }
    override fun unregisterCallback(callback: IMediaProjectionCallback) { callbacks -= callback }
    override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
    override fun getTaskId() = -1
    override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) = Unit
    override fun setTaskId(taskId: Int) = Unit
    override fun isValid() = true
    override fun notifyVirtualDisplayCreated(displayId: Int) = Unit
}
