package com.example.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

// Header row of the moon phase widget with a refresh button
internal val moonInfluenceHeader: @Composable RowScope.() -> Unit = {
    Text(
        "Influence Lunaire",
        style = TextStyle(
            color = ColorProvider(Color(0x55FFFFFF)),
            fontSize = 8.sp
        )
    )
    Spacer(GlanceModifier.defaultWeight())
    Text(
        "\uD83D\uDD04",
        GlanceModifier.clickable(
            actionRunCallback<RefreshMoonActionCallback>(actionParametersOf())
        )
    )
}
