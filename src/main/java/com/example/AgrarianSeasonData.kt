/*
 * Immutable record of one agrarian season, pairing its display text, emoji and color with the
 * names of its subperiods.
 */
package com.example

import androidx.compose.ui.graphics.Color

data class AgrarianSeasonData(
    val id: String,
    val name: String,
    val nativeTerm: String,
    val dateRange: String,
    val emoji: String,
    val color: Color,
    val cropActivities: String,       // Agricultural activities description
    val traditionalWisdom: String,    // Proverb or old knowledge
    val mainSubperiods: List<String>
)
