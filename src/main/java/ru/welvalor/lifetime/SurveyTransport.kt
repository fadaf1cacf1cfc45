/*
 * Sends one survey request with an optional JSON body and a token, returning JSON.
 */
package ru.welvalor.lifetime

import org.json.JSONObject

/** sends one survey request and returns the JSON reply. */
fun interface SurveyTransport {
    fun request(method: String, body: JSONObject?, token: String): JSONObject
}
