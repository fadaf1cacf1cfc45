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
