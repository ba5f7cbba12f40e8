/*
 * Handles a tap on the language toggle. It moves the stored app language to the next of three
 * codes, forces a weather refresh whose failures are swallowed, and then redraws the tapped
 * ephemeris widget with the new language.
 */
package com.example.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.example.data.WeatherRepository

class CycleLanguageActionCallback : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val prefs = context.getSharedPreferences("dz_ephemeride_prefs", Context.MODE_PRIVATE)
        val currentLang = prefs.getString("app_lang", "fr") ?: "fr"
        
        val cycleList = listOf("ar", "fr", "ber")
        // A stored code outside the list, such as "en", gives index 0, so the next language is
        // "fr". Otherwise "fr" goes to "ber", and "ber" wraps round to "ar".
        val currentIndex = cycleList.indexOf(currentLang).takeIf { it != -1 } ?: 0
        val nextIndex = (currentIndex + 1) % cycleList.size
        val nextLang = cycleList[nextIndex]
        
        // The language is saved before the redraw because GlanceWidgetContent reads app_lang from
        // these preferences when it composes.
        prefs.edit().putString("app_lang", nextLang).apply()

        // Force a refresh of the weather data; failures are ignored
        try {
            WeatherRepository.getWeather(context, true)
        } catch (e: Exception) { }

        // Trigger DailyEphemerisWidget refresh
        // The redraw targets only the tapped widget.
        DailyEphemerisWidget().update(context, glanceId)
    }
}
