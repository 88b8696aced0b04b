/*
 * Immutable value holding one graph node's id, two counts, role and status.
 */
package com.melrazo.app.admin

data class GraphSelectedNode(
    val id: String,
    val invited: Int,
    val contacts: Int,
    val role: String,
    val status: String,
)
