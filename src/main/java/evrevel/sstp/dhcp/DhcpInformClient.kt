/*
 * Sends a DHCPINFORM to the peer through the bridge's SSL terminal and waits up to 1200 ms for the
 * matching DHCPACK on the bridge's pre-VPN IPv4 packet channel. requestRouteConfig drains stale
 * packets, builds an IPv4/UDP/BOOTP packet from bridge.currentIPv4 and a fresh transaction id, and
 * wraps it in an SSTP data frame. It then passes each received packet to parseAck until one
 * matches. parseAck validates the headers, the xid and the cookie, collects the options, and
 * decodes classless routes (option 121, else 249), a magic-tagged excluded-route list (224) and
 * option 225 as UTF-8 text. A timeout yields empty lists and null text.
 */
package evrevel.sstp.dhcp

import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.Random
import kotlinx.coroutines.withTimeoutOrNull
import evrevel.sstp.IPv4Route
import evrevel.sstp.SharedBridge

private const val DHCP_CLIENT_PORT = 68

private const val DHCP_SERVER_PORT = 67

private const val DHCP_TIMEOUT_MS = 1200L

private const val BOOTP_FIXED_HEADER_SIZE = 236

private const val IP_HEADER_SIZE = 20

private const val UDP_HEADER_SIZE = 8

private const val UDP_PROTOCOL = 17

private const val DHCP_MAGIC_COOKIE = 0x63825363

private const val DHCP_OPTION_MESSAGE_TYPE = 53

private const val DHCP_OPTION_PARAMETER_REQUEST_LIST = 55

private const val DHCP_OPTION_CLASSLESS_STATIC_ROUTES = 121

private const val DHCP_OPTION_MS_CLASSLESS_STATIC_ROUTES = 249

private const val DHCP_OPTION_TARIFF_INFO = 225

private const val DHCP_OPTION_PROXY_EXCLUDED_ROUTES = 224

private const val DHCP_OPTION_END = 255

private const val DHCP_INFORM = 8

private const val DHCP_ACK = 5

class DhcpInformClient(
    private val bridge: SharedBridge,
) {
    /**
     * Shared source for the transaction id, the IP identification field and the MAC.
     */
    private val random = Random()

    /**
     * Throws IllegalStateException if bridge.sslTerminal is null. Every packet received while
     * waiting is consumed, and any that is not the matching ACK is discarded.
     */
    internal suspend fun requestRouteConfig(): DhcpRouteConfig {
        val xid = random.nextInt()
        // Drained before sending, so only packets queued after the INFORM are examined.
        drainPendingPackets()

        val terminal = checkNotNull(bridge.sslTerminal)
        val informPacket = buildInformPacket(xid)
        terminal.send(wrapAsSstpData(informPacket))

        // One deadline spans all receives, so each wait is only the remainder. For example, after
        // 300 ms of non-matching packets, the next wait is at most 900 ms.
        val deadline = System.currentTimeMillis() + DHCP_TIMEOUT_MS

        while (System.currentTimeMillis() < deadline) {
            val remainingTimeout = deadline - System.currentTimeMillis()

            val incoming = withTimeoutOrNull(remainingTimeout) {
                bridge.preVpnIPv4Packets.receive()
            } ?: return DhcpRouteConfig(
                    routes = emptyList(),
                    excludedRoutes = emptyList(),
                    tariffInfoJson = null,
                )

            val routeConfig = parseAck(incoming, xid)

            if (routeConfig != null) {
                return routeConfig
            }
        }

        // Reached when the deadline passes between iterations without a matching ACK.
        return DhcpRouteConfig(
            routes = emptyList(),
            excludedRoutes = emptyList(),
            tariffInfoJson = null,
        )
    }

    private fun drainPendingPackets() {
        // tryReceive never suspends, so the loop stops as soon as the channel is empty or closed.
        while (bridge.preVpnIPv4Packets.tryReceive().isSuccess) {
            // keep dropping old packets before sending a fresh INFORM
        }
    }

    private fun buildInformPacket(
        xid: Int,
    ): ByteArray {
        val dhcp = buildDhcpPayload(xid)

        val udpLength = UDP_HEADER_SIZE + dhcp.size
        val ipLength = IP_HEADER_SIZE + udpLength

        val b = ByteBuffer.allocate(ipLength)

        // 0x45 means version 4 with a 5-word (20-byte) header, matching IP_HEADER_SIZE. The next
        // byte is TOS 0.
        b.put(0x45.toByte())
        b.put(0)
        b.putShort(ipLength.toShort())

        b.putShort(random.nextInt().toShort())

        // Flags and fragment offset are zero.
        b.putShort(0)

        b.put(64)
        b.put(UDP_PROTOCOL.toByte())

        // The checksum must be zero while the header sum is computed; it is filled in afterwards
        // at offset 10.
        b.putShort(0)

        b.put(bridge.currentIPv4)
        b.put(byteArrayOf(255.toByte(), 255.toByte(), 255.toByte(), 255.toByte()))

        // array() is the backing array, so the 20 header bytes are already there. The absolute
        // putShort leaves the position at 20, where the UDP header follows.
        val ipBytes = b.array()
        val ipChecksum = checksum(ipBytes, 0, IP_HEADER_SIZE)
        b.putShort(10, ipChecksum.toShort())

        b.putShort(DHCP_CLIENT_PORT.toShort())
        b.putShort(DHCP_SERVER_PORT.toShort())
        b.putShort(udpLength.toShort())
        // Zero UDP checksum means none is sent.
        b.putShort(0)

        b.put(dhcp)

        return b.array()
    }

    private fun buildDhcpPayload(xid: Int): ByteArray {
        // 236 fixed bytes plus 14 option bytes: cookie 4, message type 3, request list 6, end 1.
        // This fills the buffer exactly, giving 250 bytes, so the UDP length is 258 and the IP
        // length is 278.
        val b = ByteBuffer.allocate(BOOTP_FIXED_HEADER_SIZE + 14)

        b.put(1) // BOOTREQUEST
        b.put(1) // Ethernet htype
        b.put(6) // Ethernet address length
        b.put(0) // hops

        b.putInt(xid)

        b.putShort(0) // secs
        b.putShort(0) // flags

        // ciaddr carries the current address, since an INFORM client already holds one.
        b.put(bridge.currentIPv4)

        // yiaddr, siaddr and giaddr are zero.
        b.put(ByteArray(4))
        b.put(ByteArray(4))
        b.put(ByteArray(4))

        b.put(randomMac())

        // Pads the 16-byte chaddr after the 6 MAC bytes, then writes the 64-byte sname and the
        // 128-byte file fields.
        b.put(ByteArray(10))
        b.put(ByteArray(64))
        b.put(ByteArray(128))

        b.putInt(DHCP_MAGIC_COOKIE)

        b.put(DHCP_OPTION_MESSAGE_TYPE.toByte())
        b.put(1)
        b.put(DHCP_INFORM.toByte())

        b.put(DHCP_OPTION_PARAMETER_REQUEST_LIST.toByte())
        b.put(4)
        b.put(DHCP_OPTION_CLASSLESS_STATIC_ROUTES.toByte())
        b.put(DHCP_OPTION_PROXY_EXCLUDED_ROUTES.toByte())
        b.put(DHCP_OPTION_TARIFF_INFO.toByte())
        b.put(DHCP_OPTION_MS_CLASSLESS_STATIC_ROUTES.toByte())

        b.put(DHCP_OPTION_END.toByte())

        return b.array()
    }

    /**
     * A new MAC is drawn per INFORM. Clearing the low bit of the first octet keeps it unicast.
     */
    private fun randomMac(): ByteArray {
        val mac = ByteArray(6)
        random.nextBytes(mac)
        mac[0] = (mac[0].toInt() and 0xFE).toByte() // unicast
        return mac
    }

    private fun wrapAsSstpData(ipPacket: ByteArray): ByteBuffer {
        // 8 extra bytes: a 4-byte SSTP header plus 4 PPP bytes. The length field counts the whole
        // frame, so a 278-byte IP packet gives 286.
        val out = ByteBuffer.allocate(8 + ipPacket.size)

        out.putShort(0x1000.toShort()) // SSTP version 1.0, data packet
        out.putShort(out.capacity().toShort())
        out.putShort(0xFF03.toShort()) // PPP address and control fields
        out.putShort(0x0021.toShort()) // PPP protocol: IPv4
        out.put(ipPacket)
        (out as Buffer).flip()

        return out
    }

    private fun parseAck(
        packet: ByteArray,
        xid: Int,
    ): DhcpRouteConfig? {
        // 268-byte floor (20+8+236+4), checked before reading the header length.
        if (packet.size < IP_HEADER_SIZE + UDP_HEADER_SIZE + BOOTP_FIXED_HEADER_SIZE + 4) {
            return null
        }

        // IHL is the low nibble in 32-bit words: 0x45 gives 20 and 0x46 gives 24.
        val ipHeaderLength = (packet[0].toInt() and 0x0F) * 4
        if (ipHeaderLength < IP_HEADER_SIZE) return null
        if (packet.size < ipHeaderLength + UDP_HEADER_SIZE) return null

        if ((packet[9].toInt() and 0xFF) != UDP_PROTOCOL) return null

        val sourcePort = readUShort(packet, ipHeaderLength)
        val destinationPort = readUShort(packet, ipHeaderLength + 2)

        if (sourcePort != DHCP_SERVER_PORT || destinationPort != DHCP_CLIENT_PORT) {
            return null
        }

        val dhcpOffset = ipHeaderLength + UDP_HEADER_SIZE

        // Rechecked with the real header length, because IP options push the BOOTP data further
        // in.
        if (packet.size < dhcpOffset + BOOTP_FIXED_HEADER_SIZE + 4) {
            return null
        }

        // The xid follows op, htype, hlen and hops at BOOTP offset 4.
        val packetXid = readInt(packet, dhcpOffset + 4)

        if (packetXid != xid) {
            return null
        }

        val cookieOffset = dhcpOffset + BOOTP_FIXED_HEADER_SIZE

        if (readInt(packet, cookieOffset) != DHCP_MAGIC_COOKIE) {
            return null
        }

        val options = parseOptions(packet, cookieOffset + 4)

        // Takes the first byte of option 53. If the option is absent or empty, the result is null
        // and the packet is rejected.
        val messageType =
            options[DHCP_OPTION_MESSAGE_TYPE]
                ?.firstOrNull()
                ?.toInt()
                ?.and(0xFF)

        if (messageType != DHCP_ACK) {
            return null
        }

        // Option 121 wins whenever present, even if its parse yields an empty list. Option 249 is
        // used only when 121 is missing.
        val routes =
            options[DHCP_OPTION_CLASSLESS_STATIC_ROUTES]
                ?.let(::parseClasslessRoutes)
                ?: options[DHCP_OPTION_MS_CLASSLESS_STATIC_ROUTES]
                    ?.let(::parseClasslessRoutes)
                ?: emptyList()

        val excludedRoutes =
            options[DHCP_OPTION_PROXY_EXCLUDED_ROUTES]
                ?.let(::parseProxyExcludedRoutes)
                ?: emptyList()

        // Blank text is treated as absent.
        val tariffInfoJson =
            options[DHCP_OPTION_TARIFF_INFO]
                ?.toString(Charsets.UTF_8)
                ?.takeIf { it.isNotBlank() }

        return DhcpRouteConfig(
            routes = routes,
            excludedRoutes = excludedRoutes,
            tariffInfoJson = tariffInfoJson,
        )
    }

    /**
     * Pad (0) is one byte, and end (255) stops the scan. A truncated option ends parsing and keeps
     * what was already collected. A repeated code is concatenated in order.
     */
    private fun parseOptions(
        packet: ByteArray,
        start: Int,
    ): Map<Int, ByteArray> {
        val result = mutableMapOf<Int, ByteArray>()

        var i = start

        while (i < packet.size) {
            val code = packet[i].toInt() and 0xFF

            if (code == DHCP_OPTION_END) break

            if (code == 0) {
                i++
                continue
            }

            if (i + 1 >= packet.size) break

            val length = packet[i + 1].toInt() and 0xFF
            val valueStart = i + 2
            val valueEnd = valueStart + length

            if (valueEnd > packet.size) break

            val value = packet.copyOfRange(valueStart, valueEnd)

            val previous = result[code]

            result[code] =
                if (previous == null) {
                    value
                } else {
                    previous + value
                }

            i = valueEnd
        }

        return result
    }

    /**
     * Each entry is a prefix byte, ceil(prefix/8) destination octets and 4 router octets, which
     * are skipped. For example, /24 takes 1+3+4 = 8 bytes. Any malformed entry empties the whole
     * result. Duplicates keep their first occurrence.
     */
    private fun parseClasslessRoutes(data: ByteArray): List<IPv4Route> {
        val routes = mutableListOf<IPv4Route>()

        var i = 0

        while (i < data.size) {
            val prefix = data[i].toInt() and 0xFF

            if (prefix > 32) return emptyList()

            val octetCount = (prefix + 7) / 8

            if (i + 1 + octetCount + 4 > data.size) {
                return emptyList()
            }

            val destinationBytes = ByteArray(4)

            data.copyInto(
                destination = destinationBytes,
                destinationOffset = 0,
                startIndex = i + 1,
                endIndex = i + 1 + octetCount,
            )

            val route =
                IPv4Route(
                    address = maskAddress(destinationBytes, prefix),
                    prefix = prefix,
                )

            routes += route

            i += 1 + octetCount + 4
        }

        return routes.distinctBy { route ->
            "${route.addressString}/${route.prefix}"
        }
    }

    /**
     * Layout: the 4-byte magic, a version byte, a big-endian count, then entries of a prefix byte
     * plus significant octets, with no router. The count must match and the bytes must be consumed
     * exactly; otherwise the result is empty.
     */
    private fun parseProxyExcludedRoutes(payload: ByteArray): List<IPv4Route> {
        if (payload.size < PROXY_EXCLUDED_ROUTES_MAGIC.size + 3) return emptyList()

        if (!payload.copyOfRange(0, PROXY_EXCLUDED_ROUTES_MAGIC.size).contentEquals(PROXY_EXCLUDED_ROUTES_MAGIC)) {
            return emptyList()
        }

        val version = payload[PROXY_EXCLUDED_ROUTES_MAGIC.size].toInt() and 0xFF
        if (version != PROXY_EXCLUDED_ROUTES_VERSION) return emptyList()

        val declaredCount = readUShort(payload, PROXY_EXCLUDED_ROUTES_MAGIC.size + 1)
        val routes = mutableListOf<IPv4Route>()

        var i = PROXY_EXCLUDED_ROUTES_MAGIC.size + 3
        while (i < payload.size) {
            val prefix = payload[i].toInt() and 0xFF
            if (prefix > 32) return emptyList()

            val octetCount = (prefix + 7) / 8
            if (i + 1 + octetCount > payload.size) return emptyList()

            val destinationBytes = ByteArray(4)
            payload.copyInto(
                destination = destinationBytes,
                destinationOffset = 0,
                startIndex = i + 1,
                endIndex = i + 1 + octetCount,
            )

            routes +=
                IPv4Route(
                    address = maskAddress(destinationBytes, prefix),
                    prefix = prefix,
                )

            i += 1 + octetCount
        }

        // The count is compared before duplicates are removed, so duplicates count toward it.
        if (routes.size != declaredCount || i != payload.size) return emptyList()

        return routes.distinctBy { route ->
            "${route.addressString}/${route.prefix}"
        }
    }

    private fun maskAddress(
        address: ByteArray,
        prefix: Int,
    ): ByteArray {
        val result = ByteArray(4)

        var bits = prefix

        for (i in 0 until 4) {
            val value = address[i].toInt() and 0xFF

            result[i] =
                if (bits >= 8) {
                    bits -= 8
                    value.toByte()
                } else if (bits <= 0) {
                    0
                } else {
                    val mask = (0xFF shl (8 - bits)) and 0xFF
                    bits = 0
                    (value and mask).toByte()
                }
        }

        return result
    }

    /**
     * Ones' complement of the sum of big-endian 16-bit words, with carries folded back into the
     * low 16 bits. The length is read in pairs, so an even length is expected (20 here).
     */
    private fun checksum(
        bytes: ByteArray,
        start: Int,
        length: Int,
    ): Int {
        var sum = 0
        var i = start

        while (i < start + length) {
            val word = readUShort(bytes, i)
            sum += word
            i += 2
        }

        while ((sum ushr 16) != 0) {
            sum = (sum and 0xFFFF) + (sum ushr 16)
        }

        return sum.inv() and 0xFFFF
    }

    /**
     * Big-endian unsigned value in 0..65535.
     */
    private fun readUShort(
        bytes: ByteArray,
        offset: Int,
    ): Int =
        ((bytes[offset].toInt() and 0xFF) shl 8) or
            (bytes[offset + 1].toInt() and 0xFF)

    /**
     * Big-endian signed Int. The cookie is below 2^31, so the comparison with DHCP_MAGIC_COOKIE
     * holds.
     */
    private fun readInt(
        bytes: ByteArray,
        offset: Int,
    ): Int =
        (readUShort(bytes, offset) shl 16) or
            readUShort(bytes, offset + 2)
}

/**
 * Must open the option 224 payload.
 */
private val PROXY_EXCLUDED_ROUTES_MAGIC = byteArrayOf('P'.code.toByte(), 'S'.code.toByte(), 'E'.code.toByte(), 'R'.code.toByte())

private const val PROXY_EXCLUDED_ROUTES_VERSION = 1
