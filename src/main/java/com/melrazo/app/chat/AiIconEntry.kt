/*
 * Pairs a raw resource id with the AiIconMode that picks the mark's tint.
 */
package com.melrazo.app.chat

import androidx.annotation.RawRes

data class AiIconEntry(@param:RawRes val res: Int, val mode: AiIconMode)
