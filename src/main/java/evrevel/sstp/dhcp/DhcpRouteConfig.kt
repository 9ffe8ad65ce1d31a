/*
 * Routes, excluded routes and optional tariff text from a DHCP ACK.
 */
package evrevel.sstp.dhcp

import evrevel.sstp.IPv4Route

data class DhcpRouteConfig(
    val routes: List<IPv4Route>,
    val excludedRoutes: List<IPv4Route>,
    val tariffInfoJson: String?,
)
