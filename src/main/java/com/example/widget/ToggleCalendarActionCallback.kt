/*
 * Cycles the clock calendar stored in private shared preferences through a fixed four-entry order
 * each time the widget action fires, then redraws only the widget that sent it.
 */
package com.example.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

class ToggleCalendarActionCallback : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters
    ) {
        val sharedPrefs = context.getSharedPreferences("dz_ephemeride_prefs", Context.MODE_PRIVATE)
        val currentCalendar = sharedPrefs.getString("active_clock_calendar", "gregorian") ?: "gregorian"
        
        val calendars = listOf("gregorian", "amazigh", "hijri", "agrarian")
        // An unknown stored value maps to index 0, so the next tap selects amazigh.
        val currentIndex = calendars.indexOf(currentCalendar).takeIf { it != -1 } ?: 0
        // Wraps around: from agrarian at index 3, (3+1)%4 gives 0, back to gregorian.
        val nextIndex = (currentIndex + 1) % calendars.size
        val nextCalendar = calendars[nextIndex]
        
        // Sauvegarder la nouvelle préférence choisie
        sharedPrefs.edit().putString("active_clock_calendar", nextCalendar).apply()
        
        // Rafraîchir ce widget spécifique
        CalendarClockWidget().update(context, glanceId)
    }
}
