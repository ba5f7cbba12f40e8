package com.example.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.glance.layout.ColumnScope
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

// Name and life dates shown in the daily ephemeris widget
internal val dailyEphemerisSignature: @Composable ColumnScope.() -> Unit = {
    Text(
        "Amar MEZIANE",
        style = TextStyle(
            color = ColorProvider(Color(0xCCFFFFFF)),
            fontSize = 9.sp,
            fontWeight = FontWeight.Medium
        )
    )
    Text(
        "1912 - 2001",
        style = TextStyle(
            color = ColorProvider(Color(0xFFE9C46A)),
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold
        )
    )
}
