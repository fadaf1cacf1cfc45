/*
 * Checks the app's rule code without its screens: table forecasts, smoking in the joint and
 * personal risk models, retirement ages, the time budget and countdown, when survey follow-up
 * questions appear, progress and network rules, server refusals and the sync guards. Most tests
 * load model data from a LocalStore built on the shared context. The last two tests call the API
 * through signIn and Api.request. Api.request takes its base address from the lifetime.api.base
 * system property, so those tests depend on it pointing at a running https server.
 */
package ru.welvalor.lifetime

import java.time.Instant
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppRunner::class)
class RulesTest {
    /**
     * This is a getter, not a stored value: each use builds a new LocalStore on context rather
     * than reusing one.
     */
    private val store get() = LocalStore(context)
    /**
     * Selects the USA life table for the given sex from the stored tables. The sex is given as the
     * survey's Russian word (женский or мужской).
     */
    private fun table(sex: String) = PopulationCatalog.select(store.lifeTables(), JSONObject().put("country", "USA").put("sex", sex))

    @Test
    fun populationMathGivesThePublishedLifeExpectancy() {
        val rows = PopulationCatalog.rows(table("женский"))
        // Only ages 20 to 80 are compared. For each of them the estimate from the whole table must
        // return the row's published expectancy within 0.15 years.
        for (row in rows.filter { it.age in 20..80 }) {
            assertEquals("age ${row.age}", row.expected, PopulationMath.estimate(row.age.toDouble(), rows).expectedYears, 0.15)
        }
        val estimate = PopulationMath.estimate(50.0, rows)
        // At age 50 the mean must lie between the 10th and 90th percentiles, with p10 below the
        // median, so estimate returns a spread and not a single number.
        assertTrue(estimate.expectedYears in estimate.p10..estimate.p90 && estimate.p10 < estimate.median)
        // A table missing its first row is refused, and so is age 17. Both throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { PopulationMath.estimate(50.0, rows.drop(1)) }
        assertThrows(IllegalArgumentException::class.java) { PopulationMath.estimate(17.0, rows) }
    }

    @Test
    fun smokingBranchesOrderTheForecastAndOutOfRangeAnswersAreRefused() {
        val table = table("мужской")
        val baseline = PopulationMath.estimate(46.0, PopulationCatalog.rows(table))
        // Turns the answer pairs into a JSONObject and runs the joint model for a 46-year-old man,
        // using the table estimate as baseline. Only the expected years are compared.
        fun joint(vararg answers: Pair<String, String>) = JointRisk.evaluate(JSONObject(answers.toMap()), "SEX_MLE", 46.0, baseline, store.jointRiskModel()).estimate.expectedYears
        val never = joint("risk_smoking" to "Не курил(а)")
        val former = joint("risk_smoking" to "Бросил(а)", "risk_quit_years" to "2", "risk_cigarettes" to "10")
        val current = joint("risk_smoking" to "Курю сейчас", "risk_cigarettes" to "10")
        // At the same 10 cigarettes a day the order must be: never smoked, then quit two years
        // ago, then smoking now.
        assertTrue("$never > $former > $current", never > former && former > current)
        // A height of 180 with a weight of 900 is refused. The message names the weight field in
        // the form the user sees.
        assertEquals("Проверьте ответ: Вес, кг", assertThrows(IllegalArgumentException::class.java) { joint("height" to "180", "weight" to "900") }.message)

        // Unlike joint, this returns the whole result, so the details can be checked as well as
        // the estimate.
        fun personal(age: Double, vararg answers: Pair<String, String>) = PersonalRisk.evaluate(JSONObject(answers.toMap()), "SEX_MLE", age, baseline, store.personalRiskModel())
        val quit = personal(46.0, "risk_smoking" to "Не курил(а)").estimate.expectedYears
        val smokes = personal(46.0, "risk_smoking" to "Курю сейчас", "risk_cigarettes" to "25").estimate.expectedYears
        assertTrue("$quit > $smokes", quit > smokes)
        // At 85 the personal model does not throw; it reports not_applicable in its details.
        assertEquals("not_applicable", personal(85.0, "risk_smoking" to "Курю сейчас", "risk_cigarettes" to "25").details.getString("status"))
        // 500 cigarettes a day is outside the accepted range and throws.
        assertThrows(IllegalArgumentException::class.java) { personal(46.0, "risk_smoking" to "Курю сейчас", "risk_cigarettes" to "500") }
    }

    @Test
    fun retirementAgeFollowsTheSchedulePlanAndRussianCohorts() {
        val woman = JSONObject().put("country", "Россия").put("sex", "женский").put("birth_date", "1965-03-01")
        // A Russian woman born 1965-03-01 must get exactly 56.5.
        assertEquals(56.5, RetirementPlan.suggested(woman)!!, 0.0)
        // The country may also be given as RUS. A man with no birth date still gets 65.
        assertEquals(65.0, RetirementPlan.suggested(JSONObject().put("country", "RUS").put("sex", "мужской"))!!, 0.0)
        // USA has no suggested age. The copy made through toString leaves woman unchanged for the
        // next lines.
        assertNull(RetirementPlan.suggested(JSONObject(woman.toString()).put("country", "USA")))
        assertEquals(70.0, RetirementPlan.effective(woman.put("retirement_age", "62,5"), JSONObject().put("retirement_age", 70)), 0.0)
        // With only the survey given, 62,5 is read with the comma as the decimal point.
        assertEquals(62.5, RetirementPlan.effective(woman), 0.0)
        // With nothing set, the age falls back to 65.
        assertEquals(65.0, RetirementPlan.effective(JSONObject()), 0.0)
    }

    @Test
    fun lifeEngineSharesTheRemainingTimeAndCountsItDown() {
        val estimate = LifeEngine.estimate(30.0, LifeEngine.demoQ)
        val work = Category("work", "Работа", 0, 40.0, 0.0)
        val digital = Category("digital", "Соцсети", 0, 160.0, overlay = true)
        val budget = LifeEngine.budget(estimate, listOf(work, digital), 1_000.0)
        assertEquals(40.0 * estimate.expectedYears * 365.2425 / 7, budget.categories.getValue("work"), 1.0)
        // Unallocated subtracts only work, so the 160-hour overlay is not taken from the total
        // even though, together with work, it exceeds a week.
        assertEquals(budget.total - budget.categories.getValue("work"), budget.unallocated, 1.0)
        val retired = LifeEngine.budget(estimate, listOf(work), -5.0)
        // With the third argument at -5, work gets zero hours.
        assertEquals(0.0, retired.categories.getValue("work"), 0.0)
        // Work at 40 plus sleep at 130 makes 170 hours a week, more than a week's 168, so it
        // throws.
        assertThrows(IllegalArgumentException::class.java) { LifeEngine.budget(estimate, listOf(work, work.copy(id = "sleep", hoursPerWeek = 130.0)), 10.0) }
        // The same id twice is refused.
        assertThrows(IllegalArgumentException::class.java) { LifeEngine.budget(estimate, listOf(work, work), 10.0) }

        val asOf = Instant.parse("2026-01-01T00:00:00Z")
        // 31,556,952 seconds is 365.2425 × 86,400, one year. An hour after asOf, an hour less
        // remains.
        assertEquals(31_556_952L - 3_600, LifeEngine.remainingSeconds(1.0, asOf, asOf.plusSeconds(3_600)))
        // A now earlier than asOf adds nothing: the full year is returned.
        assertEquals(31_556_952L, LifeEngine.remainingSeconds(1.0, asOf, asOf.minusSeconds(3_600)))
        // Past the end the count stops at zero instead of going negative.
        assertEquals(0L, LifeEngine.remainingSeconds(1.0, asOf, asOf.plusSeconds(40_000_000)))
        // 90,061 = 86,400 + 3,600 + 60 + 1, and the last four of the six two-digit fields each
        // read 01.
        assertEquals("00:00:01:01:01:01", movieClock(90_061, asOf))
        // 2000-07-02 is 183 days into the 366-day year 2000. The test expects exactly 0.5, with no
        // tolerance.
        assertEquals(0.5, LifeEngine.age(LocalDate.parse("2000-01-01"), LocalDate.parse("2000-07-02")), 0.0)
        // A birth date after the reference day throws.
        assertThrows(IllegalArgumentException::class.java) { LifeEngine.age(LocalDate.parse("2030-01-01"), LocalDate.parse("2026-01-01")) }
    }

    @Test
    fun surveyShowsFollowUpQuestionsOnlyWhenTheyApply() {
        // Collects the field keys of every section shown for the answers on the given day,
        // 2026-01-01 by default.
        fun keys(answers: JSONObject, today: String = "2026-01-01") = SurveySchema.sectionsFor(answers, LocalDate.parse(today)).flatMap { it.fields }.map { it.key }
        val parent = JSONObject().put("birth_date", "1985-06-15").put("has_children", "Да")
        assertTrue("has_grandchildren" in keys(parent, "2025-06-15"))
        // Born 1985-06-15, the person turns 40 on 2025-06-15 and is 39 the day before. The
        // grandchildren question therefore appears from the 40th birthday.
        assertFalse("has_grandchildren" in keys(parent, "2025-06-14"))
        // Answering Нет to having children hides it again.
        assertFalse("has_grandchildren" in keys(JSONObject(parent.toString()).put("has_children", "Нет")))
        val skier = JSONObject().put("sport_active", "Да").put("ski_practice", "На подготовленных трассах")
        assertTrue("ski_days_year" in keys(skier))
        assertFalse("ski_days_year" in keys(skier.put("sport_active", "Нет")))
        assertFalse("ski_practice" in keys(skier))
    }

    @Test
    fun progressRulesAndNetworkPolicy() {
        // Without comparable data no number is returned.
        assertNull(ProgressRules.returnedMinutes(60.0, 40.0, comparable = false))
        // When comparable, the result is before minus after, so 60 - 40 = 20.
        assertEquals(20.0, ProgressRules.returnedMinutes(60.0, 40.0, comparable = true)!!, 0.0)
        // A rise gives 0, never a negative number.
        assertEquals(0.0, ProgressRules.returnedMinutes(40.0, 60.0, comparable = true)!!, 0.0)
        assertThrows(IllegalArgumentException::class.java) { ProgressRules.returnedMinutes(-1.0, 0.0, comparable = true) }
        // A window from 22 to 7 wraps past midnight. The start hour counts and the end hour does
        // not.
        assertEquals(listOf(0, 1, 2, 3, 4, 5, 6, 22, 23), (0..23).filter { ProgressRules.isQuietHour(it, 22, 7) })
        assertEquals((9..16).toList(), (0..23).filter { ProgressRules.isQuietHour(it, 9, 17) })
        // Equal start and end means no quiet hours at all.
        assertFalse(ProgressRules.isQuietHour(5, 5, 5))

        // All four are refused: plain http, user info in the address, a fragment, and no host.
        for (url in listOf("http://sync.example/a", "https://user@sync.example/a", "https://sync.example/a#x", "https:///a")) {
            assertThrows(url, IllegalArgumentException::class.java) { NetworkPolicy.https(url) }
        }
        // Hosts are compared ignoring case, and an explicit 443 equals https's default port.
        assertTrue(NetworkPolicy.sameOrigin("https://Updates.example/a", "https://updates.example:443/b"))
        assertFalse(NetworkPolicy.sameOrigin("https://updates.example/a", "https://updates.example:8443/b"))
        assertFalse(NetworkPolicy.sameOrigin("https://updates.example/a", "https://cdn.example/b"))
    }

    @Test
    fun serverRefusalsBecomeTheUsersMessages() {
        // The token from signIn authorizes the requests below.
        val token = signIn(store, "errors@example.org").getString("token")
        fun failure(block: () -> Unit) = assertThrows(ApiFailure::class.java) { block() }
        // An unknown token gives the expired-session message.
        assertEquals("Войдите по email заново: сессия истекла.", failure { Api.request("GET", "/api/v1/survey", token = "forged") }.message)
        // A trusted contact using the signed-in account's own email is refused.
        val contact = failure { Api.request("PUT", "/api/v1/trusted-contact", JSONObject().put("email", "errors@example.org").put("inactivity_days", 30).put("owner_consent", true), token) }
        assertEquals(400, contact.status)
        assertTrue(contact.message!!.startsWith("Проверьте заполненные поля"))
        // A base_revision that does not match the server's current one gives the survey-changed
        // message.
        assertEquals("Анкета на сервере изменилась.", failure { Api.request("PUT", "/api/v1/survey", JSONObject().put("base_revision", 7), token) }.message)
        // 600,000 characters of notes make the body too large, which gives status 413.
        assertEquals(413, failure { Api.request("PUT", "/api/v1/survey", JSONObject().put("base_revision", 0).put("answers", JSONObject().put("notes", "x".repeat(600_000))), token) }.status)
        val base = System.getProperty("lifetime.api.base")
        try {
            // The base is switched to http for a single request. finally restores it even if the
            // assertion fails, so later tests still use https.
            System.setProperty("lifetime.api.base", base.replace("https:", "http:"))
            assertEquals("Требуется HTTPS", assertThrows(IllegalArgumentException::class.java) { Api.request("GET", "/api/v1/survey", token = token) }.message)
        } finally {
            System.setProperty("lifetime.api.base", base)
        }
    }

    @Test
    fun surveySyncKeepsToItsGuards() {
        val local = store
        // Before enable is called, run does nothing and reports disabled.
        assertEquals("disabled", SurveySync.run(local))
        local.activateAccount("nobody")
        SurveySync.enable(local)
        // Enabled without any sign-in reports signed_out.
        assertEquals("signed_out", SurveySync.run(local))
        // A stored token the server does not know leads to login_required.
        local.append("auth", JSONObject().put("token", "revoked").put("account_id", "nobody"))
        assertEquals("login_required", SurveySync.run(local))
        val fresh = LocalStore(context, profileOwner = "")
        // A store with an empty profileOwner cannot enable sync.
        assertThrows(IllegalArgumentException::class.java) { SurveySync.enable(fresh) }
        val owner = LocalStore(context)
        signIn(owner, "empty@example.org")
        SurveySync.enable(owner)
        // A signed-in owner with nothing to sync gets empty.
        assertEquals("empty", SurveySync.run(owner))
    }
}
