/*
 * Bundles the MTU, IPv4 address, DNS servers and routes passed to TunnelEndpoint.configure.
 */
package com.torsarel.proxy.core

data class TunnelConfig(
    val mtu: Int,
    val ipv4Address: String,
    val prefixLength: Int,
    val dnsServers: List<String>,
    val routes: List<Route>,
)
