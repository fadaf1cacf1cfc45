/*
 * The navigation shell. Without an auth record it shows the email sign-in; after it, a menu opens
 * the questionnaire, the result screens and the account and device settings. Saving the
 * questionnaire computes the forecast from the bundled life table and joint risk model, stores it
 * with its input snapshot and the time schedule, and queues the survey sync.
 */
package ru.welvalor.lifetime

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun LifeTimeApp(
    store: LocalStore,
    export: () -> Unit,
    installUpdate: () -> Unit,
    pickDocument: () -> Unit,
    takePhoto: () -> Unit,
    medicalRevision: Int,
    pickPhoto: () -> Unit,
) {
    val context = LocalContext.current
    val signedIn = remember { mutableStateOf(store.latest("auth") != null) }
    val screen = rememberSaveable { mutableStateOf("menu") }
    var factor by rememberSaveable { mutableStateOf("") }
    var revision by remember { mutableIntStateOf(0) }
    val message = remember { mutableStateOf("") }
    val scroll = rememberScrollState()
    LaunchedEffect(screen.value, signedIn.value) { scrollToTop(scroll) }
    Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row { GlassCorner(Modifier.size(40.dp)); InfinityMark() }
        if (!signedIn.value) return@Column SignIn(store, signedIn, message)
        if (screen.value != "menu") TextButton({ screen.value = "menu" }) { Text("← Меню") }
        val open = { id: String -> screen.value = id }
        val refine = { screen.value = "survey" }
        when (screen.value) {
            "survey" -> Questionnaire(store, message) { revision++; screen.value = "factors" }
            "factors" -> FactorOverview(store, revision, { factor = it; screen.value = "factor" }, { screen.value = "coverage" }, refine)
            "factor" -> FactorDetails(store, revision, factor, { screen.value = "factors" }, refine)
            "coverage" -> AnswerCoverageScreen(store, revision, refine)
            "recommendations" -> RecommendationsScreen(store)
            "timeline" -> LifeTimeline(store, revision)
            "methodology" -> MethodologyScreen(store) { screen.value = "factors" }
            "portrait" -> { UserAvatar(store, revision + medicalRevision, Modifier.size(96.dp)); PortraitScreen(store, revision) }
            "sync" -> SyncScreen(store) { revision++ }
            "account" -> Account(context, store, revision + medicalRevision, message, export, installUpdate, pickDocument, takePhoto, pickPhoto, signedIn) { revision++ }
            else -> {
                Text("LifeTime", fontFamily = Editorial, fontSize = 34.sp)
                listOf(
                    "survey" to "Анкета", "factors" to "Почему такой прогноз", "coverage" to "Ответы в расчёте",
                    "recommendations" to "Рекомендации", "timeline" to "Линия жизни", "methodology" to "Методология",
                    "portrait" to "Кто я?", "sync" to "Синхронизация", "account" to "Аккаунт и устройство",
                ).forEach { (id, title) -> OutlinedButton({ open(id) }, Modifier.fillMaxWidth()) { Text(title) } }
            }
        }
        if (message.value.isNotBlank()) Text(message.value, fontSize = 13.sp)
    }
}

@Composable
private fun SignIn(store: LocalStore, signedIn: MutableState<Boolean>, message: MutableState<String>) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val email = rememberSaveable { mutableStateOf("") }
    val code = rememberSaveable { mutableStateOf("") }
    val challenge = rememberSaveable { mutableStateOf("") }
    Text("Вход", fontFamily = Editorial, fontSize = 32.sp)
    OutlinedTextField(email.value, { email.value = it }, Modifier.fillMaxWidth(), label = { Text("Email") })
    Button({ scope.launch { sendLoginCode(busy, message, email, challenge) } }, enabled = !busy.value) { Text("Получить код") }
    if (message.value.isNotBlank()) Text(message.value, fontSize = 13.sp)
    if (challenge.value.isBlank()) return
    OutlinedTextField(code.value, { code.value = it }, Modifier.fillMaxWidth(), label = { Text("Код из письма") })
    Button({
        scope.launch {
            busy.value = true
            runCatching { withContext(Dispatchers.IO) { verifyLoginCode(challenge, code) } }.onSuccess {
                store.activateAccount(it.getString("account_id"))
                store.append("auth", JSONObject().put("token", it.getString("token")).put("account_id", it.getString("account_id")))
                message.value = ""
                signedIn.value = true
            }.onFailure { message.value = it.message ?: "Не удалось войти" }
            busy.value = false
        }
    }, enabled = !busy.value) { Text("Войти") }
}

@Composable
private fun Questionnaire(store: LocalStore, message: MutableState<String>, saved: () -> Unit) {
    val context = LocalContext.current
    val answers = remember { mutableStateOf(store.latest("survey")?.payload?.optJSONObject("answers")?.toString() ?: "{}") }
    val current = JSONObject(answers.value)
    val countries = remember { PopulationCatalog.countries(store.lifeTables()) }
    fun set(key: String, value: String) { answers.value = JSONObject(answers.value).put(key, value).toString() }
    Text("Анкета", fontFamily = Editorial, fontSize = 32.sp)
    SurveySchema.sectionsFor(current).forEach { section ->
        Text(section.title, fontFamily = Editorial, fontSize = 24.sp)
        section.fields.forEach { field ->
            val value = current.optString(field.key)
            val choices = when (field.key) {
                "sex" -> listOf("Мужской" to "мужской", "Женский" to "женский", "Неизвестно" to "")
                "country" -> countries.map { it.second to it.first }
                else -> field.options.map { it to it }
            }
            Text(field.label, fontSize = 15.sp)
            if (field.hint.isNotBlank()) Text(field.hint, fontSize = 12.sp)
            if (choices.isEmpty()) OutlinedTextField(value, { set(field.key, it) }, Modifier.fillMaxWidth())
            else choices.forEach { (label, stored) -> FilterChip(value == stored, { set(field.key, stored) }, { Text(label) }) }
            if (field.key == "self_harm_thoughts" && value in listOf("Есть сейчас", "Были раньше")) WellbeingSupport(value == "Есть сейчас")
        }
    }
    Button({
        message.value = runCatching { saveSurvey(context, store, JSONObject(answers.value)); saved(); "" }
            .getOrElse { it.message ?: "Не удалось рассчитать прогноз" }
    }, Modifier.fillMaxWidth()) { Text("Сохранить и рассчитать") }
}

/**
 * Stores the answers, computes the forecast and the schedule from them and queues the sync. The
 * survey is kept even when the forecast cannot be computed; the error then reaches the caller.
 */
internal fun saveSurvey(context: Context, store: LocalStore, answers: JSONObject, now: Instant = Instant.now()) {
    store.append("survey", JSONObject().put("schema_version", SurveySchema.version).put("answers", answers))
    store.append("survey_finished", JSONObject().put("at", now.toString()))
    try {
        val data = store.lifeTables()
        val table = PopulationCatalog.select(data, answers)
        val age = LifeEngine.age(LocalDate.parse(answers.optString("birth_date")), LocalDate.ofInstant(now, java.time.ZoneId.systemDefault()))
        val rows = PopulationCatalog.rows(table)
        val baseline = PopulationMath.estimate(age, rows)
        val asset = store.jointRiskModel()
        val result = JointRisk.evaluate(answers, table.getString("sex"), age, baseline, asset)
        val personal = result.details.optString("status") == "experimental"
        val retirement = RetirementPlan.effective(answers)
        val budget = LifeEngine.budget(result.estimate, ScheduleFromSurvey.categories(answers), retirement - age)
        val plan = PlanImpact.calculate(HabitCatalog.rank(answers.keys().asSequence().associateWith { answers.optString(it) }).map { it.idea.id }, answers, table.getString("sex"), age, baseline, asset)
        store.append("schedule", JSONObject().put("retirement_age", retirement).put("total_hours", budget.total)
            .put("unallocated_hours", budget.unallocated).put("categories", JSONObject(budget.categories))
            .put("plan_years", plan.second.years ?: JSONObject.NULL).put("plan_condition", plan.second.condition))
        val used = JSONArray(FactorAudit.entries(result.details).flatMap { row -> row.optJSONArray("used_inputs")?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty() }.distinct())
        store.saveForecast(
            JSONObject().put("survey", answers),
            JSONObject().put("status", if (personal) "personal" else "baseline").put("expected_years", result.estimate.expectedYears)
                .put("as_of", now.toString()).put("life_expectancy_at_birth", table.getDouble("life_expectancy_at_birth")).put("country", table.getString("country"))
                .put("data_year", table.optInt("data_year", data.optInt("data_year"))).put("baseline_expected_years", baseline.expectedYears)
                .put("used_fields", used).put("personal", result.details),
        )
    } catch (e: Exception) {
        store.append("forecast", JSONObject().put("status", "needs_recalculation"))
        throw e
    } finally {
        SurveySync.enqueue(context, store)
    }
}

@Composable
private fun Account(
    context: Context, store: LocalStore, revision: Int, message: MutableState<String>, export: () -> Unit, installUpdate: () -> Unit,
    pickDocument: () -> Unit, takePhoto: () -> Unit, pickPhoto: () -> Unit, signedIn: MutableState<Boolean>, changed: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val days = remember { mutableIntStateOf(30) }
    val consent = remember { mutableStateOf(false) }
    val token = store.latest("auth")?.payload?.optString("token").orEmpty()
    fun contact(method: String) = scope.launch {
        runCatching { withContext(Dispatchers.IO) { contactTrustedRequest(method, token, email, days, consent) } }.onSuccess {
            if (method == "GET") { email.value = it.optString("email"); days.intValue = it.optInt("inactivity_days", 30); consent.value = it.optBoolean("owner_consent") }
            if (method == "DELETE") { email.value = ""; consent.value = false }
            message.value = if (method == "GET" && email.value.isBlank()) "Доверенный контакт не задан" else "Доверенный контакт: ${email.value.ifBlank { "удалён" }}"
        }.onFailure { message.value = it.message ?: "Не удалось связаться с сервером" }
    }
    Text("Аккаунт и устройство", fontFamily = Editorial, fontSize = 30.sp)
    Text("Доверенный контакт", fontSize = 20.sp)
    OutlinedTextField(email.value, { email.value = it }, Modifier.fillMaxWidth(), label = { Text("Email контакта") })
    OutlinedTextField(days.intValue.toString(), { v -> v.toIntOrNull()?.let { days.intValue = it } }, Modifier.fillMaxWidth(), label = { Text("Дней без активности") })
    Row { Switch(consent.value, { consent.value = it }); Text("Я согласен(на) на уведомление контакта", Modifier.padding(start = 8.dp)) }
    Row {
        TextButton({ contact("GET") }) { Text("Загрузить") }
        TextButton({ contact("PUT") }) { Text("Сохранить") }
        TextButton({ contact("DELETE") }) { Text("Удалить") }
    }
    Text("Фото профиля", fontSize = 20.sp)
    UserAvatar(store, revision, Modifier.size(96.dp))
    Row {
        TextButton(pickPhoto) { Text("Выбрать фото") }
        TextButton({ store.removePhoto(); changed() }) { Text("Удалить фото") }
    }
    Text("Медицинские материалы", fontSize = 20.sp)
    remember(revision) { store.all("medical_document") }.forEach { document ->
        TextButton({ runCatching { MedicalFiles.open(context, document.payload) }.onFailure { message.value = it.message ?: "Не удалось открыть" } }) { Text(document.payload.optString("name")) }
    }
    Row {
        TextButton(pickDocument) { Text("Добавить файл") }
        TextButton(takePhoto) { Text("Сфотографировать") }
    }
    OutlinedButton(export, Modifier.fillMaxWidth()) { Text("Экспорт данных") }
    var launch by remember { mutableStateOf(store.latest("display")?.payload?.optBoolean("launch_enabled", true) ?: true) }
    Row {
        Switch(launch, { launch = it; store.append("display", JSONObject().put("launch_enabled", it)) })
        Text("Часы при запуске", Modifier.padding(start = 8.dp))
    }
    val prefs = context.getSharedPreferences("updates", Context.MODE_PRIVATE)
    val update = UpdateViewState(
        prefs.getString("phase", "").orEmpty(), prefs.getString("status", "").orEmpty(), prefs.getString("available_name", "").orEmpty(),
        prefs.getLong("available_version", 0) > context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode,
        prefs.getString("phase", "") == "ready", prefs.getInt("progress", 0), prefs.getLong("download_size", 0),
        prefs.getString("release_date", "").orEmpty(), JSONArray(prefs.getString("release_notes", "[]")).let { a -> List(a.length()) { a.getString(it) } },
        prefs.getLong("checked_at", 0),
    )
    Text("Обновления", fontSize = 20.sp)
    Text(update.status.ifBlank { "Проверка ещё не выполнялась" }, fontSize = 13.sp)
    if (update.newer) Text("${update.name} · ${update.date} · ${update.size / 1024} КБ", fontSize = 13.sp)
    update.notes.forEach { Text("• $it", fontSize = 12.sp) }
    OutlinedButton(installUpdate, Modifier.fillMaxWidth()) { Text(if (update.ready) "Установить" else "Проверить обновления") }
    OutlinedButton(SignOutAction(context, store, email, consent, message, signedIn), Modifier.fillMaxWidth()) { Text("Выйти") }
    OutlinedButton({ MedicalFiles.erase(context, store); store.eraseAll(); signedIn.value = false }, Modifier.fillMaxWidth()) { Text("Удалить все данные") }
}
