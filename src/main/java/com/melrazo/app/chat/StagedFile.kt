/*
 * Pairs a file's Uri with its id, name, size and MIME type.
 */
package com.melrazo.app.chat

import android.net.Uri

data class StagedFile(
    val id: String,
    val uri: Uri,
    val name: String,
    val size: Long,
    val mime: String,
)
