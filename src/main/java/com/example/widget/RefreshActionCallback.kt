/*
 * Forces a weather fetch and ignores any failure, then redraws only the ephemeris widget instance
 * that was tapped.
 */
package com.example.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.example.data.WeatherRepository

class RefreshActionCallback : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        try {
            WeatherRepository.getWeather(context, true)
        } catch (e: Exception) {
            // A failed refresh still lets the widget redraw below.
        }
        // Runs whether or not the fetch threw, so the widget is redrawn even when the refresh
        // fails.
        DailyEphemerisWidget().update(context, glanceId)
    }
}
