/*
 * Pairs the HTTP status of a failed request with a user-facing message.
 */
package ru.welvalor.lifetime

class ApiFailure(val status: Int, message: String) : Exception(message)
