/*
 * Holds a context, a store and four states so that LifeTimeAppLogout105 can run later as a plain
 * () -> Unit callback.
 */
package ru.welvalor.lifetime

import android.content.Context
import androidx.compose.runtime.MutableState

internal class LifeTimeAppAction(
    private val context: Context,
    private val store: LocalStore,
    private val first: MutableState<*>,
    private val second: MutableState<*>,
    private val third: MutableState<*>,
    private val fourth: MutableState<*>
) : () -> Unit {
    /**
     * Each call forwards the same captured objects, in constructor order.
     */
    override fun invoke() = LifeTimeAppLogout105(context, store, first, second, third, fourth)
}

/**
 * Signs out: the owner and token are read first, the server is told off the UI thread, the
 * account's survey sync is cancelled, the local credentials are dropped and the four states the
 * shell handed in go back to their start values.
 */
internal fun LifeTimeAppLogout105(
    context: Context,
    store: LocalStore,
    first: MutableState<*>,
    second: MutableState<*>,
    third: MutableState<*>,
    fourth: MutableState<*>
) {
    val owner = store.accountId()
    val token = store.latest("auth")?.payload?.optString("token").orEmpty()
    if (token.isNotBlank()) Thread { logout(token) }.start()
    SurveySync.cancel(context, owner)
    store.logout()
    listOf(first, second, third, fourth).forEach { reset(it) }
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
