/*
 * Posts the encrypted registration body over HTTP and turns the JSON reply into an optional
 * message and an optional profile.
 */
package com.torsarel.proxy.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Either field may be null. The caller decides from both what to save and what to show.
 */
internal data class RegistrationResponse(
    val message: String? = null,
    val profile: ConnectionProfileDraft? = null
)

/**
 * POSTs the registration body and reads the reply's message and profile. Throws on no answer, a
 * timeout, a status other than 2xx and malformed JSON.
 */
internal fun postRegistration(url: String, body: String, connectTimeoutMs: Int, readTimeoutMs: Int): RegistrationResponse {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = connectTimeoutMs
        connection.readTimeout = readTimeoutMs
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "text/plain")
        // The body is sent as UTF-8 bytes, and use() closes the stream after writing.
        connection.outputStream.use { output -> output.write(body.toByteArray()) }
        // Reading responseCode waits for the reply; any non-2xx status becomes an IOException.
        if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
        return parseRegistrationResponse(connection.inputStream.bufferedReader().use { it.readText() })
    } finally {
        // Runs on every path, including throws.
        connection.disconnect()
    }
}

private fun parseRegistrationResponse(text: String): RegistrationResponse {
    val json = JSONObject(text)
    // The profile is optional, but when present all three keys are needed or a JSONException is
    // thrown.
    val profile = json.optJSONObject("profile")?.let { profile ->
        ConnectionProfileDraft(profile.getString("hostname"), profile.getString("username"), profile.getString("password"))
    }
    // A message that is absent or JSON null gives null.
    return RegistrationResponse(json.takeUnless { it.isNull("message") }?.getString("message"), profile)
}
