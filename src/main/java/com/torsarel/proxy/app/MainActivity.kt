/*
 * Main screen of the app, with a connection tab and an apps tab. Overlays are stacked in the root
 * frame: a welcome view while no complete profile is saved, and the profile editor. Connect and
 * disconnect are sent as intents to SstpVpnService, and the service's notify broadcasts bring back
 * log lines, tariff JSON and session state. Those are written to SharedPreferences and redrawn
 * through refresh(), which rebuilds every label from the fields and preferences. Registration
 * posts the device ID, RSA-encrypted, on a background thread and saves the returned profile back
 * on the UI thread.
 */
package com.torsarel.proxy.app

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.torsarel.proxy.core.model.FailureReason
import evrevel.sstp.SstpVpnService
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Request code for the VPN consent screen, matched in onActivityResult.
 */
private const val REQUEST_VPN_PERMISSION = 1
private const val PREFS_NAME = "torsarel_proxy"
private const val PREF_HOSTNAME = "hostname"
private const val PREF_USERNAME = "username"
private const val PREF_PASSWORD = "password"
private const val PREF_SELECTED_APPS = "selected_apps"
private const val PREF_USE_ALL_APPS = "use_all_apps"
private const val PREF_TARIFF_INFO_JSON = "tariff_info_json"
private const val PREF_TARIFF_INFO_USERNAME = "tariff_info_username"
private const val PREF_DEFAULT_APPS_APPLIED = "default_apps_applied"
private const val PREF_VPN_STATE = "vpn_state"
private const val REGISTRATION_CONNECT_TIMEOUT_MS = 10_000
private const val REGISTRATION_READ_TIMEOUT_MS = 10_000
/**
 * Public constant that nothing in this class reads.
 */
const val SUBSCRIPTION_URL = "https://proxy-service.example"
/**
 * The system property REGISTRATION_URL_PROPERTY, when set, replaces it (the run and the tests
 * point it at the stand-in on loopback).
 */
const val REGISTRATION_URL = "https://proxy-service.example/register"
const val REGISTRATION_URL_PROPERTY = "torsarel.registration.url"
/**
 * After a touch on the log, following the newest line is held off for this many milliseconds.
 */
private const val LOG_AUTOSCROLL_HOLD_MS = 10_000L
private const val REGISTRATION_PUBLIC_KEY_BASE64 =
    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA7Izv7GWE+N0rWVS9Op59IhEwSwuxK3Ft3sGOkZ9NKojzclF+l4r9XF5J1B8F1uHVOzK4mM3D6rCW+iTZUq4XKcVDxvH2yF92/sl8lTXnUtNNXAfBhZcwLcL78Kj5dMMpjSSExa5jHLKQtHLDCsIAKXiR8iD9IyG6Wl05lLfwX56K+9wVvCQodwOTD3Q9ExlLAxK2uGgoZrmrkxxAKKNGOTnOnsMuO2w1kXKRAInNZJq9fempL+HBFiFeSruY/85Zp02EdX/Yylw8POaVCIDTiflmaTU6nUgSeF/gaXTGAOcWyWBlzQV7qjEHh2tuJxlQLwtQYVvf9zagvkfr11q2mwIDAQAB"
private const val CORNER_RADIUS_DP = 14
private const val SELECTED_TAB_RADIUS_DP = 14
/**
 * The header constants are used as raw pixels and are not passed through dp(), unlike the other
 * sizes.
 */
private const val HEADER_WIDTH_PX = 900
private const val HEADER_HEIGHT_PX = 380
private const val HEADER_TOP_MARGIN_PX = 70
private const val MAIN_SCREEN_BOTTOM_MARGIN_PX = 35
/**
 * The STATE_ keys name values in the instance-state Bundle, kept apart from the preference keys
 * above.
 */
private const val STATE_SELECTED_TAB = "selected_tab"
private const val STATE_PROFILE_OPEN = "profile_open"
private const val STATE_PROFILE_HOSTNAME = "profile_hostname"
private const val STATE_PROFILE_USERNAME = "profile_username"
private const val STATE_PROFILE_PASSWORD = "profile_password"
private const val STATE_CONNECTION_STATUS = "connection_status"
private const val STATE_CONNECTED = "connected"
private const val STATE_USE_ALL_APPS = "use_all_apps"
private const val STATE_SELECTED_APPS = "selected_apps"

class MainActivity : Activity() {
    private lateinit var prefs: SharedPreferences
    private lateinit var root: FrameLayout
    private var welcomeView: WelcomeScreenView? = null
    private var profileView: ConnectionProfileView? = null
    private var selectedTab = 0
    private var connectionStatus = ""
    /** True from the connect tap until the session ends, so the button then disconnects. */
    private var connected = false
    private var useAllApps = true
    /**
     * Package names of the apps chosen on the apps tab, kept sorted.
     */
    private val selectedApps = sortedSetOf<String>()
    private lateinit var tabs: List<TextView>
    private lateinit var pages: List<View>
    private lateinit var serverText: TextView
    private lateinit var statusText: TextView
    private lateinit var connectButton: Button
    private lateinit var tariffText: TextView
    private lateinit var hintText: TextView
    private lateinit var logText: TextView
    private lateinit var logScroll: ScrollView
    /**
     * Starts one hold period below zero, so that uptime minus this is at least the hold from the
     * start and new log lines scroll into view at once. For example, at uptime 5000, 5000 -
     * (-10000) = 15000.
     */
    private var logTouchedAt = -LOG_AUTOSCROLL_HOLD_MS
    /**
     * Forwards each notify broadcast from the service to onServiceNotification.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = onServiceNotification(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // An empty Bundle on a first start makes each lookup below fall back to its
        // preference-based default.
        val state = savedInstanceState ?: Bundle()
        val vpnState = prefs.getString(PREF_VPN_STATE, null)
        selectedTab = state.getInt(STATE_SELECTED_TAB, 0)
        // Without saved state, the status is rebuilt from the last session state the service
        // reported.
        connectionStatus = state.getString(STATE_CONNECTION_STATUS) ?: statusText(vpnState, null)
        connected = state.getBoolean(STATE_CONNECTED, isActive(vpnState))
        useAllApps = state.getBoolean(STATE_USE_ALL_APPS, prefs.getBoolean(PREF_USE_ALL_APPS, true))
        // Restored selections are added to the empty set. The Bundle list wins over the stored
        // set.
        selectedApps += state.getStringArrayList(STATE_SELECTED_APPS) ?: prefs.getStringSet(PREF_SELECTED_APPS, emptySet())!!
        root = FrameLayout(this).apply { setBackgroundColor(color(R.color.profile_background)) }
        root.addView(buildMainScreen())
        setContentView(root)
        // The welcome view is added before the editor, so a restored editor sits above it in the
        // frame.
        if (!savedProfile().isComplete()) showWelcome()
        if (state.getBoolean(STATE_PROFILE_OPEN)) {
            openProfile(
                ConnectionProfileDraft(
                    state.getString(STATE_PROFILE_HOSTNAME).orEmpty(),
                    state.getString(STATE_PROFILE_USERNAME).orEmpty(),
                    state.getString(STATE_PROFILE_PASSWORD).orEmpty()
                )
            )
        }
        // Registered as not exported, so broadcasts sent by other apps are not delivered to it;
        // onDestroy unregisters it.
        registerReceiver(receiver, IntentFilter(SstpVpnService.ACTION_NOTIFY), RECEIVER_NOT_EXPORTED)
        refresh()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_SELECTED_TAB, selectedTab)
        // The draft is saved only while the editor is open. Without it, the open flag is absent
        // and reads as false in onCreate.
        profileView?.currentDraft()?.let { draft ->
            outState.putBoolean(STATE_PROFILE_OPEN, true)
            outState.putString(STATE_PROFILE_HOSTNAME, draft.hostname)
            outState.putString(STATE_PROFILE_USERNAME, draft.username)
            outState.putString(STATE_PROFILE_PASSWORD, draft.password)
        }
        outState.putString(STATE_CONNECTION_STATUS, connectionStatus)
        outState.putBoolean(STATE_CONNECTED, connected)
        outState.putBoolean(STATE_USE_ALL_APPS, useAllApps)
        outState.putStringArrayList(STATE_SELECTED_APPS, ArrayList(selectedApps))
    }

    override fun onDestroy() {
        unregisterReceiver(receiver)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a granted consent starts the VPN. A refusal leaves everything unchanged.
        if (requestCode == REQUEST_VPN_PERMISSION && resultCode == RESULT_OK) startVpn()
    }

    private fun buildMainScreen(): View {
        val screen = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(16), 0, dp(16), 0)
        }
        screen.addView(ImageView(this).apply {
            setImageResource(R.drawable.profile_header)
            scaleType = ImageView.ScaleType.CENTER_CROP
            layoutParams = LinearLayout.LayoutParams(HEADER_WIDTH_PX, HEADER_HEIGHT_PX).apply { topMargin = HEADER_TOP_MARGIN_PX }
        })
        val tabRow = LinearLayout(this).apply {
            background = rounded(color(R.color.profile_form_background), CORNER_RADIUS_DP, color(R.color.stroke_default))
            setPadding(dp(4), dp(4), dp(4), dp(4))
        }
        // A tab's index is its page's index in pages, so the titles and the pages below must stay
        // in the same order.
        tabs = listOf("Подключение", "Приложения").mapIndexed { index, title ->
            TextView(this).apply {
                text = title
                gravity = Gravity.CENTER
                setTextAppearance(R.style.TextAppearance_Torsarel_Button)
                setPadding(0, dp(10), 0, dp(10))
                // Switching tabs only changes selectedTab; refresh() shows the matching page and
                // highlights the tab.
                setOnClickListener { selectedTab = index; refresh() }
                tabRow.addView(this, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }
        }
        screen.addView(tabRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(12) })
        pages = listOf(buildConnectionPage(), buildAppsPage())
        val pageFrame = FrameLayout(this)
        pages.forEach { page -> pageFrame.addView(page) }
        // Weight 1 with zero height lets the page frame take all space left below the tab row.
        screen.addView(pageFrame, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply {
            topMargin = dp(12)
            bottomMargin = MAIN_SCREEN_BOTTOM_MARGIN_PX
        })
        return screen
    }

    private fun buildConnectionPage(): View {
        val page = card()
        // label() adds each text view to the page as it is created, so the call order below is the
        // top-to-bottom order.
        serverText = page.label(R.style.TextAppearance_Torsarel_Body_Secondary)
        page.label(R.style.TextAppearance_Torsarel_Body_Secondary).apply {
            text = "Изменить профиль"
            setTextColor(color(R.color.primary))
            setOnClickListener { openProfile(savedProfile()) }
        }
        statusText = page.label(R.style.TextAppearance_Torsarel_DialogTitle)
        connectButton = Button(this).apply {
            isAllCaps = false
            setOnClickListener { onConnectClick() }
        }
        page.addView(connectButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(46)).apply { topMargin = dp(12) })
        tariffText = page.label(R.style.TextAppearance_Torsarel_Body_Secondary)
        // The link movement method lets the ClickableSpan set in refresh() respond to taps.
        hintText = page.label(R.style.TextAppearance_Torsarel_Body_Secondary).apply { movementMethod = LinkMovementMethod.getInstance() }
        logText = TextView(this).apply { setTextAppearance(R.style.TextAppearance_Torsarel_Body_Secondary) }
        logScroll = ScrollView(this).apply {
            addView(logText)
            // A touch is the user scrolling the log; following the newest line waits after it.
            setOnTouchListener { _, _ -> logTouchedAt = SystemClock.uptimeMillis(); false }
        }
        page.addView(logScroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = dp(12) })
        return page
    }

    private fun buildAppsPage(): View {
        val page = card()
        page.addView(Switch(this).apply {
            text = "Все приложения"
            setTextAppearance(R.style.TextAppearance_Torsarel_Input)
            isChecked = useAllApps
            // Every toggle is stored at once through saveApps, which also refreshes the hint.
            setOnCheckedChangeListener { _, checked -> useAllApps = checked; saveApps() }
        })
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Lists launcher activities as package and label pairs. The app's own package is dropped,
        // duplicates keep their first entry, and the result is sorted by label. The list is built
        // once, in onCreate.
        packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { info -> info.activityInfo.packageName to info.loadLabel(packageManager).toString() }
            .filter { (name, _) -> name != packageName }
            .distinctBy { (name, _) -> name }
            .sortedBy { (_, label) -> label }
            .forEach { (name, label) ->
                list.addView(CheckBox(this).apply {
                    text = label
                    setTextAppearance(R.style.TextAppearance_Torsarel_Input)
                    isChecked = name in selectedApps
                    setOnCheckedChangeListener { _, checked ->
                        if (checked) selectedApps += name else selectedApps -= name
                        saveApps()
                    }
                })
            }
        page.addView(ScrollView(this).apply { addView(list) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        return page
    }

    /**
     * Redraws the whole visible state from the fields and preferences. It is called after each
     * change, so it must not change state itself.
     */
    private fun refresh() {
        tabs.forEachIndexed { index, tab ->
            tab.background = if (index == selectedTab) rounded(color(R.color.primary), SELECTED_TAB_RADIUS_DP) else null
            pages[index].visibility = if (index == selectedTab) View.VISIBLE else View.GONE
        }
        val profile = savedProfile()
        serverText.text = "Сервер: ${profile.hostname.ifEmpty { "не указан" }}"
        statusText.text = connectionStatus
        connectButton.text = if (connected) "Отключить" else "Подключить"
        connectButton.setTextAppearance(if (connected) R.style.TextAppearance_Torsarel_Button_Danger else R.style.TextAppearance_Torsarel_Button)
        connectButton.background = rounded(color(if (connected) R.color.disconnect_background else R.color.primary), CORNER_RADIUS_DP)
        val tariff = savedTariff()
        // Bandwidth is shown in megabits per second followed by the expiry text; trim() removes
        // the trailing space when that text is empty.
        tariffText.text = tariff?.let { "Тариф: ${it.bw} Мбит/с ${it.displayExpiry()}".trim() }
        tariffText.visibility = if (tariff == null) View.GONE else View.VISIBLE
        val hint = ConnectionHintSelector().select(
            ConnectionHintState(profile.isComplete(), useAllApps, selectedApps.size, tariff?.bw, tariff?.expiredUtc)
        )
        val text = SpannableString(hint.body)
        // The link covers the first occurrence of linkText in the body. For example, body "Pay
        // here" with link "here" gives span 4 to 8. If there is no link text or it is not found,
        // start is -1 and no span is set.
        val start = hint.linkText?.let { hint.body.indexOf(it) } ?: -1
        if (start >= 0 && hint.linkUrl != null) {
            text.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(hint.linkUrl)))
            }, start, start + hint.linkText!!.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        hintText.text = text
    }

    private fun onConnectClick() {
        // The disconnect goes to the service; the button changes only when the service broadcasts
        // the new state.
        if (connected) {
            startService(Intent(this, SstpVpnService::class.java).setAction(SstpVpnService.ACTION_DISCONNECT))
            return
        }
        // prepare() returns null when consent is already given; otherwise its intent shows the
        // system consent screen.
        val permission = VpnService.prepare(this)
        if (permission != null) startActivityForResult(permission, REQUEST_VPN_PERMISSION) else startVpn()
    }

    private fun startVpn() {
        // Connects with the saved profile, not with a draft in an open editor.
        val profile = savedProfile()
        startService(
            Intent(this, SstpVpnService::class.java).setAction(SstpVpnService.ACTION_CONNECT)
                .putExtra(SstpVpnService.EXTRA_HOSTNAME, profile.hostname)
                .putExtra(SstpVpnService.EXTRA_USERNAME, profile.username)
                .putExtra(SstpVpnService.EXTRA_PASSWORD, profile.password)
                .putExtra(SstpVpnService.EXTRA_USE_ALL_APPS, useAllApps)
                .putExtra(SstpVpnService.EXTRA_SELECTED_APPS, selectedApps.toTypedArray())
        )
    }

    private fun onServiceNotification(intent: Intent) {
        // Each extra is handled on its own, so one broadcast may carry any mix of log, tariff and
        // state.
        intent.getStringExtra(SstpVpnService.EXTRA_LOG)?.let { line ->
            logText.append("$line\n")
            if (SystemClock.uptimeMillis() - logTouchedAt >= LOG_AUTOSCROLL_HOLD_MS) {
                logScroll.post { logScroll.fullScroll(View.FOCUS_DOWN) }
            }
        }
        intent.getStringExtra(SstpVpnService.EXTRA_TARIFF)?.let { json ->
            prefs.edit().putString(PREF_TARIFF_INFO_JSON, json)
                .putString(PREF_TARIFF_INFO_USERNAME, prefs.getString(PREF_USERNAME, "")).apply()
        }
        intent.getStringExtra(SstpVpnService.EXTRA_STATE)?.let { state ->
            prefs.edit().putString(PREF_VPN_STATE, state).apply()
            connected = isActive(state)
            connectionStatus = statusText(state, intent.getStringExtra(SstpVpnService.EXTRA_REASON))
        }
        refresh()
    }

    /** A session is active while it connects and once it is connected. */
    private fun isActive(state: String?) = state == SstpVpnService.STATE_CONNECTING || state == SstpVpnService.STATE_CONNECTED

    /**
     * Null or any unknown state reads as disconnected. A failure with an unknown or null reason
     * reads as an interrupted connection.
     */
    private fun statusText(state: String?, reason: String?): String =
        when (state) {
            SstpVpnService.STATE_CONNECTING -> "Подключение…"
            SstpVpnService.STATE_CONNECTED -> "Подключено"
            SstpVpnService.STATE_FAILED -> "Ошибка: " + when (reason) {
                FailureReason.AuthenticationFailed.name -> "неверный логин или пароль"
                FailureReason.TlsFailed.name -> "сервер недоступен"
                else -> "соединение прервано"
            }
            else -> "Отключено"
        }

    private fun savedTariff(): TariffInfo? {
        // Returns null when the tariff belongs to a different username, including when only one of
        // the two is stored.
        if (prefs.getString(PREF_TARIFF_INFO_USERNAME, null) != prefs.getString(PREF_USERNAME, null)) return null
        val json = prefs.getString(PREF_TARIFF_INFO_JSON, null) ?: return null
        // Unparseable JSON or an absent "bw" gives null. An empty or absent "expiredUtc" becomes
        // null.
        return runCatching {
            JSONObject(json).let { tariff -> TariffInfo(tariff.getInt("bw"), tariff.optString("expiredUtc").ifEmpty { null }) }
        }.getOrNull()
    }

    private fun saveApps() {
        // Stores a copy of the set, then refreshes, because the hint depends on how many apps are
        // selected.
        prefs.edit().putBoolean(PREF_USE_ALL_APPS, useAllApps).putStringSet(PREF_SELECTED_APPS, selectedApps.toSet()).apply()
        refresh()
    }

    private fun showWelcome() {
        welcomeView = WelcomeScreenView(
            this,
            onLoginPassword = { openProfile(ConnectionProfileDraft("", "", "")) },
            onRegister = { register() }
        ).also { view -> root.addView(view) }
    }

    private fun openProfile(draft: ConnectionProfileDraft) {
        profileView = ConnectionProfileView(
            this,
            draft,
            onDone = { profile -> saveProfile(profile); profileView?.close() },
            onShare = { profile -> share(profile) },
            onClose = { root.removeView(profileView); profileView = null }
        ).also { view -> root.addView(view) }
    }

    private fun saveProfile(profile: ConnectionProfileDraft) {
        prefs.edit().putString(PREF_HOSTNAME, profile.hostname).putString(PREF_USERNAME, profile.username)
            .putString(PREF_PASSWORD, profile.password).apply()
        // Once a profile is saved, the welcome overlay is no longer needed.
        welcomeView?.let { view -> root.removeView(view) }
        welcomeView = null
        refresh()
    }

    /**
     * Unset preferences read as empty strings, so an unset profile is simply incomplete.
     */
    private fun savedProfile() = ConnectionProfileDraft(
        prefs.getString(PREF_HOSTNAME, "").orEmpty(),
        prefs.getString(PREF_USERNAME, "").orEmpty(),
        prefs.getString(PREF_PASSWORD, "").orEmpty()
    )

    private fun ConnectionProfileDraft.isComplete() = hostname.isNotEmpty() && username.isNotEmpty() && password.isNotEmpty()

    private fun share(profile: ConnectionProfileDraft) {
        // Sends server, login and password as one plain-text message through the system chooser.
        val text = "Сервер: ${profile.hostname}\nЛогин: ${profile.username}\nПароль: ${profile.password}"
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        startActivity(Intent.createChooser(send, "Поделиться аккаунтом"))
    }

    private fun register() {
        // Registration runs only while the welcome view is shown.
        val welcome = welcomeView ?: return
        welcome.setRegistrationLoading(true)
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        // The system property, when set, replaces the built-in registration URL.
        val url = System.getProperty(REGISTRATION_URL_PROPERTY, REGISTRATION_URL)
        thread {
            // Any exception, whether from network, HTTP status, JSON or encryption, becomes a null
            // reply.
            val reply = runCatching {
                postRegistration(url, encryptForRegistration(androidId), REGISTRATION_CONNECT_TIMEOUT_MS, REGISTRATION_READ_TIMEOUT_MS)
            }.getOrNull()
            // Views and preferences are touched only back on the UI thread.
            runOnUiThread {
                welcome.setRegistrationLoading(false)
                reply?.profile?.let { profile -> saveProfile(profile) }
                // The server's message wins. Otherwise the fallback error shows only when no
                // profile came back, so a profile without a message shows no toast.
                val message = reply?.message ?: "Не удалось зарегистрироваться. Попробуйте позже.".takeIf { reply?.profile == null }
                message?.let { text -> Toast.makeText(this, text, Toast.LENGTH_LONG).show() }
            }
        }
    }

    /** RSA with PKCS#1 padding under REGISTRATION_PUBLIC_KEY_BASE64, as Base64 text. */
    private fun encryptForRegistration(deviceId: String): String {
        // The key bytes are an X.509-encoded RSA public key.
        val key = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(REGISTRATION_PUBLIC_KEY_BASE64)))
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.ENCRYPT_MODE, key) }
        // toByteArray() uses UTF-8, and PKCS#1 padding is random, so the same ID gives a different
        // ciphertext each time.
        return Base64.getEncoder().encodeToString(cipher.doFinal(deviceId.toByteArray()))
    }

    /**
     * A vertical rounded card with a 1 dp border. Both tabs' pages are built on it.
     */
    private fun card() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = rounded(color(R.color.profile_form_background), CORNER_RADIUS_DP, color(R.color.stroke_default))
        setPadding(dp(16), dp(14), dp(16), dp(14))
    }

    private fun LinearLayout.label(textAppearance: Int) = TextView(context).apply {
        setTextAppearance(textAppearance)
        this@label.addView(this, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(8) })
    }

    /**
     * Unlike the editor's helper, this one converts the radius from dp.
     */
    private fun rounded(color: Int, radiusDp: Int, strokeColor: Int? = null) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radiusDp).toFloat()
        strokeColor?.let { setStroke(dp(1), it) }
    }

    private fun color(id: Int) = resources.getColor(id, theme)

    /**
     * The result is truncated toward zero, as in the editor's dp().
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
