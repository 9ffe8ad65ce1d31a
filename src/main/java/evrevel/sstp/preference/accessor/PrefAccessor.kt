/*
 * Reads a preference by key name, falling back to the key's default; the cast throws when the
 * default has the other type.
 */
package evrevel.sstp.preference.accessor

import android.content.SharedPreferences
import evrevel.sstp.preference.OscPrefKey

fun getBooleanPrefValue(key: OscPrefKey, prefs: SharedPreferences): Boolean =
    prefs.getBoolean(key.name, key.defaultValue as Boolean)

fun getStringPrefValue(key: OscPrefKey, prefs: SharedPreferences): String =
    prefs.getString(key.name, key.defaultValue as String)!!
