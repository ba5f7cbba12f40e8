/*
 * Receives the platform's widget broadcasts and hands them to a SeasonalAdviceWidget instance.
 */
package com.example.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class SeasonalAdviceWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = SeasonalAdviceWidget()
}
