/*
 * Pairs a routing mode with package names and defaults to Disabled with none listed.
 */
package com.torsarel.proxy.core.model

data class AppRoutingRule(
    val mode: AppRoutingMode = AppRoutingMode.Disabled,
    val packageNames: Set<String> = emptySet(),
)
