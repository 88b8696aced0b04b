/*
 * Animates the drag offset back to zero over 180 milliseconds, suspending until it settles.
 */
package com.melrazo.app.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun resetDragOffset(dragOffset: Animatable<Float, AnimationVector1D>) {
    dragOffset.animateTo(0f, tween(durationMillis = 180))
}
