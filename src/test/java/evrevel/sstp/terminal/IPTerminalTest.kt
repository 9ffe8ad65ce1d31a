/*
 * Tests IPTerminal.initialize on its own, with the test playing the DHCP server. It reads the
 * INFORM that initialize writes to the SSL terminal's output and feeds a hand-built ACK into the
 * bridge's preVpnIPv4Packets channel. The VPN builder's recorded addresses, DNS servers, routes
 * and exclusions then show how options 121, 249, 224 and 225 are read. They also show how the
 * custom-route preferences are read and what happens when no ACK arrives.
 */
package evrevel.sstp.terminal

import com.torsarel.proxy.stubs.ShadowVpnServiceBuilder
import evrevel.sstp.SharedBridge
import evrevel.sstp.SslTerminal
import evrevel.sstp.SstpVpnService
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IPTerminalTest {
    private val routes121 = byteArrayOf(121, 7, 16, 10, 20, 0, 0, 0, 1)
    private val routes249 = byteArrayOf(249.toByte(), 6, 8, 11, 0, 0, 0, 1)
    private val tariff = """{"bw":7,"expiredUtc":"2030-01-01T00:00:00Z"}""".toByteArray()

    private fun pser(count: Int) = byteArrayOf(224.toByte(), 12) + "PSER".toByteArray() + byteArrayOf(1, 0, count.toByte(), 16, 192.toByte(), 168.toByte(), 8, 127)

    /** Runs initialize and answers the INFORM with an ACK holding the options, or with nothing. */
    private fun configure(options: ByteArray?): ShadowVpnServiceBuilder = runBlocking {
        val service = Robolectric.buildService(SstpVpnService::class.java).create().get()
        val bridge = SharedBridge(service, service.getSharedPreferences("test", 0), emptyList())
        bridge.currentIPv4 = byteArrayOf(10, 20, 0, 5)
        bridge.currentProposedDNS = byteArrayOf(10, 20, 0, 1)
        val sent = ByteArrayOutputStream()
        // Empty input, so nothing arrives over SSL. The ACK goes in through preVpnIPv4Packets
        // instead, and sent captures what initialize writes.
        bridge.sslTerminal = SslTerminal(ByteArrayInputStream(ByteArray(0)), sent)
        val setup = launch(Dispatchers.IO) { IPTerminal(bridge).initialize() }
        // The first write is taken as the INFORM; polling with delay lets the setup coroutine run
        // meanwhile.
        while (sent.size() == 0) delay(10)
        // Offset 40 is the sum of 8 bytes of SSTP and PPP framing (4-byte SSTP header, FF03,
        // protocol), the 20-byte IPv4 header, the 8-byte UDP header and 4 bytes of BOOTP (op,
        // htype, hlen, hops). That lands on the transaction id the ACK must echo.
        val xid = ByteBuffer.wrap(sent.toByteArray()).getInt(8 + 20 + 8 + 4)
        if (options != null) {
            // BOOTP reply: op 2, htype 1, hlen 6, hops 0, the xid, and the magic cookie at offset
            // 236; everything else stays zero.
            val bootp = ByteBuffer.allocate(240).put(2).put(1).put(6).put(0).putInt(xid).putInt(236, 0x63825363).array()
            // UDP from port 67 to 68 with zero length and checksum, followed by option 53 = 5
            // (DHCPACK), the test's options and the end option 255.
            val udp = byteArrayOf(0, 67, 0, 68, 0, 0, 0, 0) + bootp + byteArrayOf(53, 1, 5) + options + byteArrayOf(-1)
            bridge.preVpnIPv4Packets.send(byteArrayOf(0x45, 0, 0, 0, 0, 0, 0, 0, 64, 17, 0, 0, 10, 20, 0, 1, 10, 20, 0, 5) + udp)
        }
        // With no ACK sent, this waits until initialize finishes on its own; the no-ACK test shows
        // that an interface is still built.
        setup.join()
        ShadowVpnServiceBuilder.last!!
    }

    @Test
    fun ackGivesAddressDnsClasslessRoutesAndTariff() {
        // Both 121 and 249 are present but only the 121 route comes out, so 121 takes precedence;
        // the tariff option's JSON is broadcast unchanged.
        val builder = configure(routes121 + routes249 + byteArrayOf(225.toByte(), tariff.size.toByte()) + tariff)
        assertEquals(listOf("10.20.0.5/32"), builder.addresses)
        assertEquals(listOf("10.20.0.1"), builder.dnsServers)
        assertEquals(listOf("10.20.0.0/16"), builder.routes)
        val notices = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
        assertEquals(String(tariff), notices.firstNotNullOf { it.getStringExtra(SstpVpnService.EXTRA_TARIFF) })
        // With option 249 alone, its route is used.
        assertEquals(listOf("11.0.0.0/8"), configure(routes249).routes)
    }

    @Test
    fun exclusionsNeedAMatchingCount() {
        val excluding = configure(routes121 + pser(2))
        assertEquals(listOf("0.0.0.0/0"), excluding.routes)
        assertEquals(listOf("192.168.0.0/16", "127.0.0.0/8"), excluding.excludedRoutes)
        // A count of 3 for two entries makes the service drop the exclusions and keep the 121
        // route.
        val mismatched = configure(routes121 + pser(3))
        assertEquals(listOf("10.20.0.0/16"), mismatched.routes)
        assertEquals(emptyList<String>(), mismatched.excludedRoutes)
    }

    @Test
    fun aMalformedCustomRouteStopsTheSetup() {
        // The second custom route has no prefix length. With custom routes switched on, setup
        // stops before establish and no CONNECTED state is broadcast.
        RuntimeEnvironment.getApplication().getSharedPreferences("test", 0).edit()
            .putBoolean("ROUTE_DO_ADD_CUSTOM_ROUTES", true).putString("ROUTE_CUSTOM_ROUTES", "10.30.0.0/16\n10.40.0.0").commit()
        assertNull(configure(routes121).descriptor)
        val states = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.mapNotNull { it.getStringExtra(SstpVpnService.EXTRA_STATE) }
        assertFalse(SstpVpnService.STATE_CONNECTED in states)
    }

    @Test
    fun noAckGivesTheDefaultRoute() {
        assertEquals(listOf("0.0.0.0/0"), configure(null).routes)
    }
}
