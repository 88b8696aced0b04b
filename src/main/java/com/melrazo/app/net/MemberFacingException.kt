package com.melrazo.app.net

/**
 * An error whose [text] is already fit to show to a member; `uiMessage`
 * returns it verbatim.
 *
 * [context] records the component/action that produced the failure. It is
 * diagnostic only: it appears in [toString], never in [text].
 */
class MemberFacingException(
    val text: String,
    private val context: String = "",
) : RuntimeException(text) {

    /**
     * An empty context drops the parenthesised part, so this prints as "MemberFacingException:
     * text".
     */
    override fun toString(): String =
        if (context.isEmpty()) "MemberFacingException: $text" else "MemberFacingException($context): $text"
}
