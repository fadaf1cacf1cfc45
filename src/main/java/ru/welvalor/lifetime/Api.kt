/*
 * Sends JSON requests over HTTPS to one fixed server and returns the parsed JSON reply. post is a
 * shortcut for request with the POST method. request builds the connection, writes the optional
 * body, and turns any non-2xx status into an ApiFailure carrying a Russian user-facing message. It
 * then reads the reply under a size cap. Each call opens and disconnects its own connection, so
 * calls share no state.
 */
package ru.welvalor.lifetime

import java.io.BufferedReader
import java.io.InputStreamReader
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object Api {
    fun post(path: String, body: JSONObject, token: String? = null) =
        request("POST", path, body, token)

    fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        token: String? = null,
        deviceToken: String? = null,
    ): JSONObject {
        val base = System.getProperty("lifetime.api.base", "https://sync.example/lifetime")
        require(base.isNotBlank()) { "Адрес сервера не настроен" }
        val connection = NetworkPolicy.https("${base.trimEnd('/')}$path")
            .toURL()
            .openConnection() as HttpsURLConnection
        try {
            connection.requestMethod = method
            // Redirects are not followed, so a 3xx status lands in the non-2xx branch and becomes
            // an ApiFailure with the generic message.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Content-Type", "application/json")
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            if (deviceToken != null) connection.setRequestProperty(
                "X-Installation-Token",
                deviceToken,
            )
            // doOutput must be set before outputStream is requested; with a null body no output
            // stream is opened.
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Reading responseCode sends the request and blocks until the status arrives or
            // readTimeout expires.
            val status = connection.responseCode
            if (status !in 200..299) throw ApiFailure(
                status,
                when (status) {
                    400 -> "Проверьте заполненные поля и согласие. Email контакта должен отличаться от вашего."
                    401 -> "Войдите по email заново: сессия истекла."
                    409 -> "Анкета на сервере изменилась."
                    413 -> "Анкета слишком большая для синхронизации."
                    429 -> "Слишком много попыток. Повторите позже."
                    else -> "Сервер временно недоступен. Повторите запрос."
                },
            )
            // A 204 reply has no body, and JSONObject would reject empty text, so an empty object
            // is returned instead.
            if (status == 204) return JSONObject()
            // Response body is capped at 1 MiB.
            val response = connection.inputStream.bufferedReader().use {
                val value = StringBuilder()
                val chunk = CharArray(4096)
                while (true) {
                    val count = it.read(chunk)
                    if (count < 0) break
                    value.appendRange(chunk, 0, count)
                    // The cap counts characters, not bytes, and is checked after each append. A
                    // reply can therefore pass it by up to one 4096-char chunk before being
                    // rejected. require throws IllegalArgumentException, not ApiFailure.
                    require(value.length <= 1_048_576)
                }
                value.toString()
            }
            return JSONObject(response)
        } finally {
            // Runs on every path, including a thrown ApiFailure and the early 204 return.
            connection.disconnect()
        }
    }
}
