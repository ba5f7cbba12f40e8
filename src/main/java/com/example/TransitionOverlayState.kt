package com.example

import androidx.compose.ui.graphics.Color

// Transition state for overlay visualization
data class TransitionOverlayState(
    val title: String,
    val subtitle: String,
    val emoji: String,
    val color: Color
)
