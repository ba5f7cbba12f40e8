package com.example.widget

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember

/**
 * The widgets read their settings from SharedPreferences while composing, but a running Glance
 * session recomposes only on state it observes, so a button's change would not show until the
 * session ended. This counts the changes to the named preference files as observable state.
 */
@Composable
internal fun preferencesVersion(context: Context, vararg files: String = arrayOf("dz_ephemeride_prefs")): Int {
    val version = remember { mutableIntStateOf(0) }
    DisposableEffect(Unit) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> version.intValue++ }
        val prefs = files.map { context.getSharedPreferences(it, Context.MODE_PRIVATE) }
        prefs.forEach { it.registerOnSharedPreferenceChangeListener(listener) }
        onDispose { prefs.forEach { it.unregisterOnSharedPreferenceChangeListener(listener) } }
    }
    return version.intValue
}
