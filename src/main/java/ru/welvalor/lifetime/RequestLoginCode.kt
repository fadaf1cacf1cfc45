/*
 * Posts the trimmed email to ask for a login code and returns the response.
 */
package ru.welvalor.lifetime

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal fun requestLoginCode(email: MutableState<String>) = Api.post("/api/v1/auth/request-code", JSONObject().put("email", email.value.trim()))
