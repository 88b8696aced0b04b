/*
 * Maps a list index to the stable key of that member.
 */
package com.melrazo.app.chat

class MemberKey(
    private val key: (Any) -> Any,
    private val items: List<GroupMember>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
