/*
 * Shifts the offset by dx instantly with no animation, so a value of 10 with dx -4 becomes 6.
 */
package com.melrazo.app.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapDragOffset(dragOffset: Animatable<Float, AnimationVector1D>, dx: Float) {
    dragOffset.snapTo(dragOffset.value + dx)
}
