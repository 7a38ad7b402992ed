package `in`.pellavio.app

import androidx.compose.ui.graphics.Color

/**
 * Packed as ARGB, so the leading FF makes it fully opaque.
 */
val MessageBlue = Color(0xFF0867D8)
