/*
 * Holds a context, a store and four states so that signOut can run later as a plain
 * () -> Unit callback.
 */
package ru.welvalor.lifetime

import android.content.Context
import androidx.compose.runtime.MutableState

internal class SignOutAction(
    private val context: Context,
    private val store: LocalStore,
    private val email: MutableState<*>,
    private val consent: MutableState<*>,
    private val message: MutableState<*>,
    private val signedIn: MutableState<*>
) : () -> Unit {
    /**
     * Each call forwards the same captured objects, in constructor order.
     */
    override fun invoke() = signOut(context, store, email, consent, message, signedIn)
}

/**
 * Signs out: the owner and token are read first, the server is told off the UI thread, the
 * account's survey sync is cancelled, the local credentials are dropped and the four states the
 * shell handed in go back to their start values.
 */
internal fun signOut(
    context: Context,
    store: LocalStore,
    email: MutableState<*>,
    consent: MutableState<*>,
    message: MutableState<*>,
    signedIn: MutableState<*>
) {
    val owner = store.accountId()
    val token = store.latest("auth")?.payload?.optString("token").orEmpty()
    if (token.isNotBlank()) Thread { logout(token) }.start()
    SurveySync.cancel(context, owner)
    store.logout()
    listOf(email, consent, message, signedIn).forEach { reset(it) }
}

@Suppress("UNCHECKED_CAST")
private fun reset(state: MutableState<*>) {
    when (state.value) {
        is String -> (state as MutableState<String>).value = ""
        is Boolean -> (state as MutableState<Boolean>).value = false
        is Int -> (state as MutableState<Int>).value = 0
        else -> (state as MutableState<Any?>).value = null
    }
}
