/*
 * Orders messages in ascending order of their created_at value as parsed by isoInstant.
 */
package com.melrazo.app.chat

import java.util.Comparator

class ChatScreenCreatedAtComparator : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        // Both arguments must be Message instances; anything else throws ClassCastException.
        return compareValues(isoInstant((a as Message).created_at), isoInstant((b as Message).created_at))
    }
}
