/*
 * Cause carried by ConnectionState.Failed; PrototypeSstpEngine sets InvalidProfile or
 * SstpHandshakeFailed.
 */
package com.torsarel.proxy.core.model

enum class FailureReason {
    InvalidProfile,
    VpnPermissionRequired,
    TlsFailed,
    SstpHandshakeFailed,
    PppNegotiationFailed,
    AuthenticationFailed,
    HeartbeatTimeout,
    DisconnectedByServer,
    UnexpectedError,
}
