/*
 * The remote-touch accessibility service. The owner turns it on in the accessibility settings; it
 * hands itself to RemoteControl when connected and withdraws when unbound, and reads no events.
 */
package com.velvator.galaxylink

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

class RemoteTouchService : AccessibilityService() {
    public override fun onServiceConnected() = RemoteControl.serviceConnected(this)

    override fun onUnbind(intent: Intent?): Boolean {
        RemoteControl.serviceGone(this)
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit
}
