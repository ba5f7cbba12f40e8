/*
 * Redraws only the tapped moon phase widget instance, fetching nothing first and ignoring the
 * action parameters.
 */
package com.example.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

class RefreshMoonActionCallback : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        MoonPhaseWidget().update(context, glanceId)
    }
}
