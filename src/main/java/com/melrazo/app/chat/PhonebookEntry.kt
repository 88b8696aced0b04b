package com.melrazo.app.chat

/**
 * One hashed number candidate, so one contact may have several entries.
 */
data class PhonebookEntry(
    val displayName: String,
    /** Candidate phone number in E.164 form. */
    val e164: String,
    val sha256Hex: String,
    /** Lowercase emails from `CommonDataKinds.Email` for the same contact. */
    val emails: List<String> = emptyList(),
)
