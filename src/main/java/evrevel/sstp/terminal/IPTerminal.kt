/*
 * Builds the Android VPN interface from the PPP parameters kept in SharedBridge, then moves raw
 * packets between that interface and the tunnel. initialize has to run first. It adds addresses,
 * DNS servers, routes and per-app rules to bridge.builder, calls establish, and only then opens
 * the streams that readPacket and writePacket use. The route and DNS switches are read from
 * preferences once, when the object is created. DHCP route data is requested at most once per
 * instance and cached; the IPv4 routing path and the tariff notification share it. Setup failures
 * go to bridge.controlMailbox instead of being thrown.
 */
package evrevel.sstp.terminal

import android.content.pm.PackageManager
import android.net.IpPrefix
import android.os.Build
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.UnknownHostException
import java.nio.ByteBuffer
import evrevel.sstp.ControlMessage
import evrevel.sstp.IPv4Route
import evrevel.sstp.Result
import evrevel.sstp.SharedBridge
import evrevel.sstp.Where
import evrevel.sstp.dhcp.DhcpInformClient
import evrevel.sstp.dhcp.DhcpRouteConfig
import evrevel.sstp.extension.toHexByteArray
import evrevel.sstp.preference.OscPrefKey
import evrevel.sstp.preference.accessor.getBooleanPrefValue
import evrevel.sstp.preference.accessor.getStringPrefValue

class IPTerminal(private val bridge: SharedBridge) {
    private val doEnableAppBasedRule: Boolean = getBooleanPrefValue(
        OscPrefKey.ROUTE_DO_ENABLE_APP_BASED_RULE, bridge.prefs
    )
    /**
     * True only when the stored string is exactly "Allowed Apps"; any other value makes the
     * selected apps disallowed instead.
     */
    private val isAllowedList: Boolean = getStringPrefValue(
        OscPrefKey.ROUTE_APP_LIST_TYPE, bridge.prefs
    ) == "Allowed Apps"
    private val doAddDefaultRoute: Boolean = getBooleanPrefValue(
        OscPrefKey.ROUTE_DO_ADD_DEFAULT_ROUTE, bridge.prefs
    )
    private val doRoutePrivateAddresses: Boolean = getBooleanPrefValue(
        OscPrefKey.ROUTE_DO_ROUTE_PRIVATE_ADDRESSES, bridge.prefs
    )
    private val doUseCustomDNSServer: Boolean = getBooleanPrefValue(
        OscPrefKey.DNS_DO_USE_CUSTOM_SERVER, bridge.prefs
    )
    private val doAddCustomRoutes: Boolean = getBooleanPrefValue(
        OscPrefKey.ROUTE_DO_ADD_CUSTOM_ROUTES, bridge.prefs
    )
    private var inputStream: FileInputStream? = null
    private var outputStream: FileOutputStream? = null
    private var fd: ParcelFileDescriptor? = null
    /**
     * Null until requestDhcpRouteConfig first runs. After that it stays set even when the request
     * failed, in which case it holds an empty config.
     */
    private var dhcpRouteConfig: DhcpRouteConfig? = null

    internal suspend fun initialize() {
        if (bridge.PPP_IPv4_ENABLED) {
            // An all-zero address means none was negotiated. Returning here skips the IPv6 setup,
            // the custom routes and establish, so no interface is created.
            if (bridge.currentIPv4.contentEquals(ByteArray(4))) {
                bridge.controlMailbox.send(
                    ControlMessage(Where.IPv4, Result.ERR_INVALID_ADDRESS)
                )
                return
            }
            // A /32 prefix assigns just this host address.
            bridge.builder.addAddress(InetAddress.getByAddress(bridge.currentIPv4), 32)
            bridge.service.logWriter.write("Local IP ${ bridge.currentIPv4.toIPv4String() }")
            // The custom server is added before any server-proposed ones, so it comes first in the
            // builder's DNS list.
            if (doUseCustomDNSServer) {
                val serverAddress = getStringPrefValue(OscPrefKey.DNS_CUSTOM_ADDRESS, bridge.prefs)
                bridge.builder.addDnsServer(serverAddress)
                bridge.service.logWriter.write("Primary DNS $serverAddress")
            }
            if (!bridge.currentProposedDNS.contentEquals(ByteArray(4))) {
                bridge.builder.addDnsServer(InetAddress.getByAddress(bridge.currentProposedDNS))
                bridge.service.logWriter.write(
                    "Primary DNS ${ bridge.currentProposedDNS.toIPv4String() }"
                )
            }
            if (!bridge.currentProposedSecondaryDNS.contentEquals(ByteArray(4))) {
                bridge.builder.addDnsServer(
                    InetAddress.getByAddress(bridge.currentProposedSecondaryDNS)
                )
                bridge.service.logWriter.write(
                    "Secondary DNS ${ bridge.currentProposedSecondaryDNS.toIPv4String() }"
                )
            }
            // This request runs whenever IPv4 is enabled, so tariff info is fetched even without a
            // default route; the routing step below reuses the cached result.
            requestDhcpRouteConfig()
            setIPv4BasedRouting()
        }
        if (bridge.PPP_IPv6_ENABLED) {
            // currentIPv6 is the 8-byte interface identifier, so zero means nothing was
            // negotiated.
            if (bridge.currentIPv6.contentEquals(ByteArray(8))) {
                bridge.controlMailbox.send(
                    ControlMessage(Where.IPv6, Result.ERR_INVALID_ADDRESS)
                )
                return
            }
            // Link-local address: FE80 prefix, zero padding, then the negotiated interface identifier
            val ipv6Address = ByteArray(16)
            "FE80".toHexByteArray().copyInto(ipv6Address, 0)
            // Bytes 2 to 7 stay zero. For example, identifier 02 11 22 33 44 55 66 77 gives
            // fe80::211:2233:4455:6677/64.
            ByteArray(6).copyInto(ipv6Address, 2)
            bridge.currentIPv6.copyInto(ipv6Address, 8)
            bridge.builder.addAddress(InetAddress.getByAddress(ipv6Address), 64)
            setIPv6BasedRouting()
        }
        // A bad custom route stops setup before establish; addCustomRoutes has already sent the
        // error.
        if (doAddCustomRoutes && !addCustomRoutes()) return
        if (doEnableAppBasedRule) addAppBasedRules()
        bridge.service.logWriter.write("Applying network settings")
        bridge.builder.setMtu(bridge.PPP_MTU)
        // Blocking mode makes the read in readPacket wait for a packet.
        bridge.builder.setBlocking(true)
        // establish only applies builder settings made before this call, so every address, route
        // and rule must be added above.
        val pfd = bridge.builder.establish()!!
        bridge.vpnInterfaceEstablished = true
        inputStream = FileInputStream(pfd.fileDescriptor)
        outputStream = FileOutputStream(pfd.fileDescriptor)
        fd = pfd
        bridge.controlMailbox.send(ControlMessage(Where.IP, Result.PROCEEDED))
        bridge.service.logWriter.write("Connected")
        bridge.service.notifyConnected()
        // The value is null when IPv4 was disabled, because then no DHCP request was made.
        bridge.service.notifyTariffInfo(dhcpRouteConfig?.tariffInfoJson)
    }

    private suspend fun setIPv4BasedRouting() {
        if (doAddDefaultRoute) {
            if (doEnableAppBasedRule) {
                bridge.builder.addRoute("0.0.0.0", 0)
            } else if (!addDefaultRouteWithDhcpExclusions()) {
                val dhcpRoutes = selectDefaultRoutes()
                if (dhcpRoutes.isEmpty()) {
                    bridge.builder.addRoute("0.0.0.0", 0)
                } else {
                    dhcpRoutes.forEach { route ->
                        bridge.builder.addRoute(route.addressString, route.prefix)
                    }
                }
            }
        }
        if (doRoutePrivateAddresses) {
            // These are the three private IPv4 ranges from RFC 1918.
            bridge.builder.addRoute("10.0.0.0", 8)
            bridge.builder.addRoute("172.16.0.0", 12)
            bridge.builder.addRoute("192.168.0.0", 16)
        }
    }

    private suspend fun selectDefaultRoutes(): List<IPv4Route> {
        val routes = requestDhcpRoutes()
        if (routes.isNotEmpty()) {
            bridge.service.logWriter.write("Applied ${ routes.size } server routes")
        }
        return routes
    }

    private fun setIPv6BasedRouting() {
        if (doAddDefaultRoute) bridge.builder.addRoute("::", 0)
        // fc00::/7 covers the IPv6 unique local addresses.
        if (doRoutePrivateAddresses) bridge.builder.addRoute("fc00::", 7)
    }

    /**
     * A package that is not installed makes the builder throw here. initialize does not catch it,
     * so the exception propagates out of initialize.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    private fun addAppBasedRules() = bridge.selectedApps.forEach { app ->
        if (isAllowedList) bridge.builder.addAllowedApplication(app.packageName)
        else bridge.builder.addDisallowedApplication(app.packageName)
    }

    private suspend fun addCustomRoutes(): Boolean {
        val customRoutes = getStringPrefValue(OscPrefKey.ROUTE_CUSTOM_ROUTES, bridge.prefs)
        customRoutes.split("\n").filter { it.isNotEmpty() }.forEach { line ->
            val addressPrefix = line.split("/")
            if (addressPrefix.size != 2) {
                bridge.controlMailbox.send(
                    ControlMessage(Where.ROUTE, Result.ERR_PARSING_FAILED)
                )
                return false
            }
            val address = addressPrefix[0]
            val prefix = addressPrefix[1].toIntOrNull()
            if (prefix == null) {
                bridge.controlMailbox.send(
                    ControlMessage(Where.ROUTE, Result.ERR_PARSING_FAILED)
                )
                return false
            }
            try {
                // The builder rejects an unparsable address or an out-of-range prefix with
                // IllegalArgumentException, which is reported as a parsing failure.
                bridge.builder.addRoute(address, prefix)
            } catch (exception: IllegalArgumentException) {
                bridge.controlMailbox.send(
                    ControlMessage(Where.ROUTE, Result.ERR_PARSING_FAILED)
                )
                return false
            }
        }
        return true
    }

    internal fun writePacket(start: Int, size: Int, buffer: ByteBuffer) {
        // Does nothing until initialize has opened the stream. start indexes the backing array
        // directly, not the buffer's position.
        outputStream?.write(buffer.array(), start, size)
    }
    internal fun readPacket(buffer: ByteBuffer) {
        buffer.clear()
        // Reads up to PPP_MTU bytes into the array from index 0, and the byte count becomes the
        // position, so after flip the limit equals the packet length. With no stream, the position
        // stays 0 after clear, which leaves the buffer empty.
        buffer.position(inputStream?.read(buffer.array(), 0, bridge.PPP_MTU) ?: buffer.position())
        buffer.flip()
    }

    internal fun close() {
        // The flag is cleared before the descriptor is closed.
        bridge.vpnInterfaceEstablished = false
        fd?.close()
    }

    private suspend fun addDefaultRouteWithDhcpExclusions(): Boolean {
        // excludeRoute exists only from API 33 (Tiramisu), so older devices take the server-route
        // path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            bridge.service.logWriter.write("DHCP excluded routes unavailable, using server routes")
            return false
        }
        val routeConfig = requestDhcpRouteConfig()
        val excludedRoutes = routeConfig.excludedRoutes
        if (excludedRoutes.isEmpty()) {
            bridge.service.logWriter.write("DHCP excluded routes unavailable, using server routes")
            return false
        }
        // Lists longer than 256 entries fall back to server routes instead of being excluded.
        if (excludedRoutes.size > 256) {
            bridge.service.logWriter.write(
                "DHCP excluded routes exceed limit (${ excludedRoutes.size }/256), using server routes"
            )
            return false
        }
        bridge.builder.addRoute("0.0.0.0", 0)
        var excludedCount = 0
        // Each exclusion runs inside runCatching, so a prefix that fails is skipped and not
        // counted, while the default route stays in place.
        excludedRoutes.forEach { route ->
            runCatching {
                bridge.builder.excludeRoute(toIpPrefix(route))
                excludedCount++
            }
        }
        bridge.service.logWriter.write("Excluded $excludedCount DHCP routes")
        return true
    }

    private suspend fun requestDhcpRoutes(): List<IPv4Route> {
        val routes = requestDhcpRouteConfig().routes
        if (routes.isEmpty()) {
            bridge.service.logWriter.write("Server routes unavailable, using default route")
        }
        // The shared list is replaced each time, so an empty result clears routes stored earlier.
        bridge.currentDhcpRoutes.clear()
        bridge.currentDhcpRoutes.addAll(routes)
        return routes
    }

    private suspend fun requestDhcpRouteConfig(): DhcpRouteConfig {
        dhcpRouteConfig?.let { return it }
        bridge.service.logWriter.write("Requesting DHCP config")
        // Any exception yields an empty config with null tariff info. It is cached like a real
        // result, so later calls never retry.
        val config = runCatching {
            DhcpInformClient(bridge).requestRouteConfig()
        }.getOrElse {
            DhcpRouteConfig(emptyList(), emptyList(), null)
        }
        dhcpRouteConfig = config
        return config
    }

    @Throws(UnknownHostException::class)
    private fun toIpPrefix(route: IPv4Route): IpPrefix
        = IpPrefix(InetAddress.getByAddress(route.address), route.prefix)

    /**
     * toUByte prints each byte in the range 0 to 255, so byte -64 prints as 192 and not as -64.
     */
    private fun ByteArray.toIPv4String(): String = joinToString(".") { it.toUByte().toString() }
}
