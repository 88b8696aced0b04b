package com.melrazo.app.chat

/**
 * Unparseable input falls back to its first HH:mm, e.g. "…12:34:56" gives "12:34".
 */
fun formatTimeShort(iso: String): String =
    runCatching {
        val t = java.time.OffsetDateTime.parse(iso).atZoneSameInstant(java.time.ZoneId.systemDefault())
        java.time.format.DateTimeFormatter.ofPattern("HH:mm").format(t)
    }.getOrElse { Regex("\\d{2}:\\d{2}").find(iso)?.value ?: iso }

/** The instant an ISO timestamp names, so times with other offsets or precisions sort by time. */
fun isoInstant(iso: String?): java.time.Instant? =
    iso?.let { runCatching { java.time.OffsetDateTime.parse(it).toInstant() }.getOrNull() }
