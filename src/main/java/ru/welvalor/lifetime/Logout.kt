/*
 * Posts a logout with the token, ignoring any thrown failure.
 */
package ru.welvalor.lifetime

internal fun logout(token: String) { runCatching { Api.request("POST", "/api/v1/auth/logout", token = token) } }
