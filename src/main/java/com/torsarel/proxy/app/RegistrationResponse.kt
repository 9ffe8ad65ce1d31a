package com.torsarel.proxy.app

/**
 * Both fields default to null, so either may be absent.
 */
private data class RegistrationResponse(
    val message: String? = null,
    val profile: ConnectionProfileDraft? = null
)
