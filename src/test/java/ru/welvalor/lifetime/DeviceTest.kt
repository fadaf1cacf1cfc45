package ru.welvalor.lifetime

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AppRunner::class)
class DeviceTest {
    private fun signedInApp(): MainActivity {
        localAccount()
        return openApp().also { tap(it, "Аккаунт и устройство") }
    }

    /** Answers the picker that [button] opens with [uri], as the system picker does. */
    private fun pick(app: MainActivity, button: String, uri: Uri) {
        tap(app, button)
        val request = shadowOf(app).nextStartedActivityForResult
        shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun shared(name: String, bytes: ByteArray): Uri {
        val file = File(context.cacheDir, "captures/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        return FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
    }

    @Test
    fun sendsPresenceHeartbeats() {
        val store = LocalStore(context)
        signIn(store, "present@example.org")
        openApp()
        val manager = WorkManager.getInstance(context)
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        driver.setAllConstraintsMet(manager.getWorkInfosForUniqueWork("lifetime-user-presence").get().single().id)
        val installation = store.latest("installation")!!.payload
        assertTrue(installation.getString("heartbeat_token").isNotBlank())
        val daily = manager.getWorkInfosForUniqueWork("lifetime-daily-presence").get().single().id
        driver.setAllConstraintsMet(daily)
        driver.setPeriodDelayMet(daily)
        val log = File(serverDir, "server.log").readText()
        assertTrue(log.contains("Heartbeat ${installation.getString("id")} active=true"))
        assertTrue(log.contains("Heartbeat ${installation.getString("id")} active=false"))
    }

    @Test
    fun offersChecksAndInstallsAnUpdate() {
        val dir = File(serverDir, "releases")
        val manifest = File(dir, "AndroidManifest.xml")
        manifest.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="ru.welvalor.lifetime" android:versionCode="26" android:versionName="1.1"/>""")
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk",
            "-F", File(dir, "lifetime-26.apk").path).inheritIO().start()
        assertEquals(0, aapt.waitFor())
        manifest.delete()
        val app = signedInApp()
        tap(app, "Проверить обновления")
        val manager = WorkManager.getInstance(context)
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(manager.getWorkInfosForUniqueWork("lifetime-update-now").get().single().id)
        val prefs = context.getSharedPreferences("updates", 0)
        assertEquals(prefs.getString("status", ""), "ready", prefs.getString("phase", ""))
        assertFalse(Updates.verify(context, File(dir, "lifetime-26.apk"), 27))
        tap(app, "← Меню")
        tap(app, "Аккаунт и устройство")
        await(app, "Установить")
        tap(app, "Установить")
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertArrayEquals(File(dir, "lifetime-26.apk").readBytes(), context.contentResolver.openInputStream(install.data!!)!!.readBytes())
    }

    @Test
    fun keepsMedicalFilesEncryptedAndErasesThem() {
        val scan = ByteArray(3000) { (it * 7).toByte() }
        val app = signedInApp()
        val store = LocalStore(context)
        pick(app, "Добавить файл", shared("scan.jpg", scan))
        until(20) { store.latest("medical_document") != null }
        val kept = File(context.filesDir, "medical").listFiles()!!.single()
        assertFalse(kept.readText().contains(android.util.Base64.encodeToString(scan, android.util.Base64.NO_WRAP).take(40)))
        await(app, "scan.jpg")
        tap(app, "scan.jpg")
        val chooser = shadowOf(app).nextStartedActivity
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertArrayEquals(scan, context.contentResolver.openInputStream(view.data!!)!!.readBytes())
        tap(app, "Удалить все данные")
        assertFalse(kept.exists())
        assertEquals(emptyList<String>(), File(context.cacheDir, "medical_view").list()!!.toList())
    }

    @Test
    fun savesAndRemovesTheProfilePhoto() {
        val image = java.io.ByteArrayOutputStream().also {
            Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val app = signedInApp()
        val store = LocalStore(context)
        pick(app, "Выбрать фото", shared("me.png", image))
        until(20) { store.latest("profile_photo") != null }
        val saved = android.util.Base64.decode(store.latest("profile_photo")!!.payload.getString("image"), 0)
        val avatar = android.graphics.BitmapFactory.decodeByteArray(saved, 0, saved.size)
        assertEquals(512, avatar.width)
        assertEquals(512, avatar.height)
        tap(app, "Удалить фото")
        assertEquals(null, store.latest("profile_photo"))
    }

    @Test
    fun exportsTheStoredData() {
        val app = signedInApp()
        saveSurvey(context, LocalStore(context), person)
        val target = File(context.cacheDir, "export.json")
        pick(app, "Экспорт данных", Uri.fromFile(target))
        assertEquals("Экспорт сохранён. Файл содержит личные данные.", ShadowToast.getTextOfLatestToast())
        assertTrue(target.readText().contains("1980-05-17"))
    }
}
