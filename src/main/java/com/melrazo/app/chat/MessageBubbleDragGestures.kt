package com.melrazo.app.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Follows horizontal drags with dragOffset and fires onSwipeReply once per drag that ends far
 * enough out.
 */
internal suspend fun PointerInputScope.handleDragGestures(
    selectionMode: Boolean,
    dragOffset: Animatable<Float, AnimationVector1D>,
    triggerPx: Float,
    scope: CoroutineScope,
    onSwipeReply: () -> Unit
) {
    // In selection mode no drag detector is installed, so bubbles neither move nor
    // reply.
    if (selectionMode) return
    detectHorizontalDragGestures(
        // A drag past triggerPx in either direction fires the reply; the offset always resets.
        onDragEnd = {
            val fired = abs(dragOffset.value) >= triggerPx
            scope.launch { resetDragOffset(dragOffset) }
            if (fired) onSwipeReply()
        },
        // A drag taken over by the system fires nothing and resets the offset too.
        onDragCancel = { scope.launch { resetDragOffset(dragOffset) } },
        onHorizontalDrag = { _, dx ->
            scope.launch {
                // Each drag event launches its own snap, which interrupts any
                // reset animation still running.
                snapDragOffset(dragOffset, dx)
            }
        },
    )
}
