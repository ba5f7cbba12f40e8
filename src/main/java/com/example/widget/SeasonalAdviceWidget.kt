package com.example.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent

class SeasonalAdviceWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            // Only the context is passed to the content. The widget id is not forwarded.
            SeasonalAdviceWidgetContent(context)
        }
    }
}
