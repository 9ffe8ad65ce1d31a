/*
 * Stand-in for the product's SSTP server, which can't be had here: TLS on a loopback port with a
 * self-signed certificate (made with the JDK's keytool and made trusted through the platform's
 * trust-store setting), the SSTP server side, LCP proposing authentication, PAP against its
 * accounts, IPCP from a small pool, DHCPINFORM answered with options 121, 224 and 225, ICMP echo
 * replies for its own address. Written from MS-SSTP, the PPP RFCs and ../shared/sstp-notes.md.
 */
package com.torsarel.proxy.stubs

import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

object SstpServerStandIn {
    class Account(val password: String, val bw: Int, val expiredUtc: String)

    /** The server name the app saves; the certificate is made for it. */
    const val HOSTNAME = "localhost"
    private const val STORE_PASSWORD = "standin"
    val accounts = ConcurrentHashMap<String, Account>()
    private val serverAddress = byteArrayOf(10, 77, 0, 1)
    private val dnsServers = listOf(byteArrayOf(10, 77, 0, 1), byteArrayOf(10, 77, 0, 2))
    private val nextHost = AtomicInteger(10)
    private val routes = listOf(byteArrayOf(10, 77, 0, 0) to 16, byteArrayOf(172.toByte(), 16, 0, 0) to 12)
    private val excludedRoutes = listOf(byteArrayOf(192.toByte(), 168.toByte(), 0, 0) to 16, byteArrayOf(127, 0, 0, 0) to 8)
    private var server: SSLServerSocket? = null
    private var certificateHash = ByteArray(32)

    fun addAccount(login: String, password: String, bw: Int, daysLeft: Int) {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        accounts[login] = Account(password, bw, format.format(Date(System.currentTimeMillis() + daysLeft * 86_400_000L)))
    }

    @Synchronized
    fun start(port: Int = 443) {
        if (server != null) return
        val store = File("target/sstp-standin.p12")
        if (!store.exists()) {
            ProcessBuilder(
                System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.path,
                "-storetype", "PKCS12", "-storepass", STORE_PASSWORD, "-alias", "sstp", "-keyalg", "RSA",
                "-dname", "CN=$HOSTNAME", "-ext", "SAN=dns:$HOSTNAME,ip:127.0.0.1", "-validity", "3650"
            ).inheritIO().start().waitFor()
        }
        System.setProperty("javax.net.ssl.trustStore", store.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, STORE_PASSWORD.toCharArray()) } }
        certificateHash = MessageDigest.getInstance("SHA-256").digest(keys.getCertificate("sstp").encoded)
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, STORE_PASSWORD.toCharArray()) }.keyManagers
        val context = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        val socket = context.serverSocketFactory.createServerSocket() as SSLServerSocket
        socket.reuseAddress = true
        socket.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        server = socket
        thread(isDaemon = true, name = "sstp-standin") {
            while (true) {
                val client = runCatching { socket.accept() as SSLSocket }.getOrNull() ?: break
                thread(isDaemon = true) { client.use { runCatching { Session(it).run() } } }
            }
        }
    }

    private class Session(socket: SSLSocket) {
        private val input = DataInputStream(socket.inputStream.buffered())
        private val output = socket.outputStream
        private val nonce = ByteArray(32).also { SecureRandom().nextBytes(it) }
        private val clientAddress = byteArrayOf(10, 77, 0, nextHost.getAndIncrement().toByte())
        private var account: Account? = null
        private var sstpEchoAnswered = false
        private var lcpEchoAnswered = false

        fun run() {
            val request = StringBuilder()
            while (!request.endsWith("\r\n\r\n")) request.append(input.readUnsignedByte().toChar())
            if (!request.startsWith("SSTP_DUPLEX_POST")) return
            write("HTTP/1.1 200 OK\r\nContent-Length: 18446744073709551615\r\n\r\n".toByteArray())
            while (true) {
                val header = ByteArray(4).also { input.readFully(it) }
                val packet = header + ByteArray((u16(header, 2) and 0x0FFF) - 4).also { input.readFully(it) }
                if (header[1].toInt() == 1) {
                    if (!control(packet)) return
                } else {
                    data(u16(packet, 6), packet.copyOfRange(8, packet.size))
                }
            }
        }

        /** Returns false when the session ends. */
        private fun control(packet: ByteArray): Boolean {
            // Only types 1, 4, 6 and 9 are acted on. Any other control message, including an Echo
            // Request (8) from the client, is dropped with no reply, whereas MS-SSTP has the
            // receiver of an Echo Request answer with an Echo Response.
            when (u16(packet, 4)) {
                1 -> {
                    // Call Connect Ack with a crypto binding request (SHA-256) and the nonce.
                    sendControl(2, byteArrayOf(0, 4) + u16(40) + byteArrayOf(0, 0, 0, 2) + nonce)
                    // LCP proposes MS-CHAPv2 first; a Nak naming PAP brings a PAP proposal.
                    sendPpp(0xC021, ppp(1, 1, byteArrayOf(3, 5) + u16(0xC223) + byteArrayOf(0x81.toByte())))
                    // Echoes come during negotiation too; an unanswered one ends the session below.
                    sendPpp(0xC021, ppp(9, 7, ByteArray(4)))
                    sendControl(8)
                }
                9 -> sstpEchoAnswered = true
                4 -> if (!bindingValid(packet) || !sstpEchoAnswered) {
                    sendControl(5)
                    return false
                }
                6 -> {
                    sendControl(7)
                    return false
                }
            }
            return true
        }

        private fun bindingValid(packet: ByteArray): Boolean {
            val zeroMac = packet.copyOf().also { it.fill(0, 80, 112) }
            val cmk = hmac(ByteArray(32), "SSTP inner method derived CMK".toByteArray() + byteArrayOf(32, 0, 1))
            return packet.size == 112 && packet.copyOfRange(16, 48).contentEquals(nonce) &&
                packet.copyOfRange(48, 80).contentEquals(certificateHash) &&
                packet.copyOfRange(80, 112).contentEquals(hmac(cmk, zeroMac))
        }

        private fun data(protocol: Int, body: ByteArray) {
            val code = body[0].toInt()
            val id = body[1].toInt()
            when (protocol) {
                0xC021 -> when (code) {
                    // Every LCP Configure-Request is acknowledged with its options echoed back
                    // unchecked, whereas under RFC 1661 a peer may Nak or Reject options it does
                    // not accept.
                    1 -> sendPpp(0xC021, byteArrayOf(2) + body.copyOfRange(1, body.size))
                    3 -> if (body.size >= 8 && body[4].toInt() == 3 && u16(body, 6) == 0xC023) {
                        sendPpp(0xC021, ppp(1, 2, byteArrayOf(3, 4) + u16(0xC023)))
                    }
                    5 -> sendPpp(0xC021, ppp(6, id, ByteArray(0)))
                    9 -> sendPpp(0xC021, byteArrayOf(10) + body.copyOfRange(1, body.size))
                    10 -> lcpEchoAnswered = id == 7
                }
                0xC023 -> if (code == 1) authenticate(id, body)
                0x8021 -> if (code == 1 && account != null) configureAddress(id, body)
                0x0021 -> if (account != null) ipv4(body)
            }
        }

        private fun authenticate(id: Int, body: ByteArray) {
            val userLength = body[4].toInt() and 0xFF
            val login = String(body, 5, userLength)
            val password = String(body, 6 + userLength, body[5 + userLength].toInt() and 0xFF)
            account = accounts[login]?.takeIf { it.password == password && lcpEchoAnswered }
            if (account == null) {
                // As a real server does: no PAP Nak, an LCP Terminate-Request.
                sendPpp(0xC021, ppp(5, 3, ByteArray(0)))
                return
            }
            sendPpp(0xC023, ppp(2, id, ByteArray(0)))
            sendPpp(0x8021, ppp(1, 1, byteArrayOf(3, 6) + serverAddress))
        }

        /** Naks the client's IPCP request until it asks for the address and DNS servers given here. */
        private fun configureAddress(id: Int, body: ByteArray) {
            val wanted = mapOf(3 to clientAddress, 129 to dnsServers[0], 131 to dnsServers[1])
            var naks = ByteArray(0)
            var i = 4
            // IPCP options are stepped over six bytes at a time without reading their length byte,
            // and unknown options are never rejected. PPP option parsing, by contrast, follows
            // each option's own length and may answer with Configure-Reject.
            while (i + 6 <= body.size) {
                val type = body[i].toInt() and 0xFF
                val value = wanted[type]
                if (value != null && !body.copyOfRange(i + 2, i + 6).contentEquals(value)) naks += byteArrayOf(type.toByte(), 6) + value
                i += 6
            }
            sendPpp(0x8021, if (naks.isEmpty()) byteArrayOf(2) + body.copyOfRange(1, body.size) else ppp(3, id, naks))
        }

        private fun ipv4(packet: ByteArray) {
            val headerLength = (packet[0].toInt() and 0x0F) * 4
            val protocol = packet[9].toInt()
            if (protocol == 17 && u16(packet, headerLength + 2) == 67) {
                dhcpAck(packet.copyOfRange(headerLength + 8, packet.size))
            } else if (protocol == 1 && packet[headerLength].toInt() == 8 && packet.copyOfRange(16, 20).contentEquals(serverAddress)) {
                val reply = packet.copyOf()
                packet.copyInto(reply, 12, 16, 20)
                packet.copyInto(reply, 16, 12, 16)
                reply[headerLength] = 0
                reply.fill(0, headerLength + 2, headerLength + 4)
                u16(checksum(reply, headerLength, reply.size - headerLength)).copyInto(reply, headerLength + 2)
                reply.fill(0, 10, 12)
                u16(checksum(reply, 0, headerLength)).copyInto(reply, 10)
                sendPpp(0x0021, reply)
            }
        }

        private fun dhcpAck(request: ByteArray) {
            val account = account ?: return
            // Any BOOTREQUEST gets an ACK with the same option set whatever its DHCP message type
            // (option 53), whereas under RFC 2131 the server's reply depends on that type.
            if (request.size < 240 || request[0].toInt() != 1) return
            val fixed = request.copyOf(236).also { it[0] = 2 }
            val classless = routes.fold(ByteArray(0)) { all, (address, prefix) -> all + significant(address, prefix) + serverAddress }
            val excluded = excludedRoutes.fold("PSER".toByteArray() + byteArrayOf(1) + u16(excludedRoutes.size)) { all, (address, prefix) ->
                all + significant(address, prefix)
            }
            val tariff = """{"bw":${account.bw},"expiredUtc":"${account.expiredUtc}"}""".toByteArray()
            val options = byteArrayOf(0x63, 0x82.toByte(), 0x53, 0x63, 53, 1, 5) + option(54, serverAddress) +
                option(121, classless) + option(224, excluded) + option(225, tariff) + byteArrayOf(0xFF.toByte())
            val udp = u16(67) + u16(68) + u16(8 + fixed.size + options.size) + u16(0) + fixed + options
            val header = byteArrayOf(0x45, 0) + u16(20 + udp.size) + byteArrayOf(0, 0, 0, 0, 64, 17, 0, 0) + serverAddress + clientAddress
            u16(checksum(header, 0, 20)).copyInto(header, 10)
            sendPpp(0x0021, header + udp)
        }

        private fun significant(address: ByteArray, prefix: Int) = byteArrayOf(prefix.toByte()) + address.copyOf((prefix + 7) / 8)

        private fun option(code: Int, value: ByteArray) = byteArrayOf(code.toByte(), value.size.toByte()) + value

        private fun checksum(bytes: ByteArray, start: Int, length: Int): Int {
            var sum = 0
            for (i in start until start + length step 2) {
                sum += ((bytes[i].toInt() and 0xFF) shl 8) or (if (i + 1 < start + length) bytes[i + 1].toInt() and 0xFF else 0)
            }
            while (sum ushr 16 != 0) sum = (sum and 0xFFFF) + (sum ushr 16)
            return sum.inv() and 0xFFFF
        }

        private fun sendControl(type: Int, attribute: ByteArray? = null) {
            val body = u16(type) + u16(if (attribute == null) 0 else 1) + (attribute ?: ByteArray(0))
            write(byteArrayOf(0x10, 1) + u16(4 + body.size) + body)
        }

        private fun sendPpp(protocol: Int, body: ByteArray) =
            write(byteArrayOf(0x10, 0) + u16(8 + body.size) + u16(0xFF03) + u16(protocol) + body)

        private fun ppp(code: Int, id: Int, data: ByteArray) = byteArrayOf(code.toByte(), id.toByte()) + u16(4 + data.size) + data

        @Synchronized
        private fun write(bytes: ByteArray) {
            output.write(bytes)
            output.flush()
        }

        private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)
    }

    private fun u16(value: Int) = byteArrayOf((value shr 8).toByte(), value.toByte())

    private fun u16(bytes: ByteArray, offset: Int) =
        ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)
}
