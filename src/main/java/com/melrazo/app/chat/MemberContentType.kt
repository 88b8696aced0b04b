/*
 * Maps a list index to the content type of that member.
 */
package com.melrazo.app.chat

class MemberContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<GroupMember>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
