/*
 * Handles a tap in the seasonal advice widget. It raises the stored active_tip_index by one, so a
 * missing value of 0 becomes 1, then redraws the tapped widget instance.
 */
package com.example.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

class CycleAdviceActionCallback : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val prefs = context.getSharedPreferences("dz_ephemeride_prefs", Context.MODE_PRIVATE)
        val currentIdx = prefs.getInt("active_tip_index", 0)
        prefs.edit().putInt("active_tip_index", currentIdx + 1).apply()

        SeasonalAdviceWidget().update(context, glanceId)
    }
}
