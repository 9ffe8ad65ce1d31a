/*
 * Runs one SSTP session from TCP connect to teardown. open() connects a protected socket, wraps it
 * in TLS, sends the HTTP request and a Call Connect Request and starts LCP; session() then loops
 * on receive(), and handle() sends each packet either to control handling or to PPP handling. PPP
 * advances in a fixed order: LCP acked both ways, one PAP request, then on its Ack Call Connected
 * and IPCP, and when IPCP is acked both ways startTerminal() fills SharedBridge and starts
 * IPTerminal. session() ends only by throwing; run() maps the exception to a FailureReason, cleans
 * up and reports to the service.
 */
package evrevel.sstp

import com.torsarel.proxy.core.model.FailureReason
import evrevel.sstp.terminal.IPTerminal
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

private const val SSTP_PORT = 443
/**
 * Bounds the TCP connect and every TLS read until startTerminal() clears the read timeout; a
 * server silent for 20 s during setup makes receive() throw, which run() reports as
 * DisconnectedByServer while the TLS session is valid.
 */
private const val NEGOTIATION_TIMEOUT_MS = 20_000
/**
 * SSTP control message types, read by handleControl at offset 4 and written by sendControl.
 */
private const val CALL_CONNECT_REQUEST = 1
private const val CALL_CONNECT_ACK = 2
private const val CALL_CONNECT_NAK = 3
private const val CALL_CONNECTED = 4
private const val CALL_ABORT = 5
private const val CALL_DISCONNECT = 6
private const val CALL_DISCONNECT_ACK = 7
private const val ECHO_REQUEST = 8
private const val ECHO_RESPONSE = 9
/**
 * PPP protocol numbers, read by handleData at offset 6 and written by sendPpp after FF 03.
 */
private const val PROTOCOL_IPV4 = 0x0021
private const val PROTOCOL_IPCP = 0x8021
private const val PROTOCOL_LCP = 0xC021
private const val PROTOCOL_PAP = 0xC023
/**
 * PAP codes reuse the values 1 to 3 but are matched only inside PAP frames.
 */
private const val PAP_AUTHENTICATE_REQUEST = 1
private const val PAP_AUTHENTICATE_ACK = 2
private const val PAP_AUTHENTICATE_NAK = 3
private const val CONFIGURE_REQUEST = 1
private const val CONFIGURE_ACK = 2
private const val CONFIGURE_NAK = 3
private const val CONFIGURE_REJECT = 4
private const val TERMINATE_REQUEST = 5
private const val TERMINATE_ACK = 6
private const val PROTOCOL_REJECT = 8
private const val ECHO_REQUEST_CODE = 9
private const val ECHO_REPLY_CODE = 10
private const val OPTION_MRU = 1
private const val OPTION_AUTHENTICATION = 3
private const val IPCP_ADDRESS = 3
private const val IPCP_PRIMARY_DNS = 129
private const val IPCP_SECONDARY_DNS = 131

/**
 * One SSTP session (MS-SSTP over TLS, PPP with LCP, PAP and IPCP), then IPTerminal for the
 * interface. run() returns when the session ends and reports the end to the service.
 */
class SstpClient(
    private val bridge: SharedBridge,
    private val hostname: String,
    private val username: String,
    private val password: String,
) {
    private val log = bridge.service.logWriter
    /**
     * Holds the two coroutines startTerminal() launches; run() cancels it however the session
     * ends.
     */
    private val jobs = CoroutineScope(Dispatchers.IO)
    /** The TCP socket while it connects, then the TLS socket over it; stop() closes either. */
    private var socket: Socket? = null
    /**
     * Set in open() after the handshake; a send before that throws, which stop() absorbs with
     * runCatching.
     */
    private lateinit var terminal: SslTerminal
    private val ipTerminal = IPTerminal(bridge)
    /**
     * Filled from Call Connect Ack; with certificateHash it goes into the Call Connected packet.
     */
    private var nonce = ByteArray(32)
    private var certificateHash = ByteArray(32)
    /**
     * One counter for the ids of all LCP, PAP and IPCP packets sent; ppp() keeps only its low 8
     * bits.
     */
    private var nextId = 1
    /**
     * Id of the newest LCP Configure-Request; an Ack carrying any other id is ignored.
     */
    private var lcpRequestId = 0
    /**
     * LCP counts as open only when both are set: the server acked our request and we acked the
     * server's.
     */
    private var lcpAckedByServer = false
    private var lcpAckedByClient = false
    /**
     * Stops a second PAP request and lets an LCP Terminate-Request before the PAP Ack count as a
     * failed login.
     */
    private var papSent = false
    private var authenticated = false
    private var ipcpRequestId = 0
    /**
     * Each value starts as four zero bytes; a Nak overwrites or adds a type with the server's
     * value, a Reject deletes the type, and the linked map keeps the order of options in each
     * request.
     */
    private val ipcpOptions = linkedMapOf(
        IPCP_ADDRESS to ByteArray(4), IPCP_PRIMARY_DNS to ByteArray(4), IPCP_SECONDARY_DNS to ByteArray(4)
    )
    private var ipcpAckedByServer = false
    private var ipcpAckedByClient = false
    /**
     * Makes startTerminal() run once even when more IPCP packets arrive afterwards.
     */
    private var terminalStarted = false
    /**
     * Written by stop() and end() on other threads and read by run() once the closed socket breaks
     * the receive loop.
     */
    @Volatile private var stopping = false
    @Volatile private var endReason: FailureReason? = null

    /**
     * Thrown from the handlers to end with a known reason; run() catches it before the generic
     * Exception branch.
     */
    private class SessionEnd(val reason: FailureReason) : Exception()

    suspend fun run() {
        val reason: FailureReason? = try {
            session()
        } catch (end: SessionEnd) {
            end.reason
        } catch (error: Exception) {
            // Without a SessionEnd, a user stop gives null, a reason recorded by end() comes next,
            // and otherwise the error counts as TlsFailed unless the socket is TLS with a valid
            // session; only a non-null reason logs the error.
            when {
                stopping -> null
                endReason != null -> endReason
                (socket as? SSLSocket)?.session?.isValid != true -> FailureReason.TlsFailed
                else -> FailureReason.DisconnectedByServer
            }.also { reason -> if (reason != null) log.write("Connection failed: $error") }
        }
        /**
         * Cleanup runs on every path in this order: coroutines, the interface, then the socket,
         * before the end is reported.
         */
        jobs.cancel()
        ipTerminal.close()
        runCatching { socket?.close() }
        log.write(if (reason == null) "Disconnected" else "Session ended: $reason")
        /**
         * Passes this so the service ignores the end of a session it has already replaced.
         */
        bridge.service.notifyEnded(reason, this)
    }

    /** Sends Call Disconnect and closes TLS; run() then ends the session. */
    fun stop() {
        // Set before anything closes, so the exception run() then sees maps to an ordinary
        // disconnect.
        stopping = true
        runCatching { sendControl(CALL_DISCONNECT) }
        runCatching { socket?.close() }
    }

    /**
     * The loop never exits normally; only an exception from receive() or a handler ends it.
     */
    private fun session(): Nothing {
        open()
        while (true) handle(terminal.receive())
    }

    private fun open() {
        log.write("Connecting to $hostname")
        val plain = Socket()
        socket = plain
        // protect() sends this socket's traffic over the underlying network, so the tunnel's own
        // packets do not enter the VPN interface this session later creates.
        bridge.service.protect(plain)
        plain.connect(InetSocketAddress(hostname, SSTP_PORT), NEGOTIATION_TIMEOUT_MS)
        // autoClose true: closing the TLS socket also closes the TCP socket under it.
        val ssl = (SSLSocketFactory.getDefault() as SSLSocketFactory)
            .createSocket(plain, hostname, SSTP_PORT, true) as SSLSocket
        socket = ssl
        // HTTPS endpoint identification makes the handshake check the certificate against
        // hostname.
        ssl.sslParameters = ssl.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
        ssl.soTimeout = NEGOTIATION_TIMEOUT_MS
        ssl.startHandshake()
        // peerCertificates[0] is the server's own certificate; its hash later goes into Call
        // Connected.
        certificateHash = MessageDigest.getInstance("SHA-256").digest(ssl.session.peerCertificates[0].encoded)
        terminal = SslTerminal(ssl.inputStream, ssl.outputStream)
        bridge.sslTerminal = terminal
        terminal.sendText(
            "SSTP_DUPLEX_POST /sra_{BA195980-CD49-458b-9E23-C84EE0ADCD75}/ HTTP/1.1\r\n" +
                "Host: $hostname\r\nContent-Length: 18446744073709551615\r\n" +
                "SSTPCORRELATIONID: {${UUID.randomUUID()}}\r\n\r\n"
        )
        // Only the status line is checked; any status other than 200 ends with
        // SstpHandshakeFailed.
        if (!terminal.receiveHttpHeader().startsWith("HTTP/1.1 200")) throw SessionEnd(FailureReason.SstpHandshakeFailed)
        log.write("TLS connected, starting SSTP")
        // Attribute 1 (encapsulated protocol) = 1 (PPP).
        sendControl(CALL_CONNECT_REQUEST, byteArrayOf(0, 1) + u16(6) + u16(1))
        // LCP starts without waiting; the Call Connect Ack with the nonce is handled whenever the
        // loop receives it.
        sendLcpRequest()
    }

    private fun handle(packet: ByteArray) {
        // Bit 0 of byte 1 marks a control packet, the bit sendControl sets to 1 and sendPpp leaves
        // at 0.
        if (packet[1].toInt() and 1 == 1) handleControl(packet) else handleData(packet)
    }

    private fun handleControl(packet: ByteArray) {
        // The message type follows the 4-byte header; types without a branch are ignored.
        when (u16(packet, 4)) {
            // Attribute header 4 bytes, 3 reserved bytes and the hash bitmask precede the nonce.
            CALL_CONNECT_ACK -> nonce = packet.copyOfRange(16, 48)
            CALL_CONNECT_NAK -> throw SessionEnd(FailureReason.SstpHandshakeFailed)
            CALL_ABORT -> throw SessionEnd(FailureReason.DisconnectedByServer)
            CALL_DISCONNECT -> {
                sendControl(CALL_DISCONNECT_ACK)
                throw SessionEnd(FailureReason.DisconnectedByServer)
            }
            // Answers the server's keepalive with an 8-byte Echo Response that has no attribute.
            ECHO_REQUEST -> sendControl(ECHO_RESPONSE)
        }
    }

    private fun handleData(packet: ByteArray) {
        // Data packets carry the 4-byte header, FF 03 and the protocol, so the PPP body starts at
        // offset 8.
        val protocol = u16(packet, 6)
        val body = packet.copyOfRange(8, packet.size)
        // Any protocol without a branch gets an LCP Protocol-Reject carrying its number and the
        // rejected body.
        when (protocol) {
            PROTOCOL_LCP -> handleLcp(body)
            PROTOCOL_PAP -> handlePap(body)
            PROTOCOL_IPCP -> handleIpcp(body)
            // Once the interface exists the IPv4 payload is written straight from the received
            // array at offset 8; before that it is queued on the bridge.
            PROTOCOL_IPV4 ->
                if (bridge.vpnInterfaceEstablished) ipTerminal.writePacket(8, body.size, ByteBuffer.wrap(packet))
                else bridge.preVpnIPv4Packets.trySend(body)
            else -> sendPpp(PROTOCOL_LCP, ppp(PROTOCOL_REJECT, nextId++, u16(protocol) + body))
        }
    }

    private fun handleLcp(body: ByteArray) {
        // Every LCP packet starts with code and id; options() reads from byte 4 within the length
        // field.
        val code = body[0].toInt()
        val id = body[1].toInt() and 0xFF
        val options = options(body)
        when (code) {
            CONFIGURE_REQUEST -> {
                val auth = options.firstOrNull { it[0].toInt() == OPTION_AUTHENTICATION }
                // Only a 4-byte authentication option naming PAP passes; any other is Nak'ed with
                // PAP suggested, e.g. a 5-byte option 03 05 C2 23 xx gets back 03 04 C0 23, while
                // a request with no authentication option is acked.
                if (auth != null && !(auth.size == 4 && u16(auth, 2) == PROTOCOL_PAP)) {
                    sendPpp(PROTOCOL_LCP, ppp(CONFIGURE_NAK, id, byteArrayOf(OPTION_AUTHENTICATION.toByte(), 4) + u16(PROTOCOL_PAP)))
                } else {
                    // The Ack echoes the server's options byte for byte under the server's id.
                    sendPpp(PROTOCOL_LCP, ppp(CONFIGURE_ACK, id, options.reduceOrEmpty()))
                    lcpAckedByClient = true
                    // Called from both Ack paths; it proceeds only once both flags are set.
                    startAuthentication()
                }
            }
            CONFIGURE_ACK -> if (id == lcpRequestId) {
                lcpAckedByServer = true
                startAuthentication()
            }
            CONFIGURE_NAK -> {
                // The server's MRU becomes PPP_MTU, which the next request proposes and which
                // later sizes the outgoing buffer.
                options.firstOrNull { it[0].toInt() == OPTION_MRU }?.let { bridge.PPP_MTU = u16(it, 2) }
                sendLcpRequest()
            }
            // If MRU was rejected the next request goes out without options; a Reject of anything
            // else resends with MRU.
            CONFIGURE_REJECT -> sendLcpRequest(withMru = options.none { it[0].toInt() == OPTION_MRU })
            TERMINATE_REQUEST -> {
                sendPpp(PROTOCOL_LCP, ppp(TERMINATE_ACK, id, ByteArray(0)))
                if (papSent && !authenticated) {
                    log.write("Wrong login or password")
                    throw SessionEnd(FailureReason.AuthenticationFailed)
                }
                throw SessionEnd(FailureReason.DisconnectedByServer)
            }
            // The reply copies the data from byte 4 up to the length field, e.g. length 8 gives 4
            // bytes.
            ECHO_REQUEST_CODE -> sendPpp(PROTOCOL_LCP, ppp(ECHO_REPLY_CODE, id, body.copyOfRange(4, u16(body, 2))))
        }
    }

    private fun sendLcpRequest(withMru: Boolean = true) {
        lcpRequestId = nextId++
        val mru = if (withMru) byteArrayOf(OPTION_MRU.toByte(), 4) + u16(bridge.PPP_MTU) else ByteArray(0)
        // With MRU the request data is 01 04 and the value, e.g. 1400 gives 01 04 05 78.
        sendPpp(PROTOCOL_LCP, ppp(CONFIGURE_REQUEST, lcpRequestId, mru))
    }

    private fun startAuthentication() {
        // Returns unless LCP is open both ways and no PAP request has gone out yet.
        if (!lcpAckedByServer || !lcpAckedByClient || papSent) return
        papSent = true
        log.write("Authenticating as $username")
        val user = username.toByteArray()
        val secret = password.toByteArray()
        // The body is a length byte and the user name, then a length byte and the password.
        sendPpp(
            PROTOCOL_PAP,
            ppp(PAP_AUTHENTICATE_REQUEST, nextId++, byteArrayOf(user.size.toByte()) + user + byteArrayOf(secret.size.toByte()) + secret)
        )
    }

    private fun handlePap(body: ByteArray) {
        when (body[0].toInt()) {
            // A repeated Ack is ignored, so Call Connected and the first IPCP request go out once,
            // in that order.
            PAP_AUTHENTICATE_ACK -> if (!authenticated) {
                authenticated = true
                log.write("Authenticated")
                sendCallConnected()
                sendIpcpRequest()
            }
            PAP_AUTHENTICATE_NAK -> {
                log.write("Wrong login or password")
                throw SessionEnd(FailureReason.AuthenticationFailed)
            }
        }
    }

    /**
     * Crypto binding for PAP: the higher-layer key is 32 zero bytes, CMK = HMAC-SHA256(key,
     * seed + length 32 little-endian + 1), MAC = HMAC-SHA256(CMK, the packet with the MAC zeroed).
     */
    private fun sendCallConnected() {
        // Traced layout: header 4, type 2, attribute count 2, attribute header 4 with length 104,
        // then 00 00 00 02, nonce 32, certificate hash 32 and MAC 32, which sums to 112.
        val packet = ByteBuffer.allocate(112)
        packet.put(byteArrayOf(0x10, 1) + u16(112) + u16(CALL_CONNECTED) + u16(1) + byteArrayOf(0, 3) + u16(104))
        packet.put(byteArrayOf(0, 0, 0, 2)).put(nonce).put(certificateHash)
        val cmk = hmac(ByteArray(32), "SSTP inner method derived CMK".toByteArray() + byteArrayOf(32, 0, 1))
        // The last 32 bytes are still zero from allocate(), so the HMAC covers the zeroed MAC
        // field before put() fills it.
        packet.put(hmac(cmk, packet.array()))
        // flip() sets limit 112 and position 0, so send() writes the whole packet.
        terminal.send(packet.flip())
    }

    private fun handleIpcp(body: ByteArray) {
        val code = body[0].toInt()
        val id = body[1].toInt() and 0xFF
        val options = options(body)
        when (code) {
            CONFIGURE_REQUEST -> {
                // The server's request is acked exactly as sent, with no check of its options.
                sendPpp(PROTOCOL_IPCP, ppp(CONFIGURE_ACK, id, options.reduceOrEmpty()))
                ipcpAckedByClient = true
            }
            CONFIGURE_ACK -> if (id == ipcpRequestId) ipcpAckedByServer = true
            CONFIGURE_NAK -> {
                // Each Nak option's 4 value bytes replace that type's value or add the type, which
                // every later request then includes.
                options.forEach { option -> ipcpOptions[option[0].toInt() and 0xFF] = option.copyOfRange(2, 6) }
                sendIpcpRequest()
            }
            CONFIGURE_REJECT -> {
                options.forEach { option -> ipcpOptions.remove(option[0].toInt() and 0xFF) }
                sendIpcpRequest()
            }
            TERMINATE_REQUEST -> {
                sendPpp(PROTOCOL_IPCP, ppp(TERMINATE_ACK, id, ByteArray(0)))
                // An IPCP Terminate-Request ends the session as a negotiation failure.
                throw SessionEnd(FailureReason.PppNegotiationFailed)
            }
        }
        // Checked after every IPCP packet, so whichever Ack comes second starts the terminal.
        if (ipcpAckedByServer && ipcpAckedByClient && !terminalStarted) startTerminal()
    }

    private fun sendIpcpRequest() {
        ipcpRequestId = nextId++
        val data = ipcpOptions.entries.fold(ByteArray(0)) { all, (type, value) -> all + byteArrayOf(type.toByte(), 6) + value }
        // Each option is type, 6 and 4 value bytes; with all three kept the request is 4 + 18 = 22
        // bytes.
        sendPpp(PROTOCOL_IPCP, ppp(CONFIGURE_REQUEST, ipcpRequestId, data))
    }

    private fun startTerminal() {
        terminalStarted = true
        // A rejected type is gone from the map, so its bridge value falls back to four zero bytes.
        bridge.currentIPv4 = ipcpOptions[IPCP_ADDRESS] ?: ByteArray(4)
        bridge.currentProposedDNS = ipcpOptions[IPCP_PRIMARY_DNS] ?: ByteArray(4)
        bridge.currentProposedSecondaryDNS = ipcpOptions[IPCP_SECONDARY_DNS] ?: ByteArray(4)
        // Waits for the first mailbox message; anything but PROCEEDED ends setup with
        // PppNegotiationFailed.
        jobs.launch {
            val message = bridge.controlMailbox.receive()
            if (message.result != Result.PROCEEDED) return@launch end(FailureReason.PppNegotiationFailed, "$message")
            // Clearing the read timeout keeps an idle tunnel from ending the session after 20 s.
            socket?.soTimeout = 0
            // Outgoing traffic runs on a daemon thread while the receive loop keeps handling
            // incoming packets.
            thread(isDaemon = true, name = "sstp-outgoing") { forwardInterfacePackets() }
        }
        jobs.launch {
            // A failing initialize() ends the session as UnexpectedError through end().
            runCatching { ipTerminal.initialize() }.onFailure { error -> end(FailureReason.UnexpectedError, "$error") }
        }
    }

    private fun forwardInterfacePackets() {
        // Sized by PPP_MTU as it stands once forwarding starts, after LCP has settled it.
        val buffer = ByteBuffer.allocate(bridge.PPP_MTU)
        try {
            // The flag is checked before each read; the loop stops once the interface is gone.
            while (bridge.vpnInterfaceEstablished) {
                ipTerminal.readPacket(buffer)
                if (buffer.hasRemaining()) sendPpp(PROTOCOL_IPV4, buffer.array().copyOf(buffer.limit()))
            }
        } catch (_: IOException) {
            // The interface or TLS closed; run() ends the session.
        }
    }

    private fun end(reason: FailureReason, why: String) {
        log.write("Setup failed: $why")
        // endReason is set before the close, so the exception the close causes in receive() is
        // reported with it.
        endReason = reason
        runCatching { socket?.close() }
    }

    private fun sendControl(type: Int, attribute: ByteArray? = null) {
        // The body is type, attribute count 0 or 1 and the attribute; Call Disconnect without one
        // gives length 8.
        val body = u16(type) + u16(if (attribute == null) 0 else 1) + (attribute ?: ByteArray(0))
        terminal.send(ByteBuffer.wrap(byteArrayOf(0x10, 1) + u16(4 + body.size) + body))
    }

    /**
     * The length counts the whole packet: a 4-byte Terminate-Ack becomes a 12-byte packet.
     */
    private fun sendPpp(protocol: Int, body: ByteArray) =
        terminal.send(ByteBuffer.wrap(byteArrayOf(0x10, 0) + u16(8 + body.size) + u16(0xFF03) + u16(protocol) + body))

    /**
     * The length counts code, id and length too; id keeps its low 8 bits, so 256 is sent as 0.
     */
    private fun ppp(code: Int, id: Int, data: ByteArray) = byteArrayOf(code.toByte(), id.toByte()) + u16(4 + data.size) + data

    /** The options of a PPP control packet, each with its type and length bytes. */
    private fun options(body: ByteArray): List<ByteArray> {
        // The walk stops at the length field or the array end, whichever comes first.
        val end = minOf(u16(body, 2), body.size)
        val result = mutableListOf<ByteArray>()
        var i = 4
        // A length below 2 stops the walk, so a zero length cannot loop forever, and the last
        // option is cut at end; length field 8 with 01 04 05 78 at byte 4 gives one option.
        while (i + 2 <= end && body[i + 1].toInt() and 0xFF >= 2) {
            val length = body[i + 1].toInt() and 0xFF
            result += body.copyOfRange(i, minOf(i + length, end))
            i += length
        }
        return result
    }

    /**
     * Joins options back into one array; an empty list gives an Ack with no options.
     */
    private fun List<ByteArray>.reduceOrEmpty() = fold(ByteArray(0)) { all, option -> all + option }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

    /**
     * Big-endian, low 16 bits only: 0xC021 gives C0 21.
     */
    private fun u16(value: Int) = byteArrayOf((value shr 8).toByte(), value.toByte())

    /**
     * Reads two bytes big-endian as a value from 0 to 65535.
     */
    private fun u16(bytes: ByteArray, offset: Int) =
        ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)
}
