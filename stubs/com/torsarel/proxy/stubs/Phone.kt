/*
 * Stand-in for the phone's own parts around the app under Robolectric (the host): VPN permission
 * already granted, a few installed apps with launcher entries, and started services created and
 * started as Android does it. Used by the README's run command and by the tests.
 */
package com.torsarel.proxy.stubs

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

object Phone {
    val sampleApps = mapOf("org.example.browser" to "Браузер", "org.example.messenger" to "Мессенджер", "org.example.maps" to "Карты")
    private val services = mutableMapOf<String, Service>()

    fun setUp() {
        services.clear()
        ShadowVpnService.setPrepareResult(null)
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        sampleApps.forEach { (name, label) ->
            packageManager.installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label }
            })
            val activity = ComponentName(name, "$name.Main")
            packageManager.addActivityIfNotPresent(activity)
            packageManager.addIntentFilterForActivity(
                activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
            )
        }
    }

    /** Runs what waits on the main thread and delivers started services. */
    fun idle() {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        do {
            shadowOf(Looper.getMainLooper()).idle()
            val intent = application.nextStartedService ?: break
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val service = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().get()
            }
            service.onStartCommand(intent, 0, 0)
        } while (true)
    }

    /** Idles the phone until the condition holds or the time is up; returns the condition. */
    fun waitFor(seconds: Int, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            idle()
            if (condition() || System.currentTimeMillis() > deadline) return condition()
            Thread.sleep(50)
        }
    }
}
