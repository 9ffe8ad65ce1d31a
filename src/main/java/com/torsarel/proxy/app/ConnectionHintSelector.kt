/*
 * Picks the single hint shown for a ConnectionHintState by testing conditions in a fixed priority
 * order and returning the first that matches: no profile, per-app mode with nothing selected, low
 * tariffBw, then expiry within seven days, else a default tip. Every result goes through hint,
 * which prefixes the lightbulb emoji and attaches an optional link.
 */
package com.torsarel.proxy.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class ConnectionHintSelector {
  fun select(state: ConnectionHintState): ConnectionHint {
    if (!state.hasProfile) {
      return hint(text = "Укажи данные для подключения, чтобы Берёзка знала, куда проложить тропинку.")
    }

    if (!state.useAllApplications && state.selectedApplicationCount == 0) {
      return hint(
        text = "Выбран режим отдельных приложений, но список пуст. Добавь приложения из списка или верни режим для всех.",
      )
    }

    val tariffBw = state.tariffBw
    // Low bandwidth wins over the expiry check; a null tariffBw skips both tariff branches.
    if (tariffBw != null && tariffBw <= 5) {
      return hint(
        text = "Что бы работало в полную силу - поддержи проект подпиской!",
        linkText = "подпиской!",
        linkUrl = SUBSCRIPTION_URL,
      )
    }

    if (tariffBw != null && tariffBw > 5 && expiresInLessThanSevenDays(state.expiredUtc)) {
      return hint(
        text = "Подписка скоро заканчивается - не забудь продлить!",
        linkText = "продлить!",
        linkUrl = SUBSCRIPTION_URL,
      )
    }

    return hint(
      text = "Во вкладке \"Приложения\" можно указать только те, которым разрешено ходить через прокси",
    )
  }

  private fun hint(
    text: String,
    linkText: String? = null,
    linkUrl: String? = null,
  ): ConnectionHint {
    return ConnectionHint(
      body = "💡 " + text,
      linkText = linkText,
      linkUrl = linkUrl,
    )
  }

  private fun expiresInLessThanSevenDays(expiredUtc: String?): Boolean {
    val expiredAt = parseExpiredUtc(expiredUtc) ?: return false
    val millisUntilExpiration = expiredAt.time - System.currentTimeMillis()
    // Already-expired or exactly-seven-days-away times give false; expiry three days ahead is
    // about 259,200,000 ms, inside the range.
    return millisUntilExpiration in 1 until SEVEN_DAYS_MS
  }

  private fun parseExpiredUtc(expiredUtc: String?): Date? {
    // Blank input or the literal text null in any case means no date.
    if (expiredUtc.isNullOrBlank() || expiredUtc.equals("null", ignoreCase = true)) {
      return null
    }

    // Only whole-second UTC timestamps with a literal Z parse; failures become null, so the expiry
    // hint is skipped.
    return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
      .apply {
        timeZone = TimeZone.getTimeZone("UTC")
        isLenient = false
      }
      .runCatching { parse(expiredUtc) }
      .getOrNull()
  }

  private companion object {
    /**
     * Equals 604,800,000 ms.
     */
    private const val SEVEN_DAYS_MS = 7L * 24L * 60L * 60L * 1_000L
  }
}
