/*
 * Runs SstpVpnService under Robolectric against the loopback SSTP server from the stubs. It feeds
 * the service connect and disconnect intents and reads the ACTION_NOTIFY broadcasts the service
 * sends back. The happy path checks the VPN builder's addresses, DNS servers and routes, the
 * tariff JSON and an ICMP echo round trip through the interface's peer channel. It also checks
 * that disconnect closes the descriptor. The failure test checks the reason extra for a wrong
 * password and for a host that cannot be resolved.
 */
package evrevel.sstp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.torsarel.proxy.stubs.Phone
import com.torsarel.proxy.stubs.ShadowVpnServiceBuilder
import com.torsarel.proxy.stubs.SstpServerStandIn
import java.net.DatagramPacket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SstpVpnServiceTest {
    /**
     * Every ACTION_NOTIFY intent, in arrival order. states() and awaitState read their EXTRA_STATE
     * values, and the tests read EXTRA_TARIFF and EXTRA_REASON from the same list.
     */
    private val notifications = mutableListOf<Intent>()

    @Before
    fun setUp() {
        Phone.setUp()
        SstpServerStandIn.start()
        // Account alice/secret with bw 10 and 30 days left; the happy path compares its expiredUtc
        // with the tariff the service reports.
        SstpServerStandIn.addAccount("alice", "secret", 10, 30)
        // Cleared so that a builder left over from an earlier test is not taken for this test's
        // builder; the assertNull on the descriptor relies on this.
        ShadowVpnServiceBuilder.last = null
        // Phone.waitFor idles the main looper, which lets queued broadcasts reach this receiver.
        RuntimeEnvironment.getApplication().registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                notifications += intent
            }
        }, IntentFilter(SstpVpnService.ACTION_NOTIFY), Context.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Calls onStartCommand directly with the three extras the service reads; the username is
     * always alice.
     */
    private fun start(service: SstpVpnService, action: String, hostname: String = SstpServerStandIn.HOSTNAME, password: String = "secret") {
        service.onStartCommand(
            Intent(action).putExtra(SstpVpnService.EXTRA_HOSTNAME, hostname)
                .putExtra(SstpVpnService.EXTRA_USERNAME, "alice").putExtra(SstpVpnService.EXTRA_PASSWORD, password),
            0, 0
        )
    }

    /**
     * Waits up to 20 seconds for any state other than STATE_CONNECTING. It then returns the latest
     * state, which may already be later than that first one, or null if nothing arrived.
     */
    private fun awaitState(): String? {
        Phone.waitFor(20) { states().any { it != SstpVpnService.STATE_CONNECTING } }
        return states().lastOrNull()
    }

    private fun states() = notifications.mapNotNull { it.getStringExtra(SstpVpnService.EXTRA_STATE) }

    @Test
    fun connectsCarriesPacketsAndDisconnects() {
        val service = Robolectric.buildService(SstpVpnService::class.java).create().get()
        start(service, SstpVpnService.ACTION_CONNECT)
        assertEquals(SstpVpnService.STATE_CONNECTED, awaitState())
        val builder = ShadowVpnServiceBuilder.last!!
        // Only the first address is checked: the client address the server's IPCP negotiates.
        assertEquals(listOf("10.77.0.10/32"), builder.addresses.take(1))
        assertEquals(listOf("10.77.0.1", "10.77.0.2"), builder.dnsServers)
        assertEquals(listOf("0.0.0.0/0"), builder.routes)
        assertEquals(listOf("192.168.0.0/16", "127.0.0.0/8"), builder.excludedRoutes)
        val tariff = notifications.firstNotNullOfOrNull { it.getStringExtra(SstpVpnService.EXTRA_TARIFF) }
        // The regex pulls the expiredUtc string out of the tariff JSON
        // {"bw":10,"expiredUtc":"..."}, taking the text between the quotes.
        assertEquals(SstpServerStandIn.accounts.getValue("alice").expiredUtc, Regex("\"expiredUtc\":\"([^\"]+)\"").find(tariff!!)!!.groupValues[1])

        val address = builder.addresses[0].substringBefore('/').split('.').map { it.toInt().toByte() }.toByteArray()
        // An ICMP echo request from the client address to 10.77.0.1. The header starts 0x45
        // (version 4, 20 bytes), with total length 28, TTL 64, protocol 1 and the header checksum
        // left at 0. Then come type 8, code 0, checksum 0xF7FE, id 0 and sequence 1. The ICMP
        // words 0x0800 + 0xF7FE + 0x0001 sum to 0xFFFF, so that checksum is valid.
        val echo = byteArrayOf(0x45, 0, 0, 28, 0, 0, 0, 0, 64, 1, 0, 0) + address + byteArrayOf(10, 77, 0, 1) +
            byteArrayOf(8, 0, 0xF7.toByte(), 0xFE.toByte(), 0, 1, 0, 0)
        // The other end of the interface the builder established; the 5-second timeout makes a
        // missing reply fail the test instead of blocking it.
        val peer = builder.peer!!.socket().apply { soTimeout = 5000 }
        peer.send(DatagramPacket(echo, echo.size))
        val reply = DatagramPacket(ByteArray(1500), 1500).also { peer.receive(it) }
        // Byte 20 is the ICMP type after the 20-byte header, and 0 means echo reply. Bytes 12..15
        // hold the source, which the server sets to its own address.
        assertEquals(0, reply.data[20].toInt())
        assertEquals(listOf<Byte>(10, 77, 0, 1), reply.data.slice(12..15))

        start(service, SstpVpnService.ACTION_DISCONNECT)
        Phone.waitFor(10) { states().last() == SstpVpnService.STATE_DISCONNECTED }
        assertEquals(SstpVpnService.STATE_DISCONNECTED, states().last())
        // A descriptor that is no longer valid shows that disconnect closed the interface.
        assertFalse(builder.descriptor!!.fileDescriptor.valid())
    }

    @Test
    fun wrongPasswordAndUnreachableServerFailWithTheirReasons() {
        val service = Robolectric.buildService(SstpVpnService::class.java).create().get()
        start(service, SstpVpnService.ACTION_CONNECT, password = "wrong")
        assertEquals(SstpVpnService.STATE_FAILED, awaitState())
        assertEquals("AuthenticationFailed", notifications.last().getStringExtra(SstpVpnService.EXTRA_REASON))
        // Either no builder was made or it never established an interface.
        assertNull(ShadowVpnServiceBuilder.last?.descriptor)

        // Cleared so that awaitState does not return the FAILED state of the first attempt.
        notifications.clear()
        // .invalid is a reserved top-level domain that never resolves, so the connection fails
        // before any SSTP exchange; the service reports this as TlsFailed.
        start(service, SstpVpnService.ACTION_CONNECT, hostname = "unreachable.invalid")
        assertEquals(SstpVpnService.STATE_FAILED, awaitState())
        assertEquals("TlsFailed", notifications.last().getStringExtra(SstpVpnService.EXTRA_REASON))
        assertTrue(states().none { it == SstpVpnService.STATE_CONNECTED })
    }
}
