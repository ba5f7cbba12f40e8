package com.example.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import com.example.data.EphemerisRepository
import com.example.data.WeatherInfo
import com.example.data.WeatherRepository

class DailyEphemerisWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Runs on every provideGlance call, before the weather fetch and before any content is
        // composed.
        EphemerisRepository.initialize(context)
        
        // Weather is optional; the widget is shown without it on failure
        val weather: WeatherInfo? = try {
            WeatherRepository.getWeather(context)
        } catch (e: Exception) {
            null
        }

        // Weather is read once before composition, so the content receives that snapshot, which
        // may be null.
        provideContent {
            GlanceWidgetContent(context, weather)
        }
    }
}
