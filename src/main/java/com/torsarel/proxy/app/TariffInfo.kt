/*
 * Holds a tariff's bw value and an optional UTC expiry timestamp, and formats that timestamp as a
 * day.month label prefixed with "до".
 */
package com.torsarel.proxy.app

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

data class TariffInfo(
    val bw: Int,
    val expiredUtc: String?,
) {
    fun displayExpiry(): String {
        val raw = expiredUtc ?: return ""
        val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
            isLenient = false
        }
        // Any string that does not match the strict pattern gives an empty label, as does a null
        // expiry. One with fractional seconds is an example.
        val date = runCatching { parser.parse(raw) }.getOrNull() ?: return ""
        val format = SimpleDateFormat("dd.MM", Locale.getDefault())
        return "до ${format.format(date)}"
    }
}
