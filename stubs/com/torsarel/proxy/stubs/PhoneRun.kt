/*
 * The host for the README's run command (not a test: surefire's patterns don't pick it up). It
 * starts the stand-ins on loopback, launches MainActivity under Robolectric, and acts as the phone
 * from lines on standard input:
 *   tap TEXT | type HINT = VALUE | wait SECONDS | rotate | png FILE
 * After each line it prints the texts on the screen and what the app opened (share, links).
 */
package com.torsarel.proxy.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.torsarel.proxy.app.MainActivity
import com.torsarel.proxy.app.REGISTRATION_URL_PROPERTY
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneRun {
    private var toasts = 0

    @Test
    fun run() {
        SstpServerStandIn.start()
        SstpServerStandIn.addAccount("demo", "berezka", bw = 10, daysLeft = 3)
        System.setProperty(REGISTRATION_URL_PROPERTY, RegistrationServerStandIn.start())
        Phone.setUp()
        println("SSTP stand-in: server ${SstpServerStandIn.HOSTNAME}, login demo, password berezka")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        show(controller.get())
        System.`in`.bufferedReader().forEachLine { line ->
            println("> $line")
            val argument = line.trim().substringAfter(' ', "")
            val screen = screen(controller.get())
            when (line.trim().substringBefore(' ')) {
                "tap" -> tap(screen, argument)
                "type" -> (find(screen) { it is EditText && it.hint == argument.substringBefore(" = ") } as EditText?)
                    ?.setText(argument.substringAfter(" = ")) ?: println("no field with hint ${argument.substringBefore(" = ")}")
                "wait" -> Phone.waitFor(argument.toInt()) { false }
                "rotate" -> controller.recreate()
                "png" -> saveScreen(controller.get().window.decorView, File(argument))
                else -> println("commands: tap TEXT | type HINT = VALUE | wait SECONDS | rotate | png FILE")
            }
            Phone.idle()
            show(controller.get())
        }
    }

    /** The topmost of the app's layers: a form or the welcome screen over the main screen. */
    private fun screen(activity: MainActivity): View {
        val root = activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        return root.getChildAt(root.childCount - 1)
    }

    private fun show(activity: MainActivity) {
        texts(screen(activity)).flatMap { it.lines() }.filter { it.isNotBlank() }.forEach { println("  $it") }
        if (ShadowToast.shownToastCount() > toasts) println("  toast: ${ShadowToast.getTextOfLatestToast()}")
        toasts = ShadowToast.shownToastCount()
        val application = shadowOf(RuntimeEnvironment.getApplication())
        while (true) println("  opened: ${application.nextStartedActivity ?: break}")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is EditText -> listOf("[${view.hint}: ${view.transformationMethod?.getTransformation(view.text, view) ?: view.text}]")
        view is CompoundButton -> listOf((if (view.isChecked) "[x] " else "[ ] ") + view.text)
        view is TextView -> listOfNotNull(view.text.toString().takeIf { it.isNotBlank() }?.let { if (view.isEnabled) it else "$it (неактивно)" })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun find(view: View, predicate: (View) -> Boolean): View? = when {
        !view.isShown -> null
        predicate(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), predicate) }
        else -> null
    }

    private fun tap(screen: View, text: String) {
        val view = find(screen) { it is TextView && it.text.toString() == text }
        if (view != null) return run { view.performClick() }
        // A link inside a text: its span is tapped.
        for (candidate in listOfNotNull(find(screen) { it is TextView && it.text.contains(text) } as TextView?)) {
            val spans = (candidate.text as? Spanned)?.getSpans(0, candidate.text.length, ClickableSpan::class.java).orEmpty()
            spans.firstOrNull()?.let { span -> return span.onClick(candidate) }
        }
        println("nothing to tap with text $text")
    }

    private fun saveScreen(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.absolutePath}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(PhoneRun::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
