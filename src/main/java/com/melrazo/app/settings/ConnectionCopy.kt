/*
 * Holds the user-facing strings for the connection requests screens: titles, empty states, failure
 * messages and search feedback. Each Prefix/Suffix pair is two halves of one sentence, with a gap
 * between them where a name, handle, query or count goes.
 */
package com.melrazo.app.settings

/**
 * ConnectionCopy — the connection requests surface's user-facing copy.
 *
 * Pure string constants, no android imports.
 */
object ConnectionCopy {
    // Screen chrome.
    const val requestsTitle = "Connection requests"
    const val refresh = "Refresh"

    // Incoming list.
    const val incomingEmptyTitle = "No pending requests"
    /**
     * The two literals are joined at compile time, which a const val allows. The trailing space
     * after "show up" keeps the words apart once joined.
     */
    const val incomingEmptyBody =
        "When someone asks to connect with you by @handle, it'll show up " +
            "here for you to accept or decline."

    // Outgoing list.
    const val outgoingEmptyTitle = "Nothing sent"
    const val outgoingEmptyBody = "Requests you send will wait here until they accept or decline."
    const val outgoingPending = "Waiting for them to accept"

    // Accept/decline action copy.
    const val acceptFailed = "Couldn't accept that request. Please try again."
    const val declineFailed = "Couldn't decline that request. Please try again."
    const val declined = "Request declined."

    // Shown when the request is no longer pending.
    const val noLongerPending = "This request is no longer pending."

    // Load failure.
    const val loadFailedTitle = "Couldn't load your requests"
    const val loadFailedBody =
        "We couldn't reach VAULT just now, so we can't tell you whether anyone has asked to connect."
    const val refreshFailed = "Couldn't refresh your requests. Try again in a moment."

    // Search.
    const val searchTitle = "Find by handle"
    const val searchIdleTitle = "Search by @handle"
    const val searchIdleBody =
        "If you know someone's VAULT handle you can ask to connect — no address-book access needed. " +
            "They'll get a request to accept or decline."

    // Daily connect request limit hint.
    const val searchLimitNote: String = "You can send up to 20 connection requests a day."
    const val searchingTitle = "Searching…"

    // Connect.
    const val connectedWithPrefix = "You're connected with "
    const val connectedWithSuffix = "."
    const val connectSentPrefix = "Request sent to @"
    const val connectSentSuffix = ". They'll see it in their requests."
    const val connectFailed = "Couldn't send that request. Please try again."
    const val alreadyAnswered = "This request has already been answered."
    const val withdrawn = "Request withdrawn."
    const val withdrawFailed = "Couldn't withdraw that request. Please try again."

    // Search results.
    const val keepTypingTitle = "Keep typing"
    const val searchFailedTitle = "Search failed"
    const val searchFailedBody = "Couldn't search right now. Please try again."
    const val noneFoundTitle = "No one found"
    /**
     * The opening curly quote sits in the prefix and the closing one in noneFoundSuffix, so the
     * query placed between them appears quoted.
     */
    const val noneFoundPrefix = "No VAULT member has a handle starting with “"
    const val noneFoundSuffix = "”. Handles are exact — check the spelling with them."
    /**
     * The singular wording is a separate constant. resultsFoundSuffix begins with a space, so a
     * count of 3 before it reads "3 members found."
     */
    const val resultsFoundOne = "1 member found."
    const val resultsFoundSuffix = " members found."

    // Inline copy shared across search/connect inputs.
    const val enterHandleFirst = "Enter a handle first."
    /**
     * A number placed between this and keepTypingSuffix completes the sentence, so 2 gives "Enter
     * at least 2 characters of their handle."
     */
    const val keepTypingPrefix = "Enter at least "
    const val keepTypingSuffix = " characters of their handle."
    const val clearSearch = "Clear search"
    /**
     * Like the no-results pair, the curly quotes are split between this prefix and searchingSuffix
     * so the typed text appears quoted.
     */
    const val searchingPrefix = "Looking for members whose handle starts with “"
    const val searchingSuffix = "”."
    const val retry = "Try again"
}
