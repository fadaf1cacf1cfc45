/*
 * Jumps the given scroll state to offset zero without animating.
 */
package ru.welvalor.lifetime

import androidx.compose.foundation.ScrollState

internal suspend fun scrollToTop(scroll: ScrollState) = scroll.scrollTo(0)
