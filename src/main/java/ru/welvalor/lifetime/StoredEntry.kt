/*
 * Holds a saved record: its id, kind, creation time as text, and JSON payload.
 */
package ru.welvalor.lifetime

import org.json.JSONObject

data class StoredEntry(
    val id: String,
    val kind: String,
    val createdAt: String,
    val payload: JSONObject
)
