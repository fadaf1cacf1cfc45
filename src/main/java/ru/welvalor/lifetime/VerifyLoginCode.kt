/*
 * Posts the stored challenge id and the code as entered, untrimmed, to the verify endpoint.
 */
package ru.welvalor.lifetime

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal fun verifyLoginCode(challenge: MutableState<String>, code: MutableState<String>) = Api.post("/api/v1/auth/verify-code", JSONObject().put("challenge_id", challenge.value).put("code", code.value))
