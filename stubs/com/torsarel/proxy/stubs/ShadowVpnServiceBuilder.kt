/*
 * Stand-in for the phone's VPN interface (a device): a Robolectric shadow of VpnService.Builder.
 * It records what the app configures and makes establish() return a working descriptor, one end
 * of two connected loopback UDP channels; `peer` is the other end, where a run or test reads the
 * packets the app writes into the interface and writes the packets the app reads from it.
 */
package com.torsarel.proxy.stubs

import android.net.IpPrefix
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var real: VpnService.Builder
    val addresses = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val excludedRoutes = mutableListOf<String>()
    val allowedApplications = mutableListOf<String>()
    var descriptor: ParcelFileDescriptor? = null
    var peer: DatagramChannel? = null
    /** Held so that the device's channel, and with it the descriptor, is not collected. */
    private var device: DatagramChannel? = null

    init {
        last = this
    }

    @Implementation
    fun addAddress(address: InetAddress, prefixLength: Int): VpnService.Builder {
        addresses += "${address.hostAddress}/$prefixLength"
        return real
    }

    @Implementation
    fun addDnsServer(address: InetAddress): VpnService.Builder {
        dnsServers += address.hostAddress!!
        return real
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        require(address.all { it.isDigit() || it == '.' } && prefixLength in 0..32) { "bad route $address/$prefixLength" }
        routes += "${InetAddress.getByName(address).hostAddress}/$prefixLength"
        return real
    }

    @Implementation
    fun excludeRoute(prefix: IpPrefix): VpnService.Builder {
        excludedRoutes += prefix.toString()
        return real
    }

    /** Throws NameNotFoundException for a package that is not installed, as the phone does. */
    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        allowedApplications += packageName
        return real
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val loopback = InetAddress.getLoopbackAddress()
        val device = DatagramChannel.open().bind(InetSocketAddress(loopback, 0))
        val other = DatagramChannel.open().bind(InetSocketAddress(loopback, 0))
        device.connect(other.localAddress)
        other.connect(device.localAddress)
        val field = device.javaClass.getDeclaredField("fd").apply { isAccessible = true }
        this.device = device
        peer = other
        return ParcelFileDescriptor(field.get(device) as FileDescriptor).also { descriptor = it }
    }

    companion object {
        /** The builder the app made last, for the run and the tests to look at. */
        @Volatile
        var last: ShadowVpnServiceBuilder? = null
    }
}
