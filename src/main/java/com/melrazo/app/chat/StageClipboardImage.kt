/*
 * Copies a clipboard image into the app cache, exposes the copy through a FileProvider URI and
 * stages that URI like any other picked file; if copying fails, it shows a toast.
 */
package com.melrazo.app.chat

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

internal suspend fun stageClipboardImage(
    ctx: Context,
    source: Uri,
    stageCap: Int,
    staged: MutableState<List<StagedFile>>,
    aiCaps: MutableState<JsonObject?>,
) {
    // Copy the clipboard content into the cache so it can be shared through the FileProvider.
    val out = withContext(Dispatchers.IO) {
        // Any failure inside, including a missing input stream, yields null instead of
        // propagating.
        runCatching {
            val mime = ctx.contentResolver.getType(source) ?: "image/png"
            val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "png"
            // A millisecond timestamp names each copy, and an unknown type falls back to png,
            // giving clipboard_<millis>.png.
            val target = File(ctx.cacheDir, "clipboard_${System.currentTimeMillis()}.$ext")
            (ctx.contentResolver.openInputStream(source)
                ?: error("Clipboard image is unavailable"))
            .use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            }
            // The authority is the package name plus .fileprovider.
            FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", target)
        }.getOrNull()
    }
    if (out != null) {
        stageUri(ctx, stageCap, staged, aiCaps, out)
    } else {
        Toast.makeText(ctx, "Couldn't read that clipboard image", Toast.LENGTH_LONG).show()
    }
}
