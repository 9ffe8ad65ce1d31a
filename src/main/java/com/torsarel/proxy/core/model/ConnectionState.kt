/*
 * States an SstpEngine reports; two variants carry data, a reconnect attempt count and a
 * FailureReason.
 */
package com.torsarel.proxy.core.model

/** Connection lifecycle states. */
sealed interface ConnectionState {
    data object Idle : ConnectionState
    data object Preparing : ConnectionState
    data object Connecting : ConnectionState
    data object Connected : ConnectionState
    data class Reconnecting(val attempt: Int) : ConnectionState
    data class Failed(val reason: FailureReason) : ConnectionState
}
