/*
 * Orders messages ascending by the isoInstant value of each message's created_at.
 */
package com.melrazo.app.chat

class MessageCreatedAtComparator : Comparator<Message> {
    override fun compare(o1: Message, o2: Message): Int =
        compareValues(isoInstant(o1.created_at), isoInstant(o2.created_at))
}
