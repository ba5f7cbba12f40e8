/*
 * Builds the moon-phase widget's content and wraps it in key(preferencesVersion(context)), so a
 * changed value discards and rebuilds the composed content.
 */
package com.example.widget

import android.content.Context
import androidx.compose.runtime.key
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent

class MoonPhaseWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            key(preferencesVersion(context)) { MoonPhaseWidgetContent(context) }
        }
    }
}
