/*
 * Stand-in for the phone's home Wi-Fi as Android reports it: Robolectric's ConnectivityManager
 * shadow, its active network made a Wi-Fi network whose link carries the home-network namespace's
 * address (GALAXYLINK_ADDRESS, see stubs/netns). Off, the phone has left it: the active network is
 * mobile data with no home address.
 */
package com.velvator.galaxylink.stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.InetAddress

object HomeWifi {
    val address: String = System.getenv("GALAXYLINK_ADDRESS") ?: "10.77.0.2"

    fun connect(context: Context, on: Boolean = true) {
        val manager = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        val network = context.getSystemService(ConnectivityManager::class.java).activeNetwork
        manager.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(if (on) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        })
        manager.setLinkProperties(network, LinkProperties().apply {
            if (on) addLinkAddress(LinkAddress(InetAddress.getByName(address), 24))
        })
    }
}
