package com.melrazo.app.admin

import androidx.compose.runtime.Composable

/**
 * Holds the count map so a tile needs only its key.
 */
internal class MediaTileByKey(private val byMedia: Map<String, Int>) {
    // Media types without a recorded count show as 0.
    @Composable
    operator fun invoke(k: String) = MediaTile(k, byMedia[k] ?: 0)
}
