/*
 * Selects how an AppRoutingRule treats its package names; Disabled is the rule's default.
 */
package com.torsarel.proxy.core.model

enum class AppRoutingMode {
    Disabled,
    AllowedOnly,
    Disallowed,
}
