/*
 * Accepts only https URIs that have a host and no user info or fragment, and compares two such
 * URIs by origin.
 */
package ru.welvalor.lifetime

import java.net.URI

object NetworkPolicy {
    fun https(value: String): URI = URI(value).also { uri ->
        require(
            uri.scheme == "https" &&
                !uri.host.isNullOrBlank() &&
                uri.userInfo == null &&
                uri.fragment == null,
        ) { "Требуется HTTPS" }
    }

    fun sameOrigin(base: String, target: String): Boolean {
        val left = https(base); val right = https(target)
        // An omitted port counts as 443, so it matches an explicit 443; host case is ignored.
        return left.host.equals(right.host, ignoreCase = true) && (if (left.port == -1) 443 else left.port) == (if (right.port == -1) 443 else right.port)
    }
}
