/*
 * One route entry, an address plus a prefix length, listed in TunnelConfig.routes.
 */
package com.torsarel.proxy.core

data class Route(val address: String, val prefixLength: Int)
