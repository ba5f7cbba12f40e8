/*
 * Registers DailyEphemerisWidget as the Glance widget that this app widget receiver renders.
 */
package com.example.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class DailyEphemerisWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = DailyEphemerisWidget()
}
