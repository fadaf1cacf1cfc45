/*
 * Runs the request-code step of login: it marks the state busy, clears the message, calls the
 * server on the IO dispatcher, and then stores the challenge id or an error text.
 */
package ru.welvalor.lifetime

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The challenge id saved on success is what verifyLoginCode later sends; if the exception has no
 * message, a fixed fallback text is shown.
 */
internal suspend fun sendLoginCode(busy: MutableState<Boolean>, message: MutableState<String>, email: MutableState<String>, challenge: MutableState<String>) { busy.value = true; message.value = ""; runCatching { withContext(Dispatchers.IO) { requestLoginCode(email) } }.onSuccess { challenge.value = it.getString("challenge_id"); message.value = "Код отправлен. Он действует 10 минут." }.onFailure { message.value = it.message ?: "Не удалось отправить код" }; busy.value = false }
