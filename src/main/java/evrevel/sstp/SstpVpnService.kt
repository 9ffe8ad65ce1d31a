/*
 * Android VpnService that owns at most one SstpClient: a connect intent stops any running session,
 * stores the app-based routing choice, builds a SharedBridge and a client, and runs it on a
 * supervised IO scope. Progress and log lines reach the app as broadcasts limited to its package;
 * notifyEnded() sends the final state only for the current client and then stops the service.
 */
package evrevel.sstp

import android.content.Intent
import android.net.VpnService
import com.torsarel.proxy.core.model.FailureReason
import evrevel.sstp.preference.OscPrefKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Runs one SSTP connection at a time and tells the app about it through broadcasts inside the
 * app's package: ACTION_NOTIFY with EXTRA_LOG, EXTRA_STATE (and EXTRA_REASON) or EXTRA_TARIFF.
 */
class SstpVpnService : VpnService() {
    /**
     * SupervisorJob keeps one session's failure from cancelling the scope later sessions launch
     * on.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** Written on the main thread, compared on the session's thread when it ends. */
    @Volatile
    private var client: SstpClient? = null
    val logWriter = LogWriter()

    inner class LogWriter {
        // Each log line is a broadcast of its own under EXTRA_LOG.
        fun write(line: String) = notify(EXTRA_LOG, line)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> connect(intent)
            // With no session stopClient() is null, and notifyEnded(null) still passes its check,
            // since null equals null, so the app hears disconnected.
            ACTION_DISCONNECT -> stopClient() ?: notifyEnded(null)
        }
        // START_NOT_STICKY: the system does not restart the service after killing it.
        return START_NOT_STICKY
    }

    private fun connect(intent: Intent) {
        // The old session stops asynchronously; its later notifyEnded() is ignored because client
        // is replaced below.
        stopClient()
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // A missing EXTRA_USE_ALL_APPS counts as all apps, which turns the app-based rule off;
        // commit() writes it before the session starts.
        prefs.edit().putBoolean(
            OscPrefKey.ROUTE_DO_ENABLE_APP_BASED_RULE.name,
            !intent.getBooleanExtra(EXTRA_USE_ALL_APPS, true)
        ).commit()
        val bridge = SharedBridge(this, prefs, intent.getStringArrayExtra(EXTRA_SELECTED_APPS).orEmpty().toList())
        val session = SstpClient(
            bridge,
            intent.getStringExtra(EXTRA_HOSTNAME).orEmpty(),
            intent.getStringExtra(EXTRA_USERNAME).orEmpty(),
            intent.getStringExtra(EXTRA_PASSWORD).orEmpty()
        )
        client = session
        notify(EXTRA_STATE, STATE_CONNECTING)
        scope.launch { session.run() }
    }

    fun notifyConnected() = notify(EXTRA_STATE, STATE_CONNECTED)

    fun notifyTariffInfo(json: String?) {
        if (json != null) notify(EXTRA_TARIFF, json)
    }

    /** A null reason is an ordinary disconnect. */
    internal fun notifyEnded(reason: FailureReason?, session: SstpClient? = client) {
        // Only the current session may report an end; the default covers calls from the service
        // itself.
        if (session != client) return
        client = null
        // setPackage keeps the broadcast in this app; the reason travels as the FailureReason
        // name, or null.
        val intent = Intent(ACTION_NOTIFY).setPackage(packageName)
            .putExtra(EXTRA_STATE, if (reason == null) STATE_DISCONNECTED else STATE_FAILED)
            .putExtra(EXTRA_REASON, reason?.name)
        sendBroadcast(intent)
        stopSelf()
    }

    private fun notify(key: String, value: String) =
        sendBroadcast(Intent(ACTION_NOTIFY).setPackage(packageName).putExtra(key, value))

    override fun onDestroy() {
        stopClient()
        super.onDestroy()
    }

    /** stop() sends on the network, so it runs off the main thread; null when no session runs. */
    private fun stopClient() = client?.let { session -> scope.launch { session.stop() } }

    companion object {
        private const val PREFS_NAME = "evrevel_sstp"
        const val ACTION_CONNECT = "evrevel.sstp.CONNECT"
        const val ACTION_DISCONNECT = "evrevel.sstp.DISCONNECT"
        const val ACTION_NOTIFY = "evrevel.sstp.NOTIFY"
        const val EXTRA_HOSTNAME = "hostname"
        const val EXTRA_USERNAME = "username"
        const val EXTRA_PASSWORD = "password"
        const val EXTRA_USE_ALL_APPS = "use_all_apps"
        const val EXTRA_SELECTED_APPS = "selected_apps"
        const val EXTRA_LOG = "log"
        const val EXTRA_STATE = "state"
        const val EXTRA_REASON = "reason"
        const val EXTRA_TARIFF = "tariff"
        const val STATE_CONNECTING = "connecting"
        const val STATE_CONNECTED = "connected"
        const val STATE_DISCONNECTED = "disconnected"
        const val STATE_FAILED = "failed"
    }
}
