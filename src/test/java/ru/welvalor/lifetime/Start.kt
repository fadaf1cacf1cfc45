/*
 * The README's start command: Robolectric is the host. It builds the real MainActivity, lets it
 * reach the resumed state and prints the texts that the first screen shows.
 */
package ru.welvalor.lifetime

import androidx.compose.ui.node.RootForTest
import androidx.startup.InitializationProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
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

fun screenTexts(activity: android.app.Activity): List<String> {
    val root = generateSequence(listOf(activity.window.decorView)) { views ->
        views.flatMap { (it as? android.view.ViewGroup)?.let { g -> List(g.childCount, g::getChildAt) } ?: emptyList() }
            .takeIf { it.isNotEmpty() }
    }.flatten().filterIsInstance<RootForTest>().first()
    return generateSequence(listOf(root.semanticsOwner.unmergedRootSemanticsNode)) { nodes ->
        nodes.flatMap { it.children }.takeIf { it.isNotEmpty() }
    }.flatten().toList().flatMap { node ->
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }
}

fun main() {
    val result = JUnitCore.runClasses(StartScreen::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
