/*
 * Shows the account's survey sync state and lets the user turn sync on, sync now, settle a
 * conflict, check the server's analysis, turn sync off or delete the server copy. All shown data
 * comes from the JSONObject returned by SurveySync.state(store). That object is re-read every 800
 * ms and again after every action. Work that changes sync runs on Dispatchers.IO through act().
 * The busy flag covers each action from click to finish: it disables the action buttons and shows
 * a progress dialog that cannot be dismissed.
 */
package ru.welvalor.lifetime

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * changed is called after every act() run ends, whether the run succeeded or threw, so the caller
 * can reload data from store.
 */
@Composable
fun SyncScreen(store: LocalStore, changed: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once on first composition and kept by remember across recompositions; the polling loop
    // and each action replace it with a fresh object.
    var state by remember { mutableStateOf(SurveySync.state(store)) }
    var busy by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Set only by a successful check. A later failed check leaves the previous result on screen
    // beside the error text.
    var verification by remember { mutableStateOf<JSONObject?>(null) }
    var verificationError by remember { mutableStateOf("") }
    // choice is null for a plain sync, "upload" or "download" to settle a conflict, and "delete"
    // to remove the server copy. The same value goes to SurveySync.run.
    fun act(choice: String? = null) {
        busy = true
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // Enabling first means the first press of either button both turns sync on and
                    // runs it. Delete skips this so it does not turn sync back on.
                    if (choice != "delete") SurveySync.enable(store)
                    SurveySync.run(store, choice)
                }
            } finally {
                // State refresh and rescheduling happen whether the run succeeded or failed
                state = SurveySync.state(store); busy = false; changed()
                // After a delete, scheduled work for this account id is cancelled; any other
                // outcome schedules background sync again.
                if (choice == "delete") SurveySync.cancel(ctx, store.accountId()) else SurveySync.enqueue(ctx, store)
            }
        }
    }
    // Keep the shown sync state up to date with background work
    LaunchedEffect(Unit) {
        // The loop stops only when SyncScreen leaves composition, which cancels the effect's
        // coroutine at delay.
        while (true) {
            state = SurveySync.state(store)
            delay(800)
        }
    }
    Text("Синхронизация анкеты", fontSize = 32.sp, fontFamily = Editorial)
    Text("Сохраняйте анкету и последний прогноз в своём аккаунте. Их можно загрузить на другом телефоне после входа по тому же email. Фото и файлы анализов остаются на телефоне.", fontSize = 14.sp)
    Text("Сервер LifeTime сможет проверить, какие ответы учтены в прогнозе.", fontSize = 12.sp)
    fun serverStatusHelper(status: String): String = when (status) {
        "synced" -> "Анкета синхронизирована"
        "pending" -> "Новые ответы ожидают отправки"
        "conflict" -> "На телефоне и сервере разные ответы"
        "server_newer" -> "На сервере есть другая версия анкеты"
        "login_required" -> "Нужно снова войти по email"
        "empty" -> "Пока нечего синхронизировать"
        "empty_server" -> "Пока нечего синхронизировать"
        "error" -> "Ответы сохранены на телефоне. Связь с сервером не установлена."
        else -> "Синхронизация включена"
    }
    // Parses an ISO-8601 instant and formats it in the device time zone. Text that does not parse
    // is shown as it is.
    fun serverTime(raw: String): String = runCatching {
        DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(raw))
    }.getOrDefault(raw)
    // optBoolean gives false when the key is missing, so a state without "enabled" shows the
    // enable button.
    val enabled = state.optBoolean("enabled")
    if (!enabled) {
        Button(onClick = { act() }, enabled = !busy, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) { Text("Включить синхронизацию") }
        Text("Нажимая кнопку, вы разрешаете хранить анкету, включая ответы о здоровье, на сервере LifeTime. После этого изменения будут отправляться автоматически при наличии связи.", fontSize = 12.sp)
    }
    if (enabled) {
        val status = state.optString("status")
        Text(serverStatusHelper(status), fontSize = 18.sp)
        // optString returns an empty string for a missing key, so the line is hidden until a sync
        // has succeeded.
        state.optString("last_success").takeIf(String::isNotBlank)?.let { rawAnswered ->
            Text("Последняя синхронизация: ${serverTime(rawAnswered)}", fontSize = 12.sp)
        }
        // has() is needed because optInt would report 0 for a missing key, which would look like a
        // real count.
        if (state.has("server_answered")) {
            Text("На сервере: ${state.optInt("server_answered")} ответов", fontSize = 14.sp)
        }
        state.optString("message").takeIf(String::isNotBlank)?.let { Text(it, fontSize = 12.sp) }
        Button(onClick = { act() }, enabled = !busy, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) { Text("Синхронизировать сейчас") }
        // Both choices call act() with a choice, so the user's decision goes to SurveySync.run.
        if (status == "conflict" || status == "server_newer") {
            Text("Выберите версию. До выбора ответы не заменяются. Прежние локальные записи остаются в истории.", fontSize = 13.sp)
            OutlinedButton(onClick = { act("download") }, enabled = !busy, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) { Text("Оставить версию с сервера") }
            OutlinedButton(onClick = { act("upload") }, enabled = !busy, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) { Text("Оставить версию с телефона") }
        }
        // The check only reads: it does not enable or run sync, reschedule work or call changed.
        OutlinedButton(onClick = {
            busy = true; verificationError = ""
            scope.launch {
                try {
                    verification = withContext(Dispatchers.IO) {
                        // getString throws when the auth payload has no token. The catch turns
                        // that into the error text.
                        val token = store.latest("auth")?.payload?.getString("token")
                        Api.request("GET", "/api/v1/survey/analysis", token = token)
                    }
                } catch (e: Exception) {
                    verificationError = "Проверка не удалась. Ответы на телефоне сохранены."
                } finally { busy = false }
            }
        }, enabled = !busy, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) { Text("Проверить расчёт прогноза") }
        verification?.let { result ->
            if (result.optString("status") == "no_survey") Text("На сервере пока нет анкеты.")
            else {
                Text("Ответов на сервере: ${result.optInt("answered_count")}. Входят в сохранённый расчёт: ${result.optInt("used_answer_count")}.", fontSize = 15.sp)
                // A missing flag reads as false, so the recompute hint also appears when the
                // server omits it.
                if (!result.optBoolean("forecast_matches_current_answers")) {
                    Text("Ответы обновились после расчёта. Откройте анкету и нажмите «Пересчитать прогноз».", fontSize = 13.sp)
                }
                Text("Это проверка учёта ответов. Числовой прогноз рассчитывает приложение; сервер сохраняет результат и исходные данные.", fontSize = 12.sp)
            }
        }
        if (verificationError.isNotBlank()) Text(verificationError)
        // Runs directly on the main thread rather than through act(), so busy is not set and
        // changed is not called. The server copy is kept.
        TextButton(onClick = { SurveySync.disable(store); SurveySync.cancel(ctx, store.accountId()); state = SurveySync.state(store) }) { Text("Отключить") }
    }
    // When sync is on, the message is shown higher up, so it appears only once in either case.
    if (!enabled) state.optString("message").takeIf(String::isNotBlank)?.let { Text(it, fontSize = 12.sp) }
    if (state.optString("status") == "deleted") {
        Text("Анкета удалена с сервера. Ответы на телефоне сохранены.")
    } else {
        // optLong gives 0 when the key is missing, so delete is offered only after the server has
        // stored a revision.
        if (state.optLong("server_revision") > 0L) {
            TextButton(onClick = { confirmDelete = true }, enabled = !busy) { Text("Удалить данные с сервера") }
            Text("Отключение синхронизации сохраняет серверную копию. Удалить её можно отдельно.", fontSize = 12.sp)
        }
    }
    if (confirmDelete) AlertDialog(
        onDismissRequest = { confirmDelete = false },
        confirmButton = { TextButton(onClick = { confirmDelete = false; act("delete") }) { Text("Удалить") } },
        dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Отмена") } },
        title = { Text("Удалить данные с сервера?") },
        text = { Text("Ответы на телефоне останутся. Синхронизация будет выключена.") }
    )
    // Both the dismiss handler and the confirm button are empty, so the dialog stays until busy
    // goes back to false.
    if (busy) AlertDialog(onDismissRequest = {}, confirmButton = {}, title = { Text("Синхронизация") }, text = { Row(verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(strokeWidth = 2.dp); Spacer(Modifier.width(12.dp)); Text("Секунду") } })
}
