/*
 * Starts cache warm-up for a chat's attachments by resolving each one's URL and, for thumbnails
 * and image types, enqueuing a load on Coil's shared image loader; each attachment is handled in
 * its own coroutine, and the function returns once every one has been processed.
 */
package com.melrazo.app.chat

import coil.Coil
import coil.request.ImageRequest
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Preloads attachment thumbnails and image attachments into the shared image loader's caches. */
internal suspend fun ChatStore.warmAttachmentMedia(attachments: List<Attachment>) {
    // The scope waits for every child, and a failure in one cancels the others and is rethrown
    // here.
    coroutineScope {
        attachments.map { attachment ->
            async {
                // The thumbnail is repackaged as an Attachment so attachmentUrl can resolve it
                // like any other file.
                attachment.thumbE2EE?.let { thumb ->
                    val thumbAttachment = Attachment(
                        path = thumb.path,
                        name = thumb.name,
                        size = thumb.size,
                        type = thumb.type,
                        e2ee = thumb.e2ee,
                    )
                    attachmentUrl(thumbAttachment)?.let { thumbUrl ->
                        appContext.let { ctx ->
                            Coil.imageLoader(ctx).enqueue(
                                ImageRequest.Builder(ctx)
                                    .data(thumbUrl)
                                    .memoryCacheKey(thumb.path)
                                    .diskCacheKey(thumb.path)
                                    .build(),
                            )
                        }
                    }
                }
                // A missing URL skips only the main file; any thumbnail was already enqueued
                // above.
                val url = attachmentUrl(attachment) ?: return@async
                // A null type becomes empty and fails the prefix test; "IMAGE/PNG" passes after
                // lowercasing.
                val type = (attachment.type ?: "").lowercase()
                appContext.let { ctx ->
                    if (type.startsWith("image/")) {
                        // enqueue starts the load without waiting, and both cache keys use the
                        // path rather than the URL.
                        Coil.imageLoader(ctx).enqueue(
                            ImageRequest.Builder(ctx)
                                .data(url)
                                .memoryCacheKey(attachment.path)
                                .diskCacheKey(attachment.path)
                                .build(),
                        )
                    }
                }
            }
        }.awaitAll()
    }
}
