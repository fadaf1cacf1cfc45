/*
 * Calls the trusted-contact endpoint with the given method and auth token, building a JSON body
 * only for PUT.
 */
package ru.welvalor.lifetime

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * For any method other than PUT, takeIf yields null, so the put chain is skipped and null goes as
 * the body; for PUT the email is trimmed.
 */
internal fun contactTrustedRequest(method: String, auth: String, email: MutableState<String>, days: MutableIntState, consent: MutableState<Boolean>) = Api.request(method, "/api/v1/trusted-contact", JSONObject().takeIf { method == "PUT" }?.put("email", email.value.trim())?.put("inactivity_days", days.intValue)?.put("owner_consent", consent.value), auth)
