package com.melrazo.app.ui.theme

/** The four button variants. */
enum class VaultButtonKind { Primary, Secondary, Ghost, Danger }
