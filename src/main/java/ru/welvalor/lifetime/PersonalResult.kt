/*
 * Pairs a LifeEstimate with a free-form JSONObject of details.
 */
package ru.welvalor.lifetime

import org.json.JSONObject

data class PersonalResult(val estimate: LifeEstimate, val details: JSONObject)
