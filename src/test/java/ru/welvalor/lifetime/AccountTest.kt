package ru.welvalor.lifetime

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppRunner::class)
class AccountTest {
    @Test
    fun signsInWithTheEmailedCode() {
        val app = openApp()
        tap(app, "Получить код")
        await(app, "Проверьте заполненные поля")
        assertFalse("Код из письма" in shown(app))
        type(app, "Email", "anna@example.org")
        tap(app, "Получить код")
        await(app, "Код из письма")
        tap(app, "Войти")
        await(app, "Войдите по email заново")
        type(app, "Код из письма", loginCode("anna@example.org"))
        tap(app, "Войти")
        await(app, "Анкета")
        val store = LocalStore(context)
        val auth = store.latest("auth")!!.payload
        assertEquals(auth.getString("account_id"), store.accountId())
        assertTrue(Api.request("GET", "/api/v1/survey", token = auth.getString("token")).has("revision"))
    }

    @Test
    fun setsAndClearsTheTrustedContact() {
        val auth = signIn(LocalStore(context), "owner@example.org")
        val app = openApp()
        tap(app, "Аккаунт и устройство")
        type(app, "Email контакта", "mom@example.org")
        tap(app, "Сохранить")
        await(app, "Проверьте заполненные поля")
        consentSwitch(app).config[SemanticsActions.OnClick].action!!.invoke()
        tap(app, "Сохранить")
        await(app, "Доверенный контакт: mom@example.org")
        assertEquals("mom@example.org", Api.request("GET", "/api/v1/trusted-contact", token = auth.getString("token")).getString("email"))
        tap(app, "Удалить")
        await(app, "Доверенный контакт: удалён")
        tap(app, "Загрузить")
        await(app, "Доверенный контакт не задан")
    }

    @Test
    fun signOutEndsTheSessionOnTheServer() {
        val store = LocalStore(context)
        val token = signIn(store, "leaving@example.org").getString("token")
        val app = openApp()
        tap(app, "Аккаунт и устройство")
        tap(app, "Выйти")
        await(app, "Получить код")
        assertEquals("", LocalStore(context).accountId())
        assertEquals(null, store.latest("auth"))
        until(10) { runCatching { Api.request("GET", "/api/v1/survey", token = token) }.isFailure }
        assertEquals(401, (runCatching { Api.request("GET", "/api/v1/survey", token = token) }.exceptionOrNull() as ApiFailure).status)
    }

    @Test
    fun eraseAllLeavesNothingBehind() {
        val store = LocalStore(context)
        signIn(store, "erase@example.org")
        saveSurvey(context, store, person)
        val app = openApp()
        tap(app, "Аккаунт и устройство")
        tap(app, "Удалить все данные")
        await(app, "Получить код")
        assertEquals(emptyList<StoredEntry>(), store.all())
    }
}

fun consentSwitch(activity: android.app.Activity) = nodes(activity).first { SemanticsProperties.ToggleableState in it.config }
