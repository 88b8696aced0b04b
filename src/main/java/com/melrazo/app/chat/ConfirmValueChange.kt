/*
 * Answers every proposed value change with false, never reading the value.
 */
package com.melrazo.app.chat

internal suspend fun confirmValueChange(value: String): Boolean {
    return false
}
