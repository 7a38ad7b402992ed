package `in`.pellavio.app

import androidx.compose.ui.graphics.Color

// The app's dark palette.
val ink = Color(0xFF0E0B14)
val panel = Color(0xFF1B1724)
val surface2 = Color(0xFF262131)
val muted = Color(0xFFA49DB2)
val pink = Color(0xFFE03A7A)
val gold = Color(0xFFE8B85A)
val violet = Color(0xFFB58CF7)
val glow = Color(0xFF3B1D4F)
val white = Color.White
val Primary2 = Color(0xFFFF6B9D)
val TextSecondary = Color(0xFFB9B3C6)
