/*
 * Suspending packet read, sliced packet write and close for a configured tunnel.
 */
package com.torsarel.proxy.core

interface TunnelHandle {
    suspend fun readPacket(buffer: ByteArray): Int
    suspend fun writePacket(packet: ByteArray, offset: Int, length: Int)
    suspend fun close()
}
