/*
 * Holds connection credentials and an app routing rule.
 */
package com.torsarel.proxy.core.model

data class SstpProfile(
    val hostname: String,
    val username: String,
    val password: String,
    val appRoutingRule: AppRoutingRule = AppRoutingRule(),
) {
    /**
     * Drops all whitespace, including inner spaces: " us er " becomes "user".
     */
    fun normalized(): SstpProfile = copy(
        hostname = hostname.filterNot(Char::isWhitespace),
        username = username.filterNot(Char::isWhitespace),
        password = password.filterNot(Char::isWhitespace),
    )
}
