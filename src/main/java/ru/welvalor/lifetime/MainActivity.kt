/*
 * Hosts the app's Compose screen and connects its callbacks to Android document pickers, the
 * camera, JSON export and update install. Each import runs on a background thread that opens its
 * own LocalStore for the account read on the UI thread and closes it afterwards. It then
 * increments medicalRevision on the UI thread so LifeTimeApp recomposes, and shows a toast with
 * the outcome. captureUri and returningFromOwnScreen survive recreation through the saved instance
 * state, and the flag stops the launch clock from opening again when the user returns from it or
 * from another screen that the app opened.
 */
package ru.welvalor.lifetime

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import java.io.File

class MainActivity : ComponentActivity() {
    private lateinit var store: LocalStore
    private var captureUri: Uri? = null
    /**
     * Compose state read inside setContent; each increment after a background save passes a new
     * value to LifeTimeApp and triggers recomposition.
     */
    private var medicalRevision by mutableIntStateOf(0)
    private var returningFromOwnScreen = false

    private val photoPicker =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) {
                // Read before the thread starts, so the background store targets the account that
                // was active when the photo was picked.
                val account = store.accountId()
                Thread {
                    val background = LocalStore(applicationContext, profileOwner = account)
                    val result = runCatching { ProfilePhoto.save(applicationContext, uri, background) }
                    // Runs whether the save succeeded or threw, because runCatching has already
                    // captured any exception.
                    background.close()
                    runOnUiThread {
                        medicalRevision++
                        Toast.makeText(
                            applicationContext,
                            result.fold(
                                { "Фото профиля сохранено" },
                                { it.message ?: "Не удалось сохранить фото" },
                            ),
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }.start()
            }
        }
    private val documentPicker =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) importMaterial(uri)
        }
    private val camera =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            if (success) {
                // The capture is a temporary cache file, so it is deleted once the import
                // finishes.
                captureUri?.let { importMaterial(it, delete = true) }
            } else {
                // On cancel the camera leaves an unused file behind, so it is removed; errors from
                // the delete are ignored.
                captureUri?.let { runCatching { contentResolver.delete(it, null, null) } }
            }
            captureUri = null
        }
    private val export =
        registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
            if (uri != null) {
                val result = runCatching {
                    // use closes the writer even if exportJson or write throws, and any exception
                    // ends up in result.
                    contentResolver.openOutputStream(uri)?.bufferedWriter()
                        ?.use { it.write(store.exportJson()) }
                }
                if (result.isSuccess) Toast.makeText(
                    this,
                    "Экспорт сохранён. Файл содержит личные данные.",
                    Toast.LENGTH_LONG,
                ).show()
                if (result.isFailure) Toast.makeText(
                    this,
                    "Не удалось сохранить экспорт",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = LocalStore(this)
        // The TakePicture result returns only a success flag, so the pending URI must be restored
        // for a result that arrives after recreation.
        captureUri = savedInstanceState?.getString("capture_uri")?.toUri()
        returningFromOwnScreen = savedInstanceState?.getBoolean("returning_from_clock") ?: false
        Updates.schedule(this)
        setContent {
            MaterialTheme(lifeColors, typography = LifeTypography) {
                Surface(Modifier.fillMaxSize()) {
                    LifeTimeApp(
                        store,
                        { export.launch("lifetime-export.json") },
                        { Updates.install(this) },
                        { documentPicker.launch(arrayOf("image/*", "application/pdf")) },
                        { takePhoto() },
                        medicalRevision,
                        { photoPicker.launch(arrayOf("image/*")) },
                    )
                }
            }
        }
        // Runs only on a fresh start; later returns to the activity are handled in onRestart.
        if (savedInstanceState == null) showLaunchClock()
    }

    private fun importMaterial(uri: Uri, delete: Boolean = false) {
        // Imports on a background thread with its own store for the current account.
        val account = store.accountId()
        Thread {
            val background = LocalStore(applicationContext, profileOwner = account)
            val result = runCatching { MedicalFiles.import(applicationContext, uri, background) }
            background.close()
            if (delete) runCatching { contentResolver.delete(uri, null, null) }
            runOnUiThread {
                medicalRevision++
                Toast.makeText(
                    this,
                    result.fold(
                        { "Материал сохранён: $it" },
                        { it.message ?: "Не удалось сохранить материал" },
                    ),
                    Toast.LENGTH_LONG,
                ).show()
            }
        }.start()
    }

    private fun takePhoto() {
        val directory = File(cacheDir, "captures").apply { mkdirs() }
        val file = File.createTempFile("analysis-", ".jpg", directory)
        // Stored before launch because the camera callback needs it to find the file.
        captureUri = FileProvider.getUriForFile(this, "$packageName.updates", file)
        // If no camera can be launched, the empty temp file and the pending URI are discarded.
        runCatching { camera.launch(captureUri!!) }.onFailure {
            file.delete()
            captureUri = null
            Toast.makeText(
                this,
                "Не удалось открыть камеру. Можно добавить готовое фото.",
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    private fun showLaunchClock() {
        // The clock opens only with an auth record, with launch not disabled (a missing key counts
        // as enabled), and with either survey_finished or forecast present.
        if (store.latest("auth") == null) return
        if (store.latest("display")?.payload?.optBoolean("launch_enabled", true) == false) return
        if (store.latest("survey_finished") == null && store.latest("forecast") == null) return
        // startActivityForResult sets the flag, so the onRestart that follows the clock's close
        // consumes it instead of opening the clock again.
        startActivity(Intent(this, ClockPreviewActivity::class.java))
    }

    /**
     * Every screen the app opens itself (the clock, pickers, camera, export, viewers) passes
     * through here, so returning from it does not open the clock again.
     */
    @Suppress("OVERRIDE_DEPRECATION")
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        super.startActivityForResult(intent, requestCode, options)
        returningFromOwnScreen = true
    }

    override fun onRestart() {
        super.onRestart()
        // Returning from the clock or another screen the app opened must not launch the clock.
        if (returningFromOwnScreen) returningFromOwnScreen = false else showLaunchClock()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("returning_from_clock", returningFromOwnScreen)
        // Null when no capture is pending, which onCreate then restores as null.
        outState.putString("capture_uri", captureUri?.toString())
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes only the UI-thread store; background imports close their own instances.
        store.close()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, so cleanup, presence scheduling and survey sync
        // repeat each time.
        MedicalFiles.cleanViewerCache(this)
        Presence.schedule(this)
        SurveySync.enqueue(this, store)
    }
}
