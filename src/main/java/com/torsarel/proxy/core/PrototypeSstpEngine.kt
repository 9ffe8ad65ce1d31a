/*
 * Implements SstpEngine by validating the profile and recording each outcome in state; connect
 * always ends in a Failed state, and disconnect resets state to Idle.
 */
package com.torsarel.proxy.core

import com.torsarel.proxy.core.model.ConnectionState
import com.torsarel.proxy.core.model.FailureReason
import com.torsarel.proxy.core.model.SstpProfile

class PrototypeSstpEngine : SstpEngine {
    /**
     * Callers can read this, but only connect and disconnect write it.
     */
    override var state: ConnectionState = ConnectionState.Idle
        private set

    override suspend fun connect(profile: SstpProfile, tunnel: TunnelEndpoint) {
        // Whitespace is stripped first, so a hostname of "  " becomes empty and fails as
        // InvalidProfile.
        val normalizedProfile = profile.normalized()
        if (
            normalizedProfile.hostname.isEmpty() ||
            normalizedProfile.username.isEmpty() ||
            normalizedProfile.password.isEmpty()
        ) {
            state = ConnectionState.Failed(FailureReason.InvalidProfile)
            return
        }

        state = ConnectionState.Connecting

        // No SSTP handshake is performed yet; every valid profile ends in a handshake failure.
        state = ConnectionState.Failed(FailureReason.SstpHandshakeFailed)
    }

    override suspend fun disconnect() {
        state = ConnectionState.Idle
    }
}
