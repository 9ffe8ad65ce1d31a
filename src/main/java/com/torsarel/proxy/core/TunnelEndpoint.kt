/*
 * Applies a TunnelConfig and returns a TunnelHandle for packet I/O.
 */
package com.torsarel.proxy.core

interface TunnelEndpoint {
    suspend fun configure(config: TunnelConfig): TunnelHandle
}
