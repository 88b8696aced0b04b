package com.melrazo.app.chat

/** 1:1 ids: the two handles lowercased + sorted, joined by `__`. group ids: `group:<id>`. */
object ConversationID {
    /**
     * Argument order and case don't matter: ("Bob", "alice") gives "alice__bob".
     */
    fun oneToOne(a: String, b: String): String = listOf(a.lowercase(), b.lowercase()).sorted().joinToString("__")
    fun group(groupId: String): String = "group:$groupId"
}
