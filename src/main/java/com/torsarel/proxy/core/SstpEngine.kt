/*
 * Contract for engines that connect an SstpProfile through a TunnelEndpoint and expose the
 * resulting ConnectionState.
 */
package com.torsarel.proxy.core

import com.torsarel.proxy.core.model.ConnectionState
import com.torsarel.proxy.core.model.SstpProfile

/** SSTP connection lifecycle. */
interface SstpEngine {
    val state: ConnectionState

    suspend fun connect(profile: SstpProfile, tunnel: TunnelEndpoint)

    suspend fun disconnect()
}
