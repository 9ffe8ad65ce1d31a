/*
 * Stand-in for the product's registration server, which can't be had here: an HTTP server on
 * loopback. It takes the Base64 RSA block the app sends (it can't read it, as it holds no private
 * key), refuses anything that is not one block of the 2048-bit key's size, and creates an account
 * with a random login and password and a starter tariff in the SSTP stand-in.
 */
package com.torsarel.proxy.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64

object RegistrationServerStandIn {
    private var server: HttpServer? = null

    /** Starts once and returns the registration address. */
    @Synchronized
    fun start(): String {
        val running = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/register") { exchange ->
                val block = runCatching { Base64.getDecoder().decode(exchange.requestBody.readBytes()) }.getOrNull()
                val (status, reply) = if (exchange.requestMethod != "POST" || block?.size != 256) {
                    400 to """{"message": "expected one RSA block of 256 bytes"}"""
                } else {
                    val random = SecureRandom()
                    val login = "user" + (100_000 + random.nextInt(900_000))
                    val password = (1..12).map { "abcdefghjkmnpqrstuvwxyz23456789"[random.nextInt(31)] }.joinToString("")
                    SstpServerStandIn.addAccount(login, password, bw = 5, daysLeft = 30)
                    200 to """{"message": "Аккаунт создан", "profile": {"hostname": "${SstpServerStandIn.HOSTNAME}", """ +
                        """"username": "$login", "password": "$password"}}"""
                }
                val bytes = reply.toByteArray()
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        server = running
        return "http://localhost:${running.address.port}/register"
    }
}
