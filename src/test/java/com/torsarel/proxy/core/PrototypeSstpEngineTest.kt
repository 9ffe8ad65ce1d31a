/*
 * Drives PrototypeSstpEngine through two connect calls and a disconnect and checks its state after
 * each. A profile whose second field is only whitespace ends in Failed(InvalidProfile), a
 * filled-in profile ends in Failed(SstpHandshakeFailed), and disconnect brings the engine back to
 * Idle.
 */
package com.torsarel.proxy.core

import com.torsarel.proxy.core.model.ConnectionState
import com.torsarel.proxy.core.model.FailureReason
import com.torsarel.proxy.core.model.SstpProfile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class PrototypeSstpEngineTest {
    /**
     * Its configure throws "not reached", so neither connect is expected to get as far as
     * configuring the tunnel.
     */
    private val tunnel = object : TunnelEndpoint {
        override suspend fun configure(config: TunnelConfig): TunnelHandle = error("not reached")
    }

    @Test
    fun connectFailsByProfileAndDisconnectReturnsToIdle() = runBlocking {
        val engine = PrototypeSstpEngine()
        engine.connect(SstpProfile("host", " \t", "secret"), tunnel)
        assertEquals(ConnectionState.Failed(FailureReason.InvalidProfile), engine.state)
        engine.connect(SstpProfile("host", "user", "secret"), tunnel)
        assertEquals(ConnectionState.Failed(FailureReason.SstpHandshakeFailed), engine.state)
        engine.disconnect()
        assertEquals(ConnectionState.Idle, engine.state)
    }
}
