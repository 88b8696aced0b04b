package com.melrazo.app.chat

import androidx.annotation.DrawableRes

/**
 * Per-signal telltale: an icon, a label and its on/off state.
 */
internal data class AiTelltale(@DrawableRes val icon: Int, val label: String, val on: Boolean)
