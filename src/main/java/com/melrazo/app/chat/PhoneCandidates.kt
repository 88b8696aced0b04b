/*
 * Builds a capped list of phonebook entries from the device contacts: email rows are first grouped
 * by contact id, then each phone row's number is expanded into plausible E.164 forms, and each new
 * name and form pair becomes an entry carrying its SHA-256 hex and that contact's emails.
 */
package com.melrazo.app.chat

import android.content.Context
import android.provider.ContactsContract
import java.security.MessageDigest

/**
 * Caps the number of entries, not of contacts, since one phone row can yield up to four entries.
 */
private const val MAX_CONTACTS = 2000

/**
 * Example: "8 (912) 345-67-89" keeps digits 89123456789 and gives +89123456789, +79123456789,
 * +19123456789; the insertion-ordered set drops the repeats that later rules add.
 */
fun phoneBookE164Candidates(raw: String): List<String> {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return emptyList()
    val digits = buildString {
        trimmed.forEach { if (it.isDigit()) append(it) }
    }
    // Fewer than 7 or more than 15 digits yields nothing; 15 is the E.164 length limit.
    if (digits.length !in 7..15) return emptyList()
    val out = linkedSetOf<String>()
    out.add("+$digits")
    // The last ten digits are retried under country prefixes 7, 1 and 8.
    if (digits.length >= 10) {
        val subscriber = digits.takeLast(10)
        out.add("+7$subscriber")
        out.add("+1$subscriber")
        out.add("+8$subscriber")
    }
    if (digits.length == 11 && digits.first() == '8') {
        val tail = digits.drop(1)
        out.add("+7$tail")
        out.add("+8$tail")
    }
    if (digits.length == 11 && digits.first() == '7') {
        out.add("+$digits")
    }
    return out.toList()
}

/** Lowercase hex SHA-256 of the lowercased UTF-8 E.164 string. */
fun phoneBookSha256(e164: String): String {
    val md = MessageDigest.getInstance("SHA-256")
    val bytes = md.digest(e164.lowercase().toByteArray(Charsets.UTF_8))
    val sb = StringBuilder(bytes.size * 2)
    val hex = "0123456789abcdef"
    for (b in bytes) {
        // Masking turns a negative byte such as -1 into 255, so both nibble indexes stay within
        // 0..15.
        val v = b.toInt() and 0xff
        sb.append(hex[v ushr 4])
        sb.append(hex[v and 0x0f])
    }
    return sb.toString()
}

fun readPhonebookWithCandidates(ctx: Context): List<PhonebookEntry> {
    val resolver = ctx.contentResolver
    val emailsByContact = HashMap<Long, MutableList<String>>()
    resolver.query(
        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
        arrayOf(
            ContactsContract.CommonDataKinds.Email.CONTACT_ID,
            ContactsContract.CommonDataKinds.Email.ADDRESS,
        ),
        null,
        null,
        null
    )?.use { ec ->
        val idIdx = ec.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID)
        val emIdx = ec.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS)
        while (ec.moveToNext()) {
            if (idIdx < 0) continue
            val cid = ec.getLong(idIdx)
            val raw = if (emIdx < 0) "" else ec.getString(emIdx)
            val addr = raw?.trim()?.lowercase().orEmpty()
            // Only a loose shape check: an address needs an @ and a dot.
            if (addr.isEmpty() || !addr.contains("@") || !addr.contains(".")) continue
            val list = emailsByContact.getOrPut(cid) { ArrayList() }
            if (addr !in list) list.add(addr)
        }
    }

    val result = ArrayList<PhonebookEntry>()
    val seenE164 = HashSet<String>()
    // A null phone query returns an empty list, discarding any emails already grouped.
    val cursor = resolver.query(
        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
        ),
        null,
        null,
        null
    ) ?: return emptyList()
    cursor.use { c ->
        val nameIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
        val numberIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
        val contactIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
        while (c.moveToNext() && result.size < MAX_CONTACTS) {
            val name = if (nameIdx >= 0) c.getString(nameIdx).orEmpty() else ""
            val raw = if (numberIdx >= 0) c.getString(numberIdx).orEmpty() else ""
            val cid = if (contactIdx >= 0) c.getLong(contactIdx) else -1L
            // Ids of zero or below, including the -1 used when the column is missing, get no
            // emails.
            val emails = if (cid > 0) emailsByContact[cid].orEmpty() else emptyList()
            for (e164 in phoneBookE164Candidates(raw)) {
                // Keying on name plus number lets one number appear under several names, while
                // repeats under one name collapse.
                val dedupeKey = "$name $e164"
                if (!seenE164.add(dedupeKey)) continue
                result.add(
                    PhonebookEntry(
                        displayName = name,
                        e164 = e164,
                        sha256Hex = phoneBookSha256(e164),
                        emails = emails.toList(),
                    )
                )
                // Stops mid-row at the cap; the outer loop condition then ends the scan.
                if (result.size >= MAX_CONTACTS) break
            }
        }
    }
    return result
}
