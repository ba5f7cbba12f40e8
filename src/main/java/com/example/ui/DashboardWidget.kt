/*
 * Immutable value describing one dashboard widget and its on/off state.
 */
package com.example.ui

data class DashboardWidget(
    val id: String,
    val icon: String,
    val isEnabled: Boolean = true
)
