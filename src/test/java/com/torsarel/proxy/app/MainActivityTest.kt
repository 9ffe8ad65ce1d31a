/*
 * Robolectric tests that drive MainActivity as a user would: views are found by the text or hint
 * they show, clicked, and results are checked on screen, in the torsarel_proxy preferences, in
 * toasts and in started activities. Before each test Phone is set up and SstpServerStandIn is
 * started with an account, so the connect tests have a server to log in to. Asynchronous results
 * are awaited with Phone.waitFor(20), and the registration tests set the server through the
 * REGISTRATION_URL_PROPERTY system property.
 */
package com.torsarel.proxy.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import com.torsarel.proxy.stubs.Phone
import com.torsarel.proxy.stubs.RegistrationServerStandIn
import com.torsarel.proxy.stubs.ShadowVpnServiceBuilder
import com.torsarel.proxy.stubs.SstpServerStandIn
import evrevel.sstp.SstpVpnService
import java.net.InetSocketAddress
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The file the profile is saved in, as the hostname, username and password assertions show;
     * tests seed and read it directly.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("torsarel_proxy", 0)
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun setUp() {
        Phone.setUp()
        SstpServerStandIn.start()
        // The 10 reappears as the tariff speed expected in
        // connectShowsTariffAndHintThenDisconnects.
        SstpServerStandIn.addAccount("bob", "pass", 10, 3)
    }

    private fun launch(profile: Boolean) {
        // commit() writes synchronously, so the activity sees the profile when it is built;
        // without one the welcome screen shows.
        if (profile) prefs.edit().putString("hostname", SstpServerStandIn.HOSTNAME).putString("username", "bob").putString("password", "pass").commit()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun views(view: View = controller.get().window.decorView): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Substring match on visible TextViews; EditText is a TextView, so typed field text matches
     * too.
     */
    private fun shown(text: String) = views().any { it.isShown && it is TextView && it.text.toString().contains(text) }

    /** The topmost shown view with exactly this text: overlays come after the main screen. */
    private fun view(text: String) = views().last { it.isShown && it is TextView && it.text.toString() == text } as TextView

    /**
     * Clicks the topmost match, then calls Phone.idle() before the next step.
     */
    private fun tap(text: String) = view(text).performClick().also { Phone.idle() }

    private fun field(hint: String) = views().last { it is EditText && it.hint == hint } as EditText

    private fun type(hint: String, value: String) = field(hint).setText(value)

    private fun awaitShown(text: String) = assertTrue(text, Phone.waitFor(20) { shown(text) })

    @Test
    fun welcomeLoginSavesTheCleanedProfileAndBackSavesNothing() {
        launch(profile = false)
        assertTrue(shown("Добро пожаловать!"))
        tap("Войти через логин/пароль")
        // The host and password are typed with spaces, and the saved profile below has them
        // removed: " local host " becomes localhost.
        type("имя сервера", " local host ")
        type("ваш логин", "bob")
        // Done stays disabled while the password is still empty.
        assertFalse(view("Готово").isEnabled)
        type("ваш пароль", "pa ss")
        val password = field("ваш пароль")
        assertEquals("••••", password.transformationMethod.getTransformation(password.text, password).toString())
        tap("Готово")
        assertEquals(listOf("localhost", "bob", "pass"), listOf("hostname", "username", "password").map { prefs.getString(it, null) })
        assertFalse(shown("Добро пожаловать!"))
        assertTrue(shown("Сервер: localhost"))
        tap("Изменить профиль")
        type("ваш логин", "other")
        tap("Назад")
        assertEquals("bob", prefs.getString("username", null))
        assertFalse(shown("Настройка подключения"))
    }

    @Test
    fun connectShowsTariffAndHintThenDisconnects() {
        launch(profile = true)
        tap("Подключить")
        awaitShown("Подключено")
        assertTrue(shown("Тариф: 10 Мбит/с до "))
        assertTrue(shown("Подписка скоро заканчивается"))
        assertEquals("bob", prefs.getString("tariff_info_username", null))
        assertTrue(shown("Connected"))
        // The hint's link is its single ClickableSpan, invoked directly on the next line; the
        // started activity must then carry SUBSCRIPTION_URL.
        val hint = view("💡 Подписка скоро заканчивается - не забудь продлить!")
        (hint.text as Spanned).getSpans(0, hint.length(), ClickableSpan::class.java).single().onClick(hint)
        assertEquals(Uri.parse(SUBSCRIPTION_URL), shadowOf(controller.get() as Activity).nextStartedActivity.data)
        tap("Отключить")
        awaitShown("Отключено")
        // The stored state matches SstpVpnService.STATE_DISCONNECTED.
        assertEquals("disconnected", prefs.getString("vpn_state", null))
    }

    @Test
    fun wrongPasswordShowsItsReason() {
        launch(profile = true)
        // Changed after launch, so the wrong password reaches the server only if connecting reads
        // the stored profile when tapped.
        prefs.edit().putString("password", "wrong").commit()
        tap("Подключить")
        awaitShown("Ошибка: неверный логин или пароль")
        assertTrue(shown("Подключить"))
    }

    @Test
    fun appChoiceIsSavedAndOnlyTheChosenAppUsesTheVpn() {
        launch(profile = true)
        tap("Приложения")
        tap("Браузер")
        tap("Все приложения")
        assertFalse(prefs.getBoolean("use_all_apps", true))
        assertEquals(setOf("org.example.browser"), prefs.getStringSet("selected_apps", null))
        tap("Подключение")
        tap("Подключить")
        awaitShown("Подключено")
        // ShadowVpnServiceBuilder.last holds the latest connection's builder; only the chosen
        // package may be allowed.
        assertEquals(listOf("org.example.browser"), ShadowVpnServiceBuilder.last!!.allowedApplications)
        tap("Отключить")
        awaitShown("Отключено")
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    fun logFollowsTheNewestLineUnlessTheUserScrolledIt() {
        launch(profile = true)
        // Sent like LogWriter's broadcasts, with ACTION_NOTIFY and EXTRA_LOG, but from the
        // activity and without a package.
        val log = { lines: Int ->
            repeat(lines) { line ->
                controller.get().sendBroadcast(Intent(SstpVpnService.ACTION_NOTIFY).putExtra(SstpVpnService.EXTRA_LOG, "line $line"))
            }
            Phone.idle()
        }
        log(80)
        val scroll = views().filterIsInstance<ScrollView>().first { it.isShown }
        assertTrue(scroll.scrollY > 0)
        scroll.scrollTo(0, 0)
        // A touch down after scrolling to the top counts as the user taking over, so five more
        // lines leave scrollY at 0.
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        log(5)
        assertEquals(0, scroll.scrollY)
    }

    @Test
    fun recreationKeepsTheTabAndTheOpenFormWithItsDraft() {
        launch(profile = true)
        tap("Изменить профиль")
        type("ваш логин", "draft")
        // recreate() rebuilds the activity; the open form and its typed draft must survive it.
        controller.recreate()
        assertEquals("draft", field("ваш логин").text.toString())
        tap("Назад")
        tap("Приложения")
        controller.recreate()
        assertTrue(shown("Все приложения"))
    }

    @Test
    fun shareSendsTheDraftAsText() {
        launch(profile = true)
        tap("Изменить профиль")
        tap("поделиться аккаунтом")
        val chooser = shadowOf(controller.get() as Activity).nextStartedActivity
        // The chooser wraps the send intent in EXTRA_INTENT; its text holds server, login and
        // password, one per line.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Сервер: localhost\nЛогин: bob\nПароль: pass", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun registrationSavesTheNewAccountWhichConnects() {
        System.setProperty(REGISTRATION_URL_PROPERTY, RegistrationServerStandIn.start())
        launch(profile = false)
        tap("Зарегистрироваться")
        awaitShown("Сервер: localhost")
        assertEquals("Аккаунт создан", ShadowToast.getTextOfLatestToast())
        tap("Подключить")
        awaitShown("Подключено")
        tap("Отключить")
        awaitShown("Отключено")
    }

    @Test
    fun registrationFailuresShowAMessageAndSaveNothing() {
        // null is a server that is down; the others pair an HTTP status with a body, and only the
        // 200 reply's message is shown, the rest give the generic message.
        val replies = listOf(null, 400 to """{"message":"bad"}""", 500 to "oops", 200 to """{"message":"Регистрация закрыта"}""")
        for (reply in replies) {
            val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
                // reply!! holds because a null reply's server is stopped before any request
                // reaches it.
                createContext("/") { exchange ->
                    exchange.sendResponseHeaders(reply!!.first, 0)
                    exchange.responseBody.use { it.write(reply.second.toByteArray()) }
                }
                start()
            }
            // Port 0 picked a free port; it is read before the stop, so for null the URL points at
            // a closed port.
            val port = server.address.port
            // No reply: the server is down.
            if (reply == null) server.stop(0)
            System.setProperty(REGISTRATION_URL_PROPERTY, "http://localhost:$port/register")
            launch(profile = false)
            tap("Зарегистрироваться")
            assertTrue(Phone.waitFor(20) { shown("Зарегистрироваться") })
            val expected = if (reply?.first == 200) "Регистрация закрыта" else "Не удалось зарегистрироваться. Попробуйте позже."
            assertEquals(expected, ShadowToast.getTextOfLatestToast())
            assertTrue(view("Зарегистрироваться").isEnabled)
            assertNull(prefs.getString("username", null))
            server.stop(0)
        }
    }
}
