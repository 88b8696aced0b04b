package com.melrazo.app.net

import io.ktor.http.HttpStatusCode

import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * The one place a caught error becomes text a member may see.
 *
 * - A cancellation ([CancellationException]) is rethrown, never converted
 *   to a message.
 * - A [MemberFacingException] surfaces its text as-is.
 * - [SupabaseError] surfaces its precomputed [SupabaseError.message]
 *   (already a member sentence built by `humanMessage`), or [fallback].
 * - An [IOException] within the first five links of the cause chain gets
 *   the generic offline copy, never `e.message`.
 * - Everything else surfaces [fallback], never `e.message`.
 */
fun uiMessage(e: Throwable, fallback: String = "Something went wrong. Please try again."): String {
    // Coroutine cancellation uses this exception type, so rethrowing keeps it propagating instead
    // of turning it into text.
    if (e is CancellationException) throw e
    if (e is MemberFacingException) return e.text
    if (e is SupabaseError) return e.message ?: fallback
    var current: Throwable? = e
    var depth = 0
    // The depth cap bounds the walk even for a cyclic cause chain. It checks e and up to four
    // causes; an IOException nested deeper falls through to fallback.
    while (current != null && depth < 5) {
        if (current is IOException) {
            // Status 0 maps to the offline copy.
            return SupabaseError.genericMessage(0)
        }
        current = current.cause
        depth++
    }
    return fallback
}

/**
 * Only 200–299 counts; a 304, for example, is not success.
 */
internal fun HttpStatusCode.isSuccess() = value in 200..299
