/*
 * Requests a signed URL for an attachments path, and any error yields null.
 */
package com.melrazo.app.chat

import com.melrazo.app.net.SupabaseAPI

internal suspend fun signedAttachmentRequest(path: String): String? =
    try {
        SupabaseAPI.signedUrl("attachments", path, 3600)
    } catch (_: Throwable) { null }
