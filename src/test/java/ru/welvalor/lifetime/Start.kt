/*
 * The README's start command: Robolectric is the host. It builds the real MainActivity, lets it
 * reach the resumed state and prints the texts that the first screen shows.
 */
package ru.welvalor.lifetime

import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class StartScreen {
    @Test
    fun show() {
        val activity = startApp()
        ShadowLooper.idleMainLooper()
        println("LifeTime started: ${activity.lifecycle.currentState}")
        screenTexts(activity).forEach(::println)
    }
}

/** Does what Android does at a process start (Robolectric runs no manifest provider), then opens MainActivity. */
fun startApp(): MainActivity {
    Robolectric.setupContentProvider(InitializationProvider::class.java, "ru.welvalor.lifetime.androidx-startup")
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun screenTexts(activity: android.app.Activity): List<String> = nodes(activity).flatMap(::texts)

fun main() {
    val result = JUnitCore.runClasses(StartScreen::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
