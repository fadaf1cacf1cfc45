/*
 * Test harness: the runner starts the stubs/ server once per test JVM and points the app's
 * settings at it; the helpers open MainActivity on a test WorkManager and drive its Compose
 * screen through semantics, as a user's taps and typing do.
 */
package ru.welvalor.lifetime

import android.app.Activity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.net.ServerSocket
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

class AppRunner(test: Class<*>) : RobolectricTestRunner(test) {
    companion object {
        init {
            val port = ServerSocket(0).use { it.localPort }
            val dir = File("target/stubs-test").apply { mkdirs() }
            val log = File(dir, "server.log").apply { delete() }
            File(dir, "releases").mkdirs()
            val java = ProcessHandle.current().info().command().get()
            val server = ProcessBuilder(java, "-Dkeystore=${dir.path}/keystore.p12", "stubs/SyncServer.java", "$port", "${dir.path}/releases")
                .redirectErrorStream(true).redirectOutput(log).start()
            Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
            val deadline = System.currentTimeMillis() + 120_000
            while (!log.readText().contains("listening")) {
                check(server.isAlive && System.currentTimeMillis() < deadline) { log.readText() }
                Thread.sleep(100)
            }
            System.setProperty("lifetime.api.base", "https://localhost:$port/lifetime")
            System.setProperty("lifetime.update.manifest", "https://localhost:$port/app/releases/latest.json")
            System.setProperty("javax.net.ssl.trustStore", "${dir.path}/keystore.p12")
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            System.setProperty("lifetime.test.server", dir.path)
        }
    }
}

val context get() = RuntimeEnvironment.getApplication()
val serverDir get() = File(System.getProperty("lifetime.test.server")!!)

/** The sign-in code that the stub server printed last for this email. */
fun loginCode(email: String): String =
    Regex("Login code for ${Regex.escape(email)}: (\\d+)").findAll(File(serverDir, "server.log").readText()).last().groupValues[1]

/** Signs in through the app's own request and verify calls, as the sign-in screen does. */
fun signIn(store: LocalStore, email: String): JSONObject {
    val challenge = requestLoginCode(androidx.compose.runtime.mutableStateOf(email)).getString("challenge_id")
    val auth = verifyLoginCode(androidx.compose.runtime.mutableStateOf(challenge), androidx.compose.runtime.mutableStateOf(loginCode(email)))
    store.activateAccount(auth.getString("account_id"))
    store.append("auth", JSONObject().put("token", auth.getString("token")).put("account_id", auth.getString("account_id")))
    return auth
}

fun testWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(
    context, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
)

/** Opens MainActivity as a launch does, with work held until the test drives it. */
fun openApp(): MainActivity {
    testWorkManager()
    // FileProvider keeps its roots in a static cache, which would still point at the last test's folders.
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun nodes(activity: Activity): List<SemanticsNode> {
    val root = generateSequence(listOf(activity.window.decorView)) { views ->
        views.flatMap { (it as? android.view.ViewGroup)?.let { g -> List(g.childCount, g::getChildAt) } ?: emptyList() }
            .takeIf { it.isNotEmpty() }
    }.flatten().filterIsInstance<RootForTest>().first()
    return generateSequence(listOf(root.semanticsOwner.unmergedRootSemanticsNode)) { nodes ->
        nodes.flatMap { it.children }.takeIf { it.isNotEmpty() }
    }.flatten().toList()
}

fun texts(node: SemanticsNode): List<String> =
    (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
        (node.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

fun allTexts(node: SemanticsNode): List<String> = texts(node) + node.children.flatMap(::allTexts)

fun shown(activity: Activity): String = nodes(activity).flatMap(::texts).joinToString("\n")

/** Runs the main looper (and waits for background work) until [condition] holds, for [seconds] at most. */
fun until(seconds: Int = 30, failure: () -> String = { "condition not met" }, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1_000L
    while (!condition()) {
        check(System.currentTimeMillis() < deadline, failure)
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

fun await(activity: Activity, text: String) = until(failure = { "«$text» not shown in:\n${shown(activity)}" }) { text in shown(activity) }

/** A store signed in to a local account, for screens that need no server. */
fun localAccount(): LocalStore = LocalStore(context).apply {
    activateAccount("a1")
    append("auth", JSONObject().put("token", "t").put("account_id", "a1"))
}

/** Taps the innermost clickable that shows [text]. */
fun tap(activity: Activity, text: String) {
    val node = nodes(activity).filter { SemanticsActions.OnClick in it.config && allTexts(it).any { t -> t == text } }
        .minByOrNull { allTexts(it).size } ?: error("no button «$text» in:\n${shown(activity)}")
    node.config[SemanticsActions.OnClick].action!!.invoke()
    ShadowLooper.idleMainLooper()
}

/** Types into the text field labelled [label]. */
fun type(activity: Activity, label: String, value: String) {
    val node = nodes(activity).first { SemanticsActions.SetText in it.config && label in allTexts(it) }
    node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    ShadowLooper.idleMainLooper()
}
