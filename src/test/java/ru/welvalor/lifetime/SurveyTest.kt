/*
 * Drives the app's screens under the test runner to check the survey from end to end. A saved
 * survey gives a personal forecast that the result screens show. An implausible answer is kept but
 * refused for calculation. The launch clock counts down the stored forecast. The survey syncs
 * through the API, and conflicts are reported. The tests share the person answers and helpers such
 * as localAccount, openApp, tap and await, and read outcomes back from the store's survey,
 * forecast, schedule and display entries.
 */
package ru.welvalor.lifetime

import android.content.Intent
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * This is a getter, so each use builds a new object, and the tests' put calls never leak into
 * another test. It describes a current smoker at 10 a day.
 */
val person: JSONObject get() = JSONObject().put("birth_date", "1980-05-17").put("sex", "женский").put("country", "USA")
    .put("height", "168").put("weight", "64").put("risk_smoking", "Курю сейчас").put("risk_cigarettes", "10")

@RunWith(AppRunner::class)
class SurveyTest {
    @Test
    fun savedSurveyGivesAPersonalForecastThatTheResultScreensShow() {
        val store = localAccount()
        // The survey is stored directly, so saving on the Анкета screen is what runs the
        // calculation.
        store.append("survey", JSONObject().put("answers", person))
        val app = openApp()
        tap(app, "Анкета")
        tap(app, "Сохранить и рассчитать")
        val forecast = store.latest("forecast")!!.payload
        assertEquals("personal", forecast.getString("status"))
        assertEquals(SurveySchema.version, store.latest("survey")!!.payload.getString("schema_version"))
        // Smoking must bring the forecast below the table baseline.
        assertTrue(forecast.getDouble("expected_years") < forecast.getDouble("baseline_expected_years"))
        // A US woman has no suggested retirement age, so the schedule keeps the 65 default.
        assertEquals(65.0, store.latest("schedule")!!.payload.getDouble("retirement_age"), 0.0)
        await(app, "Почему такой прогноз")
        tap(app, "Курение")
        await(app, "Курю сейчас")
        // Each menu button must lead to a screen showing its paired text. Methodology keeps its 14
        // sources behind a further button.
        mapOf(
            "Ответы в расчёте" to "Учёт ответов", "Рекомендации" to "Подготовить отказ от курения",
            "Линия жизни" to "USA, 2014", "Методология" to "Manuel et al., MPoRT (PLoS Medicine, 2016)", "Кто я?" to "Курение: Курю сейчас",
        ).forEach { (button, text) ->
            tap(app, "← Меню")
            tap(app, button)
            if (button == "Методология") {
                tap(app, "Показать источники · 14")
                await(app, "Открыть источник")
            }
            await(app, text)
        }
    }

    @Test
    fun theSurveyFormOffersSupportAndKeepsAnImplausibleAnswer() {
        val store = localAccount()
        // A weight of 900 and present self-harm thoughts: the form must offer support, and the
        // weight must block the calculation.
        store.append("survey", JSONObject().put("answers", person.put("weight", "900").put("self_harm_thoughts", "Есть сейчас")))
        val app = openApp()
        tap(app, "Анкета")
        assertTrue("Поддержка" in shown(app).lines())
        tap(app, "Сохранить и рассчитать")
        await(app, "Проверьте ответ: Вес, кг")
        // The refusal leaves the form open, keeps the 900 in the stored survey, and marks the
        // forecast as needing recalculation.
        assertTrue("Сохранить и рассчитать" in shown(app))
        assertEquals("900", store.latest("survey")!!.payload.getJSONObject("answers").getString("weight"))
        assertEquals("needs_recalculation", store.latest("forecast")!!.payload.getString("status"))
        // Past 80 only the table is used, so the schedule is the one to refuse a sleep answer in words.
        val words = person.put("birth_date", "1940-05-17").put("sleep_hours", "восемь")
        // saveSurvey reports this case with IllegalStateException, not the
        // IllegalArgumentException the risk models throw.
        assertEquals("Проверьте числовой ответ: Сон, часов в сутки",
            assertThrows(IllegalStateException::class.java) { saveSurvey(context, store, words) }.message)
    }

    @Test
    fun launchClockCountsDownTheStoredForecast() {
        val store = localAccount()
        // With a forecast stored, opening the app starts ClockPreviewActivity.
        saveSurvey(context, store, person)
        val app = openApp()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ClockPreviewActivity::class.java.name, started.component!!.className)
        val expected = movieClock(LifeEngine.remainingSeconds(store.latest("forecast")!!.payload.getDouble("expected_years"),
            Instant.parse(store.latest("forecast")!!.payload.getString("as_of")), Instant.now()))
        val clock = Robolectric.buildActivity(ClockPreviewActivity::class.java, started).setup().get()
        // The face is the one text with five colons, the six-field form of movieClock.
        fun face() = nodes(clock).flatMap(::texts).single { it.count { c -> c == ':' } == 5 }
        val first = face()
        assertEquals(expected.take(11), first.take(11))
        Thread.sleep(1_100)
        // A second of real time plus a second of looper time must move the displayed count.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        val later = face()
        assertNotEquals(first, later)
        // Tapping the face finishes the clock.
        tap(clock, later)
        assertTrue(clock.isFinishing)
        // Back from the clock or the export dialog the app stays; back from elsewhere the clock opens again.
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        instrumentation.callActivityOnRestart(app)
        tap(app, "Аккаунт и устройство")
        tap(app, "Экспорт данных")
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(app).nextStartedActivity.action)
        instrumentation.callActivityOnRestart(app)
        assertEquals(null, shadowOf(app).nextStartedActivity)
        // A restart that follows neither the clock nor the export dialog opens the clock again.
        instrumentation.callActivityOnRestart(app)
        assertEquals(ClockPreviewActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // With launch disabled, a fresh open starts nothing.
        store.append("display", JSONObject().put("launch_enabled", false))
        assertEquals(null, shadowOf(openApp()).nextStartedActivity)
    }

    @Test
    fun surveySyncsUpAndDownAndReportsAConflict() {
        val store = LocalStore(context)
        val auth = signIn(store, "sync@example.org")
        saveSurvey(context, store, person)
        val app = openApp()
        tap(app, "Синхронизация")
        tap(app, "Включить синхронизацию")
        await(app, "Синхронизировать сейчас")
        // After enabling, the server holds revision 1 with the answers and the forecast.
        val server = Api.request("GET", "/api/v1/survey", token = auth.getString("token"))
        assertEquals(1, server.getLong("revision"))
        assertEquals("1980-05-17", server.getJSONObject("data").getJSONObject("answers").getString("birth_date"))
        assertEquals("personal", server.getJSONObject("data").getJSONObject("forecast").getString("status"))

        // Another device changes the survey: the background sync leaves it, the user's choice brings it here.
        val other = JSONObject(server.getJSONObject("data").toString())
        other.getJSONObject("answers").put("weight", "70")
        // other is a deep copy through toString. Writing it with base_revision 1 makes revision 2
        // on the server without touching this device.
        Api.request("PUT", "/api/v1/survey", JSONObject(other.toString()).put("base_revision", 1), auth.getString("token"))
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        // The unique work name includes the account id. Meeting its constraints and delay runs the
        // queued sync, which only reports server_newer.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("survey-sync-${store.accountId()}").get().last()
        driver.setAllConstraintsMet(work.id)
        driver.setInitialDelayMet(work.id)
        assertEquals("server_newer", SurveySync.state(store).getString("status"))
        tap(app, "← Меню")
        tap(app, "Синхронизация")
        // Keeping the server's version brings the weight 70 into the local survey.
        tap(app, "Оставить версию с сервера")
        await(app, "Последняя синхронизация")
        assertEquals("70", store.latest("survey")!!.payload.getJSONObject("answers").getString("weight"))
        // Leaving the screen ends its polling, so no dispatch to the UI thread is left pending when the test
        // ends (one left pending stops the next test's UI).
        tap(app, "← Меню")

        // A write that lands between this device's read and its upload is refused by the server.
        saveSurvey(context, store, person.put("weight", "66"))
        // Before the device's PUT, the same base_revision is used to write other first, so the
        // device's own upload is refused. The server ends at revision 3.
        val racing = SurveyTransport { method, body, token ->
            if (method == "PUT") Api.request("PUT", "/api/v1/survey", JSONObject(other.toString()).put("base_revision", body!!.getLong("base_revision")), token)
            Api.request(method, "/api/v1/survey", body, token)
        }
        assertEquals("conflict", SurveySync.run(store, transport = racing))
        assertEquals(3, Api.request("GET", "/api/v1/survey", token = auth.getString("token")).getLong("revision"))

        // After a fresh look the phone's version settles the conflict; once the server copy is deleted, sync
        // switched back on takes the user's choice.
        assertEquals("conflict", SurveySync.run(store))
        assertEquals("synced", SurveySync.run(store, "upload"))
        assertEquals("deleted", SurveySync.run(store, "delete"))
        SurveySync.enable(store)
        // After delete and a new enable, upload succeeds again.
        assertEquals("synced", SurveySync.run(store, "upload"))
    }
}
