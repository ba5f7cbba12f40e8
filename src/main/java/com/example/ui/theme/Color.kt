/*
 * Shared palette constants built from ARGB hex values, importable by any composable.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val WarmSand = Color(0xFFF5F2ED)
val DeepOlive = Color(0xFF283618)
val MutedSage = Color(0xFF5A5A40)
val WarmClay = Color(0xFFBC6C25)
val LightChamomille = Color(0xFFFEFAE0)

/**
 * The leading byte is alpha, so this white is slightly translucent, unlike the fully opaque colors
 * around it.
 */
val SoftAlabaster = Color(0xECFFFFFF)
val DeepSoil = Color(0xFF131A0F)
val CardSoilDark = Color(0xFF1E2619)

val SandyCream = Color(0xFFFAF6EE)
val SageOlive = Color(0xFF5D7351)
val WarmOchre = Color(0xFFD49A3B)
val Terracotta = Color(0xFFC05C3E)
