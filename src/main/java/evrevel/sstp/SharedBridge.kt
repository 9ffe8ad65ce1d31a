package evrevel.sstp

import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import evrevel.sstp.preference.OscPrefKey
import evrevel.sstp.preference.accessor.getBooleanPrefValue
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

/**
 * The state one connection shares between the SSTP client, IPTerminal and DhcpInformClient.
 */
class SharedBridge(
    val service: SstpVpnService,
    val prefs: SharedPreferences,
    selectedPackages: Collection<String>,
) {
    val builder = service.Builder()
    val PPP_IPv4_ENABLED = getBooleanPrefValue(OscPrefKey.PPP_IPv4_ENABLED, prefs)
    val PPP_IPv6_ENABLED = getBooleanPrefValue(OscPrefKey.PPP_IPv6_ENABLED, prefs)
    /** The MRU the client proposes in LCP; a server's Nak replaces it. */
    var PPP_MTU = 1400
    var currentIPv4 = ByteArray(4)
    var currentIPv6 = ByteArray(8)
    var currentProposedDNS = ByteArray(4)
    var currentProposedSecondaryDNS = ByteArray(4)
    val controlMailbox = Channel<ControlMessage>(Channel.UNLIMITED)
    @Volatile
    var vpnInterfaceEstablished = false
    val selectedApps = selectedPackages.map { name -> ApplicationInfo().apply { packageName = name } }
    val currentDhcpRoutes = mutableListOf<IPv4Route>()
    var sslTerminal: SslTerminal? = null
    /** IPv4 packets that arrive before the interface exists; the oldest are dropped when full. */
    val preVpnIPv4Packets = Channel<ByteArray>(64, BufferOverflow.DROP_OLDEST)
}
