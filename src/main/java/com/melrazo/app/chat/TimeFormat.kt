package com.melrazo.app.chat

/**
 * Unparseable input falls back to text, e.g. "…12:34:56" gives "12:34".
 */
fun formatTimeShort(iso: String): String =
    runCatching {
        val t = java.time.OffsetDateTime.parse(iso).atZoneSameInstant(java.time.ZoneId.systemDefault())
        java.time.format.DateTimeFormatter.ofPattern("HH:mm").format(t)
    }.getOrElse { iso.takeLast(8).take(5) }
